/*
 * Answers one current-location request with a map: ok with coordinates, accuracy, age and mock
 * flag, or ok false with a reason. Each request gets a fresh done flag and a main-thread handler.
 * The early permission and provider failures answer through deliverOnce, and the fix consumers and
 * the timeout task are handed the same flag, so the first of them to claim it answers. The first
 * lookup that passes the checks starts a process-wide passive listener, and rememberLocation keeps
 * the newest fix it is given in a volatile static.
 */
package app.assistant;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.callbacks.LocationResultCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * One-shot current location: the usable providers are asked for one fresh fix, and the first of a
 * fix or the timeout answers once through deliverOnce.
 */
public final class LocationHelper {
    /**
     * The timeout task is posted this many milliseconds after all the requests have been issued.
     */
    public static final long TIMEOUT_MILLIS = 12_000L;
    private static volatile Location remembered;
    /**
     * This flag is set once under the class lock in startPassive and never cleared, so the passive
     * listener is registered at most once per process.
     */
    private static boolean passiveStarted;

    public static void rememberLocation(Location location) {
        Location last = remembered;
        // Fixes are compared on the elapsed clock, which does not jump when the wall clock
        // changes; a fix with an equal timestamp still replaces the stored one.
        if (last == null || location.getElapsedRealtimeNanos() >= last.getElapsedRealtimeNanos()) {
            remembered = location;
        }
    }

    public static Map locationToMap(Location location) {
        HashMap map = new HashMap();
        map.put("ok", Boolean.TRUE);
        map.put("latitude", location.getLatitude());
        map.put("longitude", location.getLongitude());
        map.put("accuracyM", (double) location.getAccuracy());
        map.put("ageSeconds", locationAgeSeconds(location));
        // isMock exists from Android 12 (S); older releases use isFromMockProvider.
        map.put("mock", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? location.isMock() : location.isFromMockProvider());
        return map;
    }

    /** Seconds since the fix, on the elapsed clock. */
    public static long locationAgeSeconds(Location location) {
        // Integer division truncates, so a fix that is 2.9 s old reports 2.
        return (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1_000_000_000L;
    }

    /** The first caller through the shared done flag answers, on the handler's thread. */
    public static void deliverOnce(AtomicBoolean done, Handler handler, LocationResultCallback callback, Map result) {
        // compareAndSet lets exactly one caller flip the flag even when a fix and the timeout
        // arrive on different threads; the post then runs the callback on the handler's looper.
        if (done.compareAndSet(false, true)) {
            handler.post(() -> callback.deliver(result));
        }
    }

    /** Enabled gps, network and fused providers; gps only with the fine-location grant. */
    public static ArrayList usableProviders(LocationManager manager, Context context) {
        // The passive provider is never included. Without the fine grant only network and fused
        // qualify, so with a coarse grant and gps as the only enabled provider the list is empty
        // and the lookup fails as disabled.
        boolean fine = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        ArrayList providers = new ArrayList();
        for (String provider : manager.getProviders(true)) {
            if (provider.equals(LocationManager.NETWORK_PROVIDER) || provider.equals(LocationManager.FUSED_PROVIDER)
                    || (fine && provider.equals(LocationManager.GPS_PROVIDER))) {
                providers.add(provider);
            }
        }
        return providers;
    }

    public static Location pickBestLocation(List locations, Comparator comparator) {
        // Collections.min with the comparator returns the first fix in its order; an empty list
        // gives null instead of the exception that min would throw.
        return locations.isEmpty() ? null : (Location) Collections.min(locations, comparator);
    }

    public static void requestCurrentLocation(Context context, LocationResultCallback callback) {
        // The handler is on the main looper, so callbacks and the timeout run on the main thread
        // whichever thread calls this.
        Handler handler = new Handler(Looper.getMainLooper());
        AtomicBoolean done = new AtomicBoolean(false);
        // Either grant is enough; the request fails here only when both are missing.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            deliverOnce(done, handler, callback, failure("permission"));
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        ArrayList providers = usableProviders(manager, context);
        if (providers.isEmpty()) {
            deliverOnce(done, handler, callback, failure("disabled"));
            return;
        }
        // One signal is shared by every getCurrentLocation request of this lookup.
        CancellationSignal signal = new CancellationSignal();
        try {
            // startPassive also needs a location permission, so it sits inside the same
            // SecurityException handler.
            startPassive(manager);
            for (Object provider : providers) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // On Android 11 and later each provider is asked for one fresh fix, delivered
                    // through handler::post onto the main thread.
                    manager.getCurrentLocation((String) provider, signal, handler::post, new LocationFixConsumer(done, handler, callback));
                } else {
                    // Before Android 11 each provider gets a one-shot listener on the main looper
                    // instead.
                    manager.requestSingleUpdate((String) provider, new OneShotLocationListener(done, handler, callback), Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            // A grant revoked between the check and the requests ends the lookup here with the
            // permission failure.
            deliverOnce(done, handler, callback, failure("permission"));
            return;
        }
        // This is reached only after every request has been issued; the timeout task receives this
        // lookup's signal, manager and done flag.
        handler.postDelayed(new LocationLookupTask(signal, manager, context, done, handler, callback), TIMEOUT_MILLIS);
    }

    /** Keeps the remembered fix fresh from fixes that other apps ask for. */
    private static synchronized void startPassive(LocationManager manager) {
        // Devices without a passive provider skip this step, and the flag stays unset, so later
        // calls check again.
        if (passiveStarted || !manager.getAllProviders().contains(LocationManager.PASSIVE_PROVIDER)) {
            return;
        }
        passiveStarted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On Android 11 and later a one-off passive fix is also requested; Runnable::run runs
            // it on whichever thread delivers it.
            manager.getCurrentLocation(LocationManager.PASSIVE_PROVIDER, null, Runnable::run, new LocationStoreConsumer());
        }
        // A zero interval and zero distance accept every fix the passive provider reports.
        manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0L, 0f, new PassiveLocationListener(), Looper.getMainLooper());
    }

    private static Map failure(String reason) {
        // Failure maps hold only the flag and the reason, for example {ok=false, reason=disabled}.
        return MapsKt.mapOf(new Pair("ok", Boolean.FALSE), new Pair("reason", reason));
    }
}
