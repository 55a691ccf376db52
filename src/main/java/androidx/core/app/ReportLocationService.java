/*
 * Sends one reported location for a walk-safely session to the server as a background job. Callers
 * hand an Intent carrying a WalkSafelyState and a Location to enqueueWork, and the job posts the
 * latitude, longitude and fix time to a URL built from the app base URL and the state's UUID.
 * Failures are only logged, so the job finishes either way.
 */
package androidx.core.app;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.jalvaren.help911.core.R;
import com.jalvaren.help911.util.Analytics;
import com.jalvaren.help911.util.http.HttpUtil;
import com.jalvaren.help911.walksafely.WalkSafelyState;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class ReportLocationService extends JobIntentService {

    private static final int JOB_ID = 47454;

    public static final String STATE = "state";
    public static final String LOCATION = "location";

    //  format for location post URL
    private static final MessageFormat LOCATION_POST_URL = //
            new MessageFormat("{0}/api/v1/tracks/{1}/point");

    /**
     * Every enqueue uses the same fixed JOB_ID, which is how JobIntentService groups this work
     * into one queue.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, ReportLocationService.class, JOB_ID, work);
    }

    /**
     * The override has no access modifier, so the inherited method is package-private; that is why
     * this class lives in androidx.core.app. A SecurityException from the queue is reported, and
     * the null return is treated as no further work.
     */
    @Override
    GenericWorkItem dequeueWork() {
        try {
            return super.dequeueWork();
        } catch (SecurityException e) {
            Analytics.reportHandledException(e, "Failed to dequeue work from walk safely ReportLocationService");
            return null;
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        submitLocation(intent);
    }

    private void submitLocation(Intent intent) {
        Log.d("PotholeAlert", "Starting ReportLocationService");

        // Both extras must be present; a missing one falls through to the warning branch and
        // nothing is sent.
        WalkSafelyState state = intent.getParcelableExtra(STATE);
        Location reportedLocation = intent.getParcelableExtra(LOCATION);

        if (state != null && reportedLocation != null) {
            // Base URL B and UUID U format to B/api/v1/tracks/U/point.
            String url = LOCATION_POST_URL.format(new String[]{getString(R.string.app_base_url), state.getUuid()}, new StringBuffer(), null).toString();

            Map<String, String> params = new HashMap<String, String>(4);

            params.put("lat", Double.toString(reportedLocation.getLatitude()));
            params.put("lon", Double.toString(reportedLocation.getLongitude()));
            params.put("time", Long.toString(reportedLocation.getTime()));

            try {
                // Only status 200 counts as success; any other code is logged and the point is not
                // retried.
                if (HttpUtil.doPost(url, params, getApplicationContext()).getStatusCode() != 200) {
                    Log.e("PotholeAlert", "Failed to submit location :" + reportedLocation + " to url" + url);
                }
            } catch (Exception e) {
                Log.e("PotholeAlert", "Failed to submit location :" + reportedLocation);
            }
        } else {
            Log.w("PotholeAlert", "There is no state or location to submit");
        }
    }
}
