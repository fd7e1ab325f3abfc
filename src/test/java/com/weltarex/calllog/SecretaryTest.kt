/*
 * Checks the secretary background jobs: once setAccount signs in, the unique works
 * secretary-customer-followup and secretary-nudge fetch items from the backend server and post
 * notifications 7314 and 7301. run has the test driver mark the delay as met. With the synchronous
 * executor set by prepareStorage, the work finishes within that call. Each test starts its own
 * server and stops it afterwards.
 */
package com.weltarex.calllog

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.work.WorkInfo
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SecretaryTest {
    private val server = startServer()
    private val activity = launch().get()
    private val token = token("t1")
    private val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val notifications = shadowOf(manager)

    init {
        // This runs after the server start and the activity launch above, since initializers run
        // in order.
        prepareStorage()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun stopServer() = server.stop()

    private fun signIn(baseUrl: String = server.baseUrl) = activity.call("setAccount", mapOf("token" to token, "baseUrl" to baseUrl))

    // Runs the queued work of that name as WorkManager would once its delay has passed.
    private fun run(name: String) {
        val work = uniqueWork(name).single { !it.state.isFinished }
        val driver = WorkManagerTestInitHelper.getTestDriver(activity)!!
        // Periodic work waits for its period and one-time work for its initial delay, so the
        // matching driver call is needed.
        if (work.periodicityInfo != null) driver.setPeriodDelayMet(work.id) else driver.setInitialDelayMet(work.id)
    }

    private fun title(id: Int) = notifications.getNotification(id)?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    @Test
    fun theMorningRunShowsTheLastFollowupOnceAcknowledgesAllAndQueuesTheNext() {
        server.addFollowup(token, "k1", "مشتری ۱", "پیگیری اول")
        server.addFollowup(token, "k2", "مشتری ۲", "پیگیری دوم")
        signIn()
        run("secretary-customer-followup")
        // Of two followups only the later one is shown, yet both are acknowledged and the next run
        // is queued.
        assertEquals("مشتری ۲", title(7314))
        assertTrue(server.followups(token).isEmpty())
        assertEquals(WorkInfo.State.ENQUEUED, uniqueWork("secretary-customer-followup").last().state)
        manager.cancelAll()
        server.addFollowup(token, "k2", "مشتری ۲", "پیگیری دوم")
        run("secretary-customer-followup")
        // The same key fetched again is acknowledged but not shown a second time.
        assertEquals(null, title(7314))
        assertTrue(server.followups(token).isEmpty())
    }

    @Test
    fun anHttpBaseUrlClaimsNothing() {
        server.addFollowup(token, "k1", "مشتری ۱", "پیگیری اول")
        signIn(server.baseUrl.replace("https://", "http://"))
        run("secretary-customer-followup")
        // Over plain http the followup stays on the server and nothing is shown.
        assertEquals(1, server.followups(token).size)
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun anHttpBaseUrlGetsNoNudgeRequest() {
        server.addNudge(token, "n1", "یادآوری", "امروز سه تماس مانده است.")
        // An empty line shows that no request reached the plain-http listener.
        assertEquals("", firstPlainRequestLine { signIn(it); run("secretary-nudge") })
        assertEquals(null, title(7301))
    }

    @Test
    fun aNudgeIsShownOncePerIdAndABlankOneOnlyRecorded() {
        server.addNudge(token, "n1", "یادآوری", "امروز سه تماس مانده است.")
        signIn()
        run("secretary-nudge")
        assertEquals("یادآوری", title(7301))
        manager.cancelAll()
        server.addNudge(token, "n1", "یادآوری", "امروز سه تماس مانده است.")
        run("secretary-nudge")
        assertEquals(null, title(7301))
        // A blank body is not shown, yet its id is still recorded as last_id.
        server.addNudge(token, "n2", "خالی", " ")
        run("secretary-nudge")
        assertEquals(null, title(7301))
        assertEquals("n2", activity.getSharedPreferences("secretary_nudge", Context.MODE_PRIVATE).getString("last_id", ""))
    }
}
