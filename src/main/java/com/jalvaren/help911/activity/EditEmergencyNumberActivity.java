/*
 * Shows the police, ambulance, fire, dispatch and notes details for a country picked from a
 * spinner, saving the choice on every selection and again on Save. onCreate fills the spinner with
 * the supported countries and, on first creation, selects a starting country before attaching the
 * selection listener. onCountrySelected fetches that country's details from EmergencyInfoProvider,
 * fills the text views through updateText and may post an informational popup. handleStringValue
 * turns brace-marked segments of notes and popups into clickable links. onStart and onStop bracket
 * the visible period so that no popup appears within the first half second.
 */
package com.jalvaren.help911.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.jalvaren.help911.Help911Application;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.country.CountryListProvider;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.db.EmergencyInfo;
import com.jalvaren.help911.service.CountryEmergencyInfo;
import com.jalvaren.help911.service.EmergencyInfoProvider;
import com.jalvaren.help911.ui.ViewUtil;
import com.jalvaren.help911.util.Utils;
import com.countrypicker.Country;
import com.countrypicker.CountryListAdapter;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Lets the user choose the country whose emergency numbers are shown and used
 */
public class EditEmergencyNumberActivity extends BaseActivity {
    /**
     * Non-greedy, so "{a} and {b}" yields two matches rather than one spanning both.
     */
    private static final Pattern LINK_MATCHER = Pattern.compile("(\\{.*?\\})");

    private Spinner countrySelector;
    private TextView policeText;
    private TextView ambulanceText;
    private TextView notesText;
    private TextView fireText;
    private TextView dispatchText;
    private Switch askBeforeDialing;
    /**
     * Set in onStart and cleared in onStop; null means no popup may be shown.
     */
    private Long activityStartTime;
    private Handler handler;
    /**
     * True from the moment a popup is posted until it is dismissed, so a second one is never
     * stacked on top.
     */
    private boolean popupShown = false;

