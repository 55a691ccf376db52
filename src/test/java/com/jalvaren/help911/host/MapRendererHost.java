/*
 * Stands in for the Maps SDK's renderer through dynamic proxies. install resets the shared statics
 * and stores a creator proxy in the static field zzc of zzca; the creator's zzf call builds a
 * fresh MapRendererHost through fragmentDelegate. That host's map delegate proxy sends every map
 * call to answer, which keeps the camera, markers and listeners. getMapAsync records the host in
 * the static map and posts the ready callback to the main looper. Tests then read the host's state
 * or call tapInfoWindow.
 */
package com.jalvaren.help911.host;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The host's part: plays the map renderer Google Play services lends the Maps SDK (Robolectric has
 * none). Map fragments get a map, asynchronously as on a phone, that keeps its camera, markers and
 * listeners; tests read them and tap an info window as the user would.
 */
public class MapRendererHost {
    /** The last map handed out. */
    public static MapRendererHost map;
    /** How long the renderer takes to hand a map out. */
    public static long readyAfterMillis;
    /**
     * Starts at latitude 0, longitude 0, zoom 2, with no tilt or bearing; moveTo replaces it.
     */
    public CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    /** Markers added, with the renderer's handle of each. */
    public final Map<Object, MarkerOptions> markers = new LinkedHashMap<>();
    /**
     * Listener objects keyed by the setter's method name, for example
     * setOnInfoWindowClickListener; setting one again replaces the earlier one.
     */
    private final Map<String, Object> listeners = new LinkedHashMap<>();
    /**
     * The map delegate proxy, handed out both by getMap and to the ready callback.
     */
    private Object delegate;

    /** Puts this renderer in place of Play services' one; call before the screen starts. */
    public static void install() throws Exception {
        // Resetting the statics keeps one test's map and delay from leaking into the next.
        map = null;
        readyAfterMillis = 0;
        Class<?> creatorType = Class.forName("com.google.android.gms.maps.internal.zzf");
        Object creator = proxy(creatorType, (name, args) -> {
            switch (name) {
                case "zzd": return 1;
                // Each camera update call returns its own argument array, wrapped. For example, a
                // call with a LatLng and 15f yields a wrapper around [LatLng, 15f], which moveTo
                // later unwraps.
                case "zze": return proxy(Class.forName("com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate"),
                        (update, a) -> ObjectWrapper.wrap(a));
                case "zzf": return fragmentDelegate();
                // Each call returns a wrapper around the called method's name.
                case "zzj": return proxy(Class.forName("com.google.android.gms.internal.maps.zzi"),
                        (bitmap, a) -> ObjectWrapper.wrap(bitmap));
                default: return null;
            }
        });
        Field field = Class.forName("com.google.android.gms.maps.internal.zzca").getDeclaredField("zzc");
        field.setAccessible(true);
        // The field is static, so it is set with a null target; it must be in place before a map
        // fragment asks for its delegate.
        field.set(null, creator);
    }

    /**
     * Each fragment delegate gets its own host, so two map fragments never share markers or
     * camera.
     */
    private static Object fragmentDelegate() throws Exception {
        MapRendererHost host = new MapRendererHost();
        host.delegate = proxy(Class.forName("com.google.android.gms.maps.internal.IGoogleMapDelegate"), host::answer);
        return proxy(Class.forName("com.google.android.gms.maps.internal.IMapFragmentDelegate"), (name, args) -> {
            switch (name) {
                case "onCreateView":
                    // args[0] wraps the LayoutInflater; its context builds an empty FrameLayout as
                    // the map's view.
                    Context context = ((LayoutInflater) ObjectWrapper.unwrap((IObjectWrapper) args[0])).getContext();
                    return ObjectWrapper.wrap(new FrameLayout(context));
                case "getMap": return host.delegate;
                case "isReady": return true;
                case "getMapAsync":
                    // map is set at once, but the ready callback's zzb runs only when the test
                    // idles the main looper after readyAfterMillis; with 0 it runs on the next
                    // idle.
                    map = host;
                    new Handler(Looper.getMainLooper()).postDelayed(() -> call(args[0], "zzb", host.delegate), readyAfterMillis);
                    return null;
                default: return null;
            }
        });
    }

