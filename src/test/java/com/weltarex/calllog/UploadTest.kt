/*
 * Checks the upload of recorded field-route points: the init block signs in and starts a session,
 * record writes points straight into the stored state, and stopFieldRoute queues unique
 * field-route-upload work that the test runs by meeting its constraints. The backend server keeps
 * the received points, batches and stop records that the asserts read, while status reads
 * getFieldRouteStatus. The last test holds a session start between reading and writing the state
 * while an upload runs.
 */
package com.weltarex.calllog

import androidx.work.WorkInfo
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import app.assistant.FieldRouteSessions
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    private val server = startServer()
    private val activity = launch().get()
    private val token = token("t1")
    /**
     * Stored state is read and written under this key, which is derived from the token.
     */
    private val key = FieldRouteSessions.tenantKey(token)
    private val sessionId = UUID.randomUUID().toString()

    init {
        prepareStorage()
        activity.call("setAccount", mapOf("token" to token, "baseUrl" to server.baseUrl))
        activity.call("startFieldRoute", mapOf("session" to session(sessionId)))
    }

    private fun session(id: String) = mapOf(
        "id" to id, "consentVersion" to "field-route-v1", "startedAtUtc" to Instant.now().toString(),
        "expiresAtUtc" to Instant.now().plusSeconds(3600).toString(),
    )

    @After
    fun stopServer() = server.stop()

    /**
     * Appends points with sequences 1 to count to the first session and sets seq to count, so the
     * stored counter matches the last sequence.
     */
    private fun record(count: Int) {
        val state = FieldRouteSessions.loadState(activity, key)
        val points = state.getJSONArray("sessions").getJSONObject(0).getJSONArray("points")
        for (sequence in 1..count) {
            points.put(
                JSONObject().put("sequence", sequence).put("atUtc", "2026-12-17T08:00:00.000Z").put("latitude", 35.7)
                    .put("longitude", 51.4).put("accuracyM", 10.0).put("mock", false),
            )
        }
        FieldRouteSessions.saveState(activity, key, state.put("seq", count))
    }

    private fun runQueuedUpload() {
        val work = uniqueWork("field-route-upload").single()
        // Marking all constraints as met starts the queued worker; single fails unless exactly one
        // upload work exists.
        WorkManagerTestInitHelper.getTestDriver(activity)!!.setAllConstraintsMet(work.id)
    }

    private fun status() = activity.call("getFieldRouteStatus").value as Map<*, *>

    @Test
    fun aStoppedSessionIsSentInBatchesClosedOnTheServerAndDropped() {
        record(450)
        activity.call("stopFieldRoute")
        val stopAt = FieldRouteSessions.loadState(activity, key).getJSONArray("sessions").getJSONObject(0).getString("stopAtUtc")
        runQueuedUpload()
        assertEquals((1L..450L).toList(), server.points(token, sessionId).keys.toList())
        // 450 points arriving in 3 calls shows that the upload splits them into batches.
        assertEquals(3, server.pointBatches)
        // The stop time sent is the one stored at stopFieldRoute, with reason user.
        assertEquals(stopAt, server.stopOf(token, sessionId)!!.getString("atUtc"))
        assertEquals("user", server.stopOf(token, sessionId)!!.getString("reason"))
        assertEquals(0, status()["pending"])
        assertEquals(0, status()["pendingSessions"])
        // After a full upload nothing is pending, the session is dropped and sessionId is empty.
        assertEquals("", status()["sessionId"])
        assertEquals(WorkInfo.State.SUCCEEDED, uniqueWork("field-route-upload").single().state)
    }

    @Test
    fun aRefusedAccountKeepsThePointsAndRecordsTheError() {
        record(5)
        server.revoke(token)
        activity.call("stopFieldRoute")
        runQueuedUpload()
        assertEquals(5, status()["pending"])
        assertEquals("برای ارسال موقعیت‌ها دوباره وارد حساب شوید.", status()["error"])
        // A revoked token keeps all 5 points, records the sign-in message as the error and leaves
        // the work queued for another try.
        assertEquals(WorkInfo.State.ENQUEUED, uniqueWork("field-route-upload").single().state)
    }

    @Test
    fun aServerThatEndedTheSessionStopsRecording() {
        record(3)
        server.endSession(token, sessionId, "admin")
        // The worker runs directly here; a session ended on the server still gets its 3 points,
        // and both recording and FieldRouteService are stopped.
        TestListenableWorkerBuilder<FieldRouteUploadWorker>(activity).build().startWork().get()
        assertFalse(FieldRouteSessions.loadState(activity, key).getBoolean("running"))
        assertEquals(3, server.points(token, sessionId).size)
        assertEquals(0, status()["pending"])
        assertEquals(FieldRouteService::class.java.name, org.robolectric.Shadows.shadowOf(activity).nextStoppedService.component!!.className)
    }

    @Test
    fun anHttpBaseUrlGetsNoPoints() {
        record(2)
        activity.call("stopFieldRoute")
        val line = firstPlainRequestLine {
            activity.call("setAccount", mapOf("token" to token, "baseUrl" to it))
            runQueuedUpload()
        }
        // The swapped plain-http base URL receives no request, and both points stay pending.
        assertEquals("", line)
        assertEquals(2, status()["pending"])
    }

    @Test
    fun aSessionStartedWhileTheUploadRunsKeepsWhatTheUploadRemoved() {
        record(3)
        activity.call("stopFieldRoute")
        val nextId = UUID.randomUUID().toString()
        val read = CountDownLatch(1)
        val uploaded = CountDownLatch(1)
        // The start pauses after it has read the state, until the upload has run (at most a second).
        val next = object : JSONObject(session(nextId)) {
            override fun optString(name: String): String {
                if (name == "startedAtUtc") {
                    read.countDown()
                    uploaded.await(1, TimeUnit.SECONDS)
                }
                return super.optString(name)
            }
        }
        // The start runs on a pool thread so that this thread can run the upload while the start
        // is held.
        val started = CompletableFuture.supplyAsync { FieldRouteSessions.startSession(activity, next) }
        read.await()
        runQueuedUpload()
        uploaded.countDown()
        assertTrue(started.get())
        assertEquals(3, server.points(token, sessionId).size)
        val sessions = FieldRouteSessions.loadState(activity, key).getJSONArray("sessions")
        // Only the new session is left: the start's write keeps the removal the upload made
        // instead of restoring the stopped session.
        assertEquals(listOf(nextId), (0 until sessions.length()).map { sessions.getJSONObject(it).getString("id") })
    }
}
