/*
 * Base for simple screens whose subclasses supply a layout and a header string: onCreate inflates
 * the layout, sets the title through setHeaderTitle, and makes the back button call onBackPressed.
 */
package com.jalvaren.help911.activity;

import android.os.Bundle;
import android.view.View;

import com.jalvaren.help911.core.R;

public abstract class BaseAboutActivity extends BaseActivity {

    protected abstract int getLayoutId();

    protected abstract int getHeaderId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        setHeaderTitle(getHeaderId());
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
