package app.assistant;

import com.weltarex.calllog.MainActivity;

/**
 * Restarts dictation after a transient error, as the session the retry was given. The restarted
 * session does not retry again. A task whose session is no longer current does nothing.
 */
public final class SpeechRetryTask implements Runnable {
    public final MainActivity activity;
    public final long sessionId;
    public final String tag;
    public final boolean useAltMessage;
    public final int error;

    public SpeechRetryTask(MainActivity activity, long sessionId, String tag, boolean useAltMessage, int error) {
        this.activity = activity;
        this.sessionId = sessionId;
        this.tag = tag;
        this.useAltMessage = useAltMessage;
        this.error = error;
    }

    @Override
    public void run() {
        if (MainActivity.isSameSession(this.activity, this.sessionId, this.tag)) {
            this.activity.startListening(this.sessionId, this.tag, false, this.useAltMessage);
        }
    }
}
