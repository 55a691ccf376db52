/*
 * Builds readable strings that describe the installed app version and the device hardware and OS.
 */
package com.jalvaren.help911.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.jalvaren.help911.core.R;

public final class DeviceIdentity {

    public static String getAppVersion(Context context) {
        String appversion = "1.0";
        try {
            appversion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // On success this returns "versionName / versionCode", for example "2.3 / 45"; if the
            // package lookup throws, the message is logged and "1.0" is returned.
            return appversion + " / " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("getAppVersion", e.getMessage());
        }
        return appversion;
    }

    public static String getMobileInfo(Context context) {
        String mobileManufaturer = Build.MODEL;
        String mobileBoard = Build.BOARD;
        String mobileBrand = Build.BRAND;
        Integer sdk = Build.VERSION.SDK_INT;
        String os = Build.VERSION.RELEASE;

        // Fills the mobile_info string resource with model, board, brand, SDK level and OS
        // release, in that argument order.
        return context.getString(R.string.mobile_info, mobileManufaturer, mobileBoard, mobileBrand, sdk, os);

    }
}
