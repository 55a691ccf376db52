/*
 * Collects an activity, an optional country list and a selection listener, then on show() builds
 * an AlertDialog whose rows come from CountryListAdapter. The list is resolved at show time, so
 * with a null list each show() call fetches the phone-supported countries again.
 */
package com.jalvaren.help911.country;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.jalvaren.help911.core.R;
import com.countrypicker.Country;
import com.countrypicker.CountryListAdapter;

import java.util.List;

/**
 * Shows a dialog listing countries with their flags; a tap passes the country to the listener and
 * closes the dialog.
 */
public class CountryPickerDialogBuilder {

    public interface CountrySelectionListener {
        void onCountrySelected(Country country);
    }

    private final Activity activity;
    private final List<Country> countries;
    /**
     * May stay null; a tap then only closes the dialog.
     */
    private CountrySelectionListener listener;

    /**
     * @param countries the countries to offer; null offers those supported for phone numbers
     */
    public CountryPickerDialogBuilder(Activity activity, List<Country> countries) {
        this.activity = activity;
        this.countries = countries;
    }

    public CountryPickerDialogBuilder listener(CountrySelectionListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        List<Country> list = countries != null ? countries : CountryListProvider.getSupportedCountriesForPhoneNumber(activity);
        // Final so the click listener can read the tapped row back from it by position.
        final CountryListAdapter adapter = new CountryListAdapter(activity.getLayoutInflater(), list);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.select_country)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // which is the tapped row's position in the adapter, so getItem yields
                            // that row's Country.
                            listener.onCountrySelected((Country) adapter.getItem(which));
                        }
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }
}
