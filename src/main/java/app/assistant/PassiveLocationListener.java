/*
 * Records each incoming location through LocationHelper.rememberLocation and delivers no result,
 * unlike OneShotLocationListener, which also calls deliverOnce. Status changes are ignored, and
 * provider enable or disable events only check that the provider name is non-null.
 */
package app.assistant;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

public final class PassiveLocationListener implements LocationListener {
    @Override // android.location.LocationListener
    public void onLocationChanged(Location location) {
        Intrinsics.checkNotNullParameter(location, "location");
        LocationHelper.rememberLocation(location);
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
