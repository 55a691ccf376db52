/*
 * Keeps one app-wide set of fused-location subscriptions, each described by a provider that lazily
 * turns its LocationRequests into broadcast PendingIntents aimed at
 * LocationUpdateBroadcastReceiver. Each public start/stop pair fetches a lazily created provider
 * and passes it to start or unRegisterLocationUpdatesProvider, which keep the provider list and
 * the fused client in step. The background provider is kept out of the list whenever a foreground
 * provider is listed, and while updates are live, removing the last foreground provider brings it
 * back. The started and stopped flags decide whether listing a provider also subscribes it. finish
 * unsubscribes everything, clears the list and broadcasts LOCATION_UPDATES_STOPPED to this
 * package.
 */
package com.jalvaren.help911.util.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.jalvaren.help911.Help911Application;
import com.jalvaren.help911.concurrency.CompletedFuture;
import com.jalvaren.help911.concurrency.GmsTaskFuture;
import com.jalvaren.help911.util.Analytics;
import com.jalvaren.help911.util.Utils;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

public class LocationUpdatesManager {

    public static final String LOG_TAG = "LOCATION";

    /**
     * Action of the broadcast that finish sends once all subscriptions are removed.
     */
    public static final String LOCATION_UPDATES_STOPPED = "com.jalvaren.help911.LOCATION_UPDATES_STOPPED";

    /**
     * Singleton built by the first instance(Context) call; later calls return it and ignore their
     * context argument.
     */
    private static LocationUpdatesManager instance;


    /**
     * Providers currently registered, in registration order. Membership is decided by
     * BaseLocationRequestProvider.equals, so providers that share a class and a name take a single
     * slot.
     */
    private List<LocationRequestProvider> locationRequestProviders = new ArrayList<>(2);

    private final FusedLocationProviderClient fusedLocationProviderClient;

    /**
     * Both flags start false. start sets started=true and stopped=false, and finish reverses them,
     * so "started && !stopped" means subscriptions are live.
     */
    private boolean started;
    private boolean stopped;

    private Context context;

    private LocationUpdatesManager(Context context) {
        // The application context is the one handed to every provider for building its
        // PendingIntents.
        this.context = context.getApplicationContext();
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
    }


    public static LocationUpdatesManager instance(Context context) {
        if (instance == null) {
            instance = new LocationUpdatesManager(context);
        }
        return instance;
    }

    /**
     * Does nothing while any foreground provider is listed, so the background provider only joins
     * when no higher-rate listener is present.
     */
    public void startBackgroundLocationListener() {
        if (hasForegroundListeners()) {
            return;
        }

        start(getBackgroundLocationListenerProviderInstance());
    }

    public void stopBackgroundLocationListener() {
        unRegisterLocationUpdatesProvider(getBackgroundLocationListenerProviderInstance());
    }

    public void startFollowMyLocationLocationListener() {
        if (Analytics.isFirebaseLogEnabled()) {
            Analytics.logFirebase("LocationUpdatesManager.startFollowMyLocationLocationListener");
        }
        start(getFollowMyLocationListener());
    }

    public void startHomeScreenLocationListener() {
        if (Analytics.isFirebaseLogEnabled()) {
            Analytics.logFirebase("LocationUpdatesManager.startHomeScreenLocationListener");
        }
        start(getHomeScreenLocationListener());
    }

    public void stopHomeScreenLocationListener() {
        if (Analytics.isFirebaseLogEnabled()) {
            Analytics.logFirebase("LocationUpdatesManager.stopHomeScreenLocationListener");
        }
        unRegisterLocationUpdatesProvider(getHomeScreenLocationListener());
    }

    public void startNearbyLocationLocationListener() {
        if (Analytics.isFirebaseLogEnabled()) {
            Analytics.logFirebase("LocationUpdatesManager.startNearbyLocationLocationListener");
        }
        start(getNearbyLocationListener());
    }

    public void stopFollowMyLocationLocationListener() {
        if (Analytics.isFirebaseLogEnabled()) {
            Analytics.logFirebase("LocationUpdatesManager.stopFollowMyLocationLocationListener");
        }
        unRegisterLocationUpdatesProvider(getFollowMyLocationListener());
    }

    public void startFollowBackgroundLocationLocationListener() {
        if (Analytics.isFirebaseLogEnabled()) {
            Analytics.logFirebase("LocationUpdatesManager.startFollowBackgroundLocationLocationListener");
        }
        start(getFollowBackgroundLocationListener());
    }

