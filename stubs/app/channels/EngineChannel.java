package app.channels;

import app.engine.Messenger;

/** Stand-in for one of the Flutter engine's system channels (kind 8 or 9) and its call handler. */
public final class EngineChannel {
    public final Messenger messenger;
    public final int kind;
    public Object handler;

    public EngineChannel(Messenger messenger, int kind) {
        this.messenger = messenger;
        this.kind = kind;
    }
}
