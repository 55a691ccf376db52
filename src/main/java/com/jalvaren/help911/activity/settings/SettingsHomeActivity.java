/*
 * Settings home screen hosted inside a ScreenGroup: it lists the configured SettingsItem rows plus
 * two on/off switches, and turns row clicks into navigation, dialogs, web pages or emails. The
 * list is a MergeAdapter built once in onCreate from two SettingsAdapter sections placed around
 * the switch rows, each section filtered by the configuration. Many actions go through
 * getParentActivity(), so onCreate finishes at once when there is no parent screen group. The
 * country flag icon lives in a field that the adapter reads at bind time and that onResume
 * refreshes.
 */
package com.jalvaren.help911.activity.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvaren.help911.ConfigurationFactory;
import com.jalvaren.help911.activity.BaseActivity;
import com.jalvaren.help911.activity.ScreenGroup;
import com.jalvaren.help911.activity.TutorialActivity;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.enums.AttachedActivity;
import com.jalvaren.help911.ui.Dimension;
import com.jalvaren.help911.ui.UiUtils;
import com.jalvaren.help911.util.DeviceIdentity;
import com.jalvaren.help911.util.Utils;
import com.commonsware.cwac.merge.MergeAdapter;

import de.ankri.views.Switch;

import java.util.ArrayList;
import java.util.List;

public class SettingsHomeActivity extends BaseActivity {
    private static final String[] FIX_311_EMAIL = new String[] {
        "feedback@support.example"
    };
    private ListView lv;

