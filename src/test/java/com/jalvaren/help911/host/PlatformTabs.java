package com.jalvaren.help911.host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part: the platform's own tabs. Robolectric's stock shadows of TabHost, TabSpec,
 * TabActivity and ActivityGroup only record tabs and never start a tab's activity; these shadows
 * override nothing, so the framework code runs as on a phone and MainActivity's tabs host their
 * screen groups through LocalActivityManager.
 */
public final class PlatformTabs {
    private PlatformTabs() {
    }

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    /** A screen started inside an activity group has that group as its parent, as attach() set it. */
    @Implements(Activity.class)
    public static class Embedded extends ShadowActivity {
        @RealObject
        private Activity real;

        @Implementation
        protected Activity getParent() {
            return ReflectionHelpers.getField(real, "mParent");
        }
    }

    @Implements(TabActivity.class)
    public static class Tabs extends Embedded {
    }

    @Implements(ActivityGroup.class)
    public static class Group extends Embedded {
    }

    /** LocalActivityManager launches through ActivityThread, whose system context Robolectric leaves unset. */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }
}
