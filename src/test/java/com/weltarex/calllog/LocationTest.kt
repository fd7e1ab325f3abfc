/*
 * Checks the activity's location channel: getCurrentLocation answers with a live fix or, at its
 * timeout, with a last known fix up to sixty seconds old, and suggestAddress validates a fix map
 * before reverse-geocoding it. GeocoderShadow keeps its answers and lookup count in static state,
 * which the init block resets because that state outlives each test instance. Tests idle or
 * advance the main looper to deliver replies and to reach timeouts.
 */
package com.weltarex.calllog

import android.Manifest
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.time.Duration
import java.util.Locale

// The device geocoder: answers the addresses a test gives it, or never when there are none.
@Implements(Geocoder::class)
class GeocoderShadow {
    companion object {
        /**
         * Null means the listener is never called, so a lookup never answers; a non-null list,
         * even an empty one, is handed over inside the call itself.
         */
        var addresses: List<Address>? = null
        var lookups = 0
    }

    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int, listener: Geocoder.GeocodeListener) {
        lookups++
        addresses?.let { listener.onGeocode(it) }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GeocoderShadow::class])
class LocationTest {
    private val activity = launch().get()
    private val manager = shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    init {
        // Kotlin runs property initializers and init blocks in order, so this grant and the reset
        // below come after the activity has launched but before any channel call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        GeocoderShadow.addresses = null
        GeocoderShadow.lookups = 0
    }

    /**
     * Stamps the fix ageMillis before the current clock, in nanoseconds: fix(18_000) reads as 18
     * seconds old at once and grows older as the looper clock advances.
     */
    private fun fix(ageMillis: Long, latitude: Double = 35.7) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        longitude = 51.4
        accuracy = 12f
        elapsedRealtimeNanos = (SystemClock.elapsedRealtime() - ageMillis) * 1_000_000
    }

    private fun currentLocationAfter(seconds: Long): Map<*, *> {
        val reply = activity.call("getCurrentLocation")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        return reply.value as Map<*, *>
    }

    /**
     * Polls up to 200 times, sleeping 10 ms and idling the main looper in between, and returns
     * even an empty reply so callers can check that nothing came.
     */
    private fun suggest(fix: Map<String, Any>): Replies {
        val reply = activity.call("suggestAddress", fix)
        repeat(200) {
            if (reply.values.isNotEmpty()) return reply
            Thread.sleep(10)
            idleMain()
        }
        return reply
    }

    private val validFix = mapOf("latitude" to 35.7, "longitude" to 51.4, "accuracyM" to 20.0, "ageSeconds" to 3, "mock" to false)

    private fun address() = Address(Locale("fa")).apply {
        adminArea = "تهران"
        locality = "تهران"
        subLocality = "ونک"
        thoroughfare = "ملاصدرا"
    }

    @Test
    fun aFreshFixAnswersTheChannel() {
        val reply = activity.call("getCurrentLocation")
        manager.simulateLocation(fix(0, latitude = 35.8))
        idleMain()
        val result = reply.value as Map<*, *>
        assertEquals(true, result["ok"])
        assertEquals(35.8, result["latitude"])
        assertEquals(12.0, result["accuracyM"])
    }

    @Test
    fun onTimeoutALastKnownFixCountsUpToSixtySeconds() {
        // At the timeout the first fix is 18 + 12 = 30 seconds old and is accepted; the second is
        // set after that clock move, so it is 49 + 12 = 61 seconds old and gives the timeout
        // reason.
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(18_000))
        val recent = currentLocationAfter(12)
        assertEquals(true, recent["ok"])
        assertEquals(30L, recent["ageSeconds"])
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(49_000))
        assertEquals(mapOf("ok" to false, "reason" to "timeout"), currentLocationAfter(12))
    }

    @Test
    fun aValidFixIsGeocodedToASuggestionEveryTime() {
        GeocoderShadow.addresses = listOf(address())
        val expected = mapOf(
            "outcome" to "suggested", "address" to "تهران، ونک، ملاصدرا", "province" to "تهران",
            "city" to "تهران", "district" to "ونک", "street" to "ملاصدرا",
        )
        assertEquals(expected, suggest(validFix).value)
        assertEquals(expected, suggest(validFix).value)
        // Two lookups for two identical calls show that each suggestion goes to the geocoder
        // again.
        assertEquals(2, GeocoderShadow.lookups)
    }

    @Test
    fun invalidFixesAreUnavailableWithoutALookup() {
        GeocoderShadow.addresses = listOf(address())
        val invalid = listOf(
            validFix + ("latitude" to 91.0), validFix + ("longitude" to -181.0),
            validFix + mapOf("latitude" to 0.0, "longitude" to 0.0), validFix + ("latitude" to Double.NaN),
            validFix + ("accuracyM" to 0.0), validFix + ("accuracyM" to 101.0),
            validFix + ("ageSeconds" to -1), validFix + ("ageSeconds" to 121), validFix + ("mock" to true),
            validFix - "mock", validFix + ("longitude" to "51.4"),
        )
        // The fix itself is the failure message, naming which of the one-key changes slipped
        // through.
        for (fix in invalid) assertEquals(fix.toString(), mapOf("outcome" to "unavailable"), suggest(fix).value)
        assertEquals(0, GeocoderShadow.lookups)
    }

    @Test
    fun aGeocoderThatNeverAnswersGivesUnavailableOnceAfterTheTimeout() {
        val reply = suggest(validFix)
        assertEquals(0, reply.values.size)
        // The first 6.5 seconds of looper time reach the timeout; the further 10 seconds check
        // that it answers only once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6_500))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(listOf(mapOf("outcome" to "unavailable")), reply.values)
        GeocoderShadow.addresses = listOf(address())
        assertEquals("suggested", (suggest(validFix).value as Map<*, *>)["outcome"])
    }
}
