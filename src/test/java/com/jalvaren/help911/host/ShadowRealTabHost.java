package com.jalvaren.help911.host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

import java.lang.reflect.Field;

/**
 * The host's part: lets the framework's own TabHost, activity group and activity parent run, so
 * a TabActivity starts its tabs' activity groups and these their screens as on a phone
 * (Robolectric's stand-ins only record tabs and never start the screens). Use with
 * ShadowSdkSandboxActivityAuthority and the nested shadows here.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

    /** The framework's own tab spec, which the real TabHost reads. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** An activity's parent is the group that started it, as the framework records it. */
    @Implements(Activity.class)
    public static class RealParentActivity extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        @Override
        protected Activity getParent() {
            try {
                Field parent = Activity.class.getDeclaredField("mParent");
                parent.setAccessible(true);
                return (Activity) parent.get(activity);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The framework's own activity group, whose current activity is the one its manager resumed. */
    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends RealParentActivity {
    }
}
