/*
 * Drives MainActivity's dictation through Robolectric's shadow recognizer and records each
 * speechEvent sent to the engine. The tests check the order and text of events, a single retry
 * after a transient error, and that the events of a replaced session are dropped.
 */
package com.weltarex.calllog

import android.os.Bundle
import android.speech.SpeechRecognizer
import app.engine.Messenger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DictationTest {
    private val activity = launch().get()
    private val events = mutableListOf<Map<*, *>>()

    init {
        // Every invokeMethod to the other side is recorded in events as its argument map.
        activity.engine.messenger.dartSide = Messenger.DartSide { _, _, arguments -> events += arguments as Map<*, *> }
    }

    /**
     * Returns the most recently created recognizer, so the result changes when dictation restarts.
     */
    private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    private fun results(text: String) = Bundle().apply {
        // There are two candidates, and the events must carry only the first.
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text, "other"))
    }

    private fun types() = events.map { it["type"] }

    @Test
    fun partialAndFinalResultsReachTheDartSide() {
        assertEquals(true, activity.call("startDictation", mapOf("language" to "fa-IR")).value)
        recognizer().triggerOnReadyForSpeech(Bundle())
        recognizer().triggerOnPartialResults(results("سلام"))
        recognizer().triggerOnResults(results("سلام دنیا"))
        // Runs pending main-looper work before the events are read.
        idleMain()
        assertEquals(listOf("ready", "partial", "result"), types())
        assertEquals(listOf("", "سلام", "سلام دنیا"), events.map { it["text"] })
        // A final result ends the session and clears its tag.
        assertEquals(null, activity.sessionTag)
    }

    @Test
    fun aTransientErrorRetriesOnceAndTheRetriedSessionsErrorIsFinal() {
        activity.call("startDictation")
        val first = recognizer()
        first.triggerOnError(SpeechRecognizer.ERROR_NETWORK)
        // Lets the posted retry run, which creates a second recognizer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350))
        val retried = recognizer()
        retried.triggerOnError(SpeechRecognizer.ERROR_NETWORK)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // There is one retry event, and then the retried session's error ends dictation with no
        // second retry.
        assertEquals(listOf("retry", "error"), types())
        assertEquals(SpeechRecognizer.ERROR_NETWORK, events[1]["errorCode"])
        assertEquals(MainActivity.speechErrorMessage(activity, SpeechRecognizer.ERROR_NETWORK), events[1]["message"])
        // No further recognizer was created after the final error.
        assertEquals(retried, recognizer())
    }

    @Test
    fun eventsOfAStaleSessionAreDropped() {
        activity.call("startDictation")
        val stale = recognizer()
        activity.call("startDictation")
        // The first session's recognizer still fires, but its counter and tag are no longer
        // current.
        stale.triggerOnResults(results("old"))
        stale.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        recognizer().triggerOnPartialResults(results("new"))
        idleMain()
        assertEquals(listOf("partial"), types())
    }
}
