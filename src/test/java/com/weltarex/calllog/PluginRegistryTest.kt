/*
 * Checks ChatLauncher as a plugin registry: when plugins are opened and bound to the activity,
 * what a repeated attach does, and that destroying MainActivity detaches its own plugin. Recorder
 * logs each callback in order, so tests compare whole sequences. Each test gets a fresh registry
 * built around a launched activity and a new EngineHost.
 */
package com.weltarex.calllog

import app.assistant.ChatLauncher
import app.binding.ActivityBinding
import app.engine.EngineHost
import app.events.EventListener
import app.plugins.ActivityPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import plugin.PluginBinding

@RunWith(RobolectricTestRunner::class)
class PluginRegistryTest {
    class Recorder : EventListener, ActivityPlugin {
        val events = mutableListOf<String>()

        override fun onOpen(binding: PluginBinding) {
            events += "open"
        }

        override fun onClose(binding: PluginBinding) {
            events += "close"
        }

        override fun onActivityAttached(binding: ActivityBinding) {
            events += "attached"
        }

        override fun onActivityReattached(binding: ActivityBinding) {
            events += "reattached"
        }

        override fun onActivityDetached() {
            events += "detached"
        }
    }

    private val activity = launch().get()
    private val registry = ChatLauncher(activity, EngineHost())

    @Test
    fun destroyingMainActivityDetachesTheAppPlugin() {
        val controller = launch()
        val main = controller.get()
        // While the activity lives, the call gets one reply; after destroy it gets none, plus an
        // error starting with no_activity.
        assertEquals(1, main.call("getFieldRouteStatus").values.size)
        controller.destroy()
        val afterDestroy = main.call("getFieldRouteStatus")
        assertTrue(afterDestroy.values.isEmpty())
        assertTrue(afterDestroy.errors.single().startsWith("no_activity"))
    }

    @Test
    fun aSecondPluginOfTheSameClassIsIgnoredAndALateOneGetsTheActivityAtOnce() {
        // Attaching first means the added plugin is opened and attached at once; the second
        // Recorder has the same class and gets no callback at all.
        registry.attachToActivity(activity, activity.lifecycle)
        val first = Recorder()
        val second = Recorder()
        registry.addPlugin(first)
        registry.addPlugin(second)
        assertEquals(listOf("open", "attached"), first.events)
        assertEquals(emptyList<String>(), second.events)
    }

    @Test
    fun attachingAgainNeedsADetachAndReattachPendingCountsOnce() {
        val plugin = Recorder()
        registry.addPlugin(plugin)
        registry.attachToActivity(activity, activity.lifecycle)
        // A second attach without a detach in between throws AssertionError.
        assertThrows(AssertionError::class.java) { registry.attachToActivity(activity, activity.lifecycle) }
        registry.detachFromActivity()
        assertFalse(registry.isAttachedToActivity())
        // The pending flag turns the next attach into reattached and is then used up, so the
        // attach after detachIfAttached is reported as attached again.
        registry.reattachPending = true
        registry.attachToActivity(activity, activity.lifecycle)
        registry.detachIfAttached()
        registry.attachToActivity(activity, activity.lifecycle)
        assertTrue(registry.isAttachedToActivity())
        assertEquals(listOf("open", "attached", "detached", "reattached", "detached", "attached"), plugin.events)
    }
}
