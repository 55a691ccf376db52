/*
 * Lists the fixed set of apps in the Application enum and opens the tapped one's Play Store page
 * by package name. The enum's declaration order is the row order, and the click listener maps a
 * row position back to its constant through the adapter.
 */
package com.jalvaren.help911.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalvaren.help911.activity.settings.SettingsAdapter;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.util.Utils;

import java.util.Arrays;
import java.util.List;

public class OurAppsActivity extends BaseActivity {

	private ListView lv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.list_activity);
		setHeaderTitle(R.string.our_apps);
		
		initVariables();
		// Closes when no parent exists, since the back button calls destroyActivity on it.
		if (getParentActivity() == null) {
			finish();
			return;
		}
		initListeners();
		setAdapter(generateAppList());
		
	}

	private void initVariables() {
		lv = (ListView) findViewById(R.id.list_view);
	}

	private void initListeners() {
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Application app = adapter.getItem(position);
				onAdapterItemClick(app);
			}
		});
		
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getParentActivity().destroyActivity();
			}
		});
	}
	
	/**
	 * Each constant carries a label string resource, the package name handed to
	 * openPackageInPlayStore, and an icon drawable.
	 */
	private enum Application {
		Cardswapp(R.string.app_cardswapp, "com.biztoqr.biztoqrlite", R.drawable.icon_cardswapp),
		Skupe(R.string.app_skupe, "com.goteventz.skupe", R.drawable.icon_scoop),
		Fix311(R.string.app_fix311, "com.fix311", R.drawable.icon_fix311),
		Police(R.string.app_police, "com.fix311.police", R.drawable.icon_police),
		Campus(R.string.app_campus, "com.fix311.campusandroid", R.drawable.icon_campus),
		GotEventz(R.string.app_goteventz, "com.jalvaren.apps.goteventz", R.drawable.icon_goteventz),
		Ringme(R.string.app_ringme, "com.cabmatchllc.ringme", R.drawable.icon_ringme);
		
		private final int text;
		private final String packageName;
		private final int icon;
		
		Application(int text, String packageName, int icon){
			this.text = text;
			this.packageName = packageName;
			this.icon = icon;
		}
	}
	
	private List<Application> generateAppList(){
		// Arrays.asList over values() gives a fixed-size list in declaration order, so a list
		// position equals the constant's ordinal.
		return Arrays.asList(Application.values());
	}

	private SettingsAdapter<Application> adapter;
	
	private void setAdapter(List<Application> applications) {
		// Rows use the parent activity as context and take labels from getLabelResource, with
		// getLabel returning null. Each row also gets black color, the app icon and the
		// right_stroke drawable.
		adapter = new SettingsAdapter<Application>(getParent(), applications) {

			@Override
			protected int getLabelResource(Application item) {
				return item.text;
			}

			@Override
			protected Integer getColor(Application item) {
				return OurAppsActivity.this.getParent().getResources().getColor(R.color.black);
			}

			@Override
			protected int getDrawable(Application item) {
				return R.drawable.right_stroke;
			}
			

			@Override
			protected Integer getIcon(Application item) {
				return item.icon;
			}
			
			@Override
			protected CharSequence getLabel(Application item) {
				return null;
			}
		};
		lv.setAdapter(adapter);
	}
	
	private void onAdapterItemClick(Application item){
		Utils.openPackageInPlayStore(this, item.packageName);
	}
	
	
	/**
	 * Left empty without calling super, so nothing is saved for this screen.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// do not save state
	}
	
}
