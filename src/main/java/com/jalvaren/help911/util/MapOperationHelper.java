/*
 * Defers map work until a map exists: callers pass a Runnable along with their current GoogleMap,
 * and a null map queues the Runnable instead of running it. When the map is ready, mapEnabled runs
 * the queue in the order it was filled and then empties it. Both methods lock on the helper, so
 * queueing and draining don't interleave. Registering as a lifecycle observer makes onCreate start
 * Maps SDK initialization, which reports the chosen renderer back to onMapsSdkInitialized.
 */
package com.jalvaren.help911.util;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;

import java.util.ArrayList;
import java.util.List;

public class MapOperationHelper implements DefaultLifecycleObserver, OnMapsSdkInitializedCallback {
    private static final String LOG_TAG = "MapOperations";
    private List<Runnable> operations;

    public MapOperationHelper(LifecycleOwner owner) {
        this.operations = new ArrayList<>();
        // Once registered, onCreate fires when the owner reaches CREATED, or right away if it is
        // already past that state.
        owner.getLifecycle().addObserver(this);
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        try {
            // The owner is cast to Context, so it must be one, such as an Activity; a failed cast
            // or an initialization error is caught and only logged.
            MapsInitializer.initialize((Context) owner, MapsInitializer.Renderer.LATEST, this);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to initialize maps", e);
        }
    }

    public synchronized void runOrScheduleOperation(Runnable operation, GoogleMap map) {
        if (map == null) {
            operations.add(operation);
        } else {
            operation.run();
        }
    }

    public synchronized void mapEnabled() {
        // Queued operations run on the caller's thread while the helper's lock is held.
        for (Runnable runnable : operations) {
            runnable.run();
        }
        operations.clear();
    }

    /**
     * Called when the Google Map SDK has been initialized; logs which renderer is used.
     *
     * @param renderer
     *            renderer chosen by the SDK
     */
    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        // There is no default branch, so any other renderer value logs nothing.
        switch (renderer) {
            case LATEST:
                Log.d(LOG_TAG, "The latest version of the renderer is used.");
                break;
            case LEGACY:
                Log.d(LOG_TAG, "The legacy version of the renderer is used.");
                break;
        }
    }
}
