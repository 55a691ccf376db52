/*
 * Hooks a build plugs in to vary behaviour: SMS in reports, test send limits and reactions, which
 * settings appear, limit messages, and the walk-safely launch. ConfigurationFactory instantiates
 * the implementation; defaults allow every tab, dial contacts and the header button, and ignore
 * upgrade clicks.
 */
package com.jalvaren.help911;

import android.app.Activity;

import com.jalvaren.help911.activity.UpgradeApplicationActivity;
import com.jalvaren.help911.activity.settings.SettingsItem;
import com.jalvaren.help911.enums.Tab;

public interface Configuration {
    boolean isSendSmsInReport(boolean sendSmsByUser);
    int getMaxTestSends();
    void reactOnTestSend(String email, boolean enabled, int testSentCount, Activity activity);
    boolean shouldIncludeSetting(SettingsItem item);

    void showContactLimitReachedMessage(Activity activity);
    void showTestSendLimitReachedMessage(Activity activity);

    void openWalkSafely(Activity activity);

    default boolean isTabAvailable(Tab tab) {
        return true;
    }
    default boolean shouldShowDialContacts() {
        return true;
    }
    default boolean shouldDisplayHeaderEmergencyButton() {
        return true;
    }
    default void upgradeLabelClicked(UpgradeApplicationActivity activity) {}
}
