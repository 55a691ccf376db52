/*
 * Shows the saved emergency contacts that have a phone number as a list where each row can call or
 * text that contact, plus a final row that opens group messaging. Every onResume reloads the
 * contacts from Datasource and rebuilds a MergeAdapter that stacks an info header, a title view
 * chosen by whether the list is empty, and the ContactsAdapter rows. ContactsAdapter reads the
 * activity's contacts field directly, not its own item list, so that field must be loaded before
 * the adapter is set. The header button and the empty-state button both open the contact settings
 * screen.
 */
package com.jalvaren.help911.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.enums.AttachedActivity;
import com.jalvaren.help911.model.Contact;
import com.jalvaren.help911.ui.ViewUtil;
import com.jalvaren.help911.util.Utils;
import com.commonsware.cwac.merge.MergeAdapter;

import java.util.List;

public class DialHomeActivity extends BaseActivity {

    /**
     * Null until the first onResume and replaced on every resume; shared by createViewAdapter and
     * ContactsAdapter.
     */
    private List<Contact> contacts;

    /**
     * The same holder is the tag of the row and of both buttons, so the shared click listeners can
     * reach the row's contact from the clicked view.
     */
    private static class ViewHolder {
        private Contact contact;
        private TextView contactName;
        private TextView smsButton;
        private TextView callButton;


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dial_home_activity);

        findViewById(R.id.btn_back).setOnClickListener(v -> onBackPressed());
        final TextView btnNext = findViewById(R.id.btn_next);
        btnNext.setVisibility(View.VISIBLE);
        btnNext.setText(R.string.add_contacts);
        btnNext.setOnClickListener(v -> addContacts());

        // Fixes the next button's width at 127 dp converted to pixels, for example 254 px on a
        // screen with density 2.
        btnNext.getLayoutParams().width = Math.round(Utils.dipToPixels(127f, DialHomeActivity.this));
    }

    /**
     * Needs contacts to be non-null; onResume assigns it before calling this.
     */
    private ListAdapter createViewAdapter() {
        MergeAdapter result = new MergeAdapter();
        final LayoutInflater layoutInflater = getLayoutInflater();
        result.addView(layoutInflater.inflate(R.layout.dial_home_activity_top_info, null));
        if (contacts.isEmpty()) {
            View view = layoutInflater.inflate(R.layout.dial_home_activity_title_without_contacts, null);
            view.findViewById(R.id.add_contacts_btn).setOnClickListener(v -> addContacts());
            result.addView(view);
        } else {
            result.addView(layoutInflater.inflate(R.layout.dial_home_activity_title_with_contacts, null));
        }
        // Added even when there are no contacts, because ContactsAdapter then reports zero rows.
        result.addAdapter(createContactAdapter());
        return result;
    }

    private class ContactsAdapter extends ArrayAdapter<Contact> {
        /**
         * One listener per adapter serves every row, finding the contact through the holder tagged
         * on the button.
         */
        private final View.OnClickListener callClickListener = v -> call(((ViewHolder) v.getTag()).contact);
        private final View.OnClickListener smsClickListener = v -> sms(((ViewHolder) v.getTag()).contact);
        private final View.OnClickListener openGroupSmsClickListener = v -> openGroupSms();

        private ContactsAdapter(Context context) {
            // Passes -1 as the layout resource because getView inflates its own layout, and
            // getCount ignores the ArrayAdapter's own empty list.
            super(context, -1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.dial_contact_item, null);

                viewHolder = new ViewHolder();
                viewHolder.contactName = (TextView) ViewUtil.findViewById(R.id.contact_name, convertView);
                viewHolder.callButton = (TextView) ViewUtil.findViewById(R.id.call_button, convertView);
                viewHolder.smsButton = (TextView) ViewUtil.findViewById(R.id.sms_button, convertView);

                viewHolder.callButton.setTag(viewHolder);
                viewHolder.smsButton.setTag(viewHolder);

                viewHolder.callButton.setOnClickListener(callClickListener);
                viewHolder.smsButton.setOnClickListener(smsClickListener);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // the extra last row sends an SMS to the whole group
            if (position != 0 && position == contacts.size()) {
                viewHolder.contactName.setText(R.string.all_contacts);
                viewHolder.contactName.setTypeface(null, Typeface.BOLD);
                viewHolder.callButton.setVisibility(View.GONE);
                viewHolder.smsButton.setOnClickListener(openGroupSmsClickListener);
            } else {
                viewHolder.smsButton.setOnClickListener(smsClickListener);
                viewHolder.callButton.setVisibility(View.VISIBLE);
                viewHolder.contactName.setTypeface(null, Typeface.NORMAL);

                final Contact contact = contacts.get(position);
                viewHolder.contact = contact;
                viewHolder.contactName.setText(contact.getName());
            }

            return convertView;
        }

        @Override
        public int getCount() {
            // One row per contact plus the group row, for example 2 contacts give 3 rows; an empty
            // or null list gives 0 so no lone group row appears.
            return contacts == null || contacts.size() == 0 ? 0 : contacts.size() + 1;
        }
    }

    private ContactsAdapter createContactAdapter() {
        return new ContactsAdapter(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume picks up edits made in ContactSettingsActivity, and the adapter
        // is rebuilt because the title view depends on whether the list is empty.
        contacts = Datasource.loadEmergencyContactsWithPhone(this);
        final ListView listView = ViewUtil.findViewById(R.id.list, this);
        listView.setAdapter(createViewAdapter());
    }

    private void openGroupSms() {
        // Asks the enclosing screen group to push the group messaging screen.
        getParentActivity().addScreen(AttachedActivity.GroupHome);
    }

    private void sms(Contact contact) {
        // The call returns false when no SMS app is found, and the user then gets a toast.
        final boolean smsAppFound = Utils.sendSmsTo(contact.getPhoneNumber().getSubmittedValue(), this, true);
        if (!smsAppFound) {
            Utils.showToast(this, R.string.no_sms_app);
            return;
        }
    }

    private void call(Contact contact) {
        // If the call result reports no call was made, a toast asks the user to check phone calls.
        if (!Utils.makePhoneCall(contact.getPhoneNumber()
                .getSubmittedValue(), true, null, this).isCalled()) {
            Utils.showToast(this, R.string.check_phone_calls);
        }
    }

    private void addContacts() {
        startActivity(new Intent(this, ContactSettingsActivity.class));
    }
}
