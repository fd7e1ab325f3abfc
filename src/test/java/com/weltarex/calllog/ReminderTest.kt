/*
 * Checks reminder alarms: scheduleReminder sets one alarm per id and stores an entry keyed by that
 * id in the reminder_alarms preferences. Firing the alarm shows a notification with id 20000 plus
 * the reminder id and removes that entry. Tests fire alarms by sending their PendingIntent and
 * then idling the main looper.
 */
package com.weltarex.calllog

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val activity = launch().get()
    private val alarms = shadowOf(activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val notifications = shadowOf(activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    private val stored = activity.getSharedPreferences("reminder_alarms", Context.MODE_PRIVATE)

    /**
     * Due times lie id minutes ahead, so each id gets its own time; the function returns the
     * channel's reply value.
     */
    private fun schedule(id: Int, title: String, description: String, phone: String, name: String) =
        activity.call(
            "scheduleReminder",
            mapOf(
                "id" to id, "dueAtMillis" to System.currentTimeMillis() + id * 60_000L, "title" to title,
                "description" to description, "phoneNumber" to phone, "contactName" to name,
            ),
        ).value

    private fun fire(id: Int) {
        // Picks the one alarm whose saved intent carries this id extra; single fails if none or
        // several match.
        alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.getIntExtra("id", 0) == id }.operation!!.send()
        idleMain()
    }

    private fun text(id: Int, key: String) = notifications.getNotification(id).extras.getCharSequence(key).toString()

    @Test
    fun aFiredAlarmShowsItsReminderAndDropsOnlyItsStoredEntry() {
        assertEquals(true, schedule(1, "تماس با علی", " پیش‌فاکتور ", "0912", "علی"))
        assertEquals(true, schedule(2, "دوم", "", "", ""))
        assertEquals(2, alarms.scheduledAlarms.size)
        fire(1)
        assertEquals("تماس با علی", text(20001, Notification.EXTRA_TITLE))
        // The text joins the contact name, the phone and the trimmed description with " - ".
        assertEquals("علی - 0912 - پیش‌فاکتور", text(20001, Notification.EXTRA_TEXT))
        assertEquals(setOf("2"), stored.all.keys)
    }

    @Test
    fun blankTitleAndEmptyPartsGetTheDefaults() {
        // A whitespace-only title and parts count as blank and fall back to the default title and
        // text.
        schedule(3, "  ", "", " ", "")
        fire(3)
        assertEquals("ریمایندر رصد", text(20003, Notification.EXTRA_TITLE))
        assertEquals("زمان پیگیری رسیده است.", text(20003, Notification.EXTRA_TEXT))
    }

    @Test
    fun aMissingOrZeroIdDoesNothing() {
        assertEquals(false, schedule(0, "t", "d", "p", "n"))
        // The receiver ignores an intent without an id extra and one with id 0.
        ReminderAlarmReceiver().onReceive(activity, Intent("com.weltarex.calllog.SHOW_REMINDER"))
        ReminderAlarmReceiver().onReceive(activity, Intent("com.weltarex.calllog.SHOW_REMINDER").putExtra("id", 0))
        assertTrue(notifications.allNotifications.isEmpty())
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun cancelRemovesTheAlarmAndTheEntry() {
        schedule(4, "t", "d", "p", "n")
        // Scheduling the same id again replaces its alarm rather than adding one.
        schedule(4, "t2", "d", "p", "n")
        assertEquals(1, alarms.scheduledAlarms.size)
        activity.call("cancelReminder", mapOf("id" to 4))
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertTrue(stored.all.isEmpty())
    }
}
