package app.scheduling;

import app.assistant.LocationResolver;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/**
 * The address lookup's timeout: hands the resolver's fallbackMap to the finishing
 * callback held in holder, which delivers it unless the geocoder answered first.
 */
public final class ScheduledTask implements Runnable {
    public final Ref.ObjectRef holder;
    public final LocationResolver owner;

    public ScheduledTask(Ref.ObjectRef holder, LocationResolver owner) {
        this.holder = holder;
        this.owner = owner;
    }

    @Override
    public void run() {
        ((Function1) this.holder.element).invoke(this.owner.fallbackMap);
    }
}
