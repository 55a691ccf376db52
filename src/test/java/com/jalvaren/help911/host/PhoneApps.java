package com.jalvaren.help911.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Host: the other apps on the phone, each taking the intents its kind of app takes. */
public final class PhoneApps {
    private PhoneApps() {
    }

    /** A web browser: http and https pages. */
    public static void browser() throws Exception {
        install("browser", Intent.ACTION_VIEW, "http", "https");
    }

    /** A dialer: tel: numbers. */
    public static void dialer() throws Exception {
        install("dialer", Intent.ACTION_DIAL, "tel");
    }

    /** A messaging app: sms:/smsto: to view or send to. */
    public static void sms() throws Exception {
        install("sms", Intent.ACTION_VIEW, "sms", "smsto");
        install("sms", Intent.ACTION_SENDTO, "sms", "smsto");
    }

    /** An app store: market:// links. */
    public static void store() throws Exception {
        install("store", Intent.ACTION_VIEW, "market");
    }

    private static void install(String app, String action, String... schemes) throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName("host." + app, "host." + app + ".Main");
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        pm.addIntentFilterForActivity(component, filter);
    }
}
