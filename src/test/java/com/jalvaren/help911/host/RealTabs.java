package com.jalvaren.help911.host;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's tabs as a phone runs them. Robolectric's own shadows of TabHost, ActivityGroup and
 * TabActivity keep tab specs in a list and start no tab content; these shadows implement nothing,
 * so the framework's code runs: a tab's intent is started through the LocalActivityManager and
 * getCurrentActivity() names it. Use with @Config(shadows = {RealTabs.Host.class,
 * RealTabs.Spec.class, RealTabs.Group.class, RealTabs.Tabs.class}).
 */
public final class RealTabs {
    private RealTabs() {
    }

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    /** No SDK sandbox runs on this phone: no intent is a sandbox activity's. */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }

    @Implements(ActivityGroup.class)
    public static class Group extends ShadowActivity {
    }

    @Implements(TabActivity.class)
    public static class Tabs extends Group {
    }
}
