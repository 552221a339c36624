package notifications;

/**
 * The expanded text of a notification, shown in full when the notification is opened out.
 */
public final class BigTextStyle {
    public CharSequence bigText;
}
