/*
 * Builds a group text message from a grid of stored words. Tapping a word toggles it in an ordered
 * selection list. Send opens an SMS app addressed to every emergency contact that has a phone
 * number, with the body set to the user's name followed by the chosen words. The word list is
 * reloaded on every resume, because the editor screen can change it; selections are pruned to
 * words that still exist and are kept across recreation through the saved state.
 */
package com.jalvaren.help911.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.enums.AttachedActivity;
import com.jalvaren.help911.model.Contact;
import com.jalvaren.help911.model.ContactSettings;
import com.jalvaren.help911.ui.ViewUtil;
import com.jalvaren.help911.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GroupHomeActivity extends BaseActivity {

    private static final String KEY_SELECTIONS = "s";
    private GridView gridView;
    private List<String> words;
    private Adapter adapter;
    /**
     * Keeps tap order, so the message lists the words in the order they were picked.
     */
    private ArrayList<String> selections = new ArrayList<>();

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.group_home_activity);
        // Restores the array written in onSaveInstanceState; on a fresh start the list stays
        // empty.
        if(state != null) selections = new ArrayList<>(Arrays.asList(state.getStringArray(KEY_SELECTIONS)));
        bindViews();
    }

    private void bindViews() {
        gridView = (GridView) findViewById(R.id.gridview);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A second tap on a word removes it. Invalidating the adapter redraws each cell's
                // enabled state, which marks the selection.
                final String word = words.get(position);
                if(selections.contains(word)) {
                    selections.remove(word);
                } else {
                    selections.add(word);
                }
                adapter.notifyDataSetInvalidated();
            }
        });

        final TextView nextButton = (TextView) ViewUtil.findViewById(R.id.btn_next, this);
        final TextView editButton = (TextView) ViewUtil.findViewById(R.id.btn_edit, this);

        ViewUtil.show(nextButton, editButton);
        nextButton.setOnClickListener(v -> startMessage());

        // Opens the word editor inside the ScreenGroup; with no group the screen just finishes.
        editButton.setOnClickListener(v -> {
            final ScreenGroup group = getParentActivity();
            if(group != null) {
                group.addScreen(AttachedActivity.GroupHomeEditor);
            } else {
                finish();
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(v -> {
            final ScreenGroup group = getParentActivity();
            if(group != null) {
                group.destroyActivity();
            } else {
                goToMainScreen();
            }
        });
    }

    /**
     * Contacts without a phone number are skipped. Numbers are joined with ';', for example
     * "smsto:5551;5552". With no numbers, a generic SMS view is opened with no recipient. The body
     * goes in the "sms_body" extra, and a device without an SMS app gets a toast instead of a
     * crash.
     */
    private void startMessage() {
        final ContactSettings result = Datasource.getContactSettings(this);
        final List<String> numbers = new ArrayList<String>();
        if(result != null && result.getEmergencyContacts() != null) {
            for(Contact contact : result.getEmergencyContacts()) {
                if(contact.getPhoneNumber() != null) numbers.add(contact.getPhoneNumber().getSubmittedValue());
            }
        }

        final String messageText = composeMessage(result);

        final Intent message;
        if(numbers.isEmpty()) {
            message = new Intent(Intent.ACTION_VIEW).setType("vnd.android-dir/mms-sms");
        } else {
            message = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + StringUtils.join(numbers, ';')));
        }

        message.putExtra("sms_body", messageText);
        try {
            startActivity(message);
        } catch (ActivityNotFoundException e) {
            Utils.showToast(this, R.string.sms_app_not_found);
        }
    }

    /**
     * With full name "Ann Lee" and selections [Fire, Help], this gives "Ann Lee: Fire Help"; a
     * blank or missing name gives "Fire Help". No selections leave just the name prefix.
     */
    private String composeMessage(ContactSettings result) {
        final String name = (result != null && StringUtils.isNotBlank(result.getFullName()) ? (result.getFullName() + ": "): "");
        return name + StringUtils.join(selections, ' ');
    }

    /**
     * Reloading here, not in onCreate, picks up words changed in the editor screen when the user
     * returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initializeData();
    }

    private void initializeData() {
        words = Datasource.getGroupMessageWords(this);
        // Works on a copy, so removing stale words does not disturb the loop over the current
        // list. For example, if "Fire" was deleted in the editor, it also drops out of the
        // selection.
        ArrayList<String> selections = new ArrayList<String>(this.selections);
        if(!selections.isEmpty()) {
            for(String word : this.selections) {
                if(!words.contains(word)) selections.remove(word);
            }
        }
        this.selections = selections;
        // A new adapter is bound on each resume, since the word list object is replaced.
        gridView.setAdapter(adapter = new Adapter(words));
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        final ArrayList<String> selections = this.selections;
        state.putStringArray(KEY_SELECTIONS, selections.toArray(new String[selections.size()]));
    }

    /**
     * Passes -1 as the layout, because getView inflates word_selection itself and reuses
     * convertView when it is given one.
     */
    private class Adapter extends ArrayAdapter<String> {

        public Adapter(List<String> objects) {
            super(GroupHomeActivity.this, -1, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView wordView = (TextView) convertView;
            if(convertView == null) {
                wordView = (TextView) getLayoutInflater().inflate(R.layout.word_selection, null);
            }
            final String word = this.getItem(position);
            wordView.setEnabled(selections.contains(word));
            wordView.setText(word);
            return wordView;
        }
    }
}
