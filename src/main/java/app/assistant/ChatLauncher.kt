/*
 * Checks for messenger apps, renders their icons and opens chats with them by package name; it
 * also registers engine plugins and attaches them to a host activity. Which role an instance can
 * play depends on its constructor. The MainActivity constructor serves getAppIconBytes,
 * isAppInstalled and openChat, and the context-and-engine constructor serves addPlugin and the
 * attach and detach methods, because each group casts the shared fields to the types its
 * constructor stored. For plugins, releaseActivity must clear both platform-view controllers
 * before attachToActivity can run again, or the attach throws AssertionError.
 */
package app.assistant

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Trace
import android.util.Log
import app.binding.ActivityBinding
import app.channels.EngineChannel
import app.embedding.HostActivity
import app.engine.EngineHost
import app.events.EventListener
import app.plugins.ActivityPlugin
import app.tracing.Tracing
import app.util.ValueHolder
import com.weltarex.calllog.MainActivity
import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference
import io.flutter.plugin.platform.PlatformViewsController
import io.flutter.plugin.platform.PlatformViewsController2
import java.io.ByteArrayOutputStream
import java.io.Serializable
import java.util.HashMap
import java.util.HashSet
import plugin.PluginBinding

class ChatLauncher {

    // The hosting MainActivity, or the map of registered plugins keyed by class.
    @JvmField
    val activity: Any

    /**
     * Holds only the plugins that are also ActivityPlugin, keyed by class. attachToActivity and
     * detachFromActivity go through it, and addPlugin fills it, casting it to a HashMap.
     */
    @JvmField
    var activityPlugins: Serializable? = null

    // When set, activity-aware plugins are told they are reattached rather than attached.
    @JvmField
    var reattachPending: Boolean = false

    /**
     * Set only by the engine constructor; attachToActivity and releaseActivity dereference it with
     * !!, so they need that constructor.
     */
    @JvmField
    var engine: EngineHost? = null

    /**
     * In the engine role this is the PluginBinding handed to every new plugin's onOpen.
     */
    @JvmField
    var binding: Any? = null

    /**
     * Non-null exactly while an activity is attached; isAttachedToActivity reads only this field.
     */
    @JvmField
    var attachedComponent: Any? = null

    // The supported messenger apps, or the binding of the attached activity.
    @JvmField
    var messengerApps: Any? = null

    constructor(activity: MainActivity) {
        this.activity = activity
        binding = ""
        activityPlugins = ""
        attachedComponent = ""
        // The first string of each entry is a key; "whatsapp" and "telegram" match the keys
        // openChat turns into deep links, and the other keys fall through to its clipboard path.
        messengerApps = listOf(
            Target("whatsapp", "واتساپ", listOf("com.whatsapp", "com.whatsapp.w4b")),
            Target("telegram", "تلگرام", listOf("org.telegram.messenger", "org.telegram.messenger.web")),
            Target("eitaa", "ایتا", listOf("ir.eitaa.messenger")),
            Target("soroush", "سروش‌پلاس", listOf("mobi.mmdt.ottplus", "mobi.mmdt.ott")),
        )
    }

    /**
     * activity becomes the plugin registry and activityPlugins its activity-aware subset. The
     * PluginBinding bundles context, engine and messenger for plugins.
     */
    constructor(context: Context, engine: EngineHost) {
        activity = HashMap<Any, Any>()
        activityPlugins = HashMap<Any, Any>()
        reattachPending = false
        this.engine = engine
        val messenger = engine.messenger
        val pluginBinding = PluginBinding()
        pluginBinding.context = context
        pluginBinding.engine = engine
        pluginBinding.messenger = messenger
        binding = pluginBinding
    }

