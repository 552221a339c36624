/*
 * Makes a NotificationChannel in steps on one shared object: create fixes the id, the name and
 * IMPORTANCE_HIGH, and configureLights and configureBadge then switch those features on. init and
 * register do nothing, so the caller must still pass the channel to NotificationManager itself.
 */
package com.sytelio.smartcontrol;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * Builds the alert channel that MainActivity and both services set up the same way: the given id,
 * one name, high importance, lights and the badge. The callers add sound and vibration, then
 * create the channel with NotificationManager.
 */
public final class ChannelHelper {
    /** Nothing needs preparing: create gives the channel everything it starts with. */
    public static void init() {
    }

    /**
     * Only the id varies, so every caller's channel gets the same name and importance.
     */
    public static NotificationChannel create(String id) {
        return new NotificationChannel(id, "تنبيهات حرجة", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void configureLights(NotificationChannel channel) {
        channel.enableLights(true);
    }

    public static void configureBadge(NotificationChannel channel) {
        channel.setShowBadge(true);
    }

    /** Nothing is kept here: the caller hands the finished channel to NotificationManager. */
    public static void register(NotificationChannel channel) {
    }
}
