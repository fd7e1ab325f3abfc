/*
 * A Runnable with two behaviors, chosen by the variant field, so its untyped fields hold different
 * objects depending on the constructor. Variant 0 cancels a live location request and falls back
 * to the freshest last-known fix from the usable providers, or to a timeout map, and hands the
 * result to LocationHelper.deliverOnce. The other variant finishes one LocationResolver lookup.
 * MapResultCallback posts it with the result map, and compare-and-set on the shared done flag lets
 * only the first finisher cancel the timeout, release the resolver and deliver.
 */
package app.assistant;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.CancellationSignal;
import android.os.Handler;

import app.callbacks.BestLocationComparator;
import app.callbacks.LocationResultCallback;
import app.messaging.ResultCallback;
import app.scheduling.ScheduledTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class LocationLookupTask implements Runnable {
    /**
     * The CancellationSignal constructor sets 0 and the resolver constructor sets 1. run treats
     * any value other than 0 as the resolver path.
     */
    public final int variant;
    public final Object callback;
    public final Object context;
    public final AtomicBoolean done;
    public final Object handler;
    public final Object manager;
    public final Object target;

    /**
     * Resolver-finish form: target is the resolver, manager is the timeout task, context is the
     * holder of the finishing callback, handler is the ResultCallback and callback is the result
     * map.
     */
    public LocationLookupTask(AtomicBoolean done, LocationResolver locationResolver, ScheduledTask timeoutTask, Ref.ObjectRef holder, ResultCallback resultCallback, Map result) {
        this.variant = 1;
        this.done = done;
        this.target = locationResolver;
        this.manager = timeoutTask;
        this.context = holder;
        this.handler = resultCallback;
        this.callback = result;
    }

    public LocationLookupTask(CancellationSignal cancellationSignal, LocationManager locationManager, Context context, AtomicBoolean done, Handler handler, LocationResultCallback locationCallback) {
        this.variant = 0;
        this.target = cancellationSignal;
        this.manager = locationManager;
        this.context = context;
        this.done = done;
        this.handler = handler;
        this.callback = locationCallback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Map result;
        switch (this.variant) {
            // Cancels the signal shared with the live request before building a result from cached
            // fixes.
            case 0:
                ((CancellationSignal) this.target).cancel();
                LocationManager locationManager = (LocationManager) this.manager;
                ArrayList usableProviders = LocationHelper.usableProviders(locationManager, (Context) this.context);
                ArrayList lastKnownFixes = new ArrayList();
                Iterator it = usableProviders.iterator();
                while (it.hasNext()) {
                    String provider = (String) it.next();
                    Location location = null;
                    try {
                        // Any exception from a provider, such as a missing-permission failure,
                        // just skips that provider.
                        location = locationManager.getLastKnownLocation(provider);
                    } catch (Exception ignored) {
                    }
                    if (location != null) {
                        lastKnownFixes.add(location);
                    }
                }
                ArrayList recentFixes = new ArrayList();
                Iterator it2 = lastKnownFixes.iterator();
                while (it2.hasNext()) {
                    Object next = it2.next();
                    // Only fixes at most 60 seconds old are kept, so a 75-second-old cached fix is
                    // ignored even if it is the only one.
                    if (LocationHelper.locationAgeSeconds((Location) next) <= 60) {
                        recentFixes.add(next);
                    }
                }
                Location best = LocationHelper.pickBestLocation(recentFixes, new BestLocationComparator());
                // With no surviving fix, or a winner older than 60 seconds, the caller gets
                // ok=false with reason "timeout".
                if (best != null && LocationHelper.locationAgeSeconds(best) <= 60) {
                    result = LocationHelper.locationToMap(best);
                } else {
                    result = MapsKt.mapOf(new Pair[]{new Pair("ok", Boolean.FALSE), new Pair("reason", "timeout")});
                }
                LocationHelper.deliverOnce(this.done, (Handler) this.handler, (LocationResultCallback) this.callback, result);
                return;
            default:
                LocationResolver locationResolver = (LocationResolver) this.target;
                ScheduledTask timeoutTask = (ScheduledTask) this.manager;
                Ref.ObjectRef holder = (Ref.ObjectRef) this.context;
                ResultCallback resultCallback = (ResultCallback) this.handler;
                Map map = (Map) this.callback;
                // Both the timeout task and the geocode result can reach this point. Only the call
                // that flips done from false to true continues, and a later call returns without
                // delivering.
                if (this.done.compareAndSet(false, true)) {
                    // The timeout was posted on this same main-looper handler in submitFix, so
                    // removing it here stops it from running if it hasn't already.
                    locationResolver.handler.removeCallbacks(timeoutTask);
                    // holder.element must be set before this runs. submitFix assigns it before posting
                    // the timeout or starting the geocode.
                    Object finish = holder.element;
                    if (finish == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("finish");
                        throw null;
                    }
                    locationResolver.pending.remove(finish);
                    // The lookup has ended, so the resolver takes the next fix.
                    locationResolver.running.set(false);
                    // Delivery happens after running is cleared, so a submitFix started from
                    // inside the callback is not turned away as busy.
                    resultCallback.deliver(map);
                    return;
                }
                return;
        }
    }
}
