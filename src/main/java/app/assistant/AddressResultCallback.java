package app.assistant;

import java.util.Map;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/**
 * Hands a geocode outcome map to the lookup's finishing callback held in holder.
 */
public final class AddressResultCallback {
    public final LocationResolver owner;
    public final Ref.ObjectRef holder;

    public AddressResultCallback(LocationResolver owner, Ref.ObjectRef holder) {
        this.owner = owner;
        this.holder = holder;
    }

    public void deliver(Map result) {
        ((Function1) this.holder.element).invoke(result);
    }
}
