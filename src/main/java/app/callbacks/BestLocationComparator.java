package app.callbacks;

import android.location.Location;

import java.util.Comparator;

/**
 * Orders location fixes best first: the most accurate, then the newest.
 */
public final class BestLocationComparator implements Comparator<Location> {
    @Override
    public int compare(Location first, Location second) {
        int byAccuracy = Float.compare(first.getAccuracy(), second.getAccuracy());
        if (byAccuracy != 0) {
            return byAccuracy;
        }
        return Long.compare(second.getElapsedRealtimeNanos(), first.getElapsedRealtimeNanos());
    }
}
