package com.jalvaren.help911.host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's tabs as on a device: Robolectric's own shadows of TabHost, TabActivity and
 * ActivityGroup keep tabs in a list and never start a tab's activity, and an activity's parent
 * is only what a test sets; these shadows take their place, so the framework's real code runs. Set for every test in robolectric.properties.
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

    /** An activity's parent is the one the framework attached (an ActivityGroup's child has one). */
    @Implements(Activity.class)
    public static class Child extends ShadowActivity {
        @RealObject
        private Activity real;

        @Implementation
        @Override
        protected Activity getParent() {
            Activity parent = super.getParent();
            return parent != null ? parent : ReflectionHelpers.getField(real, "mParent");
        }
    }

    @Implements(ActivityGroup.class)
    public static class Group extends Child {
    }

    /** LocalActivityManager starts a tab's activity through ActivityThread; this host has no SDK sandbox. */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }

    @Implements(TabActivity.class)
    public static class Tabs extends Group {
    }
}
