/*
 * Runs a foreground service that records location fixes into the current route session kept by
 * FieldRouteSessions, tagged with the account's tenant key. onStartCommand resolves that key,
 * shows an ongoing notification with a stop action, enters the foreground, registers for location
 * updates and posts watchdogTask on the main-thread handler. onLocationChanged filters each fix
 * and then, while holding FieldRouteSessions.lock, loads the stored JSON state, appends the point
 * and saves it. Any path that finds no running session for this account ends in stopRecording,
 * which closes the session, unregisters updates and stops the service; onDestroy repeats that
 * cleanup.
 */
package com.weltarex.calllog

import tasks.TimeoutTask

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import android.content.pm.ServiceInfo

import app.assistant.CallLogHelper
import app.assistant.FieldRouteSessions
import app.assistant.NotificationChannels

import org.json.JSONArray
import org.json.JSONObject

/**
 * Foreground service that records the field route. Location callbacks are accepted
 * only while a route session is running for the current account and are persisted
 * by [FieldRouteSessions].
 */
class FieldRouteService : Service(), LocationListener {
  companion object {
    @Volatile
    var isRunning: Boolean = false
      private set
  }

  private var locationManager: LocationManager? = null
  internal val handler = Handler(Looper.getMainLooper())
  /**
   * Empty until onStartCommand derives it from the auth token; onDestroy skips stopSession while
   * it is blank, and each fix is checked against it so a change of account stops recording.
   */
  internal var routeKey = ""
  private val watchdogTask: TimeoutTask = TimeoutTask(this)

  /**
   * Shared exit path for the STOP action, start failures, a missing permission and fixes that no
   * longer match a running session. Errors from removeUpdates are ignored so that the service
   * still leaves the foreground and stops.
   */
  internal fun stopRecording() {
    FieldRouteSessions.stopSession(this, routeKey)
    handler.removeCallbacks(watchdogTask)
    locationManager?.let {
      try {
        it.removeUpdates(this)
      } catch (e: Exception) {
      }
    }
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  override fun onCreate() {
    super.onCreate()
    isRunning = true
  }

  /**
   * The system can destroy the service without stopRecording having run, so the session, watchdog
   * and listener are released here as well.
   */
  override fun onDestroy() {
    isRunning = false
    // Close the route session when the service is torn down.
    if (routeKey.isNotBlank()) FieldRouteSessions.stopSession(this, routeKey)
    handler.removeCallbacks(watchdogTask)
    locationManager?.let { try { it.removeUpdates(this) } catch (e: Exception) {} }
    super.onDestroy()
  }

  override fun onProviderDisabled(provider: String) {
    FieldRouteSessions.recordError(
      this,
      "دریافت موقعیت متوقف شده؛ GPS گوشی را بررسی کنید."
    )
  }

  /**
   * A fix is dropped if it is older than 120 s, for example one taken 130 s ago gives
   * elapsedMillis 130000, or if its timestamp is ahead of the clock (a negative age), if it lacks
   * accuracy, if accuracy is outside 0–150 m, or if a coordinate is not finite.
   */
  override fun onLocationChanged(location: Location) {
    if (routeKey != FieldRouteSessions.tenantKey(CallLogHelper.getAuthToken(this)) ||
      !FieldRouteSessions.isRunning(this, routeKey)
    ) return stopRecording()
    val elapsedMillis = (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000L
    if (elapsedMillis !in 0L..120_000L) return
    if (!location.hasAccuracy() || location.accuracy > 150f || location.accuracy < 0f ||
      !location.latitude.isFinite() || !location.longitude.isFinite()
    ) return
    // The state is loaded, changed and saved under the shared lock, so another writer that takes
    // the same lock cannot interleave and lose this point.
    synchronized(FieldRouteSessions.lock) {
      val state = FieldRouteSessions.loadState(this, routeKey)
      // The state is re-read inside the lock because the session may have stopped since the
      // earlier check. return@synchronized leaves only the block, so execution falls through to
      // stopRecording, while the plain return below exits the whole method and keeps recording.
      if (!state.optBoolean("running") || routeKey != FieldRouteSessions.tenantKey(CallLogHelper.getAuthToken(this))) return@synchronized
      // Accept at most one point every 25 seconds.
      if (SystemClock.elapsedRealtime() - state.optLong("lastElapsed") < 25_000L) return
      // Only the session whose id equals "current" receives the point. If none matches, or the
      // queue is full and the loop breaks, control reaches stopRecording after the block.
      val sessions = state.optJSONArray("sessions") ?: JSONArray()
      val current = state.optString("current")
      // The sequence number rises by one for each accepted point and is written back as "seq"
      // together with the point.
      val nextSequence = state.optLong("seq") + 1L
      for (index in 0 until sessions.length()) {
        val session = sessions.getJSONObject(index)
        if (session.optString("id") != current) continue
        val points = session.getJSONArray("points")
        if (points.length() >= 3_000) {
          state.put("error", "صف موقعیت‌ها پر شده؛ برای ادامه به اینترنت وصل شوید.")
            .put("running", false)
          FieldRouteSessions.saveState(this, routeKey, state)
          break
        }
        // The timestamp comes from the server-adjusted clock, not from the fix itself, and is
        // formatted as ISO-8601 UTC with milliseconds.
        val utc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
          timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(FieldRouteSessions.currentServerTimeMillis(this, routeKey)))
        val point = JSONObject().put("sequence", nextSequence).put("atUtc", utc)
          .put("latitude", location.latitude).put("longitude", location.longitude)
          .put("accuracyM", location.accuracy)
          .put("mock", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) location.isMock else @Suppress("DEPRECATION") location.isFromMockProvider)
        points.put(point)
        // Written the same way as the point's "mock" field. A mock fix stores a warning in
        // "error"; a real fix clears it.
        val isMock = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && location.isMock || Build.VERSION.SDK_INT < Build.VERSION_CODES.S && @Suppress("DEPRECATION") location.isFromMockProvider
        state.put("lastAtUtc", utc)
          .put("latitude", location.latitude)
          .put("longitude", location.longitude)
          .put("lastAccuracy", location.accuracy)
          .put("lastMock", isMock)
          .put("lastElapsed", SystemClock.elapsedRealtime())
          .put("seq", nextSequence)
          .put("error", if (isMock) "موقعیت آزمایشی است؛ بازدید تأیید نمی‌شود." else "")
        FieldRouteSessions.saveState(this, routeKey, state)
        return
      }
    }
    stopRecording()
  }

