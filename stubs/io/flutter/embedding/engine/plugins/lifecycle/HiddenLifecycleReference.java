package io.flutter.embedding.engine.plugins.lifecycle;

import androidx.lifecycle.Lifecycle;

/** Stand-in for the Flutter embedding's wrapper of the host activity's lifecycle. */
public final class HiddenLifecycleReference {
    public final Lifecycle lifecycle;

    public HiddenLifecycleReference(Lifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }
}
