/*
 * Static helpers that build the app's notification channels, each with a fixed id, a user-visible
 * name and an importance level. Small wrappers are included for the sRGB color space, follow-up
 * channel lookup and autofill. Android keys channels on their id, so changing an id registers a
 * separate channel rather than altering the existing one.
 */
package app.assistant;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.ColorSpace;
import android.view.View;

import app.widgets.AutofillView;

public abstract class NotificationChannels {
    public static NotificationChannel createNudgeChannel() {
        return new NotificationChannel("secretary_nudges", "منشی رصد", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static NotificationChannel createFieldRouteChannel() {
        // Low importance: the ongoing recording notice is silent.
        return new NotificationChannel("field_route_recording", "ثبت مسیر کاری", NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel createReminderChannel() {
        // This is the only channel here with high importance and the only one with a description.
        NotificationChannel channel = new NotificationChannel("rasad_reminders_v1", "یادآورهای رصد", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("یادآور پیگیری تماس‌ها");
        return channel;
    }

    public static NotificationChannel createFollowupChannel() {
        return new NotificationChannel("secretary_customer_followups", "پیگیری مشتریان", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static ColorSpace srgbColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }

    /**
     * Returns null when no channel with the follow-up id has been registered.
     */
    public static NotificationChannel getFollowupChannel(NotificationManager notificationManager) {
        return notificationManager.getNotificationChannel("secretary_customer_followups");
    }

    public static void enableAutofill(AutofillView view) {
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    }
}
