package app.assistant;

import java.util.Map;

/**
 * Hands a geocode outcome map to the lookup's finishing callback held in holder.
 */
public final class AddressResultCallback {
    public final LocationResolver owner;
    public final kotlin.jvm.internal.Ref.ObjectRef holder;

    public AddressResultCallback(LocationResolver owner, kotlin.jvm.internal.Ref.ObjectRef holder) {
        this.owner = owner;
        this.holder = holder;
    }

    public void deliver(Map result) {
        ((kotlin.jvm.functions.Function1) this.holder.element).invoke(result);
    }
}
