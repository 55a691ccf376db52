/*
 * Shows one alert in read-only form on top of the shared service-info screen, filling its hooks
 * with the alert's title and description and returning null for the fields alerts lack. onCreate
 * adds an inline image, or a button that opens the media externally, and a map button when
 * coordinates are set. initTextAttributes swaps the plain description views for a WebView when
 * HTML is present, and injectCSS styles that page once it has loaded. createLaunchIntent builds
 * the Intent that opens this screen.
 */
package com.jalvaren.help911.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.jalvaren.help911.core.R;
import com.jalvaren.help911.model.CityService;
import com.jalvaren.help911.ui.ViewUtil;
import com.jalvaren.help911.util.IOUtils;
import com.jalvaren.help911.util.Utils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;

/**
 * Activity responsible to show details for
 * alert request in read-only mode.
 */
public class AlertRequestViewActivity extends BaseServiceInfoActivity<CityService> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Coordinates are read before the media block, but they are only checked after it, so the
        // media part runs even when the method later returns early.
        final Double lat = getRequest().getLat();
        final Double lon = getRequest().getLon();

        final String mediaUrl = getRequest().getMediaUrl();
        if (Utils.isNotBlank(mediaUrl)) {
            String ext = resolveExtension(mediaUrl);
            if (isImageUrl(ext)) {
                ImageView ivAlertImage = (ImageView) findViewById(R.id.image);
                ivAlertImage.setVisibility( View.VISIBLE );

                Utils.displayImage(ivAlertImage, mediaUrl, null,
                        R.drawable.loading, R.drawable.loading, R.drawable.loading);
            } else {
                // Any other extension, including a path fragment picked up after a host's dot, is
                // handed to whatever app handles ACTION_VIEW for the URL.
                View viewMediaBtn = findViewById(R.id.view_media);
                viewMediaBtn.setVisibility(View.VISIBLE);
                viewMediaBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        final Intent viewImageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mediaUrl));
                        startActivity(viewImageIntent);
                    }
                });
            }

        }

        // A zero latitude or longitude counts as "no location", the same as null, and leaving here
        // means the map button is never shown or wired.
        if (lat == null || lat == 0 || lon==null || lon == 0) { // hide 'Show On Map' button
            return;
        }

        final Intent viewOnMapIntent = createMapIntent(lat, lon);
        // To show a button in order to invoke this intent
        final View viewOnMapBtn = ViewUtil.findViewById(R.id.view_on_map, getMainView());
        ViewUtil.show(viewOnMapBtn);

        viewOnMapBtn.setOnClickListener(v -> {
            try {
                // The intent is tied to one map app package, so starting it throws
                // ActivityNotFoundException when that app is not installed; the toast reports it
                // instead of crashing.
                startActivity(viewOnMapIntent);
            } catch (ActivityNotFoundException e) {
                Utils.showToast(getApplicationContext(), R.string.failed_to_launch_map);
                return;
            }
        });

    }

    @Override
    protected void initTextAttributes() {
        super.initTextAttributes();

        CityService alert = getRequest();
        // When HTML is present, the title and the plain description views are hidden so the text
        // is not shown twice next to the WebView.
        if (StringUtils.isNotBlank(alert.getDescriptionHtml())){
            findViewById(R.id.report_title).setVisibility(View.GONE);
            findViewById(R.id.description_label).setVisibility(View.GONE);
            findViewById(R.id.description_value).setVisibility(View.GONE);

            WebView webView = (WebView) findViewById(R.id.web_view);
            webView.setVisibility(View.VISIBLE);

            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webView.setWebChromeClient(new WebChromeClient());
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // The style tag is added to the page's head, so injection has to wait until
                    // the page has finished loading.
                    injectCSS(webView);
                    super.onPageFinished(view, url);
                }
            });
            // The HTML is sent as base64 so characters such as '#' or '%' in it are not read as
            // URL syntax by loadData.
            webView.loadData(Base64.encodeToString(alert.getDescriptionHtml().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), "text/html; charset=utf-8", "base64");
        }
    }

    private void injectCSS(WebView webView) {
        InputStream inputStream = null;
        try {
            // The raw stylesheet is base64-encoded and decoded with atob in the page, so quotes or
            // newlines in the CSS cannot break the JavaScript string literal.
            inputStream = getResources().openRawResource(R.raw.alert_styles);
            byte[] buffer = IOUtils.toByteArray(inputStream);
            inputStream.close();
            String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
            webView.loadUrl("javascript:(function() {" +
                    "var parent = document.getElementsByTagName('head').item(0);" +
                    "var style = document.createElement('style');" +
                    "style.type = 'text/css';" +
                    "style.innerHTML = window.atob('" + encoded + "');" +
                    "parent.appendChild(style)" +
                    "})()");
        } catch (Exception e) {
            // On any failure the page stays unstyled and only a log entry is written.
            Log.e("Alerts", "Failed to inject css", e);
        } finally {
            // This closes the stream when reading throws before the explicit close is reached.
            IOUtils.closeQuietly(inputStream);
        }

    }

    /**
     * Hides the base screen's report image view; alert images are shown in R.id.image from
     * onCreate instead.
     */
    @Override
    protected void loadImage(ImageView ivReportImage) {
        // don't show placeholder
        ivReportImage.setVisibility(View.GONE);
    }

    /**
     * Checks if given file extension belongs to one of the
     * supported image types (jpg, jpeg, gif, png).
     *
     * @param imageExtension file extension, may be null
     * @return true if the extension denotes a supported image
     */
    private boolean isImageUrl(String imageExtension) {
        if (imageExtension == null) {
            return false;
        }

        // Lowercasing lets "JPG" or "Png" match as well.
        imageExtension = imageExtension.toLowerCase();

        return imageExtension.equals("jpg")
                || imageExtension.equals("jpeg")
                || imageExtension.equals("gif")
                || imageExtension.equals("png");
    }

    /**
     * Return the file extension of the filename in the path, if any.
     *
     * @param mediaUrl
     * @return file extension or null if none is found
     */
    private String resolveExtension(String mediaUrl) {
        final int lastIndexOf = mediaUrl.lastIndexOf('.');
        // lastIndexOf > length - 2 is true only for a trailing dot: in "file." the dot is at 4 and
        // 4 > 3, so there is no extension.
        if (lastIndexOf == -1 || lastIndexOf > mediaUrl.length() - 2) {
            return null;
        }

        final String ext = mediaUrl.substring(lastIndexOf + 1);
        return ext;
    }

    /**
     * Creates intent to show given lat/lon
     * coordinates on the map.
     */
    private Intent createMapIntent(Double lat, Double lon) {
        // For lat 40.5 and lon -3.7 this gives "geo:40.5,-3.7?q=40.5,-3.7"; the q part asks for a
        // marker at the point.
        Uri uri = Uri.parse("geo:" + lat + "," + lon + "?q=" + lat + "," + lon);
        return new Intent(Intent.ACTION_VIEW, uri).setPackage("com.google.android.apps.maps");
    }

    @Override
    protected String getHeaderTitle() {
        return getString(R.string.alert_message_title);
    }

    @Override
    protected String getServiceCode() {
        // not used for Alerts
        return null;
    }


    @Override
    protected String getServiceDescription() {
        return getRequest().getDescription();
    }

    @Override
    protected String getServiceStatus() {
        // not used for Alerts
        return null;
    }

    @Override
    protected String getServiceStatusNotes() {
        // not used for Alerts
        return null;
    }

    @Override
    protected String getServiceAddress() {
        // not used for Alerts
        return null;
    }

    @Override
    protected String getServiceTitle() {
        return getRequest().getTitle();
    }

    @Override
    protected String getServiceCaseId() {
        return null;
    }

    @Override
    protected String getServiceRequestedDateTimeStr() {
        // not used for Alerts
        return null;
    }

    @Override
    protected Calendar getServiceRequestedDateTime() {
        // not used for Alerts
        return null;
    }


    /**
     * The alert goes in the "AlertRequest" extra, so CityService must be a type putExtra accepts.
     */
    public static Intent createLaunchIntent(CityService alertReq, Context from) {
        Intent intent = new Intent(from, AlertRequestViewActivity.class);
        intent.putExtra("AlertRequest", alertReq);
        return intent;
    }

    @Override
    protected void postProcessAttribute(String key, String value, String labelTag, String valueTag) {
        // Only the description row changes: every view in mainView tagged with its labelTag is set
        // to GONE, hiding that label.
        if (key.equals("description")) {
            ViewUtil.visitViewAndChildren(mainView, new ViewUtil.UpdateVisibilityByTagViewVisitor(View.GONE, labelTag));
        }
    }
}
