package io.flutter.plugin.platform;

import app.channels.EngineChannel;

/** Stand-in for the Flutter engine's first platform-view controller: its attach fields. */
public final class h_2 {
    public Object n;
    public Object o;
    public Object r;
    public EngineChannel t;

    /** Disposes the controller's platform views; the stand-in draws none. */
    public void f() {
    }
}
