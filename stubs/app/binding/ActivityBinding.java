/*
 * Public fields hold the activity, its lifecycle and five listener sets.
 */
package app.binding;

import android.app.Activity;

import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference;

import java.util.HashSet;

/** Stand-in for the Flutter embedding's activity binding handed to activity-aware plugins. */
public final class ActivityBinding {
    public final int kind;
    public Activity activity;
    public HiddenLifecycleReference lifecycle;
    public HashSet<Object> firstListeners;
    public HashSet<Object> secondListeners;
    public HashSet<Object> thirdListeners;
    public HashSet<Object> fourthListeners;
    public HashSet<Object> fifthListeners;

    public ActivityBinding(int kind) {
        this.kind = kind;
    }
}
