package app.tracing;

import android.os.Trace;

/** Stand-in for the Flutter engine's tracing helper: begins a trace section. */
public final class Tracing {
    public static void begin(String name) {
        Trace.beginSection(name);
    }
}
