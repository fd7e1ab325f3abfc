/*
 * Keeps the signed-in account in private preferences. Whenever an account is set, it closes
 * another tenant's field route and schedules the two secretary workers again. Each reminder is
 * kept twice: as a JSON entry in a second preferences file keyed by its id, and as an exact
 * wake-up alarm whose broadcast intent carries the same fields to ReminderAlarmReceiver.
 * Cancelling a reminder clears both. The debug log adds timestamped lines to one file under a
 * lock.
 */
package app.assistant

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.weltarex.calllog.ReminderAlarmReceiver
import com.weltarex.calllog.SecretaryCustomerFollowupWorker
import com.weltarex.calllog.SecretaryNudgeWorker
import java.io.File
import java.util.Calendar
import java.util.concurrent.TimeUnit
import org.json.JSONObject

// The signed-in account for the code that takes a Context as receiver.
fun Context.getAuthToken(): String = CallLogHelper.getAuthToken(this)

/**
 * Works the same way as getAuthToken, but for the server address; an unset value reads as the
 * empty string.
 */
fun Context.getBaseUrl(): String = CallLogHelper.getBaseUrl(this)

/**
 * The account settings, the secretary workers' schedule, reminder alarms and the debug log.
 */
object CallLogHelper {
  private const val ACCOUNT = "call_log_account"
  private const val REMINDERS = "reminder_alarms"

  // An absent token reads as the empty string, never null: the default covers a missing key and
  // the elvis operator covers a stored null.
  @JvmStatic
  fun getAuthToken(context: Context): String =
    context.getSharedPreferences(ACCOUNT, Context.MODE_PRIVATE).getString("token", "") ?: ""

  @JvmStatic
  fun getBaseUrl(context: Context): String =
    context.getSharedPreferences(ACCOUNT, Context.MODE_PRIVATE).getString("baseUrl", "") ?: ""

  // Another tenant's field route is closed before the new token is stored.
  @JvmStatic
  fun setAccount(context: Context, token: String, baseUrl: String) {
    FieldRouteSessions.clearIfTenantChanged(context, token)
    // commit writes synchronously, so the new token and base URL are stored before the workers
    // below are scheduled.
    context.getSharedPreferences(ACCOUNT, Context.MODE_PRIVATE).edit()
      .putString("token", token).putString("baseUrl", baseUrl).commit()
    scheduleMorningFollowup(context)
    scheduleNudges(context)
  }

  // The next customer follow-up run, at 9:00 tomorrow (today while it is before 9:00).
  @JvmStatic
  fun scheduleMorningFollowup(context: Context) {
    val now = Calendar.getInstance()
    val next = (now.clone() as Calendar).apply {
      set(Calendar.HOUR_OF_DAY, 9)
      set(Calendar.MINUTE, 0)
      set(Calendar.SECOND, 0)
      set(Calendar.MILLISECOND, 0)
      // Example: at 08:30 the target stays at 09:00 today, a 30-minute delay. At exactly
      // 09:00:00.000 after() is false, so the run moves to tomorrow, about 24 hours away.
      if (!after(now)) add(Calendar.DAY_OF_MONTH, 1)
    }
    // REPLACE drops any pending follow-up, so repeated account changes leave a single run queued.
    WorkManager.getInstance(context).enqueueUniqueWork(
      "secretary-customer-followup",
      ExistingWorkPolicy.REPLACE,
      OneTimeWorkRequestBuilder<SecretaryCustomerFollowupWorker>()
        .setInitialDelay(next.timeInMillis - now.timeInMillis, TimeUnit.MILLISECONDS)
        .build()
    )
  }

  @JvmStatic
  fun scheduleNudges(context: Context) {
    // KEEP leaves an existing periodic run and its timing alone, so calling this on every
    // setAccount does not restart the period; 15 minutes is the shortest period WorkManager
    // allows.
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(
      "secretary-nudge",
      ExistingPeriodicWorkPolicy.KEEP,
      PeriodicWorkRequestBuilder<SecretaryNudgeWorker>(15, TimeUnit.MINUTES).build()
    )
  }

  // One alarm and one stored entry per id; scheduling an id again replaces both.
  @JvmStatic
  fun scheduleReminderAlarm(context: Context, alarm: StoredAlarm) {
    // The entry is keyed by the id's decimal string, and removeReminderAlarm deletes it by that
    // same key.
    context.getSharedPreferences(REMINDERS, Context.MODE_PRIVATE).edit().putString(
      alarm.id.toString(),
      JSONObject().put("id", alarm.id).put("dueAtMillis", alarm.dueAtMillis).put("title", alarm.title)
        .put("description", alarm.description).put("phoneNumber", alarm.phoneNumber)
        .put("contactName", alarm.contactName).toString()
    ).commit()
    // RTC_WAKEUP takes wall-clock epoch milliseconds, so dueAtMillis is read against the system
    // clock, and setExactAndAllowWhileIdle lets the alarm fire even while the device is idle.
    val intent = Intent(context, ReminderAlarmReceiver::class.java)
      .setAction("com.weltarex.calllog.SHOW_REMINDER")
      .putExtra("id", alarm.id)
      .putExtra("dueAtMillis", alarm.dueAtMillis)
      .putExtra("title", alarm.title)
      .putExtra("description", alarm.description)
      .putExtra("phoneNumber", alarm.phoneNumber)
      .putExtra("contactName", alarm.contactName)
    (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
      .setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarm.dueAtMillis, reminderIntent(context, alarm.id, intent))
  }

  @JvmStatic
  fun cancelReminderAlarm(context: Context, id: Int) {
    // The extras are left out because a PendingIntent is matched by component, action and request
    // code, not by extras, so this still finds the alarm that scheduleReminderAlarm set for the
    // same id.
    val intent = Intent(context, ReminderAlarmReceiver::class.java).setAction("com.weltarex.calllog.SHOW_REMINDER")
    (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(reminderIntent(context, id, intent))
    removeReminderAlarm(context, id)
  }

  @JvmStatic
  fun removeReminderAlarm(context: Context, id: Int) {
    context.getSharedPreferences(REMINDERS, Context.MODE_PRIVATE).edit().remove(id.toString()).commit()
  }

  // The id is the request code, so each id owns its own PendingIntent. FLAG_UPDATE_CURRENT
  // replaces the extras of an existing one, and Android 12 and later require a mutability flag
  // such as FLAG_IMMUTABLE.
  private fun reminderIntent(context: Context, id: Int, intent: Intent) =
    PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

  // One timestamped line per call in the app's files.
  @JvmStatic
  fun appendDebugLog(context: Context, line: String) {
    // The lock on the object keeps lines written from different threads of this process from
    // interleaving.
    synchronized(this) {
      File(context.filesDir, "debug.log").appendText("${System.currentTimeMillis()} $line\n")
    }
  }
}
