package notifications;

import android.app.NotificationManager;

/**
 * The app-level notification setting that the user can turn off in the system settings.
 */
public final class NotificationsState {
    public static boolean areNotificationsEnabled(NotificationManager manager) {
        return manager.areNotificationsEnabled();
    }
}