    @Suppress("UNCHECKED_CAST")
    fun addPlugin(plugin: EventListener) {
        // A plugin is identified by its class, so a second instance of an already registered class
        // is logged and dropped, and the first instance stays.
        val plugins = activity as HashMap<Any, Any>
        Tracing.begin("FlutterEngineConnectionRegistry#add " + plugin.javaClass.simpleName)
        try {
            if (plugins.containsKey(plugin.javaClass)) {
                Log.w(
                    "FlutterEngineCxnRegstry",
                    "Attempted to register plugin ($plugin) but it was already registered with this FlutterEngine ($engine).",
                )
                // The finally block still calls Trace.endSection on this early return.
                return
            }
            // The plugin is stored before onOpen runs, so a repeat addPlugin call made during
            // onOpen is already treated as a duplicate.
            plugins[plugin.javaClass] = plugin
            plugin.onOpen(binding as PluginBinding)
            if (plugin is ActivityPlugin) {
                (activityPlugins as HashMap<Any, Any>)[plugin.javaClass] = plugin
                // A plugin added after attachToActivity would otherwise miss the attach callback,
                // so it gets onActivityAttached here with the current ActivityBinding.
                if (isAttachedToActivity()) {
                    plugin.onActivityAttached(messengerApps as ActivityBinding)
                }
            }
        } finally {
            Trace.endSection()
        }
    }

