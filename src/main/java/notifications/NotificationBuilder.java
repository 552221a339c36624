package notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * Collects the parts of a notification and builds the platform Notification on one channel. The
 * callers set the small icon on the notification field.
 */
public final class NotificationBuilder {
    /** Text longer than this is cut. */
    private static final int MAX_TEXT_LENGTH = 5 * 1024;

    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public int priority;
    public String category;
    public PendingIntent contentIntent;
    private final Context context;
    private final String channelId;
    private BigTextStyle style;
    private int defaults;
    private boolean autoCancel;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    public void setStyle(BigTextStyle style) {
        this.style = style;
    }

    public void setDefaults(int defaults) {
        this.defaults = defaults;
    }

    public void setAutoCancel(boolean autoCancel) {
        this.autoCancel = autoCancel;
    }

    public Notification build() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channelId)
                : new Notification.Builder(context);
        builder.setSmallIcon(notification.icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setPriority(priority)
                .setCategory(category)
                .setDefaults(defaults)
                .setAutoCancel(autoCancel)
                .setContentIntent(contentIntent);
        if (style != null) {
            builder.setStyle(new Notification.BigTextStyle().bigText(style.bigText));
        }
        return builder.build();
    }

    public static CharSequence limitLength(CharSequence text) {
        return text == null || text.length() <= MAX_TEXT_LENGTH
                ? text
                : text.subSequence(0, MAX_TEXT_LENGTH);
    }
}
