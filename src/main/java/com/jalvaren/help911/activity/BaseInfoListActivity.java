/*
 * Base for screens that show a string-array resource as a list through SettingsAdapter, with a
 * back button that closes the screen through its hosting ScreenGroup when there is one.
 */
package com.jalvaren.help911.activity;

import android.view.View;
import android.widget.ListView;

import com.jalvaren.help911.activity.settings.SettingsAdapter;
import com.jalvaren.help911.core.R;

import java.util.Arrays;

public abstract class BaseInfoListActivity extends BaseActivity {
    protected ListView initListView(int listId, int arrayId) {
        ListView textPage = (ListView) findViewById(listId);
        // Each string is its own label; the other hooks return -1, 0 and null for every item, so
        // rows carry only their text.
        SettingsAdapter<String> adapter = new SettingsAdapter<String>(this, Arrays.asList(getResources().getStringArray(arrayId))) {
            @Override
            protected int getLabelResource(String value) {
                return -1;
            }

            @Override
            protected CharSequence getLabel(String value) {
                return value;
            }

            @Override
            protected int getDrawable(String value) {
                return 0;
            }

            @Override
            protected Integer getColor(String value) {
                return null;
            }
        };
        textPage.setAdapter(adapter);
        return textPage;
    }

    protected void initBackButton() {
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A screen hosted in a ScreenGroup is removed through that group; a standalone
                // screen simply finishes.
                ScreenGroup parentActivity = getParentActivity();
                if (parentActivity != null) {
                    parentActivity.destroyActivity();
                } else {
                    finish();
                }
            }
        });
    }
}
