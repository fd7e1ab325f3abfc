/*
 * Routes every call on the app channel to MainActivity.onMethodCall while an activity is attached,
 * and registers or removes that handler as the plugin opens and closes.
 */
package com.weltarex.calllog

import app.binding.ActivityBinding
import app.events.EventListener
import app.plugins.ActivityPlugin
import plugin.PluginBinding

/**
 * The app's plugin: answers the app channel through the attached MainActivity.
 */
class AppPlugin : EventListener, ActivityPlugin {
    private var activity: MainActivity? = null

    override fun onOpen(binding: PluginBinding) {
        // A call that arrives with no attached activity answers with the no_activity error instead
        // of being dropped.
        binding.messenger.setMethodCallHandler(MainActivity.CHANNEL) { method, arguments, reply ->
            activity?.onMethodCall(method, arguments, reply)
                ?: reply.error("no_activity", "No activity is attached.", null)
        }
    }

    override fun onClose(binding: PluginBinding) {
        binding.messenger.setMethodCallHandler(MainActivity.CHANNEL, null)
    }

    override fun onActivityAttached(binding: ActivityBinding) {
        // A host activity of any other type fails this cast.
        activity = binding.activity as MainActivity
    }

    override fun onActivityReattached(binding: ActivityBinding) = onActivityAttached(binding)

    override fun onActivityDetached() {
        activity = null
    }
}
