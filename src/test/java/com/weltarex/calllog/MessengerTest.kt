/*
 * Checks the messenger channel: getMessengerApps lists only installed messenger packages with PNG
 * icons, and openChat either opens a chat link with a normalised number or copies the typed number
 * and launches the app, answering an error for a missing package. install makes a package
 * launchable with a solid-colour icon. Native graphics mode runs the icon encoding through real
 * bitmap code.
 */
package com.weltarex.calllog

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MessengerTest {
    private val activity = launch().get()

    /**
     * Registers a component with a MAIN/LAUNCHER filter and an icon, so the package shows up as a
     * launchable app.
     */
    private fun install(packageName: String) {
        val component = ComponentName(packageName, "$packageName.Main")
        shadowOf(activity.packageManager).addActivityIfNotPresent(component)
        shadowOf(activity.packageManager).addIntentFilterForActivity(
            component,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
        shadowOf(activity.packageManager).setApplicationIcon(packageName, ColorDrawable(Color.GREEN))
    }

    @Test
    fun onlyInstalledMessengersAreListedWithPngIcons() {
        install("com.whatsapp.w4b")
        install("ir.eitaa.messenger")
        val apps = activity.call("getMessengerApps").value as List<*>
        assertEquals(
            listOf("whatsapp" to "com.whatsapp.w4b", "eitaa" to "ir.eitaa.messenger"),
            apps.map { (it as Map<*, *>)["id"] to it["packageName"] },
        )
        for (app in apps) {
            val icon = (app as Map<*, *>)["icon"] as ByteArray
            // The first four bytes must be the start of the PNG signature: 0x89 followed by P, N,
            // G.
            assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), icon.copyOf(4))
        }
    }

    @Test
    fun whatsappOpensByDeepLinkWithTheNormalisedNumber() {
        install("com.whatsapp")
        // The number is written in Eastern Arabic-Indic digits with a space and a hyphen; the link
        // expects ASCII digits, with the separators removed and the leading 0 replaced by 98.
        val reply = activity.call("openChat", mapOf("packageName" to "com.whatsapp", "phone" to "۰۹۱۲ ۱۲۳-۴۵۶۷", "messenger" to "whatsapp"))
        assertEquals(true, reply.value)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("https://wa.me/989121234567", started.dataString)
        assertEquals("com.whatsapp", started.`package`)
    }

    @Test
    fun eitaaGetsTheTypedNumberOnTheClipboardAndIsLaunched() {
        install("ir.eitaa.messenger")
        val reply = activity.call("openChat", mapOf("packageName" to "ir.eitaa.messenger", "phone" to "0912 123 4567", "messenger" to "eitaa"))
        // The reply is false here, while the number goes to the clipboard exactly as typed, spaces
        // kept.
        assertEquals(false, reply.value)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("0912 123 4567", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("ir.eitaa.messenger", shadowOf(activity).nextStartedActivity.component!!.packageName)
    }

    @Test
    fun anAppThatIsNotInstalledAnswersTheError() {
        // The package was never installed, so the reply is a single open_failed error, not a
        // value.
        val reply = activity.call("openChat", mapOf("packageName" to "mobi.mmdt.ott", "phone" to "0912", "messenger" to "soroush"))
        assertEquals(listOf("open_failed: برنامه باز نشد."), reply.errors)
    }
}
