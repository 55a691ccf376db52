/*
 * Runs one location scan and returns it to the caller. Depending on the "mthd" extra, it starts
 * either a QR scanner or an NFC reader for a result. The scanned text is tried as a 911HELPSMS
 * block, then as a google.com /map URL, then as a geo: URI. A result with address text or
 * structured data goes straight to a confirmation dialog, and accepting it returns the
 * QrCodeScanResult under PARSED_SCAN_RESULT. A result with only coordinates is first
 * reverse-geocoded by a background task. NFC text that is not a block is passed back under
 * EXTRA_RESULT_PLAIN_TEXT.
 */
package com.jalvaren.help911.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.jalvaren.help911.Help911Application;
import com.jalvaren.help911.IntentCreator;
import com.jalvaren.help911.NfcScanActivity;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.model.AddressOrigination;
import com.jalvaren.help911.model.AppAddress;
import com.jalvaren.help911.util.BuildTextUtils;
import com.jalvaren.help911.util.Logger;
import com.jalvaren.help911.util.Utils;
import com.jalvaren.help911.util.geocoding.GeoCoderUtils;
import com.jalvaren.help911.util.geocoding.LimitExceededException;
import com.jalvaren.help911.util.location.LocationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ScanAndParseLocationCodeActivity extends Activity {

    public static final String PARSED_SCAN_RESULT = "PARSED_SCAN_RESULT";
    /**
     * Extra key for the launch intent. Only the value "nfc" selects NFC, and anything else,
     * including absence, selects the QR scanner.
     */
    public static final String METHOD = "mthd";
    public static final String METHOD_NFC = "nfc";
    public static final String EXTRA_RESULT_PLAIN_TEXT = "expt";

    private static final int SCAN_QR_CODE_WITH_LOCATION_REQUEST = 987;
    private static final int SCAN_QR_CODE_WITH_LOCATION_REQUEST_NFC = 988;

    /**
     * Set in onDestroy so that GeoCodingTask does not show a dialog on a destroyed activity.
     */
    private boolean destroyed;

    /**
     * Matches an optional minus, one to three digits and an optional fractional part, for example
     * "-73.98".
     */
    private static String COORDINATE_RE = "-?\\d{1,3}(\\.?\\d*)?";
    /**
     * Group 1 is the whole "lat,lon" pair, and group 2 is the latitude. Group 3 is the latitude's
     * fractional part, which is why the longitude is group 4. The separator may be a comma or a
     * semicolon, with optional spaces around it.
     */
    private static Pattern GEO_PATTERN = Pattern.compile("geo:\\s*((" + COORDINATE_RE + ")\\s*[,;]\\s*(" + COORDINATE_RE + "))", Pattern.CASE_INSENSITIVE);
    /**
     * Finds attribute starts such as ";note=", where the name is letters only.
     */
    private static Pattern ATTRIBUTE_NAME_PATTERN = Pattern.compile("[;]([a-zA-Z]+)=");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_and_parse_location);
        // A non-empty emulated_scan_result string bypasses both scanners and processes that text
        // directly.
        String fakeQrCode = getString(R.string.emulated_scan_result);
        if (fakeQrCode.isEmpty()) {
            if (METHOD_NFC.equals(getIntent().getStringExtra(METHOD))) {
                IntentCreator nfcScanIntentCreator = new IntentCreator.ActivityClassIntentCreator(NfcScanActivity.class);
                Intent nfcScanIntent = nfcScanIntentCreator.createIntent(this);
                startActivityForResult(nfcScanIntent, SCAN_QR_CODE_WITH_LOCATION_REQUEST_NFC);
            } else {
                IntentCreator qrCodeScanIntentCreator = new IntentCreator.ActivityClassIntentCreator(ScannerActivity.class);
                Intent scanQrCodeIntent = qrCodeScanIntentCreator.createIntent(this);
                startActivityForResult(scanQrCodeIntent, SCAN_QR_CODE_WITH_LOCATION_REQUEST);
            }
        } else {
            proceedWith(fakeQrCode, AddressOrigination.qr);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The activity finishes unless a QR scan led to a dialog or a geocoding task. The NFC
        // branch returns early because checkNfc always sets the result or finishes by itself.
        boolean nothingScanned = true;
        if (requestCode == SCAN_QR_CODE_WITH_LOCATION_REQUEST) {
            if (resultCode == RESULT_OK) {
                nothingScanned = !proceedWith(intent.getStringExtra("RESULT"), AddressOrigination.qr);
            }
        } else if (requestCode == SCAN_QR_CODE_WITH_LOCATION_REQUEST_NFC) {
            if (resultCode == RESULT_OK) {
                checkNfc(intent);
                return;
            }

        }
        if (nothingScanned) {
            finish();
        }
    }

    /**
     * Messages are tried in order, and the first one that yields a non-null NfcScanResult wins.
     */
    private NfcScanResult parseNfcMessages(Intent intent) {
        NfcScanResult nfcScanResult = null;
        Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (rawMessages != null) {
            for (int msgNum = 0; msgNum < rawMessages.length; msgNum++) {
                NdefMessage ndefMessage = (NdefMessage) rawMessages[msgNum];
                nfcScanResult = handleNfcMessage(ndefMessage);
                if (nfcScanResult != null) {
                    break;
                }
            }
        }
        return nfcScanResult;
    }

    /**
     * Intents other than ACTION_NDEF_DISCOVERED, tags with nothing usable and unhandled block
     * results all fall through to the final setResult and finish.
     */
    private void checkNfc(Intent intent) {
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            NfcScanResult nfcScanResult = parseNfcMessages(intent);
            if (nfcScanResult != null) {
                QrCodeScanResult qrCode = nfcScanResult.getQrCode();
                //no QR code data in NFC tag, pass the plain text back
                if (qrCode == null) {
                    setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT_PLAIN_TEXT, nfcScanResult.getPlainText()));
                    finish();
                } else {
                    if (handleScanResult(qrCode)) {
                        return;
                    }
                }
            }
        }
        setResult(RESULT_OK, null);
        finish();
    }

    private NfcScanResult handleNfcMessage(NdefMessage ndefMessage) {
        NdefRecord[] records = ndefMessage.getRecords();

        if (records == null || records.length == 0) return null;

        String additionalData = null;
        QrCodeScanResult result = null;
        for (NdefRecord record : records) {
            String mimeType = record.toMimeType();
            if (mimeType != null && mimeType.toLowerCase(Locale.ENGLISH).startsWith("text/")) {
                String textRecordPayload;
                try {
                    textRecordPayload = NfcUtil.INSTANCE.readPlainTextWithSpecMethod(record);
                } catch (Exception e) {
                    Log.i("NFC", "Could not extract plain text using standard specification method", e);
                    // Falls back to extracting the full record text when the standard text-record
                    // read throws.
                    textRecordPayload = NfcUtil.INSTANCE.extractFullText(record);
                }
                //content could contain QR code data so try to find
                if (StringUtils.isNotBlank(textRecordPayload)) {
                    result = QrCodeScanResult.fromQrCodeData(textRecordPayload, AddressOrigination.nfc);
                    if (result != null) {
                        return new NfcScanResult(result, textRecordPayload);
                    }
                    else {
                        additionalData = textRecordPayload;
                    }
                } 
            }
        }

        return StringUtils.isNotBlank(additionalData) ? new NfcScanResult(null, additionalData) : null;
    }

    private boolean proceedWith(String qrCode, AddressOrigination origination) {
        Log.i("PotholeAlert", "Got raw scan result with :" + qrCode);
        return handleScanResult(parseQrCode(qrCode, origination));
    }

    /**
     * Returns true when a dialog or a geocoding task was started. On false, it sets
     * RESULT_CANCELED and shows a toast but does not finish, leaving that to the caller. Any
     * result from fromQrCodeData has non-blank raw coordinates, so such a result without location
     * text or data goes to geocoding.
     */
    private boolean handleScanResult(QrCodeScanResult result) {
        if (result != null) {
            if (Utils.isNotBlank(result.getLocation())) {
                passResult(result);
                return true;
            } else if (result.getLocationData() != null) {
                passResult(result);
                return true;
            } else if (Utils.isNotBlank(result.getRawCoordinates())) {
                startReverseGeoCoding(result);
                return true;
            }
        }

        setResult(RESULT_CANCELED);
        Utils.showToast(this, R.string.qr_code_is_missing_info);
        return false;
    }

    /**
     * Tries the formats in a fixed order: the 911HELPSMS block, then a map URL, then a geo: URI.
     * The first non-null parse wins.
     */
    private QrCodeScanResult parseQrCode(String qrCode, AddressOrigination origination) {
        QrCodeScanResult result = QrCodeScanResult.fromQrCodeData(qrCode, origination);
        if (result == null) {
            result = extractMapLocation(qrCode);
            if (result == null) {
                result = processGeoFormat(qrCode);
            }
        }
        return result;
    }

    /**
     * The geo match must start at index 0 of the trimmed text. For example,
     * "geo:40.7,-74.0;note=Gate;addr=Main" gives the raw coordinates "40.7,-74.0", lat "40.7" and
     * lon "-74.0". The text after the match, ";note=Gate;addr=Main", is then parsed into
     * attributes.
     */
    private QrCodeScanResult processGeoFormat(String qrCode) {
        qrCode = qrCode.trim();
        Matcher matcher = GEO_PATTERN.matcher(qrCode);
        if (matcher.find() && matcher.start() == 0) {
            String rawCoordinates = matcher.group(1);
            List<Attribute> attributes = extractAttributes(qrCode.substring(matcher.end()));
            String lat = matcher.group(2);
            String lon = matcher.group(4);
            return new QrCodeScanResult.Builder()
                    .notes(findAttribute("note", attributes))
                    .lat(lat)
                    .lon(lon)
                    .location(findAttribute("addr", attributes))
                    .rawCoordinates(rawCoordinates)
                    .build();
        }
        return null;
    }

    /**
     * Name matching is exact and case-sensitive, so "Note" will not match "note". The first
     * matching attribute wins, and its value passes through Utils.decodeUrl.
     */
    private String findAttribute(String attrName, List<Attribute> attributes) {
        for (Attribute attribute : attributes) {
            if (attribute.name.equals(attrName)) {
                return Utils.decodeUrl(attribute.value);
            }
        }
        return null;
    }

    /**
     * Each value runs from just after its "=" to the start of the next ";name=" match, or to the
     * end of the string, and is trimmed. For example, ";note=a b;addr=x" gives note "a b" and addr
     * "x". Any text before the first match is ignored.
     */
    private List<Attribute> extractAttributes(String attributesString) {
        Matcher matcher = ATTRIBUTE_NAME_PATTERN.matcher(attributesString);
        List<Attribute> list = new ArrayList<>();
        int start = 0;
        while (matcher.find(start)) {
            start = matcher.end();
            if (list.size() > 0) {
                int valueEnd = matcher.start();
                assignAttributeValue(list.get(list.size() - 1), attributesString, valueEnd);
            }
            list.add(new Attribute(matcher.group(1), matcher.end()));
        }
        if (list.size() > 0) {
            assignAttributeValue(list.get(list.size() - 1), attributesString, attributesString.length());
        }
        return list;
    }

    private void assignAttributeValue(Attribute attribute, String attributesString, int valueEnd) {
        attribute.value = attributesString.substring(attribute.valueIndexStart, valueEnd).trim();
    }

    /**
     * The message is a bold title at 1.2x size, then a half-size spacer line, then the address
     * text. Cancel and back both return RESULT_CANCELED. Accept returns RESULT_OK with the result
     * as a Serializable extra.
     */
    private void passResult(final QrCodeScanResult result) {
        String addressStr = resolveAddressText(result.getAddress());

        SpannableStringBuilder body = new SpannableStringBuilder();

        SpannableStringBuilder title = new SpannableStringBuilder(result.getOrigination() == AddressOrigination.nfc ? getString(R.string.accept_nfc_data) : getString(R.string.accept_qr_data));

        title.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), 0);
        title.setSpan(new RelativeSizeSpan(1.2f), 0, title.length(), 0);

        SpannableStringBuilder delim = new SpannableStringBuilder(" \n");//small spacer line between title and address
        delim.setSpan(new RelativeSizeSpan(0.5f), 0, delim.length(), 0);

        body.append(title).append("\n").append(delim).append(addressStr);

        AlertDialog dialog = Utils.createAlertDialogBuilder(this, R.style.QRScanDialog)
                .setMessage(body)
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                })
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_OK, new Intent().putExtra(PARSED_SCAN_RESULT, result));
                        finish();
                    }
                }).show();

        // Any exception here only leaves the message text uncentred.
        try {
            TextView tv = (TextView) dialog.findViewById(android.R.id.message);
            tv.setGravity(Gravity.CENTER);
        } catch (Exception ignore) {}
    }

    private void startReverseGeoCoding(QrCodeScanResult qrCodeScanResult) {
        new GeoCodingTask().execute(qrCodeScanResult);
    }

    /**
     * Accepts URIs whose host contains "google.com" and whose path starts with "/map". The "q"
     * parameter becomes the raw coordinates, and its "lat,lon" the latitude and longitude.
     */
    private QrCodeScanResult extractMapLocation(String qrCode) {
        try {
            Uri mapUri = Uri.parse(qrCode);
            if (Utils.isNotBlank(mapUri.getHost()) && mapUri.getHost().contains("google.com") && mapUri.getPath() != null && mapUri.getPath().startsWith("/map")) {
                // A missing "q" parameter throws and is caught, so the method returns null. A "q"
                // without a comma, such as "40.7", leaves the longitude at 0.0.
                String[] latLon = mapUri.getQueryParameter("q").split(",");
                return new QrCodeScanResult.Builder().rawCoordinates(mapUri.getQueryParameter("q")).lat(latLon[0]).lon(latLon.length > 1 ? latLon[1] : null).build();
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    /**
     * Shows a cancelable progress dialog while the address is looked up off the main thread.
     * Cancelling the dialog cancels the task and finishes the activity with RESULT_CANCELED.
     */
    private class GeoCodingTask extends AsyncTask<QrCodeScanResult, Void, GeoCodeResult> {
        private ProgressDialog progressDialog;
        private QrCodeScanResult initialResult;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ScanAndParseLocationCodeActivity.this);
            progressDialog.setMessage(getString(R.string.geocoding_location));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                    dialog.dismiss();
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
            progressDialog.show();
        }

        @Override
        protected GeoCodeResult doInBackground(QrCodeScanResult... params) {
            QrCodeScanResult qrCodeScanResult = params[0];
            // Kept so that onPostExecute can fall back to the original coordinate-only result when
            // geocoding fails.
            initialResult = qrCodeScanResult;
            try {
                AppAddress address = GeoCoderUtils.getLocationAddress(ScanAndParseLocationCodeActivity.this, Help911Application.getInstance(), LocationUtils.toLocation(qrCodeScanResult.getLat(), qrCodeScanResult.getLon(), System.currentTimeMillis()));
                if (address != null && address.getLocation() != null) {
                    Location location = address.getLocation();
                    // The new result carries the geocoded coordinates, the formatted address as
                    // its location and the original notes. Its origination reverts to the builder
                    // default qr, and its raw coordinates are dropped.
                    return new GeoCodeResult(new QrCodeScanResult.Builder()
                            .setLat(location.getLatitude())
                            .setLon(location.getLongitude())
                            .location(Utils.getAddressString(address, false, false, false, false))
                            .notes(qrCodeScanResult.getNotes())
                            .build());
                } else {
                    // A missing address or location counts as a failure, the same as a thrown
                    // exception.
                    return new GeoCodeResult(new Exception());
                }
            } catch (Exception e) {
                return new GeoCodeResult(e);
            }
        }

        @Override
        protected void onPostExecute(GeoCodeResult geoCodeRequestResult) {
            if (isCancelled()) {
                progressDialog.dismiss();
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            // Nothing is shown if the activity is finishing or destroyed. On failure, the dialog
            // shows the original result instead of an error.
            if (!isFinishing() && !destroyed) {
                progressDialog.dismiss();
                if (geoCodeRequestResult.exception != null) {
                    if (geoCodeRequestResult.exception instanceof LimitExceededException) {
                        Logger.e("GeoCoder usage limit reached");
                    }
                    passResult(initialResult);
                } else {
                    passResult(geoCodeRequestResult.scanResult);
                }
            }
        }
    }

    /**
     * Each instance has exactly one of exception or scanResult set, depending on the constructor
     * used.
     */
    private static class GeoCodeResult {
        private Exception exception;
        private QrCodeScanResult scanResult;

        private GeoCodeResult(Exception exception) {
            this.exception = exception;
        }

        private GeoCodeResult(QrCodeScanResult scanResult) {
            this.scanResult = scanResult;
        }
    }

    private static class Attribute {
        private String name;
        /**
         * The index just after the "=", where the attribute's value begins.
         */
        private int valueIndexStart;
        private String value;

        private Attribute(String name, int valueIndexStart) {

            this.name = name;
            this.valueIndexStart = valueIndexStart;
        }
    }

    /**
     * Structured scan data is formatted by BuildTextUtils and returned as is. Otherwise the
     * address string is used, and any notes are appended on a new line.
     */
    public static String resolveAddressText(AppAddress address) {
        ScannedLocationData data = address.scannedLocationData();
        if (data != null) {
            return BuildTextUtils.buildScannedLocationForUi(data, false);
        } else {
            String addr = Utils.getAddressString(address, false, true, false, false);
            //if nothing is filled, use maps formatted address
            if (Utils.isBlank(addr)) {
                addr = Utils.getAddressString(address, true, true, false, false);
            }
            if (Utils.isNotBlank(address.getNotes())) {
                addr += "\n" + address.getNotes();
            }
            return addr;
        }
    }

    /**
     * A null qrCode means the tag held only plain text.
     */
    private static class NfcScanResult {
        private final QrCodeScanResult qrCode;
        private final String plainText;

        public NfcScanResult(QrCodeScanResult qrCode, String plainText) {
            this.qrCode = qrCode;
            this.plainText = plainText;
        }

        public QrCodeScanResult getQrCode() {
            return qrCode;
        }

        public String getPlainText() {
            return plainText;
        }
    }
}
