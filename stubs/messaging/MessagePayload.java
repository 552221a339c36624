package messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a Firebase Cloud Messaging message, made from the Bundle it arrives in. The keys
 * "google.*" and "gcm.*" belong to the message itself; every other string entry is its data.
 */
public final class MessagePayload {
    public final Bundle bundle;
    /** The notification part, null until it is read from the bundle. */
    public NotificationInfo notification;

    public MessagePayload(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }
}
