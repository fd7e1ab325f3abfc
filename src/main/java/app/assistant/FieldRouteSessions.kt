/*
 * Keeps each signed-in user's field route sessions and their recorded location points in encrypted
 * preferences, as one JSON state document stored under a key derived from the auth token. It also
 * uploads that data to the server. startSession opens a session in that state, and stopSession
 * stamps its stop time and queues a unique upload job. uploadPending sends stored points in
 * batches, drops the acknowledged ones and then closes fully delivered stopped sessions on the
 * server. Every read-modify-write of the state runs under one shared lock, and a separate flag
 * keeps two uploads from running at once. getStatus summarizes the state and the device location
 * settings for the UI.
 */
package app.assistant

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.SystemClock
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.weltarex.calllog.FieldRouteService
import com.weltarex.calllog.FieldRouteUploadWorker
import com.weltarex.calllog.MainActivity
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject

object FieldRouteSessions {
  /**
   * Public so other code can synchronize on it too. loadState, saveState and prefs take it
   * themselves, and JVM monitors are reentrant, so code already holding it can call them.
   */
  val lock = Any()
  /**
   * True while an upload is in progress. A second concurrent uploadPending then returns false
   * instead of sending the same points again.
   */
  private val syncing = AtomicBoolean(false)
  /**
   * Created lazily by prefs and reused afterwards. clearIfTenantChanged also treats it as a sign
   * that the encrypted store was opened in this process.
   */
  private var securePrefs: SharedPreferences? = null

  /**
   * Returns false if the token yields no key, the id or consent version is wrong, a session is
   * still running, the timestamps are invalid or 30 sessions are already stored. Otherwise it
   * returns whether the commit succeeded.
   */
  fun startSession(context: MainActivity, session: JSONObject): Boolean {
    val token = context.getAuthToken()
    val key = tenantKey(token)
    if (key.isBlank()) return false
    val sessionId = session.optString("id")
    // Accepts any 36 characters of hex digits and dashes. The placement of the dashes is not
    // checked.
    if (!Pattern.compile("[a-fA-F0-9-]{36}").matcher(sessionId).matches()) return false
    if (session.optString("consentVersion") != "field-route-v1") return false
    // The whole read-modify-write runs under the lock, so it does not overwrite an upload's
    // removals saved in between.
    synchronized(lock) {
      var state = loadState(context, key)
      // A stored "running" flag without a live service is stale: close it first.
      if (state.optBoolean("running") && !FieldRouteService.isRunning) {
        // This also stamps the stale session's stop time and enqueues an upload.
        stopSession(context, key)
        state = loadState(context, key)
      }
      if (state.optBoolean("running")) return false
      val startServer = parseUtcMillis(session.optString("startedAtUtc"))
      val expiresServer = parseUtcMillis(session.optString("expiresAtUtc"))
      // parseUtcMillis returns 0 for unreadable text, so an unreadable start is rejected here, and
      // an unreadable end fails the second comparison.
      if (startServer <= 0L || expiresServer <= startServer) return false
      val sessions = state.optJSONArray("sessions") ?: JSONArray()
      // The cap counts stopped sessions that are still waiting for upload as well.
      if (sessions.length() >= 30) return false
      sessions.put(JSONObject().put("id", session.getString("id")).put("points", JSONArray()))
      state
        .put("sessions", sessions)
        .put("current", session.getString("id"))
        .put("running", true)
        .put("serverStart", startServer)
        .put("bootElapsed", SystemClock.elapsedRealtime())
        .put("expires", expiresServer - startServer + System.currentTimeMillis())
        .put("endServer", expiresServer)
        .put("seq", 0)
        .put("lastAccuracy", 0)
        .put("lastMock", false)
        .put("lastElapsed", SystemClock.elapsedRealtime())
        .put("error", "")
        .remove("lastAtUtc")
      // A plain, unencrypted marker that lets clearIfTenantChanged learn that records may exist
      // without opening the encrypted store.
      context.getSharedPreferences("field_route_marker", Context.MODE_PRIVATE).edit().putBoolean("hasRecords", true).apply()
      return saveState(context, key, state)
    }
  }

