package messaging;

import io.flutter.plugin.platform.BundleReader;

/**
 * Stand-in for the notification part of a Firebase Cloud Messaging message.
 */
public final class NotificationInfo {
    public final String title;
    public final String body;

    public NotificationInfo(BundleReader reader) {
        title = reader.getString("gcm.n.title");
        body = reader.getString("gcm.n.body");
    }
}
