/*
 * Shows a fixed menu of extra actions: web pages, phone calls, the nearby search screen and app
 * sharing. Each entry is a MoreItem pairing a label, an optional icon and a Runnable, and the list
 * is handed to a SettingsAdapter. A row click looks up the item at that position and runs its
 * action. The lambdas capture the activity when the field is initialized but run only on click,
 * after onCreate has finished.
 */
package com.jalvaren.help911.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.jalvaren.help911.ConfigurationFactory;
import com.jalvaren.help911.activity.settings.SettingsAdapter;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.enums.AttachedActivity;
import com.jalvaren.help911.ui.Dimension;
import com.jalvaren.help911.util.Utils;

import java.util.Arrays;
import java.util.List;

public class MoreActivity extends BaseActivity {

	private ListView lv;

	/**
	 * Order here is the order on screen, and list positions map straight to these entries.
	 */
	private List<MoreItem> items = Arrays.asList(
			new MoreItem(R.string.walk_safely, R.drawable.walk_safely_red, 
					() -> ConfigurationFactory.get(getApplicationContext()).openWalkSafely(this)),
			new MoreItem(R.string.car_accident_tips, 
					() -> {
						Bundle bundle = new Bundle();
						// Passes support_zoom=false to the web view screen together with the
						// bundled asset page.
						bundle.putBoolean("support_zoom", false);
						Utils.startWebViewScreen(this, "file:///android_asset/car_accident_tips.html", getString(R.string.car_accident_tips), bundle);
					}),
			new MoreItem(R.string.travel_alerts, null, () -> travelAlerts()),
			new MoreItem(R.string.domestic_abuse,   () ->  call(R.string.phone_number_call_domestic_abuse)),
			new MoreItem(R.string.what_is_crisis_text,    () ->  Utils.startWebViewScreen(this, getString(R.string.what_is_crisis_url), getString(R.string.what_is_crisis_text))),
			new MoreItem(R.string.call_aaa,    () ->  call(R.string.phone_number_call_AAA)),
			new MoreItem(R.string.call_poison_center,    () ->  call(R.string.phone_number_call_poison_center)),
			new MoreItem(R.string.cpr_quick_guide,    null, this::cprQuickGuide),
			new MoreItem(R.string.cpr_red_cross_guide,    null, this::cprRedCrossGuide),

			new MoreItem(R.string.nearby_places,    () ->  getParentActivity().addScreen(AttachedActivity.Nearby)),
            new MoreItem(R.string.share_app, null, () ->  startShare())
            );
	
	private class MoreItem{
		
		private final int text;
		private final Runnable action;
		/**
		 * Nullable; a null icon is passed unchanged to the adapter's getIcon.
		 */
		private final Integer icon;
		
		MoreItem(int text, Integer icon, Runnable runnable) {
			this.text = text;
			this.action = runnable;
			this.icon = icon;
		}
		
		/**
		 * Builds an entry that has no icon.
		 */
		MoreItem(int text, Runnable runnable) {
			this(text, null, runnable);
		}
		
		public void onClick(){
			action.run();
		}
	}


	private void cprRedCrossGuide() {
		String CPR_GUIDE = "https://www.redcross.org/images/MEDIA_CustomProductCatalog/m4240170_Adult_ready_reference.pdf";

		Utils.startWebBrowser(CPR_GUIDE, this, this, getString(R.string.cpr_red_cross_guide));
	}
	private void cprQuickGuide() {
		String CPR_GUIDE = "https://www.cprdude.com/cpr-adult.shtml";

		Utils.startWebBrowser(CPR_GUIDE, this, this, getString(R.string.cpr_quick_guide));
	}

	private  void call(int number){
        // When the result of makePhoneCall reports that no call was placed, a long toast says
        // calls are not supported.
        if(  !Utils.makePhoneCall(getString(number), false, null, this).isCalled()){
            Toast.makeText(this, R.string.calls_are_not_supported, Toast.LENGTH_LONG).show();
        }
    }

    private  void sendText(int number){
        if(! Utils.sendSmsTo(getString(number), this)){
            Toast.makeText(this, R.string.texting_is_not_supported, Toast.LENGTH_LONG).show();
        }
    }

	private SettingsAdapter<MoreItem> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.list_activity);
		setHeaderTitle(R.string.more);
		
		initVariables();
		// Closes when there is no parent, since the Nearby entry calls addScreen on it.
		if (getParentActivity() == null) {
			finish();
			return;
		}
		initListeners();
		setAdapter();
	}
	
	private void initVariables() {
		lv = (ListView) findViewById(R.id.list_view);
	}

	private void initListeners() {
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MoreItem item = adapter.getItem(position);
				item.onClick();
			}
		});
		
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
	}

	private void setAdapter() {
		// Rows use the parent activity as context and a Dimension of 27f. Labels come from the
		// string resource in getLabelResource while getLabel returns null, and every row gets
		// black color and the right_stroke drawable.
		adapter = new SettingsAdapter<MoreItem>(getParent(), items, new Dimension(27f, null)) {

			@Override
			protected CharSequence getLabel(MoreItem item) {
				return null;
			}

			@Override
			protected int getLabelResource(MoreItem item) {
				return item.text;
			}

			@Override
			protected Integer getColor(MoreItem item) {
				return MoreActivity.this.getParent().getResources().getColor(R.color.black);
			}

			@Override
			protected Integer getIcon(MoreItem item) {
				return item.icon;
			}

			@Override
			protected int getDrawable(MoreItem item) {
				return R.drawable.right_stroke;
			}
		};
		lv.setAdapter(adapter);
	}

	private void startShare() {

		// Sharing tries SMS first and falls back to an email with no recipients only when startSms
		// returns false.
		if(! Utils.startSms(getShareAppText(), this)){

			sendShareEmail();
		}


	}

	private void sendShareEmail() {

		Utils.sendEmail(getString(R.string.share_app_email_subject), getShareAppText(), new String[]{}, getString(R.string.send_email_chooser_title), this);
	}

	private String getShareAppText() {

		return getString(R.string.share_app_email_body);
	}


	private void travelAlerts() {
		String url = "https://travel.state.gov/content/passports/english/alertswarnings.html";
		Utils.startWebBrowser(url, this, this, getString(R.string.travel_alerts));
	}
}
