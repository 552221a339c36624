/*
 * Turns push messages into alarm notifications for the signed-in user. onMessageReceived first
 * checks the recipient, then picks a title and body and derives a notification id from alert_id or
 * the clock. It skips alerts whose id is not above the per-user watermark in
 * FlutterSharedPreferences, posts the notification and then advances the watermark. The key has
 * the same format the polling job uses, so when both read the same preferences an alert shown by
 * one path is skipped by the other. isRecipientUser needs a stored access token and a matching
 * cached user; onNewToken passes a new token to a DispatchTask on its own thread.
 */
package com.sytelio.smartcontrol;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import kotlin.text.StringsKt;

import org.json.JSONObject;

import tasks.DispatchTask;

public final class SmartControlMessagingService extends FirebaseMessagingService {
    /**
     * Default watermark when none is readable; with 0 every positive alert id counts as new.
     */
    public static final int NO_ALERT_ID = 0;
    /**
     * Must equal the channel id in MainActivity and the polling job, since all three create and
     * post to this channel.
     */
    public final String channelId = "critical_iot_alerts_v2";

    @Override
    public final void onMessageReceived(RemoteMessage message) {
        // A missing or non-numeric recipient_user_id leaves recipientId null and drops the
        // message.
        String recipientRaw = message.getData().get("recipient_user_id");
        Integer recipientId =
                recipientRaw == null ? null : StringsKt.toIntOrNull(recipientRaw);

        if (recipientId == null || !isRecipientUser(recipientId)) return;

        // The notification part of the message is read lazily from its bundle.
        RemoteMessage.Notification info = message.getNotification();
        // The title comes from the notification payload first, then the data field title, then a
        // fixed fallback; the body below follows the same order.
        String title;
        if (info == null || (title = info.getTitle()) == null) {
            title = message.getData().get("title");
            if (title == null) {
                title = "تنبيه Smart Control";
            }
        }

        RemoteMessage.Notification bodyInfo = message.getNotification();
        String body;
        if (bodyInfo == null || (body = bodyInfo.getBody()) == null) {
            body = message.getData().get("body");
            if (body == null) {
                body = "يوجد تنبيه جديد يحتاج إلى المراجعة.";
            }
        }

        String rawAlertId = message.getData().get("alert_id");
        Integer parsedAlertId =
                rawAlertId == null ? null : StringsKt.toIntOrNull(rawAlertId);

        // Without a numeric alert_id the id comes from the clock. The remainder by
        // Integer.MAX_VALUE lies between 0 and Integer.MAX_VALUE - 1 and fits an int, but it can
        // repeat, and a result of 0 skips the duplicate check.
        int alertId =
                parsedAlertId != null
                        ? parsedAlertId.intValue()
                        : (int) (System.currentTimeMillis() % Integer.MAX_VALUE);

        // Skip alerts that were already shown (by push or by polling).
        if (alertId > 0) {
            // The user id is read from the cached_user JSON, with user_id taking precedence over
            // id. Broken JSON or no id gives 0, which skips the check and lets the alert through.
            SharedPreferences prefs =
                    getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE);
            int userId;
            try {
                JSONObject cachedUser =
                        new JSONObject(
                                prefs.getString("flutter.cached_user", "{}")
                        );
                userId = cachedUser.optInt("user_id", cachedUser.optInt("id", 0));
            } catch (Throwable ignored) {
                userId = 0;
            }

            if (userId > 0) {
                String lastKey = "flutter.last_alert_id_" + userId;

                Object rawLast = prefs.getAll().get(lastKey);
                // Unlike the polling job's -1, a missing watermark here is 0, so every positive id
                // passes.
                int lastStoredId = 0;

                if (rawLast instanceof Number) {
                    lastStoredId = ((Number) rawLast).intValue();
                } else if (rawLast instanceof String) {
                    Integer parsed = StringsKt.toIntOrNull((String) rawLast);
                    if (parsed != null) {
                        lastStoredId = parsed;
                    }
                }

                // Example: a stored 45 drops alert ids 45 and lower and lets 46 through.
                if (alertId <= lastStoredId) return;
            }
        }