  @SuppressLint("MissingPermission") // The fine-location grant is checked before updates are requested.
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // This action comes from the notification's stop button.
    if (intent?.action == "STOP") {
      stopRecording()
      return START_NOT_STICKY
    }
    routeKey = FieldRouteSessions.tenantKey(CallLogHelper.getAuthToken(this))
    // With no account key or no running session, the service stops before entering the foreground.
    if (routeKey.isBlank() || FieldRouteSessions.getStatus(this)["running"] != true) {
      stopSelf()
      return START_NOT_STICKY
    }
    return try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(NotificationChannels.createFieldRouteChannel())
      }
      // Request codes 981 and 982 keep the two PendingIntents apart; 981 is also the foreground
      // notification id.
      val stopIntent = PendingIntent.getService(
        this, 981,
        Intent(this, FieldRouteService::class.java).setAction("STOP"),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
      val openIntent = PendingIntent.getActivity(
        this, 982, Intent(this, MainActivity::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
      val notification = NotificationCompat.Builder(this, "field_route_recording").apply {
        setSmallIcon(android.R.drawable.ic_menu_mylocation)
        setContentTitle("رصد · ثبت مسیر کاری روشن است")
        setContentText("موقعیت و توقف‌های کاری ثبت می‌شوند؛ برای پایان «توقف» را بزنید.")
        setContentIntent(openIntent)
        setOngoing(true)
        addAction(NotificationCompat.Action(0, "توقف ثبت مسیر", stopIntent))
      }.build()
      // From Q onward the location foreground-service type is declared explicitly.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ServiceCompat.startForeground(
          this, 981, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        )
      } else {
        startForeground(981, notification)
      }
      locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
      // Permission is checked after entering the foreground; if fine location is missing, an error
      // is recorded and recording stops.
      if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
        PackageManager.PERMISSION_GRANTED
      ) {
        FieldRouteSessions.recordError(
          this,
          "مجوز موقعیت دقیق داده نشده است."
        )
        stopRecording()
        return START_NOT_STICKY
      }
      val manager = locationManager ?: error("manager")
      var enabled = 0
      // Only the gps, network and fused providers that are enabled are registered, with a 10 s
      // minimum interval and 0 m distance, and callbacks are delivered on the main looper. A
      // provider that throws is skipped.
      manager.allProviders
        .filter { it in listOf("gps", "network", "fused") }
        .forEach { provider ->
          try {
            if (manager.isProviderEnabled(provider)) {
              manager.requestLocationUpdates(provider, 10_000L, 0f, this, Looper.getMainLooper())
              enabled++
            }
          } catch (e: Exception) {
          }
        }
      // If no provider is enabled, the service keeps running and only records an error.
      if (enabled == 0) FieldRouteSessions.recordError(
        this,
        "مکان گوشی خاموش است؛ GPS را روشن کنید."
      )
      // Removing the task before posting it stops repeated start commands from queuing duplicate
      // watchdog runs.
      handler.removeCallbacks(watchdogTask); handler.post(watchdogTask)
      START_NOT_STICKY
    } catch (e: Exception) {
      // Any failure during start is recorded and the service stops; START_NOT_STICKY means the
      // system will not restart it.
      FieldRouteSessions.recordError(
        this,
        "شروع ثبت مسیر انجام نشد؛ مجوز مکان و تنظیم باتری را بررسی کنید."
      )
      stopRecording()
      START_NOT_STICKY
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null
}
