/*
 * Takes one Location from a Consumer-style location request and records it through
 * LocationHelper.rememberLocation. It then passes the fix's map form to LocationHelper.deliverOnce
 * with the done flag, handler and callback it was built with, the same triple that
 * OneShotLocationListener and the timeout LocationLookupTask receive.
 */
package app.assistant;

import android.location.Location;
import android.os.Handler;

import app.callbacks.LocationResultCallback;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public final class LocationFixConsumer implements Consumer {
    public final AtomicBoolean done;
    public final LocationResultCallback callback;
    public final Handler handler;

    public LocationFixConsumer(AtomicBoolean done, Handler handler, LocationResultCallback locationCallback) {
        this.done = done;
        this.handler = handler;
        this.callback = locationCallback;
    }

    @Override // java.util.function.Consumer
    public void accept(Object obj) {
        Location location = (Location) obj;
        // A null fix is dropped, so nothing reaches the callback from this consumer in that case.
        if (location != null) {
            LocationHelper.rememberLocation(location);
            LocationHelper.deliverOnce(this.done, this.handler, this.callback, LocationHelper.locationToMap(location));
        }
    }
}
