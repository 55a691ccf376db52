/*
 * Builds and shows a phone-number dialog whose chosen region lives in a one-element array shared
 * by the country picker listener, the region label and the OK handler. The picker may change the
 * region only to one with a dialling prefix. OK trims the text, parses it against the current
 * region and checks it is valid for that region. Only then is the dialog dismissed and the
 * callback given the region and the national number; blank or invalid input leaves the dialog open
 * with a message.
 */
package com.jalvaren.help911.activity.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvaren.help911.core.R;
import com.jalvaren.help911.country.CountryPickerDialogBuilder;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.model.PhoneNumber;
import com.jalvaren.help911.util.PhoneNumberUtils;
import com.jalvaren.help911.util.Utils;
import com.countrypicker.Country;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * Dialog to enter a phone number: a country picker and the national number. Only a number valid
 * for the chosen country is handed to the callback.
 */
public class PhoneEditHelper {

    /**
     * Called once per successful OK; Cancel closes the dialog without calling it.
     */
    public interface OnPhoneSubmittedCallback {
        /**
         * @param nationalNumberText the national number as digits only
         */
        void phoneSubmitted(String regionCode, String nationalNumberText);
    }

    private final Activity activity;

    public PhoneEditHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * @param title dialog title; null gives "add phone"
     * @param current the number to start from, or null: the region then is the last one used, else US
     */
    public void addPhone(String title, final OnPhoneSubmittedCallback callback, PhoneNumber current) {
        final Activity host = Utils.getHostActivity(activity);
        View view = LayoutInflater.from(host).inflate(R.layout.add_phone_dialog, null);
        final TextView countrySelector = (TextView) view.findViewById(R.id.country_selector);
        final EditText phoneInput = (EditText) view.findViewById(R.id.phone_input);
        final TextView validationMsg = (TextView) view.findViewById(R.id.phone_validation);

        // An existing number fixes the starting region; with none, the last saved country code is
        // used, and a blank result falls back to "US" below.
        String region = current != null ? current.getCountryCode() : Datasource.getLastCountryCode(activity);
        // A one-element array lets the anonymous listeners, which may only capture effectively
        // final locals, change the region; e.g. current null and no saved code gives "US".
        final String[] regionCode = {Utils.isBlank(region) ? "US" : region};
        showRegion(countrySelector, regionCode[0]);
        if (current != null && current.getNationalNumberText() != null) {
            phoneInput.setText(current.getNationalNumberText());
        }
        countrySelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CountryPickerDialogBuilder(host, null)
                        .listener(new CountryPickerDialogBuilder.CountrySelectionListener() {
                            @Override
                            public void onCountrySelected(Country country) {
                                // A country with no known dialling prefix is refused with a toast,
                                // and the previously selected region stays.
                                if (PhoneNumberUtils.getCountryCodeForRegion(country.getCode(), activity) == null) {
                                    Utils.showToast(activity, R.string.country_not_supported);
                                    return;
                                }
                                regionCode[0] = country.getCode();
                                showRegion(countrySelector, regionCode[0]);
                            }
                        })
                        .show();
            }
        });

        final AlertDialog dialog = Utils.createAlertDialogBuilder(host)
                .setTitle(title != null ? title : activity.getString(R.string.add_phone))
                .setView(view)
                .setPositiveButton(R.string.btn_ok, null)
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
        // Set after show, so an invalid number keeps the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = phoneInput.getText().toString().trim();
                if (Utils.isBlank(text)) {
                    showError(validationMsg, R.string.value_required);
                    return;
                }
                Phonenumber.PhoneNumber number;
                // Any parse exception becomes null, so unparsable text gets the same
                // invalid-number message as a number that parses but fails the region check.
                try {
                    number = PhoneNumberUtils.parsePhone(text, regionCode[0]);
                } catch (Exception e) {
                    number = null;
                }
                if (number == null || !PhoneNumberUtils.isValidNumberForRegion(number, regionCode[0], activity)) {
                    showError(validationMsg, R.string.invalid_number);
                    return;
                }
                // Dismissed before the callback, so anything the callback opens appears with this
                // dialog already closed.
                dialog.dismiss();
                // The national number is a long, so formatting is gone: "(202) 555-0123" parsed
                // for "US" is passed on as "2025550123".
                callback.phoneSubmitted(regionCode[0], String.valueOf(number.getNationalNumber()));
            }
        });
    }

    /**
     * Labels the selector "+prefix (CODE)", e.g. "+44 (GB)" when the prefix lookup returns 44, or
     * just the bare code when it returns null.
     */
    private void showRegion(TextView countrySelector, String regionCode) {
        Integer prefix = PhoneNumberUtils.getCountryCodeForRegion(regionCode, activity);
        countrySelector.setText(prefix != null ? "+" + prefix + " (" + regionCode + ")" : regionCode);
    }

    /**
     * The message is not hidden again within this dialog; a later failed submit only changes its
     * text.
     */
    private static void showError(TextView validationMsg, int messageId) {
        validationMsg.setText(messageId);
        validationMsg.setVisibility(View.VISIBLE);
    }
}
