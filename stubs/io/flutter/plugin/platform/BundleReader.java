package io.flutter.plugin.platform;

import android.os.Bundle;

/**
 * Stand-in for Firebase Cloud Messaging's reader of a message's notification keys: gcm.n.e = "1"
 * marks a message with a notification part, gcm.n.title and gcm.n.body hold its texts.
 */
public final class BundleReader {
    private final Bundle bundle;

    public BundleReader(Bundle bundle) {
        this.bundle = bundle;
    }

    public static boolean isNotification(Bundle bundle) {
        return "1".equals(bundle.getString("gcm.n.e"));
    }

    public String getString(String key) {
        return bundle.getString(key);
    }
}
