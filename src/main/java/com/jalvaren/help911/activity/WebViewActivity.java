/*
 * Shows a web page in a WebView with a title bar and back button, taking title, url and zoom
 * support from intent extras or, after recreation, from saved state. A WebViewClient shows the
 * title bar progress indicator while the first page loads and hides it when that page finishes,
 * guarded by the firstPage and destroyed flags. onSaveInstanceState stores these values along with
 * the WebView's history, which initializeWebView restores instead of reloading.
 */
package com.jalvaren.help911.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvaren.help911.core.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class WebViewActivity extends BaseActivity {

	public static final String BK_FIRST_PAGE = "bk_first_page";

	private ProgressBar refreshProgress;
	private String title;
	private String url;
	
	/**
	 * Set in onDestroy so later WebView callbacks leave the progress bar alone once the activity
	 * is gone.
	 */
	private boolean destroyed = false;
	/**
	 * True until the first page finishes loading; it is saved and restored so a recreated activity
	 * does not show the indicator again after the first page has loaded.
	 */
	private boolean firstPage = true;
	
	private boolean supportZoom = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(savedInstanceState != null){
			title = savedInstanceState.getString("TITLE");
			url = savedInstanceState.getString("url");
			supportZoom = savedInstanceState.getBoolean("support_zoom", true);
			// Without the key getBoolean defaults to false, so the progress indicator is then
			// skipped.
			firstPage = savedInstanceState.getBoolean(BK_FIRST_PAGE);
		} else {
			title = getIntent().getStringExtra("TITLE");
			url = getIntent().getStringExtra("url");
			supportZoom = getIntent().getBooleanExtra("support_zoom", true);
		}

		setContentView(R.layout.web_view_activity);

		TextView titleBar = (TextView) findViewById(R.id.title);
		titleBar.setText(title);

		// initializeWebView runs before refreshProgress is assigned below; the client's callbacks
		// read that field only later, when loading events arrive.
		initializeWebView(savedInstanceState);

		TextView backButton = (TextView) findViewById(R.id.btn_back);
		refreshProgress = (ProgressBar) findViewById(R.id.title_refresh_progress);
		
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initializeWebView(Bundle savedInstanceState) {

		WebView webView = getWebView();

		// Lets the indicator be shown at most once even if several onPageStarted calls occur, for
		// example for redirects, before the first page finishes.
		final AtomicBoolean refreshProgressShown = new AtomicBoolean(false);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				if (!isFinishing() && !destroyed && firstPage && ! refreshProgressShown.get()) {
					refreshProgressShown.set(true);
					refreshProgress.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (firstPage && !destroyed) {
					refreshProgress.setVisibility(View.INVISIBLE);
					firstPage = false;
				}
			}
		});

		WebSettings settings = webView.getSettings();

		// Settings apply to every new WebView. The initial load runs only on a fresh start;
		// otherwise the saved WebView history is restored instead of reloading the url.
		webView.setBackgroundColor(Color.TRANSPARENT);
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setSupportZoom(supportZoom);
		settings.setBuiltInZoomControls(supportZoom);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		if (savedInstanceState == null) {
			webView.loadUrl(url);
		} else {
			webView.restoreState(savedInstanceState);
		}
	}

	private WebView getWebView() {
		return (WebView) findViewById(R.id.web_view_content);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("TITLE", title);
		outState.putString("url", url);
		outState.putBoolean("support_zoom", supportZoom);
		outState.putBoolean(BK_FIRST_PAGE, firstPage);
		WebView webView = getWebView();
		webView.saveState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}
}
