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

    public static NotificationChannel createFieldRouteChannel() {
        // Importance 2 is NotificationManager.IMPORTANCE_LOW: the ongoing recording notice is silent.
        return new NotificationChannel("field_route_recording", "ثبت مسیر کاری", 2);
    }

    public static NotificationChannel createReminderChannel() {
        // Importance 4 is NotificationManager.IMPORTANCE_HIGH.
        NotificationChannel channel = new NotificationChannel("rasad_reminders_v1", "یادآورهای رصد", 4);
        channel.setDescription("یادآور پیگیری تماس‌ها");
        return channel;
    }

    public static NotificationChannel createFollowupChannel() {
        // Importance 3 is NotificationManager.IMPORTANCE_DEFAULT.
        return new NotificationChannel("secretary_customer_followups", "پیگیری مشتریان", 3);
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
