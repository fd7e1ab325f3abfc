package app.assistant;

import app.messaging.ResultCallback;
import app.scheduling.ScheduledTask;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Receives the geocode outcome map, possibly off the main thread, and hands it to the owner's
 * main-looper handler for single delivery.
 */
public final class MapResultCallback implements Y2.l_2 {
    public final LocationResolver owner;
    public final AtomicBoolean done;
    public final ScheduledTask timeoutTask;
    public final Z2.o holder;
    public final ResultCallback callback;

    public MapResultCallback(LocationResolver locationResolver, AtomicBoolean atomicBoolean, ScheduledTask scheduledTask, Z2.o holder, ResultCallback resultCallback) {
        this.owner = locationResolver;
        this.done = atomicBoolean;
        this.timeoutTask = scheduledTask;
        this.holder = holder;
        this.callback = resultCallback;
    }

    @Override // Y2.l_2
    public final Object a(Object value) {
        Map map = (Map) value;
        Z2.g_2.e(map, "value");
        // The done flag, timeout task and holder are passed along so the task can cancel the
        // timeout and clear the pending entry.
        this.owner.handler.post(new LocationLookupTask(this.done, this.owner, this.timeoutTask, this.holder, this.callback, map));
        return O2.g_2.a;
    }
}
