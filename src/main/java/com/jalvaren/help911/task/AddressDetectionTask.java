package com.jalvaren.help911.task;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.jalvaren.help911.Help911Application;
import com.jalvaren.help911.util.geocoding.GeoCoderUtils;

/**
 * Geocodes one location in the background. Subclasses handle the AddressResult in onPostExecute;
 * a failure comes back as a result holding the exception.
 */
public abstract class AddressDetectionTask extends AsyncTask<Void, Void, AddressResult> {

    private final Location location;
    private final Context context;
    private final Help911Application application;

    public AddressDetectionTask(Location location, Context context, Help911Application application) {
        this.location = location;
        this.context = context.getApplicationContext();
        this.application = application;
    }

    /**
     * The very Location instance the task was created with.
     */
    public Location getLocation() {
        return location;
    }

    @Override
    protected AddressResult doInBackground(Void... params) {
        try {
            return new AddressResult(GeoCoderUtils.getLocationAddress(context, application, location));
        } catch (Exception e) {
            return new AddressResult(e);
        }
    }
}
