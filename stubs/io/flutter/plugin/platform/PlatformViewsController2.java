package io.flutter.plugin.platform;

import android.view.Surface;

import app.channels.EngineChannel;

/** Stand-in for the Flutter engine's second platform-view controller: its attach fields. */
public final class PlatformViewsController2 {
    public Object context;
    public EngineChannel platformViewsChannel;
    public final Object channelHandler = new Object();
    public Surface overlaySurface;
    public Object overlaySurfaceControl;
}