    private Object answer(String name, Object[] args) throws Exception {
        switch (name) {
            case "getCameraPosition": return camera;
            case "moveCamera":
            case "animateCamera":
            case "animateCameraWithCallback":
            // A non-null last argument is treated as the animation callback and gets zzb. For
            // example, with update, duration and callback, args[2] is called; a bare moveCamera
            // has one argument and skips this.
            case "animateCameraWithDurationAndCallback":
                moveTo(ObjectWrapper.unwrap((IObjectWrapper) args[0]));
                if (args.length > 1 && args[args.length - 1] != null) {
                    call(args[args.length - 1], "zzb");
                }
                // The camera-idle listener, if set, runs right after every camera change,
                // synchronously.
                Object idle = listeners.get("setOnCameraIdleListener");
                if (idle != null) {
                    call(idle, "zzb");
                }
                return null;
            case "addMarker":
                MarkerOptions options = (MarkerOptions) args[0];
                // Position, and the identity the SDK's Marker uses for hashCode (zzg) and equals (zzC).
                Object marker = proxy(Class.forName("com.google.android.gms.internal.maps.zzx"), (m, a) ->
                        m.equals("zzi") ? options.getPosition() : m.equals("zzg") ? System.identityHashCode(options)
                                : m.equals("zzC") ? markers.get(a[0]) == options : null);
                // The LinkedHashMap keeps add order, which markerTitles and tapInfoWindow follow.
                markers.put(marker, (MarkerOptions) args[0]);
                return marker;
            case "clear":
                // Only markers go; the camera and listeners stay.
                markers.clear();
                return null;
            case "getUiSettings":
                // Every UI-settings call answers null, which proxy turns into false or 0 for
                // primitive returns.
                return proxy(Class.forName("com.google.android.gms.maps.internal.IUiSettingsDelegate"), (m, a) -> null);
            default:
                // Any other one-argument setter ending in Listener is stored; other calls return
                // null.
                if (name.startsWith("set") && name.endsWith("Listener") && args != null && args.length == 1) {
                    listeners.put(name, args[0]);
                }
                return null;
        }
    }

    /** The map's camera update: a camera position, or a point (with a zoom). */
    private void moveTo(Object update) {
        // update is the argument array that the camera update factory wrapped. A CameraPosition
        // replaces the camera whole. A LatLng with 15f moves there at zoom 15; a LatLng alone
        // keeps the current zoom. Tilt and bearing are reset to 0 either way.
        Object[] args = (Object[]) update;
        if (args != null && args[0] instanceof CameraPosition) {
            camera = (CameraPosition) args[0];
        } else if (args != null && args[0] instanceof LatLng) {
            camera = new CameraPosition((LatLng) args[0], args.length > 1 ? (Float) args[1] : camera.zoom, 0, 0);
        }
    }

    /** Taps the info window of the marker with this title, as the user would. */
    public void tapInfoWindow(String title) throws Exception {
        // The first marker in add order whose title matches wins; its handle goes to the
        // info-window listener.
        for (Map.Entry<Object, MarkerOptions> marker : markers.entrySet()) {
            if (title.equals(marker.getValue().getTitle())) {
                call(listeners.get("setOnInfoWindowClickListener"), "zzb", marker.getKey());
                return;
            }
        }
        // Reached only when no marker has this title; a title that matches with no info-window
        // listener set fails in call instead.
        throw new AssertionError("no marker " + title);
    }

    public List<String> markerTitles() {
        // Titles in add order; a marker without a title gives null.
        return markers.values().stream().map(MarkerOptions::getTitle).collect(Collectors.toList());
    }

    private interface Answer {
        Object answer(String name, Object[] args) throws Exception;
    }

    private static Object proxy(Class<?> type, Answer answer) {
        InvocationHandler handler = (self, method, args) -> {
            // Object's methods are answered here: equals by identity, hashCode by identity hash,
            // and anything else, such as toString, with the interface name.
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? self == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(self) : type.getName();
            }
            Object result = answer.answer(method.getName(), args);
            Class<?> returns = method.getReturnType();
            // A null answer for a primitive return becomes false for boolean, 0f for float, and
            // Integer 0 otherwise.
            if (result == null && returns.isPrimitive() && returns != void.class) {
                return returns == boolean.class ? (Object) false : returns == float.class ? (Object) 0f : (Object) 0;
            }
            return result;
        };
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    private static void call(Object target, String method, Object... args) {
        try {
            // Takes the first public method with this name and argument count. Any failure,
            // including no such method or an exception from the target, is rethrown wrapped in a
            // RuntimeException.
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    m.invoke(target, args);
                    return;
                }
            }
            throw new NoSuchMethodException(method);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
