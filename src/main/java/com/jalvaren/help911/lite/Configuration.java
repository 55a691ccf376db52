/*
 * Lite-edition implementation of the shared Configuration interface. It caps test sends at two and
 * leaves the SMS-in-report flag and every setting as they are. It answers each limit, or each
 * feature reserved for the pro edition, with a dialog whose button leads to the pro edition
 * through LiteUtils. Each dialog is built on the Activity passed in, so that Activity must still
 * be able to show windows.
 */
package com.jalvaren.help911.lite;

import com.jalvaren.help911.activity.UpgradeApplicationActivity;
import com.jalvaren.help911.activity.settings.SettingsItem;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.util.Utils;

public class Configuration implements com.jalvaren.help911.Configuration {

    @Override
    public void reactOnTestSend(String sentTo, boolean isLimitReached, int remaining, android.app.Activity activity) {
        // Below the limit, the message is the recipient followed by the remaining count, with a
        // single OK button. At the limit, a second button opens the pro listing.
        if (!isLimitReached) {
            new android.app.AlertDialog.Builder(activity).setMessage(sentTo + "\n" + activity.getString(R.string.test_send_available, remaining))
                    .setPositiveButton(R.string.btn_ok, null)
                    .show();
        } else {
            new android.app.AlertDialog.Builder(activity).setMessage(activity.getString(R.string.send_test_remains, remaining))
                    .setPositiveButton(R.string.btn_cancel, null)
                    .setNegativeButton(R.string.get_pro, (dialog, which) -> LiteUtils.openPro(activity))
                    .show();
        }
    }

    @Override
    public void showContactLimitReachedMessage(android.app.Activity activity) {
        Utils.createAlertDialogBuilder(activity).setMessage(R.string.contact_limit_for_lite)
                .setPositiveButton(R.string.upgrade, (dialog, which) -> LiteUtils.goPro(activity))
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    @Override
    public void showTestSendLimitReachedMessage(android.app.Activity activity) {
        Utils.createAlertDialogBuilder(activity).setMessage(R.string.max_test_send_reached)
                .setPositiveButton(R.string.upgrade, (dialog, which) -> LiteUtils.goPro(activity))
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    @Override
    public void openWalkSafely(android.app.Activity context) {
        Utils.createAlertDialogBuilder(context).setMessage(R.string.walk_safely_for_pro_only)
                .setNegativeButton(R.string.btn_cancel, null)
                .setPositiveButton(R.string.more_info, (dialog, which) -> LiteUtils.openPro(context))
                .show();
    }

    @Override
    public void upgradeLabelClicked(UpgradeApplicationActivity context) {
        LiteUtils.goPro(context);
    }

    @Override
    public int getMaxTestSends() {
        // A fixed cap of two test sends in this edition.
        return 2;
    }

    @Override
    public boolean isSendSmsInReport(boolean isSendSmsInReportOriginalValue) {
        // Returns its argument unchanged, so the caller's value decides.
        return isSendSmsInReportOriginalValue;
    }

    @Override
    public boolean shouldIncludeSetting(SettingsItem setting) {
        // Accepts every settings item, so no setting is hidden in this edition.
        return true;
    }
}
