/*
 * Helpers that send the user to the pro edition's store listing, either through Utils or by
 * starting an ACTION_VIEW Intent on a market or web URI.
 */
package com.jalvaren.help911.lite;

import android.content.Intent;
import android.net.Uri;

import com.jalvaren.help911.core.R;
import com.jalvaren.help911.util.Utils;

public class LiteUtils {

    public static void openPro(android.content.Context context) {
        Utils.openPackageInPlayStore(context, "com.jalvaren.help911.pro");
    }

    public static void goPro(android.app.Activity activity) {
        activity.startActivity(createOpenProIntent(activity));
    }

    public static Intent createOpenProIntent(android.content.Context context) {
        return new Intent(Intent.ACTION_VIEW, getMarketUri(context, context.getString(R.string.pro_pacakge_name)));
    }

    /**
     * Uses the market_url format when the Play Store is available and the playstore_url format
     * otherwise, putting packageName into the format's placeholder.
     */
    public static Uri getMarketUri(android.content.Context context, String packageName) {
        if (Utils.isPlayStoreAvailable(context)) {
            return Uri.parse(String.format(context.getString(R.string.market_url), packageName));
        } else {
            return Uri.parse(String.format(context.getString(R.string.playstore_url), packageName));
        }
    }
}
