/*
 * Runs one location-fix attempt at a time and reports its outcome through
 * OnPositionChangedListener. requestLocationUpdate resets state, optionally shows a cancelable
 * progress dialog, starts the chosen detection strategy and, if it started, arms a timeout on the
 * handler. Fixes arrive through MyLocationListener into useNewLocation, which ends the attempt on
 * the first location the strategy accepts and otherwise keeps the latest fix. On timeout, the kept
 * fix, a recent enough last-known location, or a failure is reported. locationDetectionFinished
 * lets each attempt report only one detected or failed result, and removeLocationListeners ends
 * every path by stopping updates and calling onCanceled.
 */
package com.jalvaren.help911.util.location;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.view.Gravity;
import android.view.WindowManager;

import com.jalvaren.help911.activity.MapsApiV2Utils;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.util.Utils;

public class MyLocationManager
{

    protected Context               context;

    private ProgressDialog          findMyPosProgress;
    private ComposeLocationListener locationListener;
    private Handler                 handler;
    private Resources               resources;

    private OnPositionChangedListener   listener;

    private boolean             locationDetectionFinished = false;
    private boolean              areDefineListener = false;

    private Location                myLocation;
    private LocationDetectionStrategy strategy;
    private boolean                 withProgress;
    private long                    maxDetectionTime;
    private long                    maxTimeToReuse;
    private boolean                 maxTimePassed = false;
    private boolean                 inProgress = false;


