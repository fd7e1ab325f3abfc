package io.flutter.plugin.platform;

import app.channels.EngineChannel;

/** Stand-in for the Flutter engine's first platform-view controller: its attach fields. */
public final class PlatformViewsController {
    public Object context;
    public Object renderer;
    public EngineChannel platformViewsChannel;

    /** Disposes the controller's platform views; the stand-in draws none. */
    public void disposePlatformViews() {
    }
}
