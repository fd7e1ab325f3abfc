package app.engine;

import app.util.ValueHolder;
import io.flutter.plugin.platform.PlatformViewsController;
import io.flutter.plugin.platform.PlatformViewsController2;

/**
 * Stand-in for the Flutter engine that draws the app's screens: it holds the messenger the Dart side
 * talks through, a renderer handle and the two platform-view controllers.
 */
public final class EngineHost {
    public final Messenger messenger = new Messenger();
    public final Object renderer = new Object();
    public final PlatformViewsController platformViews = new PlatformViewsController();
    public final PlatformViewsController2 secondPlatformViews = new PlatformViewsController2();
    public final ValueHolder platformViewsHolder = new ValueHolder(platformViews, secondPlatformViews);
}
