package app.messaging;

import java.util.Map;

/**
 * Receives the single answer of a lookup as a map.
 */
public interface ResultCallback {
    void deliver(Map result);
}