    public void stopFollowBackgroundLocationLocationListener() {
        if (Analytics.isFirebaseLogEnabled()) {
            Analytics.logFirebase("LocationUpdatesManager.stopFollowBackgroundLocationLocationListener");
        }
        unRegisterLocationUpdatesProvider(getFollowBackgroundLocationListener());
    }

    public void startAlertListBackgroundLocationLocationListener() {
        if (Analytics.isFirebaseLogEnabled()) {
            Analytics.logFirebase("LocationUpdatesManager.startAlertListBackgroundLocationLocationListener");
        }
        start(getAlertListBackgroundLocationListener());
    }

    public void stopAlertListBackgroundLocationLocationListener() {
        if (Analytics.isFirebaseLogEnabled()) {
            Analytics.logFirebase("LocationUpdatesManager.stopAlertListBackgroundLocationLocationListener");
        }
        unRegisterLocationUpdatesProvider(getAlertListBackgroundLocationListener());
    }

    /**
     * Registration happens before the started flag is set. On the very first call, the provider is
     * added to the list while started is false, so its updates are requested once the flags are
     * set. Providers registered later are subscribed right away.
     */
    public void start(final LocationRequestProvider locationRequestProvider) {
        // Registration comes first. On a live manager the provider is subscribed here, and
        // hasForegroundListeners below already sees it.
        registerLocationUpdatesProvider(locationRequestProvider);

        // Once a foreground provider is listed this check is true, so the background provider is
        // delisted and its updates removed; starting the background provider itself never takes
        // this branch.
        if (isForegroundListener(locationRequestProvider) && hasForegroundListeners()) {
            stopBackgroundLocationListener();
        }

        // When already live, registration above has done the subscribing, so returning here avoids
        // requesting the same PendingIntents a second time.
        if (started) {
            if (Analytics.isFirebaseLogEnabled()) {
                Analytics.logFirebase("LocationUpdatesManager.start(LocationRequestProvider): (!started || stopped)");
            }
            return; //already started
        }

        // First start, or first start after finish: registration skipped subscribing because the
        // flags were off, so the provider is subscribed here.
        started = true;
        stopped = false;
        requestLocationUpdates(locationRequestProvider);
    }

    /**
     * Compares identity with the single background instance. Before that instance exists, the
     * field is null and every provider counts as foreground.
     */
    private boolean isForegroundListener(LocationRequestProvider provider) {
        return provider != INSTANCE_BackgroundLocationListenerLocationRequestProvider;
    }

    private boolean hasForegroundListeners() {
        for (LocationRequestProvider p : locationRequestProviders) {
            if (isForegroundListener(p)) {
                return true;
            }
        }

        return false;
    }

    /**
     * contains and remove go through BaseLocationRequestProvider.equals, which matches by class
     * and name. Any two FollowMyLocation providers with the same name count as the same entry, so
     * registering a second one while another is listed is logged and skipped.
     */
    private void registerLocationUpdatesProvider(LocationRequestProvider provider) {
        // Example: after startFollowMyLocationLocationListener,
        // startAlertListBackgroundLocationLocationListener passes a different object with the same
        // class and the name "follow_me". contains finds it, so nothing is added or requested.
        if (!locationRequestProviders.contains(provider)) {
            locationRequestProviders.add(provider);
            // isStarted() returns the same field. These locals feed the subscribe decision and the
            // log text.
            boolean started = isStarted();
            boolean stopped = LocationUpdatesManager.this.stopped;
            if (started && !stopped) {
                requestLocationUpdates(provider);
            } else {
                if (Analytics.isFirebaseLogEnabled()) {
                    Analytics.logFirebase("LocationUpdatesManager.registerLocationUpdatesProvider: requestLocationUpdates is not called: started=" + started + ", stopped=" + stopped);
                }
            }
        } else {
            if (Analytics.isFirebaseLogEnabled()) {
                Analytics.logFirebase("LocationUpdatesManager.registerLocationUpdatesProvider: provider is already registered");
            }
        }
    }

