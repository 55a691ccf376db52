/*
 * Gives BaseAboutActivity its header string what_is_qr_scan and its layout what_is_qr_code through
 * its two override hooks.
 */
package com.jalvaren.help911.scan;

import com.jalvaren.help911.activity.BaseAboutActivity;
import com.jalvaren.help911.core.R;

public class WhatIsQrCodeActivity extends BaseAboutActivity {
    @Override
    protected int getHeaderId() {
        return R.string.what_is_qr_scan;

    }

    @Override
    protected int getLayoutId() {
        return R.layout.what_is_qr_code;
    }
}
