/*
 * Checks the permissions the app's manifest requests, asks Android for the missing ones and
 * reports the outcome through a Callback. checkPermissions reads the requested list and drops
 * entries in PERMISSIONS_TO_SKIP, as well as the custom lite-data permission when its package
 * isn't installed. It keeps the ones not yet granted and passes the host explanation strings for
 * those Android marks as needing a rationale. The host activity forwards its permission result to
 * handlePermissionsResult, which rechecks the actual grant state instead of reading the result
 * arrays. afterReturnFromPermissions recognizes a return from the settings screen by the request
 * code that openPermissionsScreen sends.
 */
package com.jalvaren.help911.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionsHelper {
    private static final String HELP911_PERMISSION_READ_LITE_DATA = "com.jalvaren.help911.permission.READ_LITE_DATA";
    /**
     * Maps a permission to the string resource that explains it; a permission with no entry here
     * gets no explanation text.
     */
    private static final Map<String, Integer> PERMISSIONS_EXPLANATION = new HashMap<String, Integer>();
    /**
     * Wrapped in an ArrayList so the static block can add to it; permissions listed here are never
     * requested or explained.
     */
    private static final List<String> PERMISSIONS_TO_SKIP = new ArrayList<String>(Arrays.asList(
            "com.google.android.finsky.permission.BIND_GET_INSTALL_REFERRER_SERVICE",
            "android.permission.FOREGROUND_SERVICE",
            "com.google.android.gms.permission.AD_ID"));
    /**
     * Request code passed to requestPermissions; handlePermissionsResult acts only on results that
     * carry it.
     */
    private static final int REQUEST_PERMISSION_CODE = 1102;
    /**
     * Request code for the app settings screen, matched again in afterReturnFromPermissions.
     */
    private static final int APP_SETTINGS_CODE = 12345;
    private Activity activity;
    private Callback callback;
    static {
        PERMISSIONS_EXPLANATION.put(HELP911_PERMISSION_READ_LITE_DATA, R.string.perm_read_summary);
        PERMISSIONS_EXPLANATION.put(Manifest.permission.CAMERA, R.string.perm_camera);
        PERMISSIONS_EXPLANATION.put(Manifest.permission.ACCESS_FINE_LOCATION, R.string.perm_fine_location);
        // Coarse location shares the fine-location text; getExplanations keeps one copy, so when
        // both are missing the text appears once.
        PERMISSIONS_EXPLANATION.put(Manifest.permission.ACCESS_COARSE_LOCATION, R.string.perm_fine_location);
        PERMISSIONS_EXPLANATION.put(Manifest.permission.READ_PHONE_STATE, R.string.perm_phonestate);
        PERMISSIONS_EXPLANATION.put(Manifest.permission.READ_CONTACTS, R.string.perm_read_contacts);
        PERMISSIONS_EXPLANATION.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.perm_photos);
        // Below API 33 the notification permission is added to the skip list, so it is never
        // reported as missing there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PERMISSIONS_EXPLANATION.put(Manifest.permission.POST_NOTIFICATIONS, R.string.perm_notifications);
        } else {
            PERMISSIONS_TO_SKIP.add(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    public interface Callback {
        /**
         * showRequestButton is true when checkPermissions was called with a request, and false
         * after a denied result.
         */
        void showPermissionsExplanation(List<String> permissionsTitles, boolean showRequestButton);

        void permissionsGranted();
        void permissionsNotGranted();
    }

    public PermissionsHelper(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public boolean checkPermissions(boolean requestForPermissions) {
        List<String> requiredPermissions = getMissingPermissions();

        if (!requiredPermissions.isEmpty()) {
            List<String> permissionsToExplain = getPermissionsToExplain(requiredPermissions);
            // Explanations cover only the permissions for which Android says a rationale should be
            // shown, not every missing one.
            if (!permissionsToExplain.isEmpty() && callback != null) {
                showPermissionsExplanation(permissionsToExplain, requestForPermissions);
            }
            if (requestForPermissions) {
                // The request asks for every missing permission, including those with no
                // explanation.
                startRequestingPermissions(requiredPermissions);
            }
            // Returns false whenever something is missing, even after a request; the final answer
            // arrives later through handlePermissionsResult.
            return false;
        } else {
            // all permissions are allowed
            if (callback != null) {
                callback.permissionsGranted();
            }
            // Recorded only on the path where every required permission is granted.
            Datasource.permissionPromptShown(activity);
            return true;
        }
    }

    protected void startRequestingPermissions(List<String> permissions) {
        // Android delivers the answer to the activity's permission-result callback with
        // REQUEST_PERMISSION_CODE, which the activity then passes to handlePermissionsResult.
        ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]), REQUEST_PERMISSION_CODE);
    }

    private void showPermissionsExplanation(List<String> permissionsToExplain, boolean requestForPermissions) {
        callback.showPermissionsExplanation(getExplanations(permissionsToExplain), requestForPermissions);
    }

    public List<String> getExplanations(List<String> permissionsToExplain) {
        List<String> explanationResourceIds = new ArrayList<String>();
        for (String permissionToExplain : permissionsToExplain) {
            Integer resId = PERMISSIONS_EXPLANATION.get(permissionToExplain);
            // A permission with no entry is skipped, so the result can be shorter than the input,
            // or even empty.
            String explanation = resId == null ? null : activity.getString(resId);
            if (explanation == null) {
                continue;
            }
            // Duplicates are removed by text and first-seen order is kept: fine plus coarse
            // location gives one string.
            if (!explanationResourceIds.contains(explanation)) {
                explanationResourceIds.add(explanation);
            }
        }
        return explanationResourceIds;
    }

    private List<String> getMissingPermissions() {
        List<String> requiredPermissions = readRequiredPermissions();
        List<String> missingPermissions = readMissingPermissions(requiredPermissions);
        return missingPermissions;
    }

    public List<String> getPermissionsToExplain(List<String> requiredPermissions) {
        ArrayList<String> permissionsToExplain = new ArrayList<String>();
        for (String requiredPermission : requiredPermissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, requiredPermission)) {
                permissionsToExplain.add(requiredPermission);
            }
        }
        return permissionsToExplain;
    }

    /**
     * Read missing permissions.
     */
    private List<String> readMissingPermissions(List<String> requiredPermissions) {
        List<String> result = new ArrayList<String>();
        for (String requiredPermission : requiredPermissions) {
            // The custom permission is skipped unless Utils.isPackageInstalled reports
            // "com.jalvaren.help911".
            if (requiredPermission.equals(HELP911_PERMISSION_READ_LITE_DATA) && !Utils.isPackageInstalled("com.jalvaren.help911", activity)) {
                // A skipped permission is never checked, requested or explained.
                Logger.i(Logger.LOG_TAG, "No need in READ-LITE-DATA permission, skipping it");
                continue;
            }
            if (isPermissionMissing(requiredPermission)) {
                result.add(requiredPermission);
            }
        }
        return result;
    }

    /**
     * Check if permission is granted.
     * 
     * @param permission
     *            required permission
     * @return true if permission is not granted to app.
     */
    private boolean isPermissionMissing(String permission) {
        // Any state other than PERMISSION_GRANTED counts as missing.
        return ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED;
    }

    private List<String> readRequiredPermissions() {
        try {
            List<String> result = new ArrayList<String>();
            // The source is the manifest's requested permissions, so a permission added to the
            // manifest becomes required here unless it is in the skip list.
            PackageInfo packInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            for (String permission : packInfo.requestedPermissions) {
                if (!PERMISSIONS_TO_SKIP.contains(permission)) {
                    result.add(permission);
                }
            }
            return result;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // If the package can't be found, the list is empty, so nothing is missing and
        // checkPermissions reports everything as granted.
        return Collections.emptyList();
    }

    public void handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any other request code is ignored; the permissions and grantResults arrays are not read.
        switch (requestCode) {
        case REQUEST_PERMISSION_CODE: {
            List<String> missingPermissions = getMissingPermissions();
            if (missingPermissions.isEmpty()) {
                if (callback != null) {
                    callback.permissionsGranted();
                }
            } else {
                if (callback != null) {
                    // Explanations go out without a request button because the request has just
                    // finished.
                    showPermissionsExplanation(missingPermissions, false);
                }
                // The toast is shown even when there is no callback.
                Utils.showToast(activity, R.string.application_requires_permissions);
                if (callback != null) {
                    callback.permissionsNotGranted();
                }
            }
        }
        }
    }

    public void openPermissionsScreen() {
        Utils.openAndroidAppSettings(activity, APP_SETTINGS_CODE);
    }

    public boolean afterReturnFromPermissions(int requestCode) {
        return requestCode == APP_SETTINGS_CODE;
    }
}