    /**
     * Posted with a delay of maxDetectionTime and removed by removeLocationListeners, so it fires
     * only if the attempt is still running when time runs out.
     */
    private Runnable                maxTimePassedRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            maxTimePassed = true;
            if (!locationDetectionFinished)
            {
                locationDetectionFinished = true;
                inProgress = false;

                // myLocation holds the latest fix the strategy rejected, and it is preferred over
                // the last-known location.
                if (myLocation != null)
                {
                    listener.onLocationDetected(myLocation);
                }
                else
                {
                    Location lastLocation;
                    lastLocation = strategy.getBestLastKnownLocation();
                    if (isLastKnownLocationSatisfactory(lastLocation))
                    {
                        listener.onLocationDetected(lastLocation);
                    }
                    else
                    {
                        listener.onLocationDetectionFailed();
                    }
                }
                dismissProgressDialog();
                // removeLocationListeners also calls onCanceled, so the listener receives that
                // call right after the result.
                removeLocationListeners();
            }
        }
    };

    public MyLocationManager(Context context,
                             Handler handler,
                             boolean needAccurateLocation,
                             long maxTimeToReuse,
                             long maxDetectionTime,
                             OnPositionChangedListener listener)
    {
        this.context = context;
        this.handler = handler;

        resources = context.getResources();

        locationListener = new MyLocationListener();
        // The LocationManager strategy is built in every case; with Play services it is handed to
        // the LocationClient strategy, and otherwise it is used directly.
        LocationManagerDetectionStrategy locationManagerDetectionStrategy = new LocationManagerDetectionStrategy((LocationManager) context
                                                                                                                        .getSystemService(Context.LOCATION_SERVICE),
                                                                                                                 locationListener,
                                                                                                                 maxTimeToReuse,
                                                                                                                 needAccurateLocation,
                                                                                                                 handler);

        if (MapsApiV2Utils.getPlayServicesAvailability(context).isAvailable())
        {
            strategy = new LocationClientDetectionStrategy(context,
                                                           locationListener,
                                                           maxTimeToReuse,
                                                           maxDetectionTime,
                                                           needAccurateLocation,
                                                           locationManagerDetectionStrategy,
                                                           handler);
        }
        else
        {
            strategy = locationManagerDetectionStrategy;
        }

        this.maxDetectionTime = maxDetectionTime;
        this.maxTimeToReuse = maxTimeToReuse;

        this.listener = listener;
    }



    public boolean isInProgress()
    {
        return inProgress;
    }

    public void requestLocationUpdate(boolean withProgress)
    {
        // A restart ends the previous attempt first, which also fires onCanceled for it and
        // removes its pending timeout.
        if (areDefineListener)
        {
            removeLocationListeners();
        }

        locationDetectionFinished = false;
        maxTimePassed = false;
        myLocation = null;
        this.withProgress = withProgress;

        areDefineListener = true;

        if (withProgress)
        {
            showProgressDialog();
        }

        // If requestUpdates returns false, no timeout is armed and inProgress stays false, so the
        // attempt ends only through a callback or removeLocationListeners.
        if (strategy.requestUpdates())
        {
            inProgress = true;
            handler.postDelayed(maxTimePassedRunnable, maxDetectionTime);
        }
    }

    private boolean isLastKnownLocationSatisfactory(Location lastLocation)
    {
        // Example: with maxTimeToReuse 60000, a fix taken at 100000 ms is accepted until now
        // reaches 160000 ms.
        return lastLocation != null && (lastLocation.getTime() + maxTimeToReuse) >= System.currentTimeMillis();
    }

    private void showProgressDialog()
    {
        findMyPosProgress = new ProgressDialog(context);
        findMyPosProgress.setMessage(resources.getString(R.string.pd_find_curr_position));
        findMyPosProgress.setCancelable(false);
        findMyPosProgress.setIndeterminate(true);

        // set button
        findMyPosProgress.setButton(resources.getString(R.string.btn_cancel), new DialogInterface.OnClickListener()
                                       {
                                           // cancel the location detection
                                           public void onClick(DialogInterface dialog, int which)
                                           {
                                               removeLocationListeners();
                                           }
                                       });

        // The window attributes are changed before show, placing the dialog at the bottom centre,
        // 25 dp above the edge.
        WindowManager.LayoutParams progresslayoutParams = findMyPosProgress.getWindow().getAttributes();
        progresslayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        progresslayoutParams.y = Math.round(Utils.dipToPixels(Float.valueOf(25), context));
        findMyPosProgress.show();
    }

    public void removeLocationListeners()
    {
        areDefineListener = false;
        dismissProgressDialog();
        if (locationListener != null)
        {
            strategy.removeUpdates();
        }

        // onCanceled fires on every call, including after a success, a failure, a timeout or a
        // restart.
        listener.onCanceled();
        inProgress = false;
        if (handler != null)
        {
            // Removing the timeout means a cancel or a finished attempt cannot trigger a later
            // timeout report.
            handler.removeCallbacks(maxTimePassedRunnable);
        }

    }

    public void useNewLocation(Location location)
    {
        // Fixes that arrive after the attempt has ended are ignored.
        if (locationDetectionFinished)
        {
            return;
        }

        if (strategy.isGoodLocation(location, maxTimePassed))
        {
            locationDetectionFinished = true;
            inProgress = false;
            listener.onLocationDetected(location);
            removeLocationListeners();
        }
        else
        {
            // The rejected fix is kept so the timeout can still report it.
            myLocation = location;
        }
    }

    public void dismissProgressDialog()
    {
        // findMyPosProgress is created only when the current attempt was started with a progress
        // dialog.
        if (withProgress)
        {
            if (findMyPosProgress.isShowing())
            {
                findMyPosProgress.dismiss();
            }
        }
    }

    private class MyLocationListener extends ComposeLocationListener
    {

        @Override
        public void onNewLocation(Location location)
        {
            // Every fix is saved, including ones the strategy rejects and ones that arrive after
            // the attempt has ended.
            useNewLocation(location);

            // Save new found location
            Datasource.saveLocation(location, context);
        }

        public void onLocationDetectionFailed()
        {
            // Same guard as the timeout path, so a failure is not reported after a result has
            // already been delivered.
            if (locationDetectionFinished)
            {
                return;
            }

            inProgress = false;
            locationDetectionFinished = true;

            listener.onLocationDetectionFailed();
            removeLocationListeners();
            dismissProgressDialog();
        }

    }

    public interface OnPositionChangedListener
    {

        void onLocationDetected(Location location);

        void onLocationDetectionFailed();

        void onCanceled();
    }

}
