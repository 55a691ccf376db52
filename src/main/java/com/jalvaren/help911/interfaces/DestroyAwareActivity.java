/*
 * Lets code check whether an activity is destroyed and get the Activity itself.
 */
package com.jalvaren.help911.interfaces;

import android.app.Activity;

public interface DestroyAwareActivity {
    boolean isDestroyed();

    Activity getActivity();
}
