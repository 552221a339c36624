package notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Posts notifications through the system's NotificationManager.
 */
public final class Notifier {
    public final NotificationManager notificationManager;

    public Notifier(Context context) {
        notificationManager = context.getSystemService(NotificationManager.class);
    }

    /** Posts the notification under id, replacing one already posted under it. */
    public void send(int id, Notification notification) {
        notificationManager.notify(id, notification);
    }
}
