/*
 * Smoke tests. A launched MainActivity answers getFieldRouteStatus through its plugin with nothing
 * running or pending. StoredAlarm and PostResult give equal hashes for equal fields and different
 * hashes when one field changes.
 */
package com.weltarex.calllog

import app.assistant.PostResult
import app.assistant.StoredAlarm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherStartsMainActivityWhosePluginAnswersTheChannel() {
        val activity = launch().get()
        val status = activity.call("getFieldRouteStatus").value as Map<*, *>
        assertEquals(false, status["running"])
        assertEquals(0, status["pending"])
    }

    @Test
    fun equalValuesHashEquallyAndDifferWhenAFieldDiffers() {
        val alarm = StoredAlarm(3, 1000L, "t", "d", "0912", "Ali")
        assertEquals(alarm, StoredAlarm(3, 1000L, "t", "d", "0912", "Ali"))
        assertEquals(alarm.hashCode(), StoredAlarm(3, 1000L, "t", "d", "0912", "Ali").hashCode())
        assertNotEquals(alarm.hashCode(), StoredAlarm(3, 1000L, "t", "d", "0913", "Ali").hashCode())
        val result = PostResult(true, "b", "c", "m", 0)
        assertEquals(result.hashCode(), PostResult(true, "b", "c", "m", 0).hashCode())
        assertNotEquals(result.hashCode(), PostResult(true, "b", "x", "m", 0).hashCode())
        assertNotEquals(result, PostResult(false, "b", "c", "m", 0))
        // Pins toJson for a result whose last argument is 4: ok is false, code is empty and the
        // message is kept.
        assertEquals("""{"ok":false,"code":"","message":"m"}""", PostResult(true, "b", "c", "m", 4).toJson())
    }
}
