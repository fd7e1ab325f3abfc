/*
 * Starts the embedding engine, attaches the app plugin through ChatLauncher, and dispatches each
 * app-channel call by method name to the dictation, location, address, messenger, account,
 * field-route or reminder code, replying with success or an error. Dictation runs one
 * SpeechRecognizer at a time. sessionCounter and sessionTag mark the current session, so listeners
 * and retry tasks built for an older session are ignored. Recognition results go back to the
 * engine as speechEvent calls on the same channel.
 */
package com.weltarex.calllog

import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.core.content.ContextCompat
import app.assistant.CallLogHelper
import app.assistant.ChatLauncher
import app.assistant.FieldRouteSessions
import app.assistant.LocationHelper
import app.assistant.LocationResolver
import app.assistant.SpeechListener
import app.assistant.StoredAlarm
import app.assistant.Target
import app.embedding.HostActivity
import app.engine.EngineHost
import app.engine.Messenger
import java.util.UUID
import org.json.JSONObject

/**
 * Hosts the engine, joins the app's plugin to it and answers the app channel's calls.
 */
class MainActivity : HostActivity() {
    // The current dictation session: events of any other id or tag are dropped.
    @JvmField
    var sessionCounter: Long = 0

    /**
     * Each startDictation sets a fresh random tag; the dictation tests expect it to be null once a
     * final result arrives.
     */
    @JvmField
    var sessionTag: String? = null

    lateinit var engine: EngineHost
    private lateinit var registry: ChatLauncher
    private var recognizer: SpeechRecognizer? = null
    private var speechLanguage: String? = null
    /**
     * Built on the first suggestAddress call and reused after that.
     */
    private val locationResolver by lazy { LocationResolver(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The engine is created before ChatLauncher is built with it, and the plugin is added
        // before the activity is attached.
        engine = EngineHost()
        registry = ChatLauncher(this, engine)
        registry.addPlugin(AppPlugin())
        registry.attachToActivity(this, lifecycle)
    }

    override fun onDestroy() {
        // The recognizer is released before the plugins are detached.
        recognizer?.destroy()
        registry.detachFromActivity()
        super.onDestroy()
    }

    fun onMethodCall(method: String, arguments: Any?, reply: Messenger.Reply) {
        // Any non-map argument is read as an empty map, so each lookup below yields null and falls
        // back to its default.
        val args = arguments as? Map<*, *> ?: emptyMap<String, Any?>()
        when (method) {
            "startDictation" -> {
                // Only a Boolean true turns the alternate message on; a missing value or a string
                // means false.
                startDictation(args["language"] as? String, args["useAltMessage"] == true)
                reply.success(true)
            }
            "stopDictation" -> {
                recognizer?.stopListening()
                reply.success(true)
            }
            "getCurrentLocation" -> LocationHelper.requestCurrentLocation(this) { reply.success(it) }
            "suggestAddress" -> locationResolver.submitFix(arguments as? Map<*, *>) { reply.success(it) }
            "getMessengerApps" -> reply.success(messengerApps())
            "openChat" -> try {
                // Missing arguments become empty strings; any exception while opening the chat
                // answers open_failed with the exception's message.
                reply.success(
                    ChatLauncher(this).openChat(
                        args["packageName"] as? String ?: "",
                        args["phone"] as? String ?: "",
                        args["messenger"] as? String ?: "",
                    ),
                )
            } catch (e: Exception) {
                reply.error("open_failed", e.message, null)
            }
            "setAccount" -> {
                // Missing values store empty strings, which getAuthToken and getBaseUrl return
                // just as they would for an unset account.
                CallLogHelper.setAccount(this, args["token"] as? String ?: "", args["baseUrl"] as? String ?: "")
                reply.success(true)
            }
            "startFieldRoute" -> {
                // A missing session becomes an empty JSON object. The foreground service starts
                // only when the session was accepted, and the reply carries that outcome.
                val started = FieldRouteSessions.startSession(this, JSONObject(args["session"] as? Map<*, *> ?: emptyMap<String, Any?>()))
                if (started) ContextCompat.startForegroundService(this, Intent(this, FieldRouteService::class.java))
                reply.success(started)
            }
            "stopFieldRoute" -> {
                // The session is stopped under the key of the token stored now, so a stop after an
                // account switch targets the new tenant.
                FieldRouteSessions.stopSession(this, FieldRouteSessions.tenantKey(CallLogHelper.getAuthToken(this)))
                stopService(Intent(this, FieldRouteService::class.java))
                reply.success(true)
            }
            "getFieldRouteStatus" -> reply.success(FieldRouteSessions.getStatus(this))
            "scheduleReminder" -> {
                // Numbers can arrive as Int or Long, hence Number. For example, id 7 schedules the
                // alarm and replies true, while a missing or zero id schedules nothing and replies
                // false.
                val id = (args["id"] as? Number)?.toInt() ?: 0
                if (id > 0) {
                    CallLogHelper.scheduleReminderAlarm(
                        this,
                        StoredAlarm(
                            id,
                            (args["dueAtMillis"] as? Number)?.toLong() ?: 0L,
                            args["title"] as? String ?: "",
                            args["description"] as? String ?: "",
                            args["phoneNumber"] as? String ?: "",
                            args["contactName"] as? String ?: "",
                        ),
                    )
                }
                reply.success(id > 0)
            }
            "cancelReminder" -> {
                // A missing id cancels id 0; the reply is true in every case.
                CallLogHelper.cancelReminderAlarm(this, (args["id"] as? Number)?.toInt() ?: 0)
                reply.success(true)
            }
            else -> reply.error("unimplemented", method, null)
        }
    }

    // Installed supported messengers: the first installed package of each, with its icon.
    private fun messengerApps(): List<Map<String, Any?>> {
        // Targets with none of their packages installed are dropped; for the others, the first
        // installed package in list order is reported along with its icon bytes.
        val launcher = ChatLauncher(this)
        @Suppress("UNCHECKED_CAST")
        return (launcher.messengerApps as List<Target>).mapNotNull { target ->
            target.packages.firstOrNull { launcher.isAppInstalled(it) }?.let { packageName ->
                mapOf(
                    "id" to target.id,
                    "label" to target.label,
                    "packageName" to packageName,
                    "icon" to launcher.getAppIconBytes(packageName),
                )
            }
        }
    }

    private fun startDictation(language: String?, useAltMessage: Boolean) {
        speechLanguage = language
        // A new tag and an incremented counter together make every earlier listener and retry task
        // stale.
        val tag = UUID.randomUUID().toString()
        sessionTag = tag
        // canRetry is true only for this first attempt; SpeechRetryTask restarts with false.
        startListening(++sessionCounter, tag, true, useAltMessage)
    }

    fun startListening(sessionId: Long, tag: String, canRetry: Boolean, useAltMessage: Boolean) {
        // Only one recognizer exists at a time: the previous one is destroyed before a new one is
        // created.
        recognizer?.destroy()
        val speech = SpeechRecognizer.createSpeechRecognizer(this)
        recognizer = speech
        speech.setRecognitionListener(SpeechListener(this, sessionId, tag, canRetry, useAltMessage, speech))
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        // Without a language the recognizer uses its default.
        speechLanguage?.let { intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, it) }
        speech.startListening(intent)
    }

