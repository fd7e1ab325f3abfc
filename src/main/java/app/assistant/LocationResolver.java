/*
 * Turns a location fix map into an address suggestion by reverse geocoding off the main thread.
 * submitFix validates the fix and uses the running flag to allow one lookup at a time. It posts a
 * 6.5-second timeout on a main-looper handler and starts a GeocodeTask on a single-thread
 * executor. The geocode and timeout paths share one done flag and one holder, so whichever reaches
 * LocationLookupTask first finishes the lookup. addressToMap shapes a geocoder Address into the
 * result map or the fallback.
 */
package app.assistant;

import android.content.Context;
import android.location.Address;
import android.os.Handler;
import android.os.Looper;

import app.geocoding.GeocodeTask;
import app.messaging.ResultCallback;
import app.scheduling.ScheduledTask;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public final class LocationResolver {
    public boolean busy;
    public final Context context;
    /**
     * A single shared reply with outcome "unavailable", used for rejected fixes, geocoder errors
     * and empty addresses.
     */
    public final Map fallbackMap;
    public final Handler handler;
    public final ExecutorService executor;
    /**
     * True while a lookup is in flight. submitFix sets it, and LocationLookupTask clears it when
     * it finishes the lookup.
     */
    public final AtomicBoolean running;
    /**
     * Holds the finishing callback of a lookup from submission until LocationLookupTask removes
     * it.
     */
    public final LinkedHashSet pending;

    public LocationResolver(Context context) {
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
        this.executor = Executors.newSingleThreadExecutor();
        this.running = new AtomicBoolean(false);
        this.pending = new LinkedHashSet();
        this.fallbackMap = MapsKt.mapOf(new Pair("outcome", "unavailable"));
    }

    /**
     * Prefers the first address line, trimmed. If that line is missing or blank, the text is
     * joined from the admin area, locality, sub-locality and thoroughfare. A null address or a
     * blank result yields the fallback map.
     */
    public final Map addressToMap(Address address) {
        if (address != null) {
            String addressLine = address.getAddressLine(0);
            String trimmedLine = addressLine != null ? StringsKt.trim(addressLine).toString() : null;
            if (trimmedLine == null) {
                trimmedLine = "";
            }
            String text;
            if (trimmedLine.length() == 0) {
                // Build the address from its non-blank parts, without duplicates
                String[] parts = {address.getAdminArea(), address.getLocality(), address.getSubLocality(), address.getThoroughfare()};
                ArrayList nonNullParts = new ArrayList();
                for (String part : parts) {
                    if (part != null) {
                        nonNullParts.add(part);
                    }
                }
                ArrayList trimmedParts = new ArrayList(CollectionsKt.collectionSizeOrDefault(nonNullParts, 10));
                for (Object part : nonNullParts) {
                    trimmedParts.add(StringsKt.trim((String) part).toString());
                }
                ArrayList nonEmptyParts = new ArrayList();
                for (Object part : trimmedParts) {
                    if (((String) part).length() > 0) {
                        nonEmptyParts.add(part);
                    }
                }
                // The LinkedHashSet drops repeats and keeps their order, and limit -1 means no
                // truncation. For example, admin area "A", locality "A", no sub-locality and
                // thoroughfare " B " give "A، B".
                text = CollectionsKt.joinToString(CollectionsKt.toList(new LinkedHashSet(nonEmptyParts)), "، ", "", "", -1, "...", null);
            } else {
                text = trimmedLine;
            }
            if (!StringsKt.isBlank(text)) {
                return MapsKt.mapOf(new Pair[]{new Pair("outcome", "suggested"), new Pair("address", text), new Pair("province", address.getAdminArea()), new Pair("city", address.getLocality()), new Pair("district", address.getSubLocality()), new Pair("street", address.getThoroughfare())});
            }
        }
        return this.fallbackMap;
    }

    /**
     * Each numeric field is read as any Number and widened to Double. A missing key, a non-number
     * or a null map leaves the value null, which then fails validation.
     */
    public final void submitFix(Map map, ResultCallback callback) {
        Object latitudeEntry = map != null ? map.get("latitude") : null;
        Number latitudeNumber = latitudeEntry instanceof Number ? (Number) latitudeEntry : null;
        Double latitude = latitudeNumber != null ? Double.valueOf(latitudeNumber.doubleValue()) : null;
        Object longitudeEntry = map != null ? map.get("longitude") : null;
        Number longitudeNumber = longitudeEntry instanceof Number ? (Number) longitudeEntry : null;
        Double longitude = longitudeNumber != null ? Double.valueOf(longitudeNumber.doubleValue()) : null;
        Object accuracyEntry = map != null ? map.get("accuracyM") : null;
        Number accuracyNumber = accuracyEntry instanceof Number ? (Number) accuracyEntry : null;
        Double accuracy = accuracyNumber != null ? Double.valueOf(accuracyNumber.doubleValue()) : null;
        Object ageEntry = map != null ? map.get("ageSeconds") : null;
        Number ageNumber = ageEntry instanceof Number ? (Number) ageEntry : null;
        Double ageSeconds = ageNumber != null ? Double.valueOf(ageNumber.doubleValue()) : null;
        // A fix passes only if latitude is in [-90, 90], longitude is in [-180, 180] and they are
        // not both zero. Accuracy must be in (0, 100] metres, age in [0, 120] seconds, and mock
        // must be exactly Boolean.FALSE. The abs <= MAX_VALUE tests reject NaN and infinities. For
        // example, 35.7, 51.4 with accuracy 20, age 30 and mock false passes, while accuracy 150
        // or a missing mock key sends the fallback.
        boolean valid = !this.busy && latitude != null && longitude != null && Math.abs(latitude.doubleValue()) <= Double.MAX_VALUE && Math.abs(longitude.doubleValue()) <= Double.MAX_VALUE && -90.0d <= latitude.doubleValue() && latitude.doubleValue() <= 90.0d && -180.0d <= longitude.doubleValue() && longitude.doubleValue() <= 180.0d && (latitude.doubleValue() != 0.0d || longitude.doubleValue() != 0.0d) && accuracy != null && Math.abs(accuracy.doubleValue()) <= Double.MAX_VALUE && accuracy.doubleValue() > 0.0d && accuracy.doubleValue() <= 100.0d && ageSeconds != null && Math.abs(ageSeconds.doubleValue()) <= Double.MAX_VALUE && 0.0d <= ageSeconds.doubleValue() && ageSeconds.doubleValue() <= 120.0d && map != null && Intrinsics.areEqual(map.get("mock"), Boolean.FALSE);
        if (!valid) {
            callback.deliver(this.fallbackMap);
            return;
        }
        // A second valid fix that arrives while a lookup is running gets the fallback at once
        // instead of being queued.
        if (!this.running.compareAndSet(false, true)) {
            callback.deliver(this.fallbackMap);
            return;
        }
        AtomicBoolean done = new AtomicBoolean(false);
        Ref.ObjectRef holder = new Ref.ObjectRef();
        ScheduledTask timeoutTask = new ScheduledTask(holder, this);
        MapResultCallback finish = new MapResultCallback(this, done, timeoutTask, holder, callback);
        // Set before the timeout is posted, because the finishing path reads holder.element.
        holder.element = finish;
        this.pending.add(finish);
        // After 6500 ms the timeout task runs, unless LocationLookupTask has removed it first.
        this.handler.postDelayed(timeoutTask, 6500L);
        AddressResultCallback addressCallback = new AddressResultCallback(this, holder);
        GeocodeTask geocodeTask = new GeocodeTask(done, addressCallback, this, latitude, longitude);
        // The geocode runs off the main thread on the single-thread executor and gets the same
        // done flag as the finishing path.
        this.executor.execute(geocodeTask);
    }
}
