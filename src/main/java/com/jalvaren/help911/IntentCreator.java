/*
 * Turns a Context into an Intent. The nested implementation always builds an explicit Intent that
 * targets the activity class given to its constructor.
 */
package com.jalvaren.help911;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public interface IntentCreator {
    Intent createIntent(Context context);

    class ActivityClassIntentCreator implements IntentCreator {
        Class<? extends Activity> activityClass;

        public ActivityClassIntentCreator(Class<? extends Activity> activityClass) {
            this.activityClass = activityClass;
        }

        @Override
        public Intent createIntent(Context context) {
            return new Intent(context, activityClass);
        }
    }
}
