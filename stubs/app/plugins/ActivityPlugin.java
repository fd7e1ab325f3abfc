package app.plugins;

import app.binding.ActivityBinding;

/** Stand-in for the Flutter embedding's activity-aware plugin interface. */
public interface ActivityPlugin {
    void onActivityAttached(ActivityBinding binding);

    void onActivityReattached(ActivityBinding binding);

    void onActivityDetached();
}
