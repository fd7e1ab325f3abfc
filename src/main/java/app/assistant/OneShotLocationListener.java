/*
 * Each location update is recorded through LocationHelper.rememberLocation, and its map form goes
 * to LocationHelper.deliverOnce. The call uses the done flag, handler and callback that are also
 * given to LocationFixConsumer and the timeout LocationLookupTask. Status changes are ignored, and
 * provider events do nothing beyond their non-null checks.
 */
package app.assistant;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;

import app.callbacks.LocationResultCallback;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Intrinsics;

public final class OneShotLocationListener implements LocationListener {
    public final AtomicBoolean done;
    public final LocationResultCallback callback;
    public final Handler handler;

    public OneShotLocationListener(AtomicBoolean done, Handler handler, LocationResultCallback locationCallback) {
        this.done = done;
        this.handler = handler;
        this.callback = locationCallback;
    }

    @Override // android.location.LocationListener
    public void onLocationChanged(Location location) {
        Intrinsics.checkNotNullParameter(location, "location");
        LocationHelper.rememberLocation(location);
        // Nothing here stops after the first update; each update is handed to deliverOnce with the
        // same done flag.
        LocationHelper.deliverOnce(this.done, this.handler, this.callback, LocationHelper.locationToMap(location));
    }

    @Override // android.location.LocationListener
    public void onStatusChanged(String provider, int status, Bundle bundle) {
    }

    @Override // android.location.LocationListener
    public void onProviderEnabled(String provider) {
        Intrinsics.checkNotNullParameter(provider, "provider");
    }

    @Override // android.location.LocationListener
    public void onProviderDisabled(String provider) {
        Intrinsics.checkNotNullParameter(provider, "provider");
    }
}
