/*
 * Hooks a host screen provides for photo handling: access to its Activity and Context, its
 * destroyed state, user messages, and the quick-action-dialog flag.
 */
package com.jalvaren.help911.media;

import android.app.Activity;
import android.content.Context;

public interface PhotoActivity {
    Activity getActivity();
    Context getContext();
    boolean isDestroyed();
    void showAlertDialog(String message);
    void showSdCardNotMountedToast();
    void setCanShowQuickActionDialog(boolean canShowQuickActionDialog);
    boolean isCanShowQuickActionDialog();
}
