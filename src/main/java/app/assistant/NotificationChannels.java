package app.assistant;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.ColorSpace;

import app.widgets.AutofillView;

public abstract class NotificationChannels {
    public static NotificationChannel createNudgeChannel() {
        // Importance 3 is NotificationManager.IMPORTANCE_DEFAULT.
        return new NotificationChannel("secretary_nudges", "منشی رصد", 3);
    }

    public static ColorSpace srgbColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }

    /**
     * Returns null when no channel with this id has been created.
     */
    public static NotificationChannel getFollowupChannel(NotificationManager notificationManager) {
        return notificationManager.getNotificationChannel("secretary_customer_followups");
    }

    public static void enableAutofill(AutofillView view) {
        // 1 is View.IMPORTANT_FOR_AUTOFILL_YES.
        view.setImportantForAutofill(1);
    }
}
