package callbacks;

/**
 * Stand-in for the Flutter method channel's result, which the Flutter side hands to MainActivity.
 */
public interface ResultCallback {
    void success(Object result);

    void error(String code, String message, Object details);
}
