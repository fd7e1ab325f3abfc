package plugin;

import android.content.Context;

import app.engine.EngineHost;
import app.engine.Messenger;

/** Stand-in for the Flutter embedding's plugin binding: what every added plugin is opened with. */
public final class PluginBinding {
    public Context context;
    public EngineHost engine;
    public Messenger messenger;
}