  /**
   * Stamps the current session only if it has no stop time yet, so repeated calls keep the first
   * stamp. It clears "running" even when no session matches, and always enqueues an upload after
   * releasing the lock.
   */
  fun stopSession(context: Context, tenantKey: String) {
    if (tenantKey.isBlank()) return
    synchronized(lock) {
      val state = loadState(context, tenantKey)
      val sessionId = state.optString("current")
      val sessions = state.optJSONArray("sessions") ?: JSONArray()
      for (index in 0 until sessions.length()) {
        val item = sessions.getJSONObject(index)
        if (item.optString("id") == sessionId && !item.has("stopAtUtc")) {
          // The stop time is the estimated server time, not the device wall clock, and it is
          // written in a form parseTimestamp reads back.
          val serverTime = currentServerTimeMillis(context, tenantKey)
          val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
          format.timeZone = TimeZone.getTimeZone("UTC")
          item.put("stopAtUtc", format.format(Date(serverTime)))
        }
      }
      state.put("running", false).put("sessions", sessions)
      saveState(context, tenantKey, state)
    }
    // REPLACE swaps out any upload job that is still queued. The CONNECTED constraint delays the
    // job until a network is available.
    WorkManager.getInstance(context).enqueueUniqueWork(
      "field-route-upload",
      ExistingWorkPolicy.REPLACE,
      OneTimeWorkRequestBuilder<FieldRouteUploadWorker>()
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .build()
    )
  }

  /**
   * Returns the upload result. It returns false when another upload is already running, or when an
   * exception was turned into a stored error message. The finally block always clears the flag.
   */
  fun uploadPending(context: Context) =
    if (syncing.compareAndSet(false, true)) try {
      uploadSessions(context)
    } catch (_: Exception) {
      recordError(context, "موقعیت‌ها روی گوشی ذخیره‌اند؛ در انتظار اتصال برای ارسال.")
      false
    } finally {
      syncing.set(false)
    } else false

