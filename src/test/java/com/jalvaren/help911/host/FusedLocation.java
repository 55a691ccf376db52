/*
 * Replaces Play services' fused location client in tests so that location updates requested with a
 * PendingIntent are recorded, and fix() can send a made-up fix to every recorded request. The
 * LocationServices shadow wraps the real client in a proxy: calls whose last argument is a
 * PendingIntent change the shared request list, and all other calls go to the real client. fix()
 * sends to that list. reset() empties the list and the app's location singletons after each test.
 */
package com.jalvaren.help911.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;
import com.jalvaren.help911.util.location.LocationUpdateBroadcastReceiver;
import com.jalvaren.help911.util.location.LocationUpdatesManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Host: Play services' fused location provider. It keeps the PendingIntents the app asks for
 * updates with (and drops the ones it removes), and hands each fix to every one of them, as Play
 * services does; other requests go to the library as they would.
 */
@Implements(LocationServices.class)
public final class FusedLocation implements ShadowProvider {
    /**
     * Static and shared by the proxy and fix(). A copy-on-write list lets fix() remove a cancelled
     * intent while it is iterating.
     */
    private static final List<PendingIntent> requests = new CopyOnWriteArrayList<>();

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        // The real client is fetched through the reflector so this shadow does not call itself.
        FusedLocationProviderClient library = reflector(Library.class).getFusedLocationProviderClient(context);
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocation.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    // Whatever the method, the intent is first removed, so asking twice keeps one
                    // entry and a removal call simply drops it. Only requestLocationUpdates adds
                    // it back. An already-completed Task with a null result is returned.
                    if (args != null && args[args.length - 1] instanceof PendingIntent) {
                        PendingIntent target = (PendingIntent) args[args.length - 1];
                        requests.remove(target);
                        if (method.getName().equals("requestLocationUpdates")) {
                            requests.add(target);
                        }
                        return Tasks.forResult(null);
                    }
                    try {
                        // Other calls go to the real client; the InvocationTargetException is
                        // unwrapped so callers see the client's own exception.
                        return method.invoke(library, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    /**
     * Robolectric calls this after each test (it is registered as a ShadowProvider), so each test
     * starts as a new process would: no requests, and the app's location singletons empty.
     */
    @Override
    public void reset(ClassTracker loaded) {
        requests.clear();
        // Clearing these statics makes the next test build the updates manager again and start
        // with no remembered last locations.
        ReflectionHelpers.setStaticField(LocationUpdatesManager.class, "instance", null);
        ReflectionHelpers.setStaticField(LocationUpdateBroadcastReceiver.class, "lastLocationMap", new HashMap<>());
    }

    @Override
    public String[] getProvidedPackageNames() {
        // Returns no packages or shadows; this provider is used for its reset hook.
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }

    /**
     * Makes a fix with 10 m accuracy, stamped with the current wall-clock and elapsed-realtime
     * time, and wraps it in a LocationResult under the Play services extra key.
     */
    public static Location fix(String provider, double lat, double lng) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Intent result = new Intent().putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                LocationResult.create(Collections.singletonList(location)));
        // Idling before sending lets any pending update registrations run first; idling after lets
        // the receivers handle the fix before this returns.
        ShadowLooper.idleMainLooper();
        for (PendingIntent request : requests) {
            try {
                request.send(RuntimeEnvironment.getApplication(), 0, result);
            } catch (PendingIntent.CanceledException e) {
                // A cancelled intent will not be sent to again.
                requests.remove(request);
            }
        }
        ShadowLooper.idleMainLooper();
        return location;
    }

    @ForType(LocationServices.class)
    interface Library {
        @Static
        @Direct
        FusedLocationProviderClient getFusedLocationProviderClient(Context context);
    }
}
