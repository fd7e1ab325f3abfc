/*
 * Converts the result of an asynchronous Geocoder reverse lookup into LocationResolver's map form
 * and hands it to an AddressResultCallback. A returned address goes through addressToMap, and a
 * geocoder error delivers the resolver's fallback map.
 */
package app.assistant;

import android.location.Address;
import android.location.Geocoder;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class GeocoderCallback implements Geocoder.GeocodeListener {
    public final AddressResultCallback callback;
    public final LocationResolver owner;

    public GeocoderCallback(AddressResultCallback callback, LocationResolver owner) {
        this.callback = callback;
        this.owner = owner;
    }

    public void onGeocode(List<Address> addresses) {
        Intrinsics.checkNotNullParameter(addresses, "addresses");
        // An empty list gives null here, and addressToMap turns null into the fallback map.
        Address address = (Address) CollectionsKt.firstOrNull(addresses);
        this.callback.deliver(this.owner.addressToMap(address));
    }

    public void onError(String errorMessage) {
        this.callback.deliver(this.owner.fallbackMap);
    }
}
