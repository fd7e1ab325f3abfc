/*
 * Turns one coordinate into an address map using the owner's context and a Geocoder, and answers
 * through the AddressResultCallback. From Android 13 the listener form answers through
 * GeocoderCallback; on earlier releases the blocking call's first address goes through
 * owner.addressToMap. The shared done flag lets a run that starts after the timeout skip the
 * lookup.
 */
package app.geocoding;

import android.location.Address;
import android.location.Geocoder;
import android.os.Build;

import app.assistant.AddressResultCallback;
import app.assistant.GeocoderCallback;
import app.assistant.LocationResolver;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reverse-geocodes one fix on the resolver's thread: the listener form on SDK 33 and
 * later, the blocking form before. A failure answers the fallbackMap.
 */
public final class GeocodeTask implements Runnable {
    public final AtomicBoolean done;
    public final AddressResultCallback callback;
    public final LocationResolver owner;
    public final double latitude;
    public final double longitude;

    /**
     * The boxed coordinates are unboxed here, so a null one throws.
     */
    public GeocodeTask(AtomicBoolean done, AddressResultCallback callback, LocationResolver owner, Double latitude, Double longitude) {
        this.done = done;
        this.callback = callback;
        this.owner = owner;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public void run() {
        // The timeout already answered: no lookup is needed.
        if (this.done.get()) {
            return;
        }
        try {
            Geocoder geocoder = new Geocoder(this.owner.context);
            // TIRAMISU is Android 13; the listener form returns at once and answers later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                geocoder.getFromLocation(this.latitude, this.longitude, 1, new GeocoderCallback(this.callback, this.owner));
                return;
            }
            List<Address> addresses = geocoder.getFromLocation(this.latitude, this.longitude, 1);
            // A null or empty result becomes a null address for addressToMap.
            Address address = addresses == null || addresses.isEmpty() ? null : addresses.get(0);
            this.callback.deliver(this.owner.addressToMap(address));
        } catch (Exception e) {
            this.callback.deliver(this.owner.fallbackMap);
        }
    }
}
