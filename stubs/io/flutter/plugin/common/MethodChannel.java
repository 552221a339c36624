/*
 * The stub's Result has only success and error, without the notImplemented that Flutter's Result
 * declares.
 */
package io.flutter.plugin.common;

/**
 * Stand-in for the Flutter method channel, whose result the Flutter side hands to MainActivity.
 */
public final class MethodChannel {
    public interface Result {
        void success(Object result);

        void error(String code, String message, Object details);
    }
}
