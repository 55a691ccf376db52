/*
 * Lets the user add and remove the words offered for group messages. The word list is reloaded
 * from Datasource on each resume. Every add or remove is saved right away and then pushed to the
 * list. The adapter reads the activity's words field directly instead of its own storage, so words
 * must be loaded before the list asks for its count.
 */
package com.jalvaren.help911.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.ui.ViewUtil;
import com.jalvaren.help911.util.Utils;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class GroupWordsEditorActivity extends BaseActivity {

    private ListView listView;
    private EditText editText;
    private Adapter adapter;
    private ArrayList<String> words;

    @Override
    protected void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);
        setContentView(R.layout.group_words_editor_activity);
        initViews();
        // Routing the header back button through onBackPressed also hides the soft keyboard.
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * The adapter is created here but attached only in onResume, after words has been loaded,
     * because getCount reads words.size().
     */
    private void initViews() {
        final View addButton = ViewUtil.findViewById(R.id.add_button, this);
        editText = (EditText) ViewUtil.findViewById(R.id.edit_word, this);
        listView = (ListView) ViewUtil.findViewById(R.id.list, this);
        adapter = new Adapter(this);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank input is ignored. The duplicate check is exact and untrimmed, so "Fire",
                // "fire" and "Fire " count as three different words.
                final String word = editText.getText().toString();
                if(!StringUtils.isNotBlank(word)) return;
                if(words.contains(word)) {
                    Utils.showToast(getApplicationContext(), R.string.word_exists);
                } else {
                    words.add(word);
                    editText.setText("");
                    saveWordsAndNotifyChange();
                    Utils.hideSoftKeyboard(GroupWordsEditorActivity.this);
                    Utils.showToast(GroupWordsEditorActivity.this, R.string.added);
                }
            }
        });
    }

    /**
     * Persists the whole list first, then refreshes the rows.
     */
    private void saveWordsAndNotifyChange() {
        Datasource.saveGroupMessageWords(words, getApplicationContext());
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        words = Datasource.getGroupMessageWords(this);
        listView.setAdapter(adapter);
    }

    /**
     * Removes only the first matching entry.
     */
    private void removeWord(String word) {
        words.remove(word);
        saveWordsAndNotifyChange();
    }

    @Override
    public void onBackPressed() {
        Utils.hideSoftKeyboard(this);
        super.onBackPressed();
    }

    private class Adapter extends ArrayAdapter {

        /**
         * Tapping any row removes its word at once, with no confirmation; the row's tag supplies
         * the word.
         */
        private final View.OnClickListener removeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ViewHolder holder = (ViewHolder) v.getTag();
                removeWord(holder.word);
            }
        };

        /**
         * Passes -1 as the layout, because getView inflates group_word_list_item itself.
         */
        public Adapter(Context context) {
            super(context, -1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if(convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.group_word_list_item, null);
                convertView.setOnClickListener(removeClickListener);
                holder = new ViewHolder();
                holder.wordView = (TextView) ViewUtil.findViewById(R.id.word, convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final String word = words.get(position);
            // Rebinding the word on each call keeps a recycled row pointing at the word it now
            // shows, so a tap removes the right entry.
            holder.word = word;
            holder.wordView.setText(word);
            return convertView;
        }

        @Override
        public int getCount() {
            return words.size();
        }

        private class ViewHolder {
            private TextView wordView;
            private String word;
        }
    }
}