  /**
   * Returns true only after every session has been processed. It returns false on a missing key, a
   * non-https base URL, an account change, a non-2xx reply, a missing acknowledgement list or a
   * failed stop call.
   */
  private fun uploadSessions(context: Context): Boolean {
    val token = context.getAuthToken()
    val key = tenantKey(token)
    // Points are sent only to an https base URL, so the token never goes out in plain text.
    if (key.isBlank() || !context.getBaseUrl().trim().startsWith("https://")) return false
    // With no sessions array there is nothing to send, which counts as success.
    val sessions = loadState(context, key).optJSONArray("sessions") ?: return true
    for (sessionIndex in 0 until sessions.length()) {
      val session = sessions.getJSONObject(sessionIndex)
      val sessionId = session.getString("id")
      // A snapshot of the points. Acknowledgements are applied to freshly loaded state under the
      // lock, so points recorded meanwhile survive.
      val points = session.optJSONArray("points") ?: JSONArray()
      var offset = 0

      // Points are sent in batches of 200; acknowledged sequences are dropped locally.
      while (offset < points.length()) {
        // Stops as soon as the signed-in token no longer maps to the same key, so batches go out
        // only for the account whose state is being read.
        if (key != tenantKey(context.getAuthToken())) return false

        val batch = JSONArray()

        // For example, 450 points give offsets 0, 200 and 400, which send batches of 200, 200 and
        // 50.
        for (index in offset until minOf(offset + 200, points.length())) {
          batch.put(points.getJSONObject(index))
        }

        val response = postJson(context, token, "sessions/$sessionId/points", JSONObject().put("points", batch))

        // A 401 stores a sign-in message and any other failure stores a retry message. The points
        // stay stored either way.
        if (response.code !in 200..299) {
          recordError(
            context,
            if (response.code == 401) {
              "برای ارسال موقعیت‌ها دوباره وارد حساب شوید."
            } else {
              "موقعیت‌ها ذخیره‌اند؛ ارسال دوباره تلاش می‌شود."
            }
          )

          return false
        }

        // A reply without an "acknowledged" array removes nothing and ends the run as a failure.
        val acknowledged = response.body.optJSONArray("acknowledged") ?: return false
        val acknowledgedSequences = (0 until acknowledged.length())
          .map { index -> acknowledged.getLong(index) }
          .toSet()

        synchronized(lock) {
          val state = loadState(context, key)
          val storedSessions = state.optJSONArray("sessions") ?: JSONArray()

          for (storedIndex in 0 until storedSessions.length()) {
            val storedSession = storedSessions.getJSONObject(storedIndex)

            if (storedSession.optString("id") != sessionId) {
              continue
            }

            // getJSONArray throws if "points" is absent. uploadPending catches that.
            val storedPoints = storedSession.getJSONArray("points")
            val remainingPoints = JSONArray()

            for (pointIndex in 0 until storedPoints.length()) {
              val storedPoint = storedPoints.getJSONObject(pointIndex)

              // Points are removed by sequence number, not by position, so points that were not
              // acknowledged are kept. A point without a numeric "sequence" makes getLong throw.
              if (storedPoint.getLong("sequence") !in acknowledgedSequences) {
                remainingPoints.put(storedPoint)
              }
            }

            storedSession.put("points", remainingPoints)
          }

          saveState(context, key, state.put("sessions", storedSessions))
        }

        // A missing flag means keep tracking. When it is false, the session and service stop, but
        // the remaining batches of the snapshot are still sent.
        if (!response.body.optBoolean("continueTracking", true)) {
          stopSession(context, key)
          context.stopService(Intent(context, FieldRouteService::class.java))
        }

        offset += 200
      }

      // State is reloaded so a stop stamped during this run, for example by continueTracking, is
      // seen here.
      val currentSession = loadState(context, key)
        .optJSONArray("sessions")
        ?.let { storedSessions ->
          (0 until storedSessions.length())
            .map { index -> storedSessions.getJSONObject(index) }
            .firstOrNull { item -> item.optString("id") == sessionId }
        }

      // A stopped session whose points are all delivered is closed on the server and removed.
      if (currentSession?.has("stopAtUtc") == true &&
        currentSession.getJSONArray("points").length() == 0
      ) {
        val response = postJson(
          context,
          token,
          "sessions/$sessionId/stop",
          JSONObject()
            .put("atUtc", currentSession.getString("stopAtUtc"))
            .put("reason", "user")
        )

        // On failure the session stays stored, and the stop call is retried on a later upload.
        if (response.code !in 200..299) {
          return false
        }

        synchronized(lock) {
          val state = loadState(context, key)
          val storedSessions = state.optJSONArray("sessions") ?: JSONArray()
          val remainingSessions = JSONArray()

          for (index in 0 until storedSessions.length()) {
            if (storedSessions.getJSONObject(index).optString("id") != sessionId) {
              remainingSessions.put(storedSessions.getJSONObject(index))
            }
          }

          // "current" is cleared only when nothing is running under it.
          if (
            state.optString("current") == sessionId &&
            !state.optBoolean("running")
          ) {
            state.remove("current")
          }

          saveState(context, key, state.put("sessions", remainingSessions))
        }
      }
    }

    return true
  }

  /**
   * Without a key, only "running" false and "pending" 0 are returned.
   */
  fun getStatus(context: Context): Map<String, Any?> {
    val token = context.getAuthToken()
    val key = tenantKey(token)

    if (key.isBlank()) {
      return mapOf("running" to false, "pending" to 0)
    }

    val state = loadState(context, key)
    val sessions = state.optJSONArray("sessions") ?: JSONArray()
    var pending = 0

    // "pending" sums the points of every stored session, both running and stopped ones.
    for (sessionIndex in 0 until sessions.length()) {
      val points = sessions.getJSONObject(sessionIndex).optJSONArray("points") ?: JSONArray()
      pending += points.length()
    }

    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val gpsEnabled = try {
      // From API 28 the overall location switch is used. Older versions need the GPS or network
      // provider, and any exception counts as disabled.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        locationManager.isLocationEnabled
      } else {
        locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
          locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
      }
    } catch (_: Exception) {
      false
    }
    val permissionGranted = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
      PackageManager.PERMISSION_GRANTED
    // Falls back to bootElapsed, and to 0 when both are missing, in which case the age is the time
    // since boot.
    val lastReferenceElapsed = state.optLong("lastElapsed", state.optLong("bootElapsed"))
    val elapsedNow = SystemClock.elapsedRealtime()
    // The boot clock restarts at a reboot, so a stored reference can be ahead of it. For example,
    // 5,000,000 stored and 60,000 now yields Long.MAX_VALUE.
    val fixAgeSeconds = if (elapsedNow >= lastReferenceElapsed) {
      (elapsedNow - lastReferenceElapsed) / 1000
    } else {
      Long.MAX_VALUE
    }

