/*
 * Maps each named screen to the Activity class that implements it, so code can refer to a screen
 * by constant and get the class back through getActivityClass. Each constant holds exactly one
 * class, fixed when the enum is initialised and never changed afterwards.
 */
package com.jalvaren.help911.enums;

import com.jalvaren.help911.HelpActivity;
import com.jalvaren.help911.activity.AlertListActivity;
import com.jalvaren.help911.activity.ChangeLocationActivity;
import com.jalvaren.help911.activity.ContactSettingsActivity;
import com.jalvaren.help911.activity.DialHomeActivity;
import com.jalvaren.help911.activity.EditEmergencyNumberActivity;
import com.jalvaren.help911.activity.EditHomeAddressActivity;
import com.jalvaren.help911.activity.GroupHomeActivity;
import com.jalvaren.help911.activity.GroupWordsEditorActivity;
import com.jalvaren.help911.activity.HomeActivity;
import com.jalvaren.help911.activity.ManageSmartLocationsActivity;
import com.jalvaren.help911.activity.MoreActivity;
import com.jalvaren.help911.activity.NearbyActivity;
import com.jalvaren.help911.activity.retrace.ManageRetraceLocationsActivity;
import com.jalvaren.help911.activity.settings.SettingsHomeActivity;
import com.jalvaren.help911.alerts.PushAlertSettings;
import com.jalvaren.help911.scan.WhatIsQrCodeActivity;

public enum AttachedActivity {
    Home(HomeActivity.class),
    ChangeLocation(ChangeLocationActivity.class),
    More(MoreActivity.class),
    Nearby(NearbyActivity.class),
    Retrace(ManageRetraceLocationsActivity.class),
    /**
     * The constants OurAppsActivity and WalkSafelyScreen have the same simple names as the classes
     * they map to, and those classes are written fully qualified here. ViewAnnouncement and
     * AlertView are also written fully qualified, because their classes are not imported.
     */
    OurAppsActivity(com.jalvaren.help911.activity.OurAppsActivity.class),
    ManageSmartLocations(ManageSmartLocationsActivity.class),
    SettingsHome(SettingsHomeActivity.class),
    ContactSettings(ContactSettingsActivity.class),
    EditHomeAddressScreen(EditHomeAddressActivity.class),
    WhatIsQrCode(WhatIsQrCodeActivity.class),
    EditEmergency(EditEmergencyNumberActivity.class),
    GroupHome(GroupHomeActivity.class),
    GroupHomeEditor(GroupWordsEditorActivity.class),
    DialHome(DialHomeActivity.class),
    HelpScreen(HelpActivity.class),
    WalkSafelyScreen(com.jalvaren.help911.walksafely.WalkSafelyScreen.class),
    ViewAnnouncement(com.jalvaren.help911.activity.ViewAnnouncementActivity.class),
    AlertView(com.jalvaren.help911.activity.AlertViewActivity.class),
    Alerts(AlertListActivity.class),
    AlertSettings(PushAlertSettings.class);

    /**
     * The bound limits entries to Activity subclasses, so only classes the framework can launch as
     * activities can be listed. Being final, a constant's class cannot change at run time.
     */
    private final Class<? extends android.app.Activity> activityClass;

    AttachedActivity(Class<? extends android.app.Activity> activityClass) {
        this.activityClass = activityClass;
    }

    /**
     * Every constant above lists a different class, so a class matches at most one constant.
     */
    public Class<? extends android.app.Activity> getActivityClass() {
        return activityClass;
    }
}
