/*
 * A Kotlin Function1 that receives the result map of one resolver lookup. It posts a
 * LocationLookupTask carrying that map, the shared done flag, the timeout task and the holder to
 * the resolver's main-looper handler. submitFix stores this instance in the holder and in the
 * pending set, and the posted task is what removes it and delivers the map.
 */
package app.assistant;

import app.messaging.ResultCallback;
import app.scheduling.ScheduledTask;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class MapResultCallback implements Function1 {
    public final LocationResolver owner;
    public final AtomicBoolean done;
    public final ScheduledTask timeoutTask;
    public final Ref.ObjectRef holder;
    public final ResultCallback callback;

    public MapResultCallback(LocationResolver owner, AtomicBoolean done, ScheduledTask timeoutTask, Ref.ObjectRef holder, ResultCallback callback) {
        this.owner = owner;
        this.done = done;
        this.timeoutTask = timeoutTask;
        this.holder = holder;
        this.callback = callback;
    }

    @Override // Function1
    public final Object invoke(Object value) {
        Map map = (Map) value;
        Intrinsics.checkNotNullParameter(map, "value");
        this.owner.handler.post(new LocationLookupTask(this.done, this.owner, this.timeoutTask, this.holder, this.callback, map));
        return Unit.INSTANCE;
    }
}
