/*
 * Turns the reminder alarm broadcast into a high-priority notification built from the intent's
 * extras. Tapping it opens the app's launch activity. The stored alarm for that id is then removed
 * and the firing is logged.
 */
package com.weltarex.calllog

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.assistant.CallLogHelper
import app.assistant.NotificationChannels

/**
 * Shows the notification for a local reminder when its alarm broadcast arrives.
 */
class ReminderAlarmReceiver : BroadcastReceiver() {
  companion object {
    const val NO_ID = 0
  }

  override fun onReceive(context: Context, intent: Intent?) {
    if (intent?.action != "com.weltarex.calllog.SHOW_REMINDER") return
    val id = intent.getIntExtra("id", NO_ID)
    // A missing id extra yields NO_ID, which is 0, so both missing and non-positive ids are
    // ignored.
    if (id <= 0) return

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channel = NotificationChannels.createReminderChannel()
      (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .createNotificationChannel(channel)
    }

    // A missing or blank title falls back to a fixed default.
    val title = intent.getStringExtra("title")
      ?.takeIf { it.isNotBlank() }
      ?: "\u0631\u06cc\u0645\u0627\u06cc\u0646\u062f\u0631 \u0631\u0635\u062f"
    val detail = (intent.getStringExtra("description") ?: "")
      .trim()
    val phone = (intent.getStringExtra("phoneNumber") ?: "")
      .trim()
    val contactName = intent.getStringExtra("contactName")?.trim().orEmpty()
    // Non-empty parts are joined with " - ". For example, name "X", phone "123" and no description
    // give "X - 123"; if all three are empty, a default line is used instead.
    val body = arrayOf(contactName, phone, detail)
      .filter { it.isNotEmpty() }
      .joinToString(" - ")
      .ifBlank { "زمان پیگیری رسیده است." }

    // The package's launch intent is preferred, with MainActivity as the fallback.
    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
      ?: Intent(context, MainActivity::class.java)
    // Offsetting the id keeps each reminder's PendingIntent and notification separate: id 7 uses
    // request code 30007 and notification id 20007, and a repeat of the same id replaces the
    // earlier notification.
    val pending = PendingIntent.getActivity(
      context,
      30_000 + id,
      launch,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    val notification = NotificationCompat.Builder(context, "rasad_reminders_v1").apply {
      setSmallIcon(android.R.drawable.ic_dialog_info)
      setContentTitle(title)
      setContentText(body)
      setStyle(NotificationCompat.BigTextStyle().bigText(body))
      setPriority(NotificationCompat.PRIORITY_HIGH)
      setAutoCancel(true)
      setContentIntent(pending)
    }.build()

    NotificationManagerCompat.from(context).notify(20_000 + id, notification)

    // The alarm is removed only after the notification has been posted.
    CallLogHelper.removeReminderAlarm(context, id)
    CallLogHelper.appendDebugLog(context, "reminder_alarm_fired id=$id")
  }
}
