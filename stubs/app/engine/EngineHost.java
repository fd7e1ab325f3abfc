package app.engine;

import app.util.ValueHolder;
import io.flutter.plugin.platform.g_2;
import io.flutter.plugin.platform.h_2;

/**
 * Stand-in for the Flutter engine that draws the app's screens: it holds the messenger the Dart side
 * talks through, a renderer handle and the two platform-view controllers.
 */
public final class EngineHost {
    public final Messenger messenger = new Messenger();
    public final Object renderer = new Object();
    public final h_2 platformViews = new h_2();
    public final g_2 secondPlatformViews = new g_2();
    public final ValueHolder platformViewsHolder = new ValueHolder(platformViews, secondPlatformViews);
}
