package com.weltarex.calllog

import android.os.Looper
import app.engine.Messenger
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// The Dart side's view of one call: its replies and errors.
class Replies : Messenger.Reply {
    val values = mutableListOf<Any?>()
    val errors = mutableListOf<String>()

    override fun success(result: Any?) {
        values += result
    }

    override fun error(code: String, message: String?, details: Any?) {
        errors += "$code: $message"
    }

    val value get() = values.single()
}

fun MainActivity.call(method: String, arguments: Any? = null): Replies =
    Replies().also {
        engine.messenger.callFromDart(MainActivity.CHANNEL, method, arguments, it)
        idleMain()
    }

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

// Starts the app as the launcher does.
fun launch(): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    return Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
}