    private void unRegisterLocationUpdatesProvider(final LocationRequestProvider provider) {
        if (locationRequestProviders.contains(provider)) {
            // remove drops the first equal entry, which can be a different object. For example,
            // stopping the alert-list listener while only follow-me is listed delists the
            // follow-me object.
            locationRequestProviders.remove(provider);
            // When updates are not live nothing is subscribed, so only the list changes.
            if (isStarted() && !stopped) {
                unRegisterProvider(provider);
            }
        }
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * The passed context sends the broadcast, and setPackage restricts delivery to receivers in
     * this app.
     */
    public void finish(final Context context) {
        // Runs only while live; a repeated finish, or a finish before any start, only logs.
        if (started && !stopped) {
            stopped = true;
            started = false;
            removeLocationUpdates();
            context.sendBroadcast(
                    new Intent(LOCATION_UPDATES_STOPPED)
                            .setPackage(context.getPackageName())
            );
        } else {
            if (Analytics.isFirebaseLogEnabled()) {
                Analytics.logFirebase("LocationUpdatesManager.finish: (!started || stopped)");
            }
            return; //has not been started
        }
    }

    private void removeLocationUpdates() {
        // The list is cleared only after the loop. While iterating, the provider being removed is
        // still listed, so unRegisterProvider finds a foreground listener and does not restart the
        // background one.
        for (LocationRequestProvider provider : locationRequestProviders) {
            unRegisterProvider(provider);
        }
        locationRequestProviders.clear();
    }

    private void unRegisterProvider(LocationRequestProvider provider) {
        // Each PendingIntent is removed separately. Any exception thrown here is ignored and the
        // loop moves on to the next intent.
        for (LocationRequestIntent intent : provider.getLocationRequestIntents()) {
            try {
                fusedLocationProviderClient.removeLocationUpdates(intent.getPendingIntent());
            } catch (Exception ex) {
            }
        }

        // On a single stop the provider has already left the list, so removing the last foreground
        // provider re-registers the background provider. Because the manager is live, that
        // provider is also subscribed.
        if (isForegroundListener(provider) && !hasForegroundListeners()) {
            startBackgroundLocationListener();
        }
    }

    private void requestLocationUpdates(LocationRequestProvider provider) {
        // Without location permission nothing is requested and nothing is reported, but the
        // provider stays listed.
        if (Utils.hasLocationPermission(Help911Application.getInstance())) {
            for (LocationRequestIntent intent : provider.getLocationRequestIntents()) {
                if (Analytics.isFirebaseLogEnabled()) {
                    Analytics.logFirebase("LocationUpdatesManager.requestLocationUpdates: " + intent.getLocationRequest());
                }
                // Each provider yields two requests with different priorities, so two
                // PendingIntents are subscribed per provider.
                fusedLocationProviderClient.requestLocationUpdates(intent.getLocationRequest(), intent.getPendingIntent());
            }
        }
    }

    /**
     * Created lazily by the getter below; isForegroundListener compares against this exact object.
     */
    private BackgroundLocationListenerLocationRequestProvider INSTANCE_BackgroundLocationListenerLocationRequestProvider;
    private BackgroundLocationListenerLocationRequestProvider getBackgroundLocationListenerProviderInstance() {
        if (INSTANCE_BackgroundLocationListenerLocationRequestProvider == null) {
            INSTANCE_BackgroundLocationListenerLocationRequestProvider = new BackgroundLocationListenerLocationRequestProvider(context);
        }
        return INSTANCE_BackgroundLocationListenerLocationRequestProvider;
    }

    private FollowMyLocationLocationRequestProvider FOLLOW_MY_LOCATION_LISTENER;

    /**
     * Cached, so the same object is passed to both start and stop.
     */
    private FollowMyLocationLocationRequestProvider getFollowMyLocationListener() {
        if (FOLLOW_MY_LOCATION_LISTENER == null) {
           FOLLOW_MY_LOCATION_LISTENER = createFollowMeLocationListener();
        }
        return FOLLOW_MY_LOCATION_LISTENER;
    }

    private FollowMyLocationLocationRequestProvider HOME_SCREEN_LOCATION_LISTENER;
    private FollowMyLocationLocationRequestProvider getHomeScreenLocationListener() {
        if (HOME_SCREEN_LOCATION_LISTENER == null) {
            // Arguments in milliseconds: fastestInterval 1000, interval 2000, maxWaitTime 10000,
            // named home_screen.
            HOME_SCREEN_LOCATION_LISTENER = new FollowMyLocationLocationRequestProvider(context, 1000, 2000, 10 * 1000, "home_screen");
        }
        return HOME_SCREEN_LOCATION_LISTENER;
    }

    /**
     * Returns a new object on each call, with 800/1200/3000 ms timings and the name follow_me. The
     * follow-my-location, follow-background and alert-list listeners each get one; these objects
     * compare equal and build matching PendingIntents.
     */
    private FollowMyLocationLocationRequestProvider createFollowMeLocationListener() {
        return new FollowMyLocationLocationRequestProvider(context, 800, 1200, 3 * 1000, "follow_me");
    }

    private FollowMyLocationLocationRequestProvider NEARBY_LOCATION_LISTENER;
    private FollowMyLocationLocationRequestProvider getNearbyLocationListener() {
        if (NEARBY_LOCATION_LISTENER == null) {
            NEARBY_LOCATION_LISTENER = createNearbyLocationListener();
        }
        return NEARBY_LOCATION_LISTENER;
    }

    private FollowMyLocationLocationRequestProvider createNearbyLocationListener() {
        // Same timings as follow_me but named nearby, so it takes its own list slot and gets its
        // own PendingIntents.
        return new FollowMyLocationLocationRequestProvider(context, 800, 1200, 3 * 1000, "nearby");
    }

    /**
     * Unlike the other stop methods, this one logs nothing.
     */
    public void stopNearbyLocationLocationListener() {
        unRegisterLocationUpdatesProvider(getNearbyLocationListener());
    }

    private FollowMyLocationLocationRequestProvider FOLLOW_BACKGROUND_LOCATION_LISTENER;
    private FollowMyLocationLocationRequestProvider getFollowBackgroundLocationListener() {
        if (FOLLOW_BACKGROUND_LOCATION_LISTENER == null) {
            FOLLOW_BACKGROUND_LOCATION_LISTENER = createFollowMeLocationListener();
        }
        return FOLLOW_BACKGROUND_LOCATION_LISTENER;
    }

    private FollowMyLocationLocationRequestProvider ALERT_LIST_LOCATION_LISTENER;
    private FollowMyLocationLocationRequestProvider getAlertListBackgroundLocationListener() {
        if (ALERT_LIST_LOCATION_LISTENER == null) {
            ALERT_LIST_LOCATION_LISTENER = createFollowMeLocationListener();
        }
        return ALERT_LIST_LOCATION_LISTENER;
    }

    public Future<Location> getLastKnownLocation() {
        // Without permission, the returned future is already complete with a null location.
        if (!Utils.hasLocationPermission(Help911Application.getInstance())) {
            return CompletedFuture.withResult(null);
        }

        // Adapts the Play services Task returned by getLastLocation to a Future.
        return new GmsTaskFuture<>(fusedLocationProviderClient.getLastLocation());
    }

    /**
     * getLocationRequestIntents is called both to subscribe and to unsubscribe; describe gives a
     * text label for the provider.
     */
    public interface LocationRequestProvider {
        List<LocationRequestIntent> getLocationRequestIntents();
        String describe();
    }

    private static class FollowMyLocationLocationRequestProvider extends BaseLocationRequestProvider {

        private final long fastestInterval;
        private final long interval;
        private final long maxWaitTime;


        public FollowMyLocationLocationRequestProvider(final Context context, final long fastestInterval, final long interval, final long maxWaitTime, final String name) {
            super(context, name);
            this.fastestInterval = fastestInterval;
            this.interval = interval;
            this.maxWaitTime = maxWaitTime;
        }

        @Override
        protected List<Request> generateLocationRequests() {
            // Both requests share the same timings and differ in priority. Their names become the
            // _balanced and _high_accuracy suffixes used in PendingIntent categories.
            return Arrays.asList(createBalancedPowerRequest(), createHighAccuracyRequest());
        }

        private Request createBalancedPowerRequest() {
            final LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            locationRequest.setFastestInterval(fastestInterval);
            locationRequest.setInterval(interval);
            locationRequest.setMaxWaitTime(maxWaitTime);

            return new Request(locationRequest, name + "_balanced");
        }

        private Request createHighAccuracyRequest() {
            final LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setFastestInterval(fastestInterval);
            locationRequest.setInterval(interval);
            locationRequest.setMaxWaitTime(maxWaitTime);

            return new Request(locationRequest, name + "_high_accuracy");
        }

        @Override
        public String describe() {
            return toString();
        }

        @Override
        public String toString() {
            return "FollowMyLocationLocationRequestProvider{" +
                    "fastestInterval=" + fastestInterval +
                    ", interval=" + interval +
                    ", maxWaitTime=" + maxWaitTime +
                    '}';
        }
    }

    private static abstract class BaseLocationRequestProvider implements LocationRequestProvider {

        /**
         * Filled on the first getLocationRequestIntents call and reused after that.
         */
        private List<LocationRequestIntent> locationRequestIntents = new ArrayList<>();
        /**
         * Null for the background provider, which uses the one-argument constructor.
         */
        protected final String name;
        private final Context context;

        private BaseLocationRequestProvider(final Context context) {
            this(context, null);
        }

        /**
         * The requests are built on first access, after subclass fields are set, because
         * generateLocationRequests reads them and name to label each request.
         */
        private BaseLocationRequestProvider(final Context context, final String name) {
            this.name = name;
            this.context = context;
        }

        @Override
        public final List<LocationRequestIntent> getLocationRequestIntents() {
            // Generation runs only while the list is empty, so a subclass that produced no
            // requests would regenerate on every call.
            if (locationRequestIntents.isEmpty()) {
                for (Request locationRequest : generateLocationRequests()) {
                    locationRequestIntents.add(createLocationRequestIntent(locationRequest, context));
                }
            }
            return locationRequestIntents;
        }

        private LocationRequestIntent createLocationRequestIntent(Request locationRequest, Context context) {
            return new LocationRequestIntent(locationRequest.locationRequest, createPendingIntent(locationRequest, context));
        }

        private PendingIntent createPendingIntent(Request locationRequest, Context context) {
            final Intent intent = new Intent(context, LocationUpdateBroadcastReceiver.class);
            // Example: the home_screen balanced request gets categories
            // FollowMyLocationLocationRequestProvider and REQUEST_home_screen_balanced. Each
            // distinct class and request name therefore maps to its own PendingIntent, while equal
            // providers map to the same one.
            intent.addCategory(getClass().getSimpleName());
            intent.addCategory("REQUEST_" + locationRequest.name);
            // The priority goes into both the type and the request code, so the two requests of
            // one provider differ even apart from their categories.
            intent.setType(String.valueOf(locationRequest.locationRequest.getPriority()));
            // FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent and replaces its
            // extras; the flag is combined through Utils.mutableFlag.
            return PendingIntent.getBroadcast(context, locationRequest.locationRequest.getPriority(), intent, Utils.mutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        }

        @Override
        public boolean equals(Object obj) {
            // Any object whose class is this class or a subclass and whose name matches counts as
            // equal, regardless of timings.
            if (obj == null || !getClass().isAssignableFrom(obj.getClass())) {
                return false;
            }
            final String otherName = ((BaseLocationRequestProvider) obj).name;
            // Two null names compare equal, so any two background providers would match.
            return name == null ? otherName == null : name.equals(otherName);
        }

        /**
         * Called lazily from getLocationRequestIntents, so fields set in subclass constructors are
         * already available.
         */
        protected abstract List<Request> generateLocationRequests();

    }

    private static class BackgroundLocationListenerLocationRequestProvider extends BaseLocationRequestProvider {

        public BackgroundLocationListenerLocationRequestProvider(Context context) {
            super(context);
        }

        @Override
        protected List<Request> generateLocationRequests() {
            return Arrays.asList(createBalancedPowerRequest(), createNoPowerRequest());
        }

        private Request createBalancedPowerRequest() {
            final LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            // Balanced request: fires only after 20 m of movement, targets one fix per minute and
            // accepts fixes no faster than every 40 s.
            locationRequest.setSmallestDisplacement(20f);
            locationRequest.setFastestInterval(40 * 1000);
            locationRequest.setInterval(60 * 1000);

            return new Request(locationRequest, "background_balanced");
        }

        private Request createNoPowerRequest() {
            final LocationRequest locationRequest = LocationRequest.create();
            // PRIORITY_NO_POWER receives fixes only when other clients cause them to be computed.
            // This request asks for every 10 s, no faster than 5 s, with the same 20 m
            // displacement.
            locationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
            locationRequest.setSmallestDisplacement(20f);
            locationRequest.setFastestInterval(5 * 1000);
            locationRequest.setInterval(10 * 1000);
            return new Request(locationRequest, "background_nopower");
        }

        @Override
        public String describe() {
            return "BackgroundLocationListenerLocationRequestProvider";
        }

    }

    /**
     * Pairs a LocationRequest with the label used in its PendingIntent category.
     */
    private static class Request {
        private final LocationRequest locationRequest;
        private final String name;

        public Request(LocationRequest locationRequest, String name) {
            this.locationRequest = locationRequest;
            this.name = name;
        }
    }


}
