package app.callbacks;

import android.location.Location;

import java.util.Comparator;

/**
 * Orders location fixes best first (variant 5): the most accurate, then the newest.
 */
public final class HashLambda implements Comparator<Location> {
    public final int variant;

    public HashLambda(int variant) {
        this.variant = variant;
    }

    @Override
    public int compare(Location first, Location second) {
        int byAccuracy = Float.compare(first.getAccuracy(), second.getAccuracy());
        if (byAccuracy != 0) {
            return byAccuracy;
        }
        return Long.compare(second.getElapsedRealtimeNanos(), first.getElapsedRealtimeNanos());
    }
}
