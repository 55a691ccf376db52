/*
 * Shows the saved smart locations, each an address tied to a Wi-Fi identifier, as a list followed
 * by an "add" row and an info row. The list is rebuilt from Datasource in every onResume, and the
 * adapter created there is the one findAddressByWifiState and doRemoveAddress read, so those work
 * only after the first onResume. Adding checks GPS and reads the current Wi-Fi identifier. If
 * another location already uses that identifier, the user is offered to delete it first; then the
 * flow hands off to ChangeLocationActivity in AddSmartLocation mode. Removing drops the row from
 * the adapter and writes the adapter's list back through Datasource.
 */
package com.jalvaren.help911.activity;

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

import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.model.AppAddress;
import com.jalvaren.help911.model.WifiIdentifier;
import com.jalvaren.help911.util.NetworkUtils;
import com.jalvaren.help911.util.Utils;
import com.jalvaren.help911.util.location.LocationUtils;
import com.commonsware.cwac.merge.MergeAdapter;

import java.util.List;

public class ManageSmartLocationsActivity extends BaseActivity {

	private ListView lv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.list_activity);
		setHeaderTitle(R.string.smart_locations);
		
		initVariables();
		// Without a parent screen the back button's destroyActivity call has nothing to act on, so
		// the activity closes before any listener is wired.
		if (getParentActivity() == null) {
			finish();
			return;
		}
		initListeners();
		
	}

	private void initVariables() {
		lv = (ListView) findViewById(R.id.list_view);
	}

	private void initListeners() {
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getParentActivity().destroyActivity();
			}
		});
	}
	
	
	/**
	 * Stops early when LocationUtils.checkGps fails; when no Wi-Fi identifier comes back, only the
	 * wifi_not_available dialog is shown and nothing is created.
	 */
	private void addLocation(){
		if (!LocationUtils.checkGps(this)) {
			return;
		}
		WifiIdentifier wifiIdentifier = NetworkUtils.getCurrentWifIdentifier(this);
		
		if (wifiIdentifier != null){
			final AppAddress addressByWifiState = findAddressByWifiState(wifiIdentifier);
			
			if (addressByWifiState == null){
				launchNewAddressCreation(wifiIdentifier);
			} else {
				Utils.createAlertDialogBuilder(ManageSmartLocationsActivity.this)
						.setMessage(R.string.such_wifi_already_used)
						.setPositiveButton(R.string.btn_yes_delete_and_create, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The clashing entry is removed and saved before creation starts,
								// so the stored list no longer holds it when
								// ChangeLocationActivity opens.
								doRemoveAddress(addressByWifiState);
								launchNewAddressCreation(wifiIdentifier);
							}
						})
						.setNegativeButton(R.string.btn_no, null)
						.show();
			}
		} else {
			Utils.createAlertDialogBuilder(ManageSmartLocationsActivity.this)
					.setMessage(R.string.wifi_not_available)
					.setPositiveButton(R.string.btn_ok, null)
					.show();
		}
	}
	
	
	private void launchNewAddressCreation(WifiIdentifier wifiIdentifier){
		// GPS is checked again because this is also reached from the dialog callback, some time
		// after the first check in addLocation.
		if (!LocationUtils.checkGps(this)) {
			return;
		}
		
		ChangeLocationActivity.startEditHomeAddress(this, ChangeLocationActivity.Mode.AddSmartLocation, wifiIdentifier);
	}
	
	
	
	private List<AppAddress> generateAppList(){
		return Datasource.loadSmartLocations(this);
	}

	private LocationAdapter smartLocationsAdapter;
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// A fresh merge adapter on every resume makes locations added in ChangeLocationActivity
		// appear on return, and it also replaces smartLocationsAdapter.
		lv.setAdapter(createAdapter());
	}
	
	
	private void removeAddress(final AppAddress app){
		Utils.createAlertDialogBuilder(this)
			.setTitle(R.string.please_confirm)
			.setMessage(R.string.msg_remove_smart_address)
			.setPositiveButton(R.string.btn_yes_remove, new DialogInterface.OnClickListener() {
			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					doRemoveAddress(app);
				}
			})
			.setNegativeButton(R.string.btn_no, null)
			.show();
	}


	/**
	 * Updates the visible rows first, then persists the adapter's backing list; saveSmartLocations
	 * receives the whole remaining list, not a single deletion.
	 */
	private void doRemoveAddress(AppAddress app){
		smartLocationsAdapter.remove(app);
		
		List<AppAddress> locations = smartLocationsAdapter.getLocations();
		locations.remove(app);
		Datasource.saveSmartLocations(locations, this);
	}
	
	/**
	 * Linear scan using WifiIdentifier.equals; entries without an identifier are skipped, the
	 * first match wins, and null means no entry uses it.
	 */
	public AppAddress findAddressByWifiState(WifiIdentifier wifiIdentifier){
		List<AppAddress> smartLocations = smartLocationsAdapter.getLocations();
		
		for (AppAddress address : smartLocations) {
			if (address.getWifiIdentifier() != null && address.getWifiIdentifier().equals(wifiIdentifier)) {
				return address;
			}
		}
		
		return null;
	}
	
	private MergeAdapter createAdapter() {
        MergeAdapter mergeAdapter = new MergeAdapter();
        // The assignment inside the call keeps the field pointing at the adapter actually shown;
        // the add row and then the info view follow the locations.
        mergeAdapter.addAdapter(smartLocationsAdapter = createSmartLocationsAdapter());
        mergeAdapter.addView(addSmartLocationView());
        mergeAdapter.addView(addInfoView());
        return mergeAdapter;
    }

	private LocationAdapter createSmartLocationsAdapter() {
		// The parent activity is the context, and getView casts it to Activity to get a layout
		// inflater.
		return new LocationAdapter(getParent(), generateAppList());
	}

	private View addSmartLocationView() {
        return Utils.createAddListItem(getString(R.string.add_smart_location), getLayoutInflater(),new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addLocation();
			}
		});
    }
	
	  private View addInfoView() {
	        return getLayoutInflater().inflate(R.layout.what_is_smart_location_list_item, null);
	    }


	/**
	 * 
	 * Adapter
	 *
	 */
	
	public class LocationAdapter extends ArrayAdapter<AppAddress> {

		private Context context;
		private List<AppAddress> locations;
		
		
		public LocationAdapter(Context context, List<AppAddress> locations) {
			// The -1 layout id is never inflated by this class because getView builds its own
			// rows.
			super(context, -1 , locations);
			this.locations = locations;
			this.context = context;
		}
		

		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final AppAddress app = getItem(position);
			final ViewHolder holder;
			View rowView = convertView;
			
			// Rows are recycled: a new row gets a ViewHolder stored as its tag, and a reused row
			// gets its holder back from that tag.
			if (rowView == null ) {
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				rowView = inflater.inflate(R.layout.smart_location_list_item, null);
				
				holder = new ViewHolder();
				holder.addressTv = (TextView) rowView.findViewById(R.id.tv_address);
				holder.wifiTv = (TextView) rowView.findViewById(R.id.tv_wifi_ssid);
				holder.remove = rowView.findViewById(R.id.remove);
				
				rowView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			

			holder.addressTv.setText(Utils.getAddressString(app, false));
			// Locations without a Wi-Fi identifier show an empty SSID.
			holder.wifiTv.setText(app.getWifiIdentifier() != null ? app.getWifiIdentifier().getSsid() : "");
			// The listener is reset on every bind because a recycled row would otherwise still
			// remove the item it showed before.
			holder.remove.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					removeAddress(app);
				}
			});
			
			return rowView;
		}
		
		
		/**
		 * Returns the same list passed to the constructor, which doRemoveAddress saves.
		 */
		public List<AppAddress> getLocations() {
			return locations;
		}
	}
	
	private static class ViewHolder {
		TextView addressTv;
		TextView wifiTv;
		View remove;
	}

	
}