    /**
     * Looks up the icon by package name and draws it into a 72 by 72 ARGB bitmap, then returns it
     * PNG-encoded. Any exception, such as an unknown package, gives null rather than propagating.
     */
    fun getAppIconBytes(appName: String): ByteArray? {
        return try {
            val drawable = (activity as MainActivity).packageManager.getApplicationIcon(appName)
            val bitmap = Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888)
            try {
                drawable.setBounds(0, 0, 72, 72)
                val canvas = Canvas(bitmap)
                drawable.draw(canvas)
                ByteArrayOutputStream().use { stream ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                    stream.toByteArray()
                }
            } finally {
                // The bytes are already copied out of the stream, so the bitmap can be recycled
                // here even when compress or draw fails.
                bitmap.recycle()
            }
        } catch (e: Exception) {
            null
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun attachToActivity(hostActivity: HostActivity, lifecycle: androidx.lifecycle.Lifecycle) {
        // The binding gets five empty listener sets and a wrapped lifecycle. It is stored in
        // messengerApps, which addPlugin and the plugin callbacks then cast to ActivityBinding.
        val activityBinding = ActivityBinding(0)
        activityBinding.firstListeners = HashSet()
        activityBinding.secondListeners = HashSet()
        activityBinding.thirdListeners = HashSet()
        activityBinding.fourthListeners = HashSet()
        activityBinding.fifthListeners = HashSet()
        activityBinding.activity = hostActivity
        activityBinding.lifecycle = HiddenLifecycleReference(lifecycle)
        messengerApps = activityBinding
        // Recording the activity makes isAttachedToActivity true until releaseActivity clears it.
        attachedComponent = hostActivity
        val engineHost = engine!!
        val holder: ValueHolder = engineHost.platformViewsHolder
        val renderer = engineHost.renderer
        val messenger = engineHost.messenger
        val controller = holder.first as PlatformViewsController
        // A non-null context means an earlier attach was never released; releaseActivity nulls it,
        // and only then does this check pass.
        if (controller.context != null) {
            throw AssertionError("A PlatformViewsController can only be attached to a single output target.\nattach was called while the PlatformViewsController was already attached.")
        }
        controller.context = hostActivity
        controller.renderer = renderer
        // The platform-view controllers each get their own EngineChannel on the engine messenger,
        // built with 9 here and 8 below.
        controller.platformViewsChannel = EngineChannel(messenger, 9)
        val secondController = holder.second as PlatformViewsController2
        if (secondController.context != null) {
            throw AssertionError("A PlatformViewsController can only be attached to a single output target.\nattach was called while the PlatformViewsController was already attached.")
        }
        secondController.context = hostActivity
        val secondChannel = EngineChannel(messenger, 8)
        secondController.platformViewsChannel = secondChannel
        secondChannel.handler = secondController.channelHandler
        controller.platformViewsChannel.handler = holder
        for (plugin in (activityPlugins as HashMap<Any, ActivityPlugin>).values) {
            // reattachPending decides the callback for every plugin in this pass; it is then
            // cleared, so the next attach is a plain attach unless the flag is set again.
            if (reattachPending) {
                plugin.onActivityReattached(messengerApps as ActivityBinding)
                continue
            }
            plugin.onActivityAttached(messengerApps as ActivityBinding)
        }
        reattachPending = false
    }

    @Suppress("UNCHECKED_CAST")
    fun detachFromActivity() {
        if (isAttachedToActivity()) {
            Tracing.begin("FlutterEngineConnectionRegistry#detachFromActivity")
            try {
                // Plugins are told before releaseActivity runs, while the binding and
                // platform-view controllers are still in place.
                for (plugin in (activityPlugins as HashMap<Any, ActivityPlugin>).values) {
                    plugin.onActivityDetached()
                }
                releaseActivity()
            } finally {
                Trace.endSection()
            }
            return
        }
        Log.e("FlutterEngineCxnRegstry", "Attempted to detach plugins from an Activity when no Activity was attached.")
    }

    /**
     * Channel handlers are cleared before platform views are disposed so no channel call reaches a
     * controller mid-teardown. Nulling both contexts lets a later attachToActivity pass its
     * assertion checks.
     */
    fun releaseActivity() {
        val engineHost = engine!!
        val controller = engineHost.platformViews
        val channel = controller.platformViewsChannel
        if (channel != null) {
            channel.handler = null
        }
        controller.disposePlatformViews()
        controller.platformViewsChannel = null
        controller.context = null
        controller.renderer = null
        val secondController = engineHost.secondPlatformViews
        val secondChannel = secondController.platformViewsChannel
        if (secondChannel != null) {
            secondChannel.handler = null
        }
        // The overlay surface is released only if one exists, and both overlay references are then
        // nulled together.
        val surface = secondController.overlaySurface
        if (surface != null) {
            surface.release()
            secondController.overlaySurface = null
            secondController.overlaySurfaceControl = null
        }
        secondController.platformViewsChannel = null
        secondController.context = null
        // After this, isAttachedToActivity is false and addPlugin stops sending attach callbacks.
        attachedComponent = null
        messengerApps = null
    }

    /**
     * Unlike calling detachFromActivity directly, this logs nothing when no activity is attached.
     */
    fun detachIfAttached() {
        if (isAttachedToActivity()) {
            detachFromActivity()
        }
    }

    fun isAppInstalled(packageName: String): Boolean {
        // Only packages with a launch intent count, so an installed app without a launcher entry
        // reports false.
        return (activity as MainActivity).packageManager.getLaunchIntentForPackage(packageName) != null
    }

    fun isAttachedToActivity(): Boolean {
        return attachedComponent != null
    }

    fun openChat(packageName: String, phoneNumber: String, messenger: String): Boolean {
        val context = activity as MainActivity
        // Persian and Arabic-Indic digits become ASCII digits; every other character is dropped.
        val normalizedPhone = phoneNumber
            .mapNotNull { ch ->
                when (ch) {
                    in '0'..'9' -> ch
                    in '۰'..'۹' -> ('0' + (ch - '۰'))
                    in '٠'..'٩' -> ('0' + (ch - '٠'))
                    else -> null
                }
            }
            .joinToString("")
            .let { digits ->
                when {
                    // An 11-digit local number gets the 98 prefix: "0912 345 6789" becomes
                    // "09123456789" and then "989123456789". A leading "00" is stripped, and any
                    // other digit string passes through unchanged.
                    digits.startsWith("09") && digits.length == 11 -> "98${digits.drop(1)}"
                    digits.startsWith("00") -> digits.drop(2)
                    else -> digits
                }
            }
        // Only the whatsapp and telegram keys get a deep link; any other messenger value goes
        // straight to the clipboard fallback.
        val deepLink = when (messenger) {
            "whatsapp" -> "https://wa.me/$normalizedPhone"
            "telegram" -> "tg://resolve?phone=$normalizedPhone"
            else -> null
        }

        if (deepLink != null) {
            try {
                // setPackage limits the intent to the given app, so when that app cannot handle
                // the link, ActivityNotFoundException sends control to the fallback instead of
                // opening another handler.
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(deepLink))
                        .setPackage(packageName),
                )
                // True means the chat was opened directly; the fallback returns false after only
                // launching the app.
                return true
            } catch (_: ActivityNotFoundException) {
            }
        }

        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard gets the phone number exactly as passed, not the normalized digits.
        clipboard.setPrimaryClip(ClipData.newPlainText("شماره مخاطب کاری", phoneNumber))

        // With no launch intent for the package this throws IllegalArgumentException, after the
        // number is already on the clipboard.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(packageName)
            ?: throw IllegalArgumentException("برنامه باز نشد.")
        context.startActivity(launchIntent)
        return false
    }
}
