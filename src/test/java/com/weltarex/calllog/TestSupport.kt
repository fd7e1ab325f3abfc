package com.weltarex.calllog

import android.os.Looper
import android.util.Base64
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.assistant.FieldRouteSessions
import app.engine.Messenger
import keystore.InMemoryKeyStoreProvider
import server.BackendServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture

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

// A signed-in account's token: only its payload (tenant and user) is read by the app.
fun token(tenant: String, user: String = "u1"): String =
    "h." + Base64.encodeToString("""{"tenant_id":"$tenant","sub":"$user"}""".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) + ".s"

// The set-up of jobs that keep data or call the server: the keystore stand-in, WorkManager run in
// place, field-route storage opened anew, and the backend stand-in.
fun prepareStorage() {
    InMemoryKeyStoreProvider.install()
    WorkManagerTestInitHelper.initializeTestWorkManager(
        RuntimeEnvironment.getApplication(),
        Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
    )
    FieldRouteSessions::class.java.getDeclaredField("securePrefs").apply { isAccessible = true }.set(null, null)
    FieldRouteService::class.java.getDeclaredField("isRunning").apply { isAccessible = true }.set(null, false)
}

fun startServer() = BackendServer(0, "target/localhost.p12", "changeit")

fun uniqueWork(name: String): List<WorkInfo> =
    WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork(name).get()

// Runs block with the base URL of a plain-http listener on this machine; gives the first request
// line that reached it, or "" when nothing was sent there.
fun firstPlainRequestLine(block: (baseUrl: String) -> Unit): String =
    ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { listener ->
        val line = CompletableFuture.supplyAsync {
            runCatching { listener.accept().use { it.getInputStream().bufferedReader().readLine() } }.getOrNull() ?: ""
        }
        block("http://localhost:${listener.localPort}")
        listener.close()
        line.get()
    }
