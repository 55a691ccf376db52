package com.jalvaren.help911.activity;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * The Spinner used when we have an activity inside an activity (into a ScreenGroup).
 * It is created with the host (parent) activity as its context, so that its popups belong to the host activity.
 */
public class ActivitySpinnerForParentActivity extends Spinner {

    public ActivitySpinnerForParentActivity(Context context) {
        // Every constructor routes the context through getHostActivity before the superclass sees
        // it.
        super(getHostActivity(context));
    }

    public ActivitySpinnerForParentActivity(Context context, int mode) {
        super(getHostActivity(context), mode);
    }

    public ActivitySpinnerForParentActivity(Context context, AttributeSet attrs) {
        super(getHostActivity(context), attrs);
    }

    public ActivitySpinnerForParentActivity(Context context, AttributeSet attrs, int defStyleAttr) {
        super(getHostActivity(context), attrs, defStyleAttr);
    }

    public ActivitySpinnerForParentActivity(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(getHostActivity(context), attrs, defStyleAttr, mode);
    }

    /**
     * An embedded child activity is swapped for its parent so that the spinner popups attach to
     * the host. A top-level activity or a non-activity context is returned unchanged. Only one
     * level is walked up.
     */
    private static Context getHostActivity(Context context) {
        if (context instanceof Activity) {
            final Activity currentActivity =  (Activity) context;
            Activity parent = (currentActivity).getParent();
            return parent == null ? currentActivity : parent;
        }

        return context;
    }
}
