/*
 * Shows a full-screen camera scanner that decodes only QR codes and returns the first decoded code
 * to the caller through setResult, then finishes. onCreate builds the ZBar view and places it in
 * the layout container. The camera runs only between onResume and onPause, and each resume
 * registers this activity as result handler again. The flash choice is kept in mFlash, flipped
 * from the options menu, and carried across recreation in the saved instance state. The cancel
 * button and a null scan result both end with RESULT_CANCELED.
 */
package com.jalvaren.help911.scan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.jalvaren.help911.core.R;

import java.util.Collections;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class ScannerActivity extends Activity implements ZBarScannerView.ResultHandler {
    /**
     * Intent extra keys under which handleResult returns the decoded text and the numeric barcode
     * format id.
     */
    public static final String SCAN_RESULT = "RESULT";
    public static final String FORMAT = "FORMAT";
    private static final String FLASH_STATE = "FLASH_STATE";

    private ZBarScannerView mScannerView;
    private boolean mFlash;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        setTitle(getString(R.string.scan_qr_code));

        // A recreated activity, for example after rotation, restores the flash choice written by
        // onSaveInstanceState; a fresh start begins with the flash off.
        if (state != null) {
            mFlash = state.getBoolean(FLASH_STATE, false);
        } else {
            mFlash = false;
        }

        mScannerView = new ZBarScannerView(this);

        mScannerView.setFormats(Collections.singletonList(BarcodeFormat.QRCODE));

        // The layout must be set before addScannerView and setupCancelButton, because both look up
        // their views in it by id.
        setContentView(R.layout.scanner);
        addScannerView();
        setupCancelButton();
    }

    private void addScannerView() {
        ViewGroup contentFrame = findViewById(R.id.scannerViewContainer);
        contentFrame.addView(mScannerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void setupCancelButton() {
        Button cancel = findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause releases the camera, so every resume has to start it again and then apply mFlash
        // to the new camera session.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
        mScannerView.setAutoFocus(true);
        applyFlashState();

    }

    private void applyFlashState() {
        Handler handler = new Handler();
        // setFlash runs 300 ms after the toggle or resume. Any exception it throws is dropped, and mFlash
        // and the menu title change anyway.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    mScannerView.setFlash(mFlash);
                } catch (Exception ignore) {

                }
            }
        }, 300);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean(FLASH_STATE, mFlash);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.scanner_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_flash) {
            // Each press flips the flag, schedules the flash change, and sets the item title to
            // flash_on or flash_off to show the new state.
            mFlash = !mFlash;
            applyFlashState();
            int flashTitle = mFlash ? R.string.flash_on : R.string.flash_off;
            item.setTitle(flashTitle);
            item.setTitleCondensed(getString(flashTitle));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void handleResult(Result rawResult) {
        // A decoded code returns RESULT_OK with its contents and format id. A null result counts
        // as a cancel. Both paths finish the activity, so scanning stops after the first result.
        if (rawResult != null) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra(SCAN_RESULT, rawResult.getContents());
            resultIntent.putExtra(FORMAT, rawResult.getBarcodeFormat().getId());
            setResult(RESULT_OK, resultIntent);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }


    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }
}
