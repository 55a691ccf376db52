package com.jalvaren.help911.alerts;

import android.app.ProgressDialog;

/**
 * Contract for holder of progress dialog
 */
public interface CancelableProgressDialogSupport {
    /**
     * The holder owns both the dialog and the canceled flag.
     */
    ProgressDialog getCancellableProgressDialog();
    boolean isCanceled();
    void setCanceled(boolean canceled);
    void onCancel();
}
