/*
 * Polls the server for queued customer follow-ups and shows the newest one as a notification, once
 * for each item key and account. doWork checks login, URL and notification settings, then claims
 * items through callApi. It posts only the last claimed item, and only if its key differs from the
 * one stored for this account. It then acknowledges every claimed item. isSessionCurrent is
 * checked again after each network step, so nothing is posted or acknowledged for an account that
 * changed while the worker was running.
 */
package com.weltarex.calllog

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.assistant.CallLogHelper
import app.assistant.NotificationChannels
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONException
import org.json.JSONObject

class SecretaryCustomerFollowupWorker(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {
    override fun doWork(): Result {
        val appContext = applicationContext
        // This is called before any check, so the next run is scheduled even when this run exits
        // early.
        CallLogHelper.scheduleMorningFollowup(appContext)
        val token = CallLogHelper.getAuthToken(appContext).trim()
        val baseUrl = CallLogHelper.getBaseUrl(appContext).trim().trimEnd('/')
        // Every exit of doWork returns success, including the catch below, so WorkManager never
        // retries a run that failed or found nothing.
        if (token.isBlank() || !baseUrl.startsWith("https://")) return Result.success()
        val manager = NotificationManagerCompat.from(appContext)
        // When notifications are off for the app or for this channel, the worker stops before
        // claiming, so no items are taken from the server.
        if (!manager.areNotificationsEnabled()) return Result.success()
        val notificationManager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannels.createFollowupChannel())
            if (NotificationChannels.getFollowupChannel(notificationManager)?.importance == NotificationManager.IMPORTANCE_NONE) {
                return Result.success()
            }
        }
        return try {
            // Elapsed realtime is monotonic, so the 90-second limit checked before posting is not
            // affected by changes to the wall clock.
            val sessionStartedAt = SystemClock.elapsedRealtime()
            // An empty JSON body makes callApi send a POST. A null result, from a non-2xx status
            // or a redirect, ends the run.
            val claim = callApi(baseUrl, token, "notifications/claim", JSONObject()) ?: return Result.success()
            val items = claim.optJSONArray("items") ?: return Result.success()
            if (items.length() == 0 || !isSessionCurrent(appContext, token, baseUrl)) return Result.success()
            // Only the last array element is shown. Earlier elements are only acknowledged in the
            // loop below.
            val item = items.getJSONObject(items.length() - 1)
            val key = item.optString("key")
            if (key.isBlank()) return Result.success()
            val preferences = appContext.getSharedPreferences("secretary_customer_followups", Context.MODE_PRIVATE)
            // Preference key derived from the account, so each login remembers its own last shown item
            val tokenKey = MessageDigest.getInstance("SHA-256")
                .digest((baseUrl + token).toByteArray())
                .joinToString("") { "%02x".format(it) }
                .take(24)
            // SHA-256 gives 32 bytes, or 64 hex characters, and take(24) keeps the first 12 bytes.
            // When the stored key matches, posting is skipped, but every item is still
            // acknowledged.
            if (preferences.getString(tokenKey, "") != key) {
                val launchIntent = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName) ?: Intent(appContext, MainActivity::class.java)
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // Request code 7314 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot for
                // every follow-up. FLAG_IMMUTABLE stops its intent from being changed.
                val contentIntent = PendingIntent.getActivity(appContext, 7314, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                val builder = NotificationCompat.Builder(appContext, "secretary_customer_followups")
                builder.setSmallIcon(android.R.drawable.stat_notify_more)
                builder.setContentTitle(
                    item.optString(
                        "title",
                        "\u0645\u0646\u0634\u06cc \u0631\u0635\u062f: \u067e\u06cc\u06af\u06cc\u0631\u06cc \u0645\u0634\u062a\u0631\u06cc\u0627\u0646",
                    ),
                )
                builder.setContentText(item.optString("body"))
                val style = NotificationCompat.BigTextStyle()
                style.bigText(item.optString("body"))
                builder.setStyle(style)
                builder.setOnlyAlertOnce(true)
                builder.setCategory(Notification.CATEGORY_REMINDER)
                builder.setVisibility(Notification.VISIBILITY_PRIVATE)
                builder.setContentIntent(contentIntent)
                builder.setAutoCancel(true)
                val notification = builder.build()
                // Skip posting if the account changed or the claim has become stale
                if (!isSessionCurrent(appContext, token, baseUrl) || SystemClock.elapsedRealtime() - sessionStartedAt > 90_000L) {
                    return Result.success()
                }
                // The fixed id 7314 replaces any earlier follow-up notification instead of adding
                // a new one. The key is saved only after notify, so a failure before this point
                // lets the item be shown on a later run.
                manager.notify(7314, notification)
                preferences.edit().putString(tokenKey, key).apply()
            }
            if (!isSessionCurrent(appContext, token, baseUrl)) return Result.success()
            // Each claimed item is acknowledged with its own claimToken, and the responses are
            // ignored. If an item lacks either field, getString throws, the catch logs it and the
            // remaining acknowledgements are not sent. The early return above also skips this
            // loop.
            for (index in 0 until items.length()) {
                callApi(
                    baseUrl,
                    token,
                    "notifications/ack",
                    JSONObject()
                        .put("key", items.getJSONObject(index).getString("key"))
                        .put("claimToken", items.getJSONObject(index).getString("claimToken")),
                )
            }
            Result.success()
        } catch (exception: Exception) {
            // Only the exception class name is logged, not its message.
            CallLogHelper.appendDebugLog(appContext, "customer_followup_notification_failed ${exception.javaClass.simpleName}")
            Result.success()
        }
    }

    companion object {
        @JvmStatic
        fun isSessionCurrent(context: Context, token: String, baseUrl: String) =
            token == CallLogHelper.getAuthToken(context).trim() &&
                baseUrl == CallLogHelper.getBaseUrl(context).trim().trimEnd('/')

        @JvmStatic
        @Throws(IOException::class, JSONException::class)
        fun callApi(baseUrl: String, token: String, path: String, body: JSONObject?): JSONObject? {
            val connection = URL("$baseUrl/api/secretary/customer-followups/$path").openConnection() as HttpURLConnection
            try {
                connection.apply {
                    // Redirects are not followed, so a 3xx status falls into the non-2xx branch
                    // and returns null.
                    instanceFollowRedirects = false
                    requestMethod = if (body == null) "GET" else "POST"
                    setRequestProperty("Authorization", "Bearer $token")
                    setRequestProperty("Accept", "application/json")
                    connectTimeout = 10_000
                    readTimeout = 20_000
                }
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                // The error stream is closed before returning null, and callers treat null as
                // nothing to do.
                if (connection.responseCode !in 200..299) {
                    connection.errorStream?.close()
                    return null
                }
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                // A response that is not a JSON object throws JSONException, which reaches the
                // caller's catch.
                return JSONObject(response)
            } finally {
                // The connection is released on every path, including thrown exceptions and the
                // null return.
                connection.disconnect()
            }
        }
    }
}