        if (!isRecipientUser(recipientId)) return;

        boolean shown;

        // Without the Android 13 grant nothing is posted and shown stays false, so the watermark
        // is not moved and a later push of the same alert can still be shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED) {
            shown = false;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ChannelHelper.init();
                NotificationChannel channel =
                        ChannelHelper.create(channelId);
                ChannelHelper.configureLights(channel);
                ChannelHelper.configureBadge(channel);
                channel.setVibrationPattern(new long[]{0, 500, 250, 500, 250, 750});
                channel.setSound(
                        RingtoneManager.getDefaultUri(
                                RingtoneManager.TYPE_ALARM
                        ),
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ALARM)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build()
                );
                ChannelHelper.register(channel);
                NotificationManager manager =
                        getSystemService(NotificationManager.class);
                manager.createNotificationChannel(channel);
            }

            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // open_screen=alerts travels with the intent to MainActivity when the notification is
            // tapped. FLAG_UPDATE_CURRENT writes this extra into any existing PendingIntent with
            // the same request code.
            intent.putExtra("open_screen", "alerts");

            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this,
                    alertId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setContentTitle(title);
            builder.setContentText(body);
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(body);
            builder.setStyle(style);
            builder.setPriority(Notification.PRIORITY_MAX);
            builder.setCategory(Notification.CATEGORY_ALARM);
            builder.setAutoCancel(true);
            builder.setContentIntent(pendingIntent);

            Notification notification = builder.build();

            // A failing notify is caught and counts as not shown, so the watermark stays where it
            // was.
            try {
                NotificationManagerCompat.from(this).notify(alertId, notification);
                shown = true;
            } catch (Throwable ignored) {
                shown = false;
            }
        }

        // Only a real alert id moves the watermark; the time-based fallback never does.
        if (shown && parsedAlertId != null && alertId > 0) {
            SharedPreferences prefs =
                    getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE);
            int userId;
            try {
                JSONObject cachedUser =
                        new JSONObject(
                                prefs.getString("flutter.cached_user", "{}")
                        );
                userId = cachedUser.optInt("user_id", cachedUser.optInt("id", 0));
            } catch (Throwable ignored) {
                userId = 0;
            }

            if (userId > 0) {
                String lastKey = "flutter.last_alert_id_" + userId;
                // The stored value is read again and compared before writing, so the watermark
                // only ever rises.
                int lastAlertId = NO_ALERT_ID;

                Object raw = prefs.getAll().get(lastKey);
                if (raw instanceof Number) {
                    lastAlertId = ((Number) raw).intValue();
                } else if (raw instanceof String) {
                    Integer parsed = StringsKt.toIntOrNull((String) raw);
                    if (parsed != null) {
                        lastAlertId = parsed;
                    }
                }

                if (alertId > lastAlertId) {
                    // Stored as a long, the same way the polling job writes it, so both readers
                    // pick it up through their Number branch.
                    prefs.edit().putLong(lastKey, alertId).apply();
                }
            }
        }
    }

    @Override
    public final void onNewToken(String token) {
        // Does no work on the calling thread; a new thread runs a DispatchTask built with the new
        // token.
        new Thread(
                new DispatchTask(
                        10,
                        this,
                        token
                )
        ).start();
    }

    /**
     * Example: with a non-blank flutter.access_token and cached_user {"id": 7}, recipient 7 gives
     * true. No token, unparsable JSON, a recipient of 0 or less, or a different id gives false.
     */
    public final boolean isRecipientUser(int recipientId) {
        SharedPreferences prefs =
                getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE);

        String token = prefs.getString("flutter.access_token", "");

        if (token == null || StringsKt.isBlank(token)) return false;

        try {
            JSONObject cachedUser =
                    new JSONObject(
                            prefs.getString("flutter.cached_user", "{}")
                    );

            int userId = cachedUser.optInt("user_id", cachedUser.optInt("id", 0));
            return recipientId > 0 && userId == recipientId;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
