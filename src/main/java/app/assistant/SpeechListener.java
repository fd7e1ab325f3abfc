/*
 * Forwards speech-recognizer callbacks for one recognition session to MainActivity as ready,
 * begin, partial, end, result, error and retry events. Each callback first passes the session id
 * and tag the listener was built with to MainActivity.isSameSession and does nothing if that
 * returns false. A result or a final error ends the session by advancing the activity's
 * sessionCounter and clearing sessionTag. A retryable error advances the counter and schedules a
 * SpeechRetryTask with the new number after 350 ms.
 */
package app.assistant;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import com.weltarex.calllog.MainActivity;

public final class SpeechListener implements RecognitionListener {
    public final MainActivity activity;
    public final long sessionId;
    public final String tag;
    public final boolean canRetry;
    public final boolean useAltMessage;
    public final SpeechRecognizer recognizer;

    public SpeechListener(MainActivity activity, long sessionId, String tag, boolean canRetry, boolean useAltMessage, SpeechRecognizer recognizer) {
        this.activity = activity;
        this.sessionId = sessionId;
        this.tag = tag;
        this.canRetry = canRetry;
        this.useAltMessage = useAltMessage;
        this.recognizer = recognizer;
    }

    @Override // android.speech.RecognitionListener
    public void onPartialResults(Bundle bundle) {
        if (MainActivity.isSameSession(this.activity, this.sessionId, this.tag)) {
            MainActivity.sendSpeechEvent$default(this.activity, "partial", MainActivity.extractRecognitionText(this.activity, bundle), null, 0, null, 28);
        }
    }

    @Override // android.speech.RecognitionListener
    public void onReadyForSpeech(Bundle bundle) {
        if (MainActivity.isSameSession(this.activity, this.sessionId, this.tag)) {
            MainActivity.sendSpeechEvent$default(this.activity, "ready", null, null, 0, null, 30);
        }
    }

    @Override // android.speech.RecognitionListener
    public void onBeginningOfSpeech() {
        if (MainActivity.isSameSession(this.activity, this.sessionId, this.tag)) {
            MainActivity.sendSpeechEvent$default(this.activity, "begin", null, null, 0, null, 30);
        }
    }

    /**
     * Sound level, raw audio and generic events are ignored; only state changes, text and errors
     * reach the activity.
     */
    @Override // android.speech.RecognitionListener
    public void onRmsChanged(float rmsdB) {
    }

    @Override // android.speech.RecognitionListener
    public void onBufferReceived(byte[] buffer) {
    }

    @Override // android.speech.RecognitionListener
    public void onEndOfSpeech() {
        if (MainActivity.isSameSession(this.activity, this.sessionId, this.tag)) {
            MainActivity.sendSpeechEvent$default(this.activity, "end", null, null, 0, null, 30);
        }
    }

    /**
     * Only for the transient network, server, client and busy codes, and only when canRetry, is a
     * retry scheduled. Every other code, or any code when canRetry is false, is reported as a final
     * error.
     */
    @Override // android.speech.RecognitionListener
    public void onError(int error) {
        if (MainActivity.isSameSession(this.activity, this.sessionId, this.tag)) {
            // For example, ERROR_NETWORK with canRetry true schedules a retry, while
            // ERROR_NO_MATCH, or ERROR_NETWORK with canRetry false, falls through to the final
            // error below.
            if ((error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT || error == SpeechRecognizer.ERROR_NETWORK || error == SpeechRecognizer.ERROR_SERVER || error == SpeechRecognizer.ERROR_CLIENT || error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) && this.canRetry) {
                // The pre-incremented counter becomes the id handed to SpeechRetryTask, so the
                // retry runs under a new session number rather than this listener's.
                long retrySession = ++this.activity.sessionCounter;
                // The retry message depends only on useAltMessage, and the error code is sent
                // along with it.
                MainActivity.sendSpeechEvent$default(this.activity, "retry", null, this.useAltMessage ? "\u0637\u06be\u0637\u00b4\u0637\u00ae\u063a\u0152\u0637\u00b5 \u0639\u00af\u0638\u067e\u0637\u06be\u0637\u00a7\u0637\u00b1 \u0637\u00af\u0638\u02c6\u0637\u00a8\u0637\u00a7\u0637\u00b1\u0638\u2021 \u0637\u06be\u0638\u201e\u0637\u00a7\u0637\u00b4 \u0638\u2026\u063a\u0152\u00e2\u20ac\u0152\u0637\u00b4\u0638\u02c6\u0637\u00af..." : "\u0637\u06be\u0637\u00b4\u0637\u00ae\u063a\u0152\u0637\u00b5 \u0639\u00af\u0638\u067e\u0637\u06be\u0637\u00a7\u0637\u00b1 \u0637\u00a8\u0637\u00a7 \u0637\u00ad\u0637\u00a7\u0638\u201e\u0637\u06be \u0637\u00a2\u0638\u067e\u0638\u201e\u0637\u00a7\u063a\u0152\u0638\u2020 \u0637\u00af\u0638\u02c6\u0637\u00a8\u0637\u00a7\u0637\u00b1\u0638\u2021 \u0637\u06be\u0638\u201e\u0637\u00a7\u0637\u00b4 \u0638\u2026\u063a\u0152\u00e2\u20ac\u0152\u0637\u00b4\u0638\u02c6\u0637\u00af...", error, null, 18);
                try {
                    // The recognizer is cancelled before the retry is posted. A failure while
                    // cancelling is swallowed so that the retry is still scheduled.
                    this.recognizer.cancel();
                } catch (Exception unused) {
                }
                // Posting on the window's decor view runs the retry on the UI thread after 350 ms.
                this.activity.getWindow().getDecorView().postDelayed(new SpeechRetryTask(this.activity, retrySession, this.tag, this.useAltMessage, error), 350L);
                return;
            }
            MainActivity.sendSpeechEvent$default(this.activity, "error", null, MainActivity.speechErrorMessage(this.activity, error), error, null, 18);
            // Advancing the counter and clearing sessionTag closes the session after a final
            // error, the same as after a result.
            this.activity.sessionCounter++;
            this.activity.sessionTag = null;
        }
    }

    @Override // android.speech.RecognitionListener
    public void onResults(Bundle bundle) {
        if (MainActivity.isSameSession(this.activity, this.sessionId, this.tag)) {
            // The final text comes from extractRecognitionText, the same extractor used for
            // partial results.
            MainActivity.sendSpeechEvent$default(this.activity, "result", MainActivity.extractRecognitionText(this.activity, bundle), null, 0, null, 28);
            this.activity.sessionCounter++;
            this.activity.sessionTag = null;
        }
    }

    @Override // android.speech.RecognitionListener
    public void onEvent(int eventType, Bundle bundle) {
    }
}
