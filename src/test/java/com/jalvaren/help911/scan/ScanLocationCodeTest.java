/*
 * Runs the location-code scan flow end to end. ScanAndParseLocationCodeActivity starts a scanner
 * (camera or NFC reader), receives its result, shows a confirmation dialog with the parsed text
 * and returns a QrCodeScanResult. ScanHost provides the onboarded phone, MainActivity's tabs and
 * the hand-back of results to Home. reportFrom then delivers a fix and presses the police button,
 * so the report recorded in ContactApi.reports shows the method, address, notes and coordinates
 * used. Other cases feed a geo: URI, a maps link and a code without a location straight to the
 * parse screen.
 */
package com.jalvaren.help911.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import com.jalvaren.help911.NfcScanActivity;
import com.jalvaren.help911.activity.HomeActivity;
import com.jalvaren.help911.activity.MainActivity;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.server.ContactApi;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;

@RunWith(RobolectricTestRunner.class)
public class ScanLocationCodeTest {
    @Before
    public void setUp() throws Exception {
        // Each test starts from the onboarded state, and the static report list is emptied so that
        // index 0 holds this test's report.
        ScanHost.onboardedPhone();
        ContactApi.reports.clear();
    }

    /**
     * The camera and ZBar decode a code (the device's part): ZBar's native decoder can't be loaded
     * here, so ScannerActivity's camera view is not created; it gets the decoded result as
     * ZBarScannerView hands it over.
     */
    private static ScanAndParseLocationCodeActivity scanned(ActivityController<ScanAndParseLocationCodeActivity> parse, String code) {
        // The parse screen has already started the scanner for a result; its intent is reused so
        // the result is matched to that request.
        Intent camera = shadowOf(parse.get()).getNextStartedActivityForResult().intent;
        // get() without setup creates the activity object without running onCreate, so no camera
        // view is built.
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, camera).get();
        Result result = new Result();
        result.setContents(code);
        result.setBarcodeFormat(BarcodeFormat.QRCODE);
        // handleResult sets the scanner's result code and intent; these are delivered to the parse
        // screen as if the scanner had finished.
        scanner.handleResult(result);
        shadowOf(parse.get()).receiveResult(camera, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        return parse.get();
    }

    private static JSONObject reportFrom(HomeActivity home) throws Exception {
        // A GPS fix is delivered before the button is pressed, so the report has current
        // coordinates alongside the scanned address.
        ScanHost.fix(38.9, -77.03);
        home.findViewById(R.id.btn_call_police).performClick();
        // The report is sent off the main thread, so the test polls until ContactApi has recorded
        // it.
        ScanHost.waitFor(() -> !ContactApi.reports.isEmpty());
        return ContactApi.reports.get(0).getJSONObject("caller");
    }

    @Test
    public void qrCodeScannedFromHomeIsTheReportedLocation() throws Exception {
        ActivityController<MainActivity> main = ScanHost.main();
        ActivityController<ScanAndParseLocationCodeActivity> parse = ScanHost.startedFromHome(main, R.id.address_scan_qr_code_btn, ScanAndParseLocationCodeActivity.class);
        // The payload gives the longitude as LNG and adds N, FL and RM. The reported address joins
        // only ADR, CITY and ST with commas, and FL appears in the notes.
        scanned(parse, "BEGIN:911HELPSMS\nN:1600\nADR:Pennsylvania Ave NW\nCITY:Washington\nST:DC\nFL:2\nRM:Oval\nLAT:38.8977\nLNG:-77.0365\nEND:911HELPSMS");
        // The dialog is found by the start of its message, the accept_qr_data text; accepting sets
        // the result that backHome passes to the group.
        ScanHost.accept(parse.get().getString(R.string.accept_qr_data));
        HomeActivity home = ScanHost.backHome(main, parse.get());

        JSONObject caller = reportFrom(home);
        // method records the origination, qr for the camera path.
        assertEquals("qr", caller.getString("method"));
        assertEquals("Pennsylvania Ave NW, Washington, DC", caller.getString("address"));
        assertTrue(caller.getString("notes").contains("FL: 2"));
        assertEquals(38.8977, caller.getDouble("lat"), 1e-5);
        assertEquals(-77.0365, caller.getDouble("lng"), 1e-5);
    }