    return mapOf(
      "gpsEnabled" to gpsEnabled,
      "permissionGranted" to permissionGranted,
      "lastFixAgeSeconds" to fixAgeSeconds,
      "lastMock" to state.optBoolean("lastMock"),
      "running" to (isRunning(context, key) && FieldRouteService.isRunning),
      "pending" to pending,
      "pendingSessions" to sessions.length(),
      "sessionId" to state.optString("current"),
      "error" to state.optString("error"),
      "lastAtUtc" to state.optString("lastAtUtc"),
      "lastAccuracy" to state.optDouble("lastAccuracy", 0.0),
      "latitude" to state.optDouble("latitude", 0.0),
      "longitude" to state.optDouble("longitude", 0.0),
      "recorded" to state.optLong("seq")
    )
  }

  /**
   * Acts only if the encrypted store was opened or the marker is set. If the previous key is
   * non-blank and differs from the next one, including a blank next token, it stops that key's
   * session and the service. Stored data remains under the old key.
   */
  fun clearIfTenantChanged(context: Context, nextToken: String?) {
    if (securePrefs != null || context.getSharedPreferences("field_route_marker", Context.MODE_PRIVATE).getBoolean("hasRecords", false)) {
      val previous = tenantKey(context.getAuthToken())
      val next = tenantKey(nextToken)
      if (previous.isNotBlank() && previous != next) {
        stopSession(context, previous)
        context.stopService(Intent(context, FieldRouteService::class.java))
      }
    }
  }

  // Server time estimated from the session start and the elapsed boot clock, capped at the session end.
  fun currentServerTimeMillis(context: Context, tenantKey: String): Long {
    // For example, serverStart 1,000,000, bootElapsed 50,000 and an elapsed clock of 80,000 give
    // 1,030,000. A later lastAtUtc wins, and without endServer there is no cap.
    val state = loadState(context, tenantKey)
    val lastPoint = parseUtcMillis(state.optString("lastAtUtc"))
    val elapsedEstimate = if (SystemClock.elapsedRealtime() >= state.optLong("bootElapsed")) {
      state.optLong("serverStart") + SystemClock.elapsedRealtime() - state.optLong("bootElapsed")
    } else {
      // The boot clock is behind bootElapsed, so the estimate falls back to the session start.
      state.optLong("serverStart")
    }
    return maxOf(lastPoint, elapsedEstimate).coerceAtMost(state.optLong("endServer", Long.MAX_VALUE))
  }

  /**
   * True only while "running" is stored, bootElapsed is not ahead of the boot clock, and the
   * estimated server time is still before endServer.
   */
  fun isRunning(context: Context, tenantKey: String): Boolean {
    val state = loadState(context, tenantKey)
    return state.optBoolean("running") &&
      state.optLong("bootElapsed") <= SystemClock.elapsedRealtime() &&
      currentServerTimeMillis(context, tenantKey) < state.optLong("endServer")
  }

  /**
   * Writes the message into the current account's state and does nothing without a key. A null
   * message removes "error", because org.json's put drops null values.
   */
  fun recordError(context: Context, message: String?) {
    val key = tenantKey(context.getAuthToken())

    if (key.isBlank()) {
      return
    }

    synchronized(lock) {
      val state = loadState(context, key)
      saveState(context, key, state.put("error", message))
    }
  }

  /**
   * A missing entry yields an empty object. A stored string that is not valid JSON makes the
   * JSONObject constructor throw.
   */
  fun loadState(context: Context, tenantKey: String): JSONObject {
    synchronized(lock) {
      return JSONObject(prefs(context).getString(tenantKey, "{}") ?: "{}")
    }
  }

  /**
   * commit writes synchronously and returns whether the write succeeded.
   */
  fun saveState(context: Context, tenantKey: String, state: JSONObject) =
    synchronized(lock) {
      prefs(context).edit().putString(tenantKey, state.toString()).commit()
    }

  /**
   * Created once per process and cached. Preference names use deterministic AES256_SIV encryption
   * so that lookups by key still work, and values use AES256_GCM.
   */
  private fun prefs(context: Context): SharedPreferences =
    synchronized(lock) {
      securePrefs ?: EncryptedSharedPreferences
        .create(
          context.applicationContext,
          "field_routes_secure",
          MasterKey
            .Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build(),
          EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
          EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
        .also { securePrefs = it }
    }

  /**
   * Redirects are not followed, so a 3xx reply comes back as a non-2xx code. Connection and IO
   * exceptions propagate to the caller.
   */
  private fun postJson(context: Context, token: String, path: String, json: JSONObject): Response {
    val connection = buildApiUrl(context.getBaseUrl(), "/api/field-operations/$path").openConnection() as HttpURLConnection
    try {
      connection.requestMethod = "POST"
      connection.instanceFollowRedirects = false
      connection.connectTimeout = 10_000
      connection.readTimeout = 10_000
      connection.doOutput = true
      connection.setRequestProperty("Authorization", "Bearer $token")
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
      connection.outputStream.use { it.write(json.toString().toByteArray(Charsets.UTF_8)) }
      val code = connection.responseCode
      // Error replies are read from the error stream. A missing stream gives "{}".
      val body =
        (if (code in 200..299) connection.inputStream else connection.errorStream)
          ?.bufferedReader(Charsets.UTF_8)
          ?.use { it.readText() }
          ?: "{}"
      // A body that is not JSON becomes an empty object, which uploadSessions treats as having no
      // acknowledgements.
      return Response(code, runCatching { JSONObject(body) }.getOrDefault(JSONObject()))
    } finally {
      connection.disconnect()
    }
  }

  private fun parseUtcMillis(value: String) = parseTimestamp(value) ?: 0L

  // The server's UTC stamps, with an offset or "Z", or without a zone (then read as UTC); null when
  // unreadable.
  fun parseTimestamp(value: String): Long? =
    runCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }
      .recoverCatching { LocalDateTime.parse(value).toInstant(ZoneOffset.UTC).toEpochMilli() }
      .getOrNull()

  // Joins the base URL setting and the path with exactly one slash.
  fun buildApiUrl(baseUrl: String, path: String) = URL(baseUrl.trim().trimEnd('/') + "/" + path.trimStart('/'))

  /**
   * Holds the HTTP status code and the parsed reply body.
   */
  class Response(val code: Int, val body: JSONObject)

  // Storage key: hex SHA-256 of "tenant:user" taken from the token's payload.
  fun tenantKey(token: String?): String =
    try {
      // The second dot-separated segment of the token. A token with no dot throws here, and the
      // catch returns "".
      val payloadValue = token.orEmpty().split('.')[1]
      val payload = JSONObject(String(Base64.decode(payloadValue, Base64.URL_SAFE), Charsets.UTF_8))
      val tenantId = payload.optString("tenant_id")
      // The user id is the first non-blank value among these three claims.
      val userId = listOf("nameid", "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/nameidentifier", "sub")
        .map { payload.optString(it) }
        .firstOrNull { it.isNotBlank() }
        .orEmpty()
      // For example, tenant "t1" and user "u7" hash "t1:u7" into 64 lowercase hex characters. A
      // missing part gives "", which callers treat as no account.
      if (tenantId.isBlank() || userId.isBlank()) "" else MessageDigest.getInstance("SHA-256").digest("$tenantId:$userId".toByteArray()).joinToString("") { "%02x".format(it) }
    } catch (_: Exception) {
      ""
    }
}
