package io.flutter.plugin.platform;

import android.view.Surface;

import app.channels.EngineChannel;

/** Stand-in for the Flutter engine's second platform-view controller: its attach fields. */
public final class g_2 {
    public Object o;
    public EngineChannel r;
    public final Object z = new Object();
    public Surface x;
    public Object y;
}