    /**
     * Last fallback country name, used when neither the country code nor the saved name matches a
     * listed country.
     */
    public static final String UNITED_STATES = "United States";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_emergency_activity);

        policeText = (TextView) findViewById(R.id.police_text);
        ambulanceText = (TextView) findViewById(R.id.ambulance_text);
        fireText = (TextView) findViewById(R.id.fire_text);
        notesText = (TextView) findViewById(R.id.notes_text);
        dispatchText = (TextView) findViewById(R.id.dispatch_text);
        askBeforeDialing = ViewUtil.findViewById(R.id.ask_before_dialing, this);
        handler = new Handler();

        setHeaderTitle(R.string.title_emergency_number);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        TextView btnNext = (TextView) findViewById(R.id.btn_next);
        btnNext.setText(R.string.btn_save);
        btnNext.setVisibility(View.VISIBLE);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        countrySelector = (Spinner) findViewById(R.id.country_selector);
        final Help911Application application = (Help911Application) getApplication();
        List<Country> countries = CountryListProvider.getSupportedCountriesForEmergency(this);
        Activity activity = Utils.getHostActivity(this);
        CountryListAdapter spinnerAdapter = new CountryListAdapter(activity.getLayoutInflater(), countries);
        countrySelector.setAdapter(spinnerAdapter);

        // The switch reflects the stored preference and writes every change straight back,
        // independently of Save.
        askBeforeDialing.setChecked(Datasource.shouldAskBeforeDialing(this));
        askBeforeDialing.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Datasource.setAskBeforeDialing(isChecked, getApplicationContext());
            }
        });
        if (savedInstanceState == null) {
            // first creation: select the saved country, else the locale's, else the United States
            final EmergencyInfo emergencyInfo = Datasource.getEmergencyInfo(this);

            final String countryCode = emergencyInfo.getCountryCode();
            final String defaultCountryCode;
            // A blank saved code falls back to the device locale's country, for example "DE" for a
            // German-German locale.
            if (StringUtils.isBlank(countryCode)) {
                final Locale locale = getResources().getConfiguration().locale;
                defaultCountryCode = locale.getCountry();
            } else {
                defaultCountryCode = countryCode;
            }

            int position = EmergencyInfoProvider.instance().getCountryIndexByCode(defaultCountryCode, countries);

            // -1 means no country matched the code, so the saved name and then the United States
            // are tried in turn.
            if (position == -1) {
                String savedCountryName = emergencyInfo.getCountryName();
                position = EmergencyInfoProvider.instance().getCountryIndexByName(savedCountryName, countries);
                if (position == -1) {
                    position = EmergencyInfoProvider.instance().getCountryIndexByName(UNITED_STATES, countries);
                }
            }
            countrySelector.setSelection(position);
        }

        // Attached only after the initial selection is made; each later selection refreshes the
        // shown numbers and stores the country immediately.
        countrySelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Country country = (Country) parent.getAdapter().getItem(position);

                onCountrySelected(country);

                saveImpl();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        activityStartTime = System.currentTimeMillis();
    }

    @Override
    protected void onStop() {
        super.onStop();

        activityStartTime = null;
    }

    private void onCountrySelected(Country country) {
        CountryEmergencyInfo countryEmergencyInfo = EmergencyInfoProvider.instance().getCountryEmergencyInfo(country, getApplicationContext());

        updateText(policeText, "Police: ", countryEmergencyInfo.getPolice());
        updateText(ambulanceText, "Ambulance: ", countryEmergencyInfo.getAmbulance());
        updateText(fireText, "Fire: ", countryEmergencyInfo.getFire());
        // Notes pass through handleStringValue so their brace-marked parts become links; the
        // newline after the label is added only when a note exists.
        updateText(notesText, StringUtils.isBlank(countryEmergencyInfo.getNotes()) ? "Notes:" : "Notes:\n", handleStringValue(countryEmergencyInfo.getNotes()));
        updateText(dispatchText, "Dispatch: ", countryEmergencyInfo.getDispatch());

        // A popup needs the screen to be visible and no other popup already pending or open.
        if (activityStartTime != null && !popupShown) {
            long endTime = System.currentTimeMillis();

            // With a start at 10,000 ms, a selection at 10,300 ms is 300 ms in and is skipped,
            // while one at 10,800 ms shows the popup; a start time later than now also counts as
            // not just opened.
            if (activityStartTime > endTime || (endTime - activityStartTime > 500)) {
                // activity was not just opened based on activity start and stop time

                if (Utils.isNotBlank(countryEmergencyInfo.getPopup())) {
                    // Set before posting so repeated selections before the Runnable runs cannot
                    // queue more dialogs.
                    popupShown = true;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            final String popup = countryEmergencyInfo.getPopup();

                            final View view = Utils.createAlertDialogBuilder(EditEmergencyNumberActivity.this)
                                    .setTitle(R.string.info)
                                    .setMessage(handleStringValue(popup))
                                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Dismissing with OK or cancelling clears the flag so
                                            // later selections can show a popup again.
                                            popupShown = false;
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            popupShown = false;
                                        }
                                    }).show().findViewById(android.R.id.message);

                            // Gives the dialog's message view link handling so the ClickableSpans
                            // added by handleStringValue respond to taps.
                            if (view != null && view instanceof TextView) {
                                ((TextView) view).setMovementMethod(LinkMovementMethod.getInstance());
                            }
                        }
                    });
                }

            }
        }
    }

    /**
     * Copies the text between matches unchanged and replaces each braced segment with its inner
     * text as a link; "Dial {abc} now" becomes "Dial ", a link "abc", then " now". prevEnd marks
     * where the last match ended.
     */
    private CharSequence handleStringValue(String string) {
        SpannableStringBuilder builder = new SpannableStringBuilder();

        // decode urls
        final Matcher m = LINK_MATCHER.matcher(string);

        int prevEnd = 0;
        while (m.find()) {
            final int start = m.start();
            final int end = m.end();

            if (prevEnd < start) {
                builder.append(string.substring(prevEnd, start));
            }
            prevEnd = end;
            final String group = m.group(1);
            // Strips the surrounding braces, so "{abc}" becomes the link text "abc".
            appendLinkToSpannable(group.substring(1, group.length() - 1), builder);
        }

        // Appends whatever follows the last match; text with no braces is copied whole here.
        if (prevEnd < string.length()) {
            builder.append(string.substring(prevEnd, string.length()));
        }

        return builder;
    }

    /**
     * start and end are taken before appending, so the three spans cover exactly the appended
     * text; tapping it opens that text in a browser through Utils.startWebBrowser.
     */
    private void appendLinkToSpannable(final String text, SpannableStringBuilder builder) {
        int start = builder.length();
        int end = start + text.length();

        builder.append(text);

        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Utils.startWebBrowser(text, getApplicationContext(), EditEmergencyNumberActivity.this, getString(R.string.emergency), true);
            }
        }, start, end, 0);

        builder.setSpan(new UnderlineSpan(), start, end, 0);
        builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.link_color)), start, end, 0);
    }

    /**
     * When running on its own the activity simply finishes; inside a screen group it asks the
     * group to destroy this screen.
     */
    private void finishActivity() {
        final ScreenGroup parent = getParentActivity();
        if (parent == null) {
            finish();
        } else {
            parent.destroyActivity();
        }
    }

    private void updateText(final TextView textView, final CharSequence prefix, final CharSequence value) {
        // A blank value hides the row, so a country with no fire number shows no fire line at all.
        if (StringUtils.isBlank(value)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);

            final SpannableStringBuilder text = new SpannableStringBuilder(prefix).append(value);
            textView.setText(text);
            // Link handling is needed for ClickableSpans in the value to respond to taps.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private void save() {
        // Repeats the write already made on selection, then closes the screen.
        saveImpl();

        finishActivity();
    }

    private void saveImpl() {
        Country country = (Country) countrySelector.getSelectedItem();
        // Stores both the code and the name; onCreate falls back to the stored name when the code
        // matches no listed country.
        Datasource.saveEmergencyNumberCountry(country.getCode(), country.getName(), getApplicationContext());
    }
}
