package app.callbacks;

import java.util.Map;

/**
 * Receives the one answer of a current-location request, on the main thread.
 */
public interface LocationResultCallback {
    void deliver(Map result);
}
