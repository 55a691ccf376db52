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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host: the framework's own tabs. Robolectric's default shadows of TabHost, its TabSpec,
 * ActivityGroup and TabActivity keep tab specs in a list and never start a tab's activity, and its
 * Activity shadow forgets the parent that the framework gives an embedded activity. With these,
 * MainActivity's tabs run the framework's code, which starts each ScreenGroup and its screens
 * through the LocalActivityManager as a phone does. Use with @Config(shadows = {...ALL}).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    /** An activity started inside an ActivityGroup knows its group, as the framework attached it. */
    @Implements(Activity.class)
    public static class Embedded extends ShadowActivity {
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
    public static class Group extends Embedded {
    }

    @Implements(TabActivity.class)
    public static class Tabs extends Group {
    }

    /** A phone where no activity belongs to the SDK sandbox (Robolectric's package manager can't say). */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }
}