    fun sendSpeechEvent(type: String, text: String?, message: String?, errorCode: Int, extra: Map<String, Any?>?) {
        val event = hashMapOf<String, Any?>("type" to type, "text" to text, "message" to message, "errorCode" to errorCode)
        // The entries of extra are added last, so a key such as type or text in it overrides the
        // base value.
        extra?.let { event.putAll(it) }
        // Events go to the other side as a speechEvent call on the same channel that AppPlugin
        // answers.
        engine.messenger.invokeMethod(CHANNEL, "speechEvent", event)
    }

    companion object {
        /**
         * Used both by AppPlugin's handler and by sendSpeechEvent.
         */
        const val CHANNEL = "com.weltarex.calllog/app"

        /**
         * A task carries the counter and the tag it was built with; if either one differs, the
         * task is stale.
         */
        @JvmStatic
        fun isSameSession(activity: MainActivity, sessionId: Long, tag: String?) =
            activity.sessionCounter == sessionId && activity.sessionTag == tag

        // Java's form of sendSpeechEvent with defaults: mask bits 2, 4, 8 and 16 give text,
        // message, errorCode and extra their defaults.
        @JvmStatic
        fun `sendSpeechEvent$default`(
            activity: MainActivity,
            type: String,
            text: String?,
            message: String?,
            errorCode: Int,
            extra: Map<String, Any?>?,
            mask: Int,
        ) = activity.sendSpeechEvent(
            type,
            if (mask and 2 != 0) "" else text,
            if (mask and 4 != 0) "" else message,
            if (mask and 8 != 0) 0 else errorCode,
            if (mask and 16 != 0) emptyMap() else extra,
        )

        // The first recognition result, empty when there is none.
        @JvmStatic
        fun extractRecognitionText(activity: MainActivity, results: Bundle?): String =
            results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()

        /**
         * Known recognizer error codes map to fixed user-facing messages; any other code gets a
         * generic message.
         */
        @JvmStatic
        fun speechErrorMessage(activity: MainActivity, error: Int): String = when (error) {
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "زمان اتصال به شبکه تمام شد."
            SpeechRecognizer.ERROR_NETWORK -> "خطای شبکه؛ اتصال اینترنت را بررسی کنید."
            SpeechRecognizer.ERROR_AUDIO -> "خطا در ضبط صدا."
            SpeechRecognizer.ERROR_SERVER -> "خطای سرور تشخیص گفتار."
            SpeechRecognizer.ERROR_CLIENT -> "خطای برنامه در تشخیص گفتار."
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "صدایی شنیده نشد."
            SpeechRecognizer.ERROR_NO_MATCH -> "گفتار تشخیص داده نشد."
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "سرویس تشخیص گفتار مشغول است."
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "مجوز میکروفون داده نشده است."
            SpeechRecognizer.ERROR_TOO_MANY_REQUESTS -> "درخواست‌ها بیش از اندازه است؛ کمی بعد دوباره بگویید."
            SpeechRecognizer.ERROR_SERVER_DISCONNECTED -> "اتصال به سرویس تشخیص گفتار قطع شد."
            SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED -> "این زبان پشتیبانی نمی‌شود."
            SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> "این زبان اکنون در دسترس نیست."
            else -> "تشخیص گفتار انجام نشد."
        }
    }
}