    @Test
    public void nfcTagReadFromHomeIsTheReportedLocation() throws Exception {
        // a phone with NFC: the system feature and its adapter
        shadowOf(ScanHost.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<MainActivity> main = ScanHost.main();
        ActivityController<ScanAndParseLocationCodeActivity> parse = ScanHost.startedFromHome(main, R.id.scan_nfc_code_btn, ScanAndParseLocationCodeActivity.class);
        // With the NFC feature present, the parse screen starts NfcScanActivity for a result
        // instead of the camera.
        Intent nfcScan = shadowOf(parse.get()).getNextStartedActivityForResult().intent;
        ActivityController<NfcScanActivity> reader = Robolectric.buildActivity(NfcScanActivity.class, nfcScan).setup();
        // Every time the reader shows it counts against the nfc_redirect limit.
        assertEquals(1, Datasource.nfcRedirectAttemptsTracker(ScanHost.app()).attemptTimestamps().size());

        // The phone's NFC service hands the tag's NDEF text record to the reader in the foreground.
        NdefMessage tag = new NdefMessage(NdefRecord.createTextRecord("en",
                "BEGIN:911HELPSMS\nLOCATION:200 Main St, Springfield, IL\nNOTES:Side door\nLAT:39.8017\nLON:-89.6436\nEND:911HELPSMS"));
        // The intent carries the message array under EXTRA_NDEF_MESSAGES, and the reader sets its
        // result from the text record's payload.
        reader.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{tag}));
        shadowOf(parse.get()).receiveResult(nfcScan, shadowOf(reader.get()).getResultCode(), shadowOf(reader.get()).getResultIntent());
        // NFC results use the accept_nfc_data prompt rather than the QR prompt.
        ScanHost.accept(parse.get().getString(R.string.accept_nfc_data));
        HomeActivity home = ScanHost.backHome(main, parse.get());

        JSONObject caller = reportFrom(home);
        // This payload uses LOCATION for the address and NOTES for the notes, and the method is
        // reported as nfc.
        assertEquals("nfc", caller.getString("method"));
        assertEquals("200 Main St, Springfield, IL", caller.getString("address"));
        assertTrue(caller.getString("notes").contains("Side door"));
    }

    @Test
    public void geoUriGivesCoordinatesAndTheDecodedAddress() throws Exception {
        // Built directly, without MainActivity, because only the parse screen's dialog and result
        // are checked.
        ActivityController<ScanAndParseLocationCodeActivity> parse = Robolectric.buildActivity(ScanAndParseLocationCodeActivity.class).setup();
        // The surrounding spaces are trimmed, addr is percent-decoded so %20 becomes a space, and
        // everything after note= stays one value, semicolon included.
        scanned(parse, " geo:41.8781;-87.6298;addr=233%20S%20Wacker%20Dr;note=Lobby;desk ");
        String shown = ScanHost.accept(parse.get().getString(R.string.accept_qr_data));
        assertTrue(shown, shown.contains("233 S Wacker Dr\nLobby;desk"));
        // The parsed result is returned as a Serializable extra under PARSED_SCAN_RESULT.
        QrCodeScanResult result = (QrCodeScanResult) shadowOf(parse.get()).getResultIntent().getSerializableExtra(ScanAndParseLocationCodeActivity.PARSED_SCAN_RESULT);
        assertEquals(41.8781, result.getLat(), 0);
        assertEquals(-87.6298, result.getLon(), 0);
    }

    @Test
    public void mapsLinkIsGeocodedFromItsCoordinates() throws Exception {
        ActivityController<ScanAndParseLocationCodeActivity> parse = Robolectric.buildActivity(ScanAndParseLocationCodeActivity.class).setup();
        // A maps link with q=lat,lng supplies the coordinates, and the dialog shows the address
        // that geocoding finds for them.
        scanned(parse, "https://maps.google.com/maps?q=38.8977,-77.0365");
        String shown = ScanHost.accept(parse.get().getString(R.string.accept_qr_data));
        // The geocoding replacement names the nearest address it knows.
        assertTrue(shown, shown.contains("1600 Pennsylvania Avenue Northwest, Washington"));
        QrCodeScanResult result = (QrCodeScanResult) shadowOf(parse.get()).getResultIntent().getSerializableExtra(ScanAndParseLocationCodeActivity.PARSED_SCAN_RESULT);
        assertEquals(38.8977, result.getLat(), 0.001);
        assertEquals(-77.0365, result.getLon(), 0.001);
    }

    @Test
    public void codeWithoutLocationIsRefused() throws Exception {
        ActivityController<ScanAndParseLocationCodeActivity> parse = Robolectric.buildActivity(ScanAndParseLocationCodeActivity.class).setup();
        // A non-numeric coordinate leaves the code without a location, so the screen cancels,
        // finishes and shows the qr_code_is_missing_info toast.
        scanned(parse, "geo:abc;addr=Nowhere");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(parse.get()).getResultCode());
        assertTrue(parse.get().isFinishing());
        assertEquals(parse.get().getString(R.string.qr_code_is_missing_info), ShadowToast.getTextOfLatestToast());
    }
}
