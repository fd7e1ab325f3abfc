package app.assistant;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import com.weltarex.calllog.MainActivity;

/**
 * Relays recognizer callbacks to the activity as named speech events. Each callback forwards only
 * when isSameSession accepts this listener's sessionId and tag.
 */
public final class SpeechListener implements RecognitionListener {
    public final MainActivity activity;
    public final long sessionId;
    public final String tag;
    public final boolean canRetry;
    public final boolean useAltMessage;
    public final SpeechRecognizer recognizer;

    public SpeechListener(MainActivity mainActivity, long sessionId, String tag, boolean canRetry, boolean useAltMessage, SpeechRecognizer speechRecognizer) {
        this.activity = mainActivity;
        this.sessionId = sessionId;
        this.tag = tag;
        this.canRetry = canRetry;
        this.useAltMessage = useAltMessage;
        this.recognizer = speechRecognizer;
    }

    /**
     * Partial and final results both pass the Bundle through extractRecognitionText. Partial
     * results leave the session open.
     */
    @Override // android.speech.RecognitionListener
    public void onPartialResults(Bundle bundle) {
        long session = this.sessionId;
        String tag = this.tag;
        MainActivity mainActivity = this.activity;
        if (MainActivity.isSameSession(mainActivity, session, tag)) {
            MainActivity.sendSpeechEvent$default(mainActivity, "partial", MainActivity.extractRecognitionText(mainActivity, bundle), null, 0, null, 28);
        }
    }

    @Override // android.speech.RecognitionListener
    public void onReadyForSpeech(Bundle bundle) {
        long session = this.sessionId;
        String tag = this.tag;
        MainActivity mainActivity = this.activity;
        if (MainActivity.isSameSession(mainActivity, session, tag)) {
            MainActivity.sendSpeechEvent$default(mainActivity, "ready", null, null, 0, null, 30);
        }
    }

    @Override // android.speech.RecognitionListener
    public void onBeginningOfSpeech() {
        long session = this.sessionId;
        String tag = this.tag;
        MainActivity mainActivity = this.activity;
        if (MainActivity.isSameSession(mainActivity, session, tag)) {
            MainActivity.sendSpeechEvent$default(mainActivity, "begin", null, null, 0, null, 30);
        }
    }

    @Override // android.speech.RecognitionListener
    public void onRmsChanged(float rmsdB) {
    }

    @Override // android.speech.RecognitionListener
    public void onBufferReceived(byte[] buffer) {
    }

    @Override // android.speech.RecognitionListener
    public void onEndOfSpeech() {
        long session = this.sessionId;
        String tag = this.tag;
        MainActivity mainActivity = this.activity;
        if (MainActivity.isSameSession(mainActivity, session, tag)) {
            MainActivity.sendSpeechEvent$default(mainActivity, "end", null, null, 0, null, 30);
        }
    }

    /**
     * Only for the transient network, server, client and busy codes, and only when canRetry, is a
     * retry scheduled. Every other code, or any code when canRetry is false, is reported as a final
     * error.
     */
    @Override // android.speech.RecognitionListener
    public void onError(int error) {
        MainActivity mainActivity = this.activity;
        long session = this.sessionId;
        String tag = this.tag;
        if (MainActivity.isSameSession(mainActivity, session, tag)) {
            if ((error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT || error == SpeechRecognizer.ERROR_NETWORK || error == SpeechRecognizer.ERROR_SERVER || error == SpeechRecognizer.ERROR_CLIENT || error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) && this.canRetry) {
                // The counter is bumped before the retry is posted, and the retry task carries the
                // new id. sessionTag is kept, so the retry reuses this tag.
                long retrySession = ++mainActivity.sessionCounter;
                MainActivity.sendSpeechEvent$default(mainActivity, "retry", null, this.useAltMessage ? "\u0637\u06be\u0637\u00b4\u0637\u00ae\u063a\u0152\u0637\u00b5 \u0639\u00af\u0638\u067e\u0637\u06be\u0637\u00a7\u0637\u00b1 \u0637\u00af\u0638\u02c6\u0637\u00a8\u0637\u00a7\u0637\u00b1\u0638\u2021 \u0637\u06be\u0638\u201e\u0637\u00a7\u0637\u00b4 \u0638\u2026\u063a\u0152\u00e2\u20ac\u0152\u0637\u00b4\u0638\u02c6\u0637\u00af..." : "\u0637\u06be\u0637\u00b4\u0637\u00ae\u063a\u0152\u0637\u00b5 \u0639\u00af\u0638\u067e\u0637\u06be\u0637\u00a7\u0637\u00b1 \u0637\u00a8\u0637\u00a7 \u0637\u00ad\u0637\u00a7\u0638\u201e\u0637\u06be \u0637\u00a2\u0638\u067e\u0638\u201e\u0637\u00a7\u063a\u0152\u0638\u2020 \u0637\u00af\u0638\u02c6\u0637\u00a8\u0637\u00a7\u0637\u00b1\u0638\u2021 \u0637\u06be\u0638\u201e\u0637\u00a7\u0637\u00b4 \u0638\u2026\u063a\u0152\u00e2\u20ac\u0152\u0637\u00b4\u0638\u02c6\u0637\u00af...", error, null, 18);
                // A failing cancel is swallowed so the retry is still scheduled.
                try {
                    this.recognizer.cancel();
                } catch (Exception unused) {
                }
                // The restart runs 350 ms later on the decor view's handler, not inline inside
                // this callback.
                mainActivity.getWindow().getDecorView().postDelayed(new SpeechRetryTask(mainActivity, retrySession, tag, this.useAltMessage, error), 350L);
                return;
            }
            // A final error ends the session: the counter advances past this id and the tag is
            // cleared.
            MainActivity.sendSpeechEvent$default(mainActivity, "error", null, MainActivity.speechErrorMessage(mainActivity, error), error, null, 18);
            mainActivity.sessionCounter++;
            mainActivity.sessionTag = null;
        }
    }

    @Override // android.speech.RecognitionListener
    public void onResults(Bundle bundle) {
        long session = this.sessionId;
        String tag = this.tag;
        MainActivity mainActivity = this.activity;
        if (MainActivity.isSameSession(mainActivity, session, tag)) {
            MainActivity.sendSpeechEvent$default(mainActivity, "result", MainActivity.extractRecognitionText(mainActivity, bundle), null, 0, null, 28);
            // Like a final error, a result ends the session, so the next session gets a fresh id.
            mainActivity.sessionCounter++;
            mainActivity.sessionTag = null;
        }
    }

    @Override // android.speech.RecognitionListener
    public void onEvent(int eventType, Bundle bundle) {
    }
}
