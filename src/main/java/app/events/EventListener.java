package app.events;

import plugin.PluginBinding;

/**
 * Listens for a plugin's open and close events.
 */
public interface EventListener {
    /**
     * Called on open.
     */
    void onOpen(PluginBinding binding);

    /**
     * Called on close.
     */
    void onClose(PluginBinding binding);
}
