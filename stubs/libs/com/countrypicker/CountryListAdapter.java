// Replacement for the country picker library's CountryListAdapter (com.countrypicker), written from
// the app's callers. No flag art: every region libphonenumber knows gets the plain placeholder
// drawable R.drawable.default_country.
package com.countrypicker;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.jalvaren.help911.core.R;

import java.util.List;

/**
 * Lists countries by name, each with its flag image.
 */
public class CountryListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<Country> countries;

    public CountryListAdapter(LayoutInflater inflater, List<Country> countries) {
        this.inflater = inflater;
        this.countries = countries;
    }

    /**
     * Drawable id of the flag of a region code such as "US", or null when the region is unknown.
     */
    public static Integer getCountryImage(String code) {
        if (code == null || !PhoneNumberUtil.getInstance().getSupportedRegions().contains(code)) {
            return null;
        }
        return R.drawable.default_country;
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public Object getItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
        Country country = countries.get(position);
        view.setText(country.getName());
        Integer image = getCountryImage(country.getCode());
        view.setCompoundDrawablesWithIntrinsicBounds(image != null ? image : 0, 0, 0, 0);
        return view;
    }
}
