/*
 * Hosts the Home tab's screen group and owns its LocationState. onCreate picks the state from
 * Datasource or the saved bundle, and onSaveInstanceState writes it back. QR-scan activity results
 * are wrapped in a QrOrTextResult and handed to MainActivity, to be collected there later.
 */
package com.jalvaren.help911.activity;

import android.content.Intent;
import android.os.Bundle;

import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.enums.AttachedActivity;
import com.jalvaren.help911.scan.QrCodeScanResult;
import com.jalvaren.help911.scan.com.jalvaren.help911.scan.QrOrTextResult;

public class HomeScreenGroup extends ScreenGroup {
    protected static final int SCAN_QR_CODE_REQUEST = 374;
    /**
     * Volatile, so a state stored through setState is visible to other threads that call getState.
     */
    private volatile LocationState state;

    @Override
    public AttachedActivity getAction() {
        return AttachedActivity.Home;
    }

    public LocationState getState() {
        return state;
    }

    public void setState(LocationState state) {
        this.state = state;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A cached state that the user changed wins over the saved bundle; otherwise the bundle is
        // used, and a null bundle gives an empty state. The chosen state is saved and assigned
        // before super.onCreate runs.
        LocationState cachedState = Datasource.getLastLocationState(this);
        if (cachedState != null && cachedState.isChangedByUser()) {
            state = cachedState;
        } else {
            state = LocationState.fromBundle(savedInstanceState);
        }
        // update state
        Datasource.saveLocationState(this, state);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        state.writeToBundle(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The first request code needs a QR result. The second also accepts an expiration-time
        // string when no QR result came back, and it tolerates null data. Any other code goes to
        // the superclass.
        if (requestCode == SCAN_QR_CODE_REQUEST && resultCode == RESULT_OK) {
            QrCodeScanResult qrCodeScanResult = (QrCodeScanResult) data.getSerializableExtra("PARSED_SCAN_RESULT");
            if (qrCodeScanResult != null) {
                getMainActivity().setScanResult(new QrOrTextResult(qrCodeScanResult, null));
            }
        } else if (requestCode == 913 && resultCode == RESULT_OK) {
            QrCodeScanResult qrCodeScanResult = data == null ? null : (QrCodeScanResult) data.getSerializableExtra("PARSED_SCAN_RESULT");
            String expirationTime = data == null ? null : data.getStringExtra("expt");
            if (qrCodeScanResult != null) {
                getMainActivity().setScanResult(new QrOrTextResult(qrCodeScanResult, null));
            } else if (expirationTime != null) {
                getMainActivity().setScanResult(new QrOrTextResult(null, expirationTime));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }
	
	@Override
	protected boolean shouldCloseAppOnBack() {
		return true;
	}
}