    /**
     * Flag drawable for the emergency-number row; null makes that row fall back to the default
     * country drawable.
     */
    private Integer countryFlagIcon;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_activity);

        UiUtils.setPageTitle(R.string.tab_settings, this);

        initVariables();

        // Without a parent screen group, the back button and most row actions have nowhere to
        // navigate, so the screen closes before listeners and the list are set up.
        if (getParentActivity() == null) {
            finish();
            return;
        }

        initListeners();
        initializeList();

        // Set after the adapter is attached, which works because rows read this field only when
        // they are bound, not when the adapter is built.
        countryFlagIcon = Utils.resolveEmergencyCountryFlag(this);
    }

    private void initVariables() {
        lv = (ListView) findViewById(R.id.list_view);
    }

    private void initListeners() {
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapter, final View v, final int position, final long id) {
                final Object object = adapter.getItemAtPosition(position);
                // Positions whose item is not a SettingsItem are ignored, so only enum rows
                // trigger actions.
                if ((object != null) && (object instanceof SettingsItem)) {
                    final SettingsItem setting = (SettingsItem) object;
                    onGenericSettingClicked(setting);
                }
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                getParentActivity().goToMainScreen(null);
            }
        });
    }

    private void initializeList() {
        lv.setAdapter(createAdapter());
    }

    /**
     * List order: constants with ordinals 0 to 7, then the dial confirmation switch, then the
     * auditory confirmation switch, then the remaining constants from ordinal 8 on. With the
     * current eleven constants, TEXT_911, PEBBLE_WATCH_NEWS and WhatIsQrScan come after the
     * switches. Reordering SettingsItem moves rows across this split.
     */
    private MergeAdapter createAdapter() {
        final MergeAdapter mergeAdapter = new MergeAdapter();
        addSettingItems(mergeAdapter, 0, 8);
        mergeAdapter.addView(createEmergencyDialConfirmationOnOffView());
        mergeAdapter.addView(createAuditoryConfirmationView());
        addSettingItems(mergeAdapter, 8, SettingsItem.values().length);
        return mergeAdapter;
    }

    private View createEmergencyDialConfirmationOnOffView() {
        View view = getLayoutInflater().inflate(R.layout.settings_item_double_confirmation, null);
        Switch switcher = (Switch)view.findViewById(R.id.switcher);
        // The switch shows the inverse of the stored flag: checked means dial confirmation is
        // disabled. The listener stores the negation so that the two stay consistent.
        switcher.setChecked(!Datasource.isEmergencyDialConfirmationEnabled(this));

        switcher.setOnCheckedChangeListener((buttonView, isChecked) ->
            Datasource.setEmergencyDialConfirmationEnabled(!isChecked, getApplicationContext())
        );
        return view;
    }

    private View createAuditoryConfirmationView () {
        // Reuses the dial confirmation layout and replaces its text; as with that switch, checked
        // means the confirmation is off.
        View view = getLayoutInflater().inflate(R.layout.settings_item_double_confirmation, null);
        Switch switcher = (Switch)view.findViewById(R.id.switcher);
        TextView tvItem = (TextView)view.findViewById(R.id.tv_request_item);
        tvItem.setText(R.string.play_auditory_confirmation);

        switcher.setChecked(!Datasource.isAuditoryConfirmationEnabled(this));

        switcher.setOnCheckedChangeListener((buttonView, isChecked) ->
                Datasource.setAuditoryConfirmationEnabled(!isChecked, getApplicationContext())
        );
        return view;
    }

    /**
     * Copies the constants in [startPos, endPos) that the configuration allows into a new
     * SettingsAdapter section. endPos is clamped to the enum size, so passing values().length or
     * more takes the rest. When the range is empty or every constant in it is filtered out, an
     * empty section is still added.
     */
    private void addSettingItems(final MergeAdapter mergeAdapter, int startPos, int endPos) {
        final SettingsItem[] values = SettingsItem.values();

        if (endPos > values.length) {
            endPos = values.length;
        }

        final List<SettingsItem> result = new ArrayList<>();
        for (int i = startPos; i < endPos; i++) {
            final SettingsItem setting = values[i];
            if (canAddSetting(setting)) {
                result.add(values[i]);
            }
        }
        mergeAdapter.addAdapter(createSettingsAdapter(result));
    }

    private boolean canAddSetting(final SettingsItem setting) {
        return ConfigurationFactory.get(this).shouldIncludeSetting(setting);
    }

    private SettingsAdapter<SettingsItem> createSettingsAdapter(final List<SettingsItem> result) {
        // Passes the parent activity as context because SettingsAdapter casts it to Activity for
        // inflation; icons are 27 dip.
        return new SettingsAdapter<SettingsItem>(this.getParent(), result, new Dimension(27f, null)) {

            @Override
            protected int getLabelResource(final SettingsItem item) {
                // Labels always come from resources, so getLabel below is not consulted as long as
                // these ids are positive.
                return item.getLabel();
            }

            @Override
            protected Integer getIcon(final SettingsItem setting) {
                // An icon on the constant itself wins. EMERGENCY_NUMBER, which has none, shows the
                // current country flag or else the default country drawable. Any other row without
                // an icon gets null, which hides its icon view.
                final Integer icon = setting.getIcon();
                if (icon != null) {
                    return icon;
                } else if (setting == SettingsItem.EMERGENCY_NUMBER) {
                    if (countryFlagIcon == null) {
                        return R.drawable.default_country;
                    } else {
                        return countryFlagIcon;
                    }
                }
                return null;
            }

            @Override
            protected int getDrawable(final SettingsItem item) {
                return item.getItemTypeDrawable();
            }

            @Override
            protected CharSequence getLabel(final SettingsItem item) {
                return null;
            }

            @Override
            protected Integer getColor(final SettingsItem item) {
                // These three rows are drawn in the red button color and all others in black.
                if (item == SettingsItem.EditInfoAndFamilyList
                        || item == SettingsItem.EMERGENCY_NUMBER
                        || item == SettingsItem.SMART_LOCATIONS) {
                    return getParent().getResources().getColor(R.color.red_button_default);
                }
                return getParent().getResources().getColor(R.color.black);
            }
        };
    }

    private void onGenericSettingClicked(final SettingsItem setting) {
        switch (setting) {

        case WhatIsQrScan:
            openWhatIsQrCode();
            return;

        case PEBBLE_WATCH_NEWS:
            pebbleWatchNews();
            return;

        case GPS_SETTINGS:
            Utils.startLocationSettingsActivity(this);
            return;

        case SMART_LOCATIONS:
            openSmartLocations();
            return;

        case FEEDBACK:
            sendFeedback();
            return;

        case EMERGENCY_NUMBER:
            // Opens the emergency number editor as a new screen in the parent group.
            final ScreenGroup parentActivity = getParentActivity();
            if (parentActivity != null) {
                parentActivity.addScreen(AttachedActivity.EditEmergency);
            }
            return;

        case TERMS:
            final ScreenGroup screenGroup = getParentActivity();
            if (screenGroup != null) {
                // The dialog is built on the screen group rather than this embedded activity, and
                // its close button only dismisses it.
                final Dialog dialog = new Dialog(screenGroup);
                dialog.setContentView(R.layout.settings_dialog);
                dialog.setTitle(SettingsItem.TERMS.getLabel());

                final TextView tv = (TextView) dialog.findViewById(R.id.tv_sett_dialog);
                tv.setText(R.string.tv_settings_terms);

                final Button btnClose = (Button) dialog.findViewById(R.id.btn_sett_dialog_close);
                btnClose.setOnClickListener(view -> dialog.dismiss());

                dialog.show();
            }
            return;

        case EditInfoAndFamilyList:
            editInfoAndFamilyList();
            return;

        case EMERGENCY_NUMBERS:
            Utils.openEmergencyPhonesPage(this);
            return;

        case TEXT_911:
            text911();
            return;

        case RATE_THIS_APP:
            openRateThisAppDialog();
            return;
        }
    }

    private void openSmartLocations() {
            getParentActivity().addScreen(AttachedActivity.ManageSmartLocations);
    }

    private void openWhatIsQrCode() {
        getParentActivity().addScreen(AttachedActivity.WhatIsQrCode);
    }

    private void editInfoAndFamilyList() {
        getParentActivity().addScreen(AttachedActivity.ContactSettings);
    }

    private void on911AppForPebbleWatch() {
        Utils.startWebViewScreen(this, getString(R.string.help_911_pebble_app_link), "911 App for Pebble Watch");
    }

    private void text911() {
        // Launches the tutorial from the parent group and opens it directly on the Texting911
        // screen, with both the first-time and app-init extras set to false.
        Intent i = new Intent(getParentActivity(), TutorialActivity.class);
        i.putExtra("bk_first_time_screen", false);
        i.putExtra("tutorial.app_init", false);
        i.putExtra("initial.screen", TutorialActivity.TutorialScreen.Texting911.name());
        getParentActivity().startActivity(i);
    }

    private void pebbleWatchNews() {
        Utils.startWebViewScreen(this, "https://www.msn.com/en-us/news/technology/pebble-says-its-smartwatches-should-continue-to-work-in-2017/ar-AAlACpR", getString(SettingsItem.PEBBLE_WATCH_NEWS.getLabel()));
    }

    private void openOurApps() {
        getParentActivity().addScreen(AttachedActivity.OurAppsActivity, null);
    }

    private void openRateThisAppDialog() {
        // The host activity is captured up front and then used as the browser's context and
        // parent.
        final Activity activity = Utils.getHostActivity(this);
        Utils.createAlertDialogBuilder(this)
                .setTitle(R.string.rate_this_app_title)
                .setMessage(R.string.rate_this_app_message)
                .setNeutralButton(R.string.play_market, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Builds the store link by putting the package name in place of {0}; for
                        // package com.example.app, the id parameter becomes com.example.app.
                        final String url = "https://play.google.com/store/apps/details?id={0}".replace("{0}",
                                getApplicationContext().getPackageName());
                        Utils.startWebBrowser(url, activity, activity, getString(R.string.rate_this_app_title));
                    }
                })
                .setNegativeButton(R.string.contact_support, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Uses the parent screen group as the context for sending the email.
                        Utils.sendEmail("Contact Support", "", FIX_311_EMAIL, "Contact Support", SettingsHomeActivity.this.getParentActivity());
                    }
                })
                .setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                    }
                })
                .show();
    }

    private void sendFeedback() {
        Utils.sendEmail("[" + getString(R.string.our_app_name) + "] Feedback",
                createDefaultFeedbackMessage(), FIX_311_EMAIL, getString(R.string.send_email_chooser_title), this);
    }

    /**
     * Leaves two blank lines for the user's text above a dashed separator, followed by the device
     * details and an application version line.
     */
    private String createDefaultFeedbackMessage() {
        final StringBuilder result = new StringBuilder();
        result.append("\n\n").append("------------------").append("\n");
        result.append(DeviceIdentity.getMobileInfo(this));
        result.append("\n").append("Application Version: ").append(DeviceIdentity.getAppVersion(this));
        return result.toString();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter reads this field whenever the emergency-number row is bound, so a country
        // changed on another screen shows once that row is rebound.
        countryFlagIcon = Utils.resolveEmergencyCountryFlag(this);

        // hide the soft keyboard shortly after resuming
        new Handler().postDelayed(new Runnable () {
            @Override
            public void run() {
                // Uses the list's window token; the list belongs to this activity's window.
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(lv.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 10);

    }


}
