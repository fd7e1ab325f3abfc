/*
 * Records each non-null Location through LocationHelper.rememberLocation and delivers nothing
 * else. A null location is ignored.
 */
package app.assistant;

import android.location.Location;

import java.util.function.Consumer;

public final class LocationStoreConsumer implements Consumer {
    @Override // java.util.function.Consumer
    public void accept(Object obj) {
        Location location = (Location) obj;
        if (location != null) {
            LocationHelper.rememberLocation(location);
        }
    }
}
