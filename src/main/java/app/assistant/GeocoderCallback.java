package app.assistant;

import android.location.Address;
import android.location.Geocoder;

import java.util.List;
import java.util.Map;

/**
 * Adapts the Geocoder listener so the callback receives a map on success and on failure.
 */
public final class GeocoderCallback implements Geocoder.GeocodeListener {
    public final AddressResultCallback callback;
    public final LocationResolver owner;

    public GeocoderCallback(AddressResultCallback addressResultCallback, LocationResolver locationResolver) {
        this.callback = addressResultCallback;
        this.owner = locationResolver;
    }

    public void onGeocode(List<Address> addresses) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(addresses, "addresses");
        AddressResultCallback resultCallback = this.callback;
        Address address = (Address) kotlin.collections.CollectionsKt.firstOrNull(addresses);
        resultCallback.deliver(this.owner.addressToMap(address));
    }

    /**
     * The error text is dropped. The caller sees the same fallbackMap as for an unusable address.
     */
    public void onError(String errorMessage) {
        AddressResultCallback resultCallback = this.callback;
        Map map = this.owner.fallbackMap;
        resultCallback.deliver(map);
    }
}
