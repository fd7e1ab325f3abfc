/*
 * Field-route recording tests against a local server. The account is set through the channel, a
 * session is started, and FieldRouteService is built with Robolectric. Simulated GPS fixes and
 * advanced main-looper time then drive the service. After each run the tests check the stored
 * state, read through FieldRouteSessions under the test token's tenant key, and the queued
 * WorkManager jobs.
 */
package com.weltarex.calllog

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.work.WorkInfo
import app.assistant.FieldRouteSessions
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.Instant
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class FieldRouteTest {
    /**
     * Started before the activity so that its baseUrl can be passed to setAccount.
     */
    private val server = startServer()
    private val activity = launch().get()
    private val token = token("t1")
    private val key get() = FieldRouteSessions.tenantKey(token)

    init {
        prepareStorage()
        // Fine location is granted so that the GPS fixes fed below are usable.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After
    fun stopServer() = server.stop()

    /**
     * The defaults build a valid session: a random UUID id, the current consent version and an
     * 8-hour window starting now. Each argument lets a test break one rule.
     */
    private fun session(id: String = UUID.randomUUID().toString(), consent: String = "field-route-v1", minutes: Long = 480) =
        Instant.now().let { now ->
            mapOf(
                "id" to id, "consentVersion" to consent, "startedAtUtc" to now.toString(),
                "expiresAtUtc" to now.plusSeconds(minutes * 60).toString(),
            )
        }

    private fun start(session: Map<String, Any> = session()) = activity.call("startFieldRoute", mapOf("session" to session)).value

    private fun startService() =
        Robolectric.buildService(FieldRouteService::class.java, Intent(activity, FieldRouteService::class.java)).create().startCommand(0, 1).get()

    /**
     * Advances the main looper's clock, which runs delayed tasks such as the watchdog's 30-second
     * checks.
     */
    private fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Every fix is at the same spot with the current elapsed time, so only the accuracy and the
     * time between fixes differ.
     */
    private fun feed(accuracy: Float) {
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 35.7
            longitude = 51.4
            this.accuracy = accuracy
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
        idleMain()
    }

    private fun state() = FieldRouteSessions.loadState(activity, key)

    @Test
    fun recordingFromTheChannelStoresThrottledCheckedPointsAndQueuesTheUpload() {
        activity.call("setAccount", mapOf("token" to token, "baseUrl" to server.baseUrl))
        // setAccount queues exactly one run of each secretary worker.
        assertEquals(1, uniqueWork("secretary-customer-followup").size)
        assertEquals(1, uniqueWork("secretary-nudge").size)
        assertEquals(true, start())
        startService()
        // Four fixes arrive at 25, 35, 45 and 60 seconds with accuracies of 200, 10, 10 and 12 m;
        // the test expects exactly two stored points, numbered 1 and 2.
        pass(25)
        feed(200f)
        pass(10)
        feed(10f)
        pass(10)
        feed(10f)
        pass(15)
        feed(12f)
        activity.call("stopFieldRoute")
        val stored = state().getJSONArray("sessions").getJSONObject(0)
        val points = stored.getJSONArray("points")
        assertEquals(listOf(1L, 2L), (0 until points.length()).map { points.getJSONObject(it).getLong("sequence") })
        // The stop time is stored as a UTC ISO string.
        assertTrue(stored.getString("stopAtUtc").endsWith("Z"))
        val status = activity.call("getFieldRouteStatus").value as Map<*, *>
        assertEquals(2, status["pending"])
        assertEquals(2L, status["recorded"])
        assertEquals(false, status["running"])
        // Stopping leaves one upload job enqueued for the two pending points.
        assertEquals(WorkInfo.State.ENQUEUED, uniqueWork("field-route-upload").single().state)
    }

    @Test
    fun everyStartRuleAnswersFalse() {
        // The start is refused while no account is set.
        assertEquals(false, start())
        activity.call("setAccount", mapOf("token" to token, "baseUrl" to server.baseUrl))
        assertEquals(false, start(session(id = "not-a-session-id")))
        assertEquals(false, start(session(consent = "field-route-v0")))
        // A session that expires as soon as it starts is refused.
        assertEquals(false, start(session(minutes = 0)))
        assertEquals(false, start(session() + ("startedAtUtc" to "yesterday")))
        assertEquals(true, start())
        startService()
        // A second start is refused while the service is recording.
        assertEquals(false, start())
        activity.call("stopFieldRoute")
        // After the stop, a store that already holds 30 sessions refuses the next start.
        FieldRouteSessions.saveState(activity, key, state().put("sessions", JSONArray((1..30).map { JSONObject() })))
        assertEquals(false, start())
    }

    @Test
    fun aStaleRunningFlagIsClosedBeforeANewStart() {
        activity.call("setAccount", mapOf("token" to token, "baseUrl" to server.baseUrl))
        assertEquals(true, start())
        // No service was started, so the first session's running flag is stale; the second start
        // succeeds and closes the first session with a stop time.
        assertEquals(true, start())
        assertTrue(state().getJSONArray("sessions").getJSONObject(0).has("stopAtUtc"))
    }

    @Test
    fun anotherTenantsTokenStopsTheRunningSession() {
        activity.call("setAccount", mapOf("token" to token, "baseUrl" to server.baseUrl))
        start()
        startService()
        // During setAccount, the other tenant's token stops t1's session and the service.
        activity.call("setAccount", mapOf("token" to token("t2"), "baseUrl" to server.baseUrl))
        assertFalse(state().getBoolean("running"))
        assertEquals(FieldRouteService::class.java.name, shadowOf(activity).nextStoppedService.component!!.className)
    }

    @Test
    fun theWatchdogStopsAnExpiredSession() {
        activity.call("setAccount", mapOf("token" to token, "baseUrl" to server.baseUrl))
        start(session(minutes = 1))
        startService()
        // After 30 s the first watchdog check finds the 1-minute session still running.
        pass(30)
        assertTrue(state().getBoolean("running"))
        // By 61 s a later check sees that the session has expired, stops recording and queues the
        // upload.
        pass(31)
        assertFalse(state().getBoolean("running"))
        assertEquals(WorkInfo.State.ENQUEUED, uniqueWork("field-route-upload").single().state)
    }
}
