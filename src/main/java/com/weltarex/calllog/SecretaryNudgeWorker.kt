/*
 * Fetches a single nudge message from the server and shows it as a notification, at most once per
 * nudge id. doWork exits with success when there is no login, no https URL, an HTTP error, a
 * response without show, a blank id or an id it has already handled. showNotification builds and
 * posts the notification and can also be called from elsewhere through its static form.
 */
package com.weltarex.calllog

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.assistant.CallLogHelper
import app.assistant.NotificationChannels
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import androidx.core.content.ContextCompat

class SecretaryNudgeWorker(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {
    override fun doWork(): Result {
        val appCtx = applicationContext
        val token = CallLogHelper.getAuthToken(appCtx).trim()
        val baseUrl = CallLogHelper.getBaseUrl(appCtx).trim().trimEnd('/')
        // As in the follow-up worker, only an https base URL is called, so the token never goes
        // out in plain text.
        if (token.isBlank() || !baseUrl.startsWith("https://")) {
            return Result.success()
        }
        return try {
            // This is a plain GET with no body, unlike the follow-up worker's POST claim.
            val url = URL("$baseUrl/api/secretary/nudge")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Accept", "application/json")
                connectTimeout = 10000
                readTimeout = 20000
            }
            val code = conn.responseCode
            // A non-2xx status ends the run as success, so the nudge is fetched again only on the
            // next scheduled run.
            if (code !in 200..299) {
                conn.errorStream?.close()
                return Result.success()
            }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            // The response must have show set to true; if the field is missing, the default is
            // false.
            if (!json.optBoolean("show", false)) {
                return Result.success()
            }
            val id = json.optString("id", "")
            if (id.isBlank()) return Result.success()
            val prefs = appCtx.getSharedPreferences("secretary_nudge", Context.MODE_PRIVATE)
            // Only the latest id is remembered. For example, ids A, B, A show three notifications,
            // because A is compared only with the stored B.
            if (id == prefs.getString("last_id", "")) {
                return Result.success()
            }
            // The fallback title is used only when the response has no title.
            val title = json.optString("title", "\u0645\u0646\u0634\u06cc \u0631\u0635\u062f")
            val bodyMsg = json.optString("body", "")
            showNotification(appCtx, title, bodyMsg)
            // The id is stored once showNotification returns, even if it skipped posting for a
            // blank body or a missing permission, so that id is not tried again.
            prefs.edit().putString("last_id", id).apply()
            CallLogHelper.appendDebugLog(appCtx, "secretary_nudge_posted")
            Result.success()
        } catch (e: Exception) {
            // Network and parse failures are logged by class name and still end as success.
            CallLogHelper.appendDebugLog(appCtx, "secretary_nudge_failed ${e.javaClass.simpleName}")
            Result.success()
        }
    }

    companion object {
        @JvmStatic
        fun showNotification(context: Context, title: String, body: String) {
            // A blank body means nothing is shown at all, not even the title.
            if (body.isBlank()) return
            // From Android 13, POST_NOTIFICATIONS is a runtime permission. Without it the method
            // returns without posting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists is allowed, and the channel keeps its
                // user settings, so this can run on every post.
                manager.createNotificationChannel(NotificationChannels.createNudgeChannel())
            }
            val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?: Intent(context, MainActivity::class.java)
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            // Request code 7301 differs from the follow-up worker's 7314, so the two
            // PendingIntents do not overwrite each other.
            val contentIntent = PendingIntent.getActivity(context, 7301, launchIntent, piFlags)
            val builder = NotificationCompat.Builder(context, "secretary_nudges")
            builder.setSmallIcon(android.R.drawable.stat_notify_more)
            builder.setContentTitle(title)
            builder.setContentText(body)
            val style = NotificationCompat.BigTextStyle()
            style.bigText(body)
            builder.setStyle(style)
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
            builder.setCategory(Notification.CATEGORY_REMINDER)
            builder.setAutoCancel(true)
            builder.setContentIntent(contentIntent)
            val notification = builder.build()
            NotificationManagerCompat.from(context).notify(7301, notification)
        }
    }
}
