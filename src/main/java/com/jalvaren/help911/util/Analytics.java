/*
 * Wraps Firebase Crashlytics reporting and reads feature switches from boolean app resources.
 */
package com.jalvaren.help911.util;

import android.content.Context;

import com.jalvaren.help911.Help911Application;
import com.jalvaren.help911.core.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.apache.commons.lang3.StringUtils;

public class Analytics {

  public static boolean shouldSubmitReportTaskErrors(Context context) {
    return context.getResources().getBoolean(R.bool.submit_report_task_errors);
  }

  public static boolean isGoogleAnalyticsActivityTrackingEnabled(Context context) {
    return context.getResources().getBoolean(R.bool.enable_google_analytics_activity_tracking);
  }

  public static void reportHandledException(Exception exception) {
    reportHandledException(exception, null);
  }

  /**
   * With a non-blank message the exception becomes the cause of a new Exception carrying that
   * message, so both reach Crashlytics; a blank or null message records the original unchanged.
   */
  public static void reportHandledException(Exception exception, String message) {
    if (StringUtils.isBlank(message)) {
      FirebaseCrashlytics.getInstance().recordException(exception);
    } else {
      FirebaseCrashlytics.getInstance().recordException(new Exception(message, exception));
    }
  }

  public static void logMessage(String message) {
    FirebaseCrashlytics.getInstance().log(message);
  }

  public static void logFirebase(String message) {
  }

  private static Boolean firebaseLogEnabled;

  public static boolean isFirebaseLogEnabled() {
    // Read once from the application's resources on first call, then served from the cached field.
    if (firebaseLogEnabled == null) {
      firebaseLogEnabled = Help911Application.getInstance().getResources().getBoolean(R.bool.log_firebase);
    }

    return firebaseLogEnabled;
  }

  public static void flushFirebase() {
  }
}
