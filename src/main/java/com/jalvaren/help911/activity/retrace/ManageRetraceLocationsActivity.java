/*
 * Lists the saved retrace points from Datasource with a remove button on each row, followed by an
 * add row and an info row, all merged into one ListView. The adapter is rebuilt from storage on
 * each resume, and retraceLocationsAdapter is set to the newest one, so a removal edits the list
 * currently shown. Removing asks for confirmation, drops the point from the adapter's list and
 * saves that whole list back. Adding checks GPS and then pushes ChangeLocationActivity onto the
 * parent group instead of starting it directly.
 */
package com.jalvaren.help911.activity.retrace;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvaren.help911.activity.BaseActivity;
import com.jalvaren.help911.activity.ChangeLocationActivity;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.enums.AttachedActivity;
import com.jalvaren.help911.model.AppAddress;
import com.jalvaren.help911.util.Utils;
import com.jalvaren.help911.util.location.LocationUtils;
import com.commonsware.cwac.merge.MergeAdapter;

import java.util.List;
import java.util.Locale;

/**
 * Root of the Retrace tab: the saved reference points. A point is added by placing the map centre
 * in ChangeLocationActivity (mode AddRetraceLocation) and removed with its row's remove button.
 */
public class ManageRetraceLocationsActivity extends BaseActivity {

	private ListView lv;

	/**
	 * Replaced on every createAdapter call; removeAddress works on whichever instance is current
	 * when Yes is tapped.
	 */
	private LocationAdapter retraceLocationsAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_activity);
		setHeaderTitle(R.string.retrace);

		lv = (ListView) findViewById(R.id.list_view);
		// Adding a point pushes a screen on the parent group, so one is required.
		if (getParentActivity() == null) {
			finish();
			return;
		}
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on every resume, so a point saved by ChangeLocationActivity shows up on return.
		lv.setAdapter(createAdapter());
	}

	private void addLocation() {
		// Nothing is pushed unless checkGps returns true.
		if (!LocationUtils.checkGps(this)) {
			return;
		}
		Bundle bundle = new Bundle();
		// The mode travels as its ordinal, so the receiver maps it back by position; reordering
		// the Mode constants would change which mode is read.
		bundle.putInt(ChangeLocationActivity.MODE, ChangeLocationActivity.Mode.AddRetraceLocation.ordinal());
		getParentActivity().addScreen(AttachedActivity.ChangeLocation, bundle);
	}

	private void removeAddress(final AppAddress address) {
		Utils.createAlertDialogBuilder(this)
			.setTitle(R.string.please_confirm)
			.setMessage(R.string.confirmation_msg_remove_retrace)
			.setPositiveButton(R.string.btn_yes_remove, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// ArrayAdapter.remove edits the very list given to its constructor, which
					// getLocations returns, so the row disappears at once and the save below
					// writes the list without this point.
					retraceLocationsAdapter.remove(address);
					Datasource.saveRetraceLocations(retraceLocationsAdapter.getLocations(), ManageRetraceLocationsActivity.this);
				}
			})
			.setNegativeButton(R.string.btn_no, null)
			.show();
	}

	/**
	 * Rows: saved points, then the "add" row, then the info row.
	 */
	private MergeAdapter createAdapter() {
		MergeAdapter mergeAdapter = new MergeAdapter();
		// Assigned inline so removeAddress reaches this adapter; rows are inflated through
		// getParent(), which getView casts to Activity.
		mergeAdapter.addAdapter(retraceLocationsAdapter = new LocationAdapter(getParent(), Datasource.loadRetraceLocations(this)));
		mergeAdapter.addView(Utils.createAddListItem(getString(R.string.add_ref_point), getLayoutInflater(), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addLocation();
			}
		}));
		mergeAdapter.addView(getLayoutInflater().inflate(R.layout.what_is_retrace, null));
		return mergeAdapter;
	}

	/**
	 * Adapter for the saved points; it keeps the list it was given so that list can be saved after
	 * a removal.
	 */
	public class LocationAdapter extends ArrayAdapter<AppAddress> {

		private Context context;
		private List<AppAddress> locations;

		public LocationAdapter(Context context, List<AppAddress> locations) {
			// getView builds each row itself, so no row resource is given.
			super(context, -1, locations);
			this.context = context;
			this.locations = locations;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final AppAddress address = getItem(position);
			final ViewHolder holder;
			View rowView = convertView;

			// A row ListView offers for reuse keeps its ViewHolder in the tag, which saves
			// repeating the findViewById lookups.
			if (rowView == null) {
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				rowView = inflater.inflate(R.layout.smart_location_list_item, null);

				holder = new ViewHolder();
				holder.nameTv = (TextView) rowView.findViewById(R.id.tv_address);
				holder.coordinatesTv = (TextView) rowView.findViewById(R.id.tv_wifi_ssid);
				holder.remove = rowView.findViewById(R.id.remove);

				rowView.setTag(holder);
			} else {
				holder = (ViewHolder) rowView.getTag();
			}

			holder.nameTv.setText(address.getName());
			// Locale.US keeps a dot as decimal separator on any device; e.g. 40.7127753,
			// -74.0059728 shows as "40.71278, -74.00597".
			holder.coordinatesTv.setText(String.format(Locale.US, "%.5f, %.5f", address.getLattitude(), address.getLongitude()));
			// Set on every bind, not just on creation, because a recycled row now shows a
			// different address and must remove that one.
			holder.remove.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					removeAddress(address);
				}
			});

			return rowView;
		}

		public List<AppAddress> getLocations() {
			return locations;
		}
	}

	private static class ViewHolder {
		TextView nameTv;
		TextView coordinatesTv;
		View remove;
	}
}
