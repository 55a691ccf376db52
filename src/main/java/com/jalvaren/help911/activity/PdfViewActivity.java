/*
 * Full-screen host for PdfUrlFragment. It reads a title, a URL and a back-button flag, shows the
 * title only when it is not blank, and adds the fragment once. As the FileOpenListener, it closes
 * itself when the PDF fails to download or render.
 */
package com.jalvaren.help911.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalvaren.help911.FileOpenListener;
import com.jalvaren.help911.core.R;

import org.apache.commons.lang3.StringUtils;

public class PdfViewActivity extends BaseActivity implements FileOpenListener {
    private String title;
    private String url;
    private boolean showBackButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the intent, so values survive recreation. The keys match both the
        // intent extras and onSaveInstanceState.
        if(savedInstanceState != null) {
            title = savedInstanceState.getString("bk_title");
            url = savedInstanceState.getString("bk_url");
            showBackButton = savedInstanceState.getBoolean("bk_show_back_button");
        } else {

            title = getIntent().getStringExtra("bk_title");
            url = getIntent().getStringExtra("bk_url");
            showBackButton = getIntent().getBooleanExtra("bk_show_back_button", false);
        }

        setContentView(R.layout.pdf_view_acitivity);

        TextView title = (TextView) findViewById(R.id.header_title);
        if(StringUtils.isNotBlank(this.title)) {
            title.setText(this.title);
            title.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the header's space in the layout, unlike GONE.
            title.setVisibility(View.INVISIBLE);
        }

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores the existing fragment, and replacing it again would start a second download.
        if(savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container,
                    PdfUrlFragment.newInstance(url), "PDF").commitAllowingStateLoss();
        }
        if(showBackButton) {
            TextView back = (TextView) findViewById(R.id.btn_back);
            back.setVisibility(View.VISIBLE);
            // With the back button shown, a tap simply finishes this activity.
            back.setOnClickListener(v -> finish());
        } else {
            findViewById(R.id.btn_back).setVisibility(View.GONE);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("bk_title", title);
        outState.putString("bk_url", url);
        outState.putBoolean("bk_show_back_button", showBackButton);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onFileOpenError() {
        // Any download or render error ends the activity.
        finish();
    }

    @Override
    public void onLoaded() {}
}
