/*
 * Polls for alerts in a background job and raises an alarm-style notification for each new unread
 * one. onStartJob hands the job parameters to a DispatchTask on a new thread. notifyNewAlerts then
 * filters an alerts array against a per-user stored id watermark, saves the highest id seen and
 * posts up to five notifications through showCriticalNotification. The watermark key has the same
 * format the push messaging service reads and writes. Both paths post with the alert id as
 * notification id, so a push and a poll for the same alert end in one notification.
 */
package com.sytelio.smartcontrol;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

import tasks.DispatchTask;

public final class AlertPollingJobService extends JobService {

    /**
     * Fallback when an alert has no alert_id. Such an alert reads as 0, so it is never newer than
     * a stored watermark of 0 or more and is never shown.
     */
    public static final int NO_ALERT_ID = 0;
    /**
     * Used both to create the channel and to post to it. MainActivity and the messaging service
     * use the same literal, and all three must stay equal or notifications go to a channel with
     * other sound and vibration settings.
     */
    public final String channelId = "critical_iot_alerts_v2";
    /**
     * Set false on start and true when the system stops the job; volatile so the write is visible
     * to other threads without locking.
     */
    public volatile boolean stopped = false;

    /**
     * Example: stored id 40 and alerts 38, 41 and 45, all unread and of type high, collect 41 and
     * 45, save 45 and show both; a second run with the same list shows nothing.
     */
    public final void notifyNewAlerts(SharedPreferences prefs, int userId, JSONArray alerts, Supplier<Boolean> gate) {
        String lastKey = "flutter.last_alert_id_" + userId;

        // Read through getAll because the value may be a Long (written by putLong below) or a
        // numeric String, and a typed getter such as getInt would throw on the other type; any
        // other value leaves -1.
        Object raw = prefs.getAll().get(lastKey);
        int lastStoredId = -1;

        if (raw instanceof Number) {
            lastStoredId = ((Number) raw).intValue();
        } else if (raw instanceof String) {
            Integer parsed = StringsKt.toIntOrNull((String) raw);
            if (parsed != null) lastStoredId = parsed;
        }

        int maxId = 0;
        List<JSONObject> newAlerts = new ArrayList<>();

        // Without a stored id nothing is shown; only unread alerts newer than it are collected.
        for (int i = 0; i < alerts.length(); i++) {
            JSONObject alert = alerts.optJSONObject(i);
            if (alert == null) continue;

            int id = alert.optInt("alert_id", NO_ALERT_ID);
            // maxId covers every alert in the list, read or not and of any type, so the watermark
            // also moves past alerts that are never shown.
            maxId = Math.max(maxId, id);

            String alertType = alert.optString("alert_type");
            String sensor = alert.optString("sensor_type");

            // An alert qualifies by alert_type high, low, proximity or offline, or by sensor_type
            // connectivity whatever its alert_type.
            boolean alertTypeEnabled =
                    alertType.equals("high") || alertType.equals("low") || alertType.equals("proximity") || alertType.equals("offline");

            boolean connectivityEnabled =
                    sensor.equals("connectivity");

            if (lastStoredId >= 0
                    && id > lastStoredId
                    && "unread".equals(alert.optString("status"))
                    && (alertTypeEnabled || connectivityEnabled)) {

                newAlerts.add(alert);
            }
        }

        // If the gate yields false, neither the watermark nor any notification changes. It is
        // asked again before each notification, so a false answer midway drops the remaining ones.
        if (gate.get()) {

            // On the first run lastStoredId is -1, so even a maxId of 0 from an empty list is
            // saved; from then on only newer alerts are collected.
            if (maxId > lastStoredId) {
                prefs.edit().putLong(lastKey, maxId).apply();
            }

            // Sorted ascending by id so the tail holds the newest; with seven new alerts
            // subList(2, 7) keeps the five highest ids.
            newAlerts.sort((o1, o2) ->
                    o1.optInt("alert_id", NO_ALERT_ID) -
                            o2.optInt("alert_id", NO_ALERT_ID)
            );

            // Show at most the five newest alerts.
            int size = newAlerts.size();
            List<JSONObject> latest =
                    newAlerts.subList(Math.max(0, size - 5), size);

            for (JSONObject alert : latest) {
                if (gate.get()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // On Android 13 and later a missing POST_NOTIFICATIONS grant skips the
                        // alert. The watermark is already saved, so that alert is not offered
                        // again on a later run.
                        if (ContextCompat.checkSelfPermission(
                                getApplicationContext(),
                                Manifest.permission.POST_NOTIFICATIONS
                        ) != PackageManager.PERMISSION_GRANTED) {
                            continue;
                        }
                    }
                    showCriticalNotification(alert);
                }
            }
        }
    }

    /**
     * Returning true tells the system the job keeps running after this callback returns; the work
     * runs on the new thread, away from the thread this callback is called on.
     */
    @Override
    public final boolean onStartJob(JobParameters params) {
        stopped = false;
        new Thread(new DispatchTask(9, this, params)).start();
        return true;
    }

    @Override
    public final boolean onStopJob(JobParameters params) {
        // Returning true asks the system to reschedule the job after it has been stopped.
        stopped = true;
        return true;
    }

    /**
     * Builds a title and body from the alert fields and posts them with the alert id as
     * notification id, so a later notification with the same id replaces this one.
     */
    private void showCriticalNotification(JSONObject alert) {
        // Channel setup runs on every call. Once a channel with this id exists, the system keeps
        // its original sound and vibration, so changing them here does not affect a channel that
        // is already installed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ChannelHelper.init();
            NotificationChannel channel =
                    ChannelHelper.create(channelId);
            ChannelHelper.configureLights(channel);
            ChannelHelper.configureBadge(channel);
            // Pattern is a start delay followed by alternating on and off times in ms: start at
            // once, buzz 500, pause 250, buzz 500, pause 250, buzz 750.
            channel.setVibrationPattern(
                    new long[]{0, 500, 250, 500, 250, 750}
            );
            channel.setSound(
                    RingtoneManager.getDefaultUri(
                            RingtoneManager.TYPE_ALARM
                    ),
                    new AudioAttributes.Builder()
                            .setUsage(
                                    AudioAttributes.USAGE_ALARM
                            )
                            .setContentType(
                                    AudioAttributes
                                            .CONTENT_TYPE_SONIFICATION
                            )
                            .build()
            );
            ChannelHelper.register(channel);
            NotificationManager manager =
                    getApplicationContext()
                            .getSystemService(
                                    NotificationManager.class
                            );
            manager.createNotificationChannel(channel);
        }

        int alertId = alert.optInt("alert_id", NO_ALERT_ID);

        // Cases are tried in order: offline or connectivity first, then tank_level, then distance.
        // Everything else gets the temperature texts, split only by whether alert_type is low.
        boolean offline =
                "offline".equals(alert.optString("alert_type"))
                        || "connectivity".equals(alert.optString("sensor_type"));

        boolean lowThreshold =
                "low".equals(alert.optString("alert_type"));

        String deviceName = alert.optString("device_name");
        // A blank name falls back to a fixed prefix plus device_id, or 0 when device_id is
        // missing.
        if (StringsKt.isBlank(deviceName)) {
            deviceName = "الجهاز " + alert.optInt("device_id", 0);
        }

        String title;
        String body;

        if (offline) {
            title = "انقطاع اتصال الجهاز";
            body = deviceName +
                    " لم يرسل قراءات ضمن المدة المحددة.";
        } else if ("tank_level".equals(alert.optString("sensor_type"))) {
            title = lowThreshold ? "انخفاض مستوى السائل" : "ارتفاع مستوى السائل";
            // optDouble prints as a double, so a reading of 12.5 and a threshold of 20 show as
            // 12.5% and 20.0%.
            body = deviceName + " مستوى السائل " +
                    alert.optDouble("reading_value", 0) + "%، الحد " +
                    alert.optDouble("threshold_value", 0) + "%.";
        } else if ("distance".equals(alert.optString("sensor_type"))) {
            title = "اقتراب جسم";
            body = deviceName + " المسافة " +
                    alert.optDouble("reading_value", 0) + " سم، حد الاقتراب " +
                    alert.optDouble("threshold_value", 0) + " سم.";
        } else if (lowThreshold) {
            title = "انخفاض درجة الحرارة";
            body = deviceName + " سجل " +
                    alert.optDouble("reading_value", 0) +
                    "°م وانخفض عن الحد الأدنى.";
        } else {
            title = "ارتفاع درجة الحرارة";
            body = deviceName + " سجل " +
                    alert.optDouble("reading_value", 0) +
                    "°م وتجاوز الحد المسموح.";
        }

        Intent intent =
                new Intent(
                        getApplicationContext(),
                        MainActivity.class
                );

        intent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
        );

        // The alert id as request code keeps the PendingIntents of different alerts apart; an
        // explicit mutability flag such as FLAG_IMMUTABLE is required from Android 12.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        getApplicationContext(),
                        alertId,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT |
                                PendingIntent.FLAG_IMMUTABLE
                );

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(
                        getApplicationContext(),
                        channelId
                );
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentTitle(title);
        builder.setContentText(body);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(body);
        builder.setStyle(style);
        // Priority applies only below Android 8.
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setCategory(Notification.CATEGORY_ALARM);
        // DEFAULT_ALL adds default sound, vibration and lights on versions without channels.
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);

        Notification notification =
                builder.build();

        NotificationManagerCompat.from(
                getApplicationContext()
        ).notify(alertId, notification);
    }
}
