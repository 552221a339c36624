/*
 * Hosts the Flutter UI and gives it native notification support. It can create the alarm channel
 * and report whether notifications may be shown. It can also schedule the periodic polling job and
 * post a notification with a caller-given id, title and body. A pending Flutter result waits in
 * permissionCallback until the permission dialog returns, and each Flutter result handed in is
 * answered once.
 */
package com.sytelio.smartcontrol;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodChannel;

public final class MainActivity extends FlutterActivity {
    public static final int NO_ALERT_ID = 0;
    /**
     * Must match the id used by the polling and messaging services, since all three create this
     * channel and post to it.
     */
    public final String channelId = "critical_iot_alerts_v2";
    /**
     * Holds the Flutter result of a pending permission request; it is answered and cleared in
     * onRequestPermissionsResult.
     */
    public MethodChannel.Result permissionCallback;

    /**
     * Channels exist only from Android 8. Sound, vibration and lights are fixed when the channel
     * is first created, and later calls with the same id leave them unchanged.
     */
    public final void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        ChannelHelper.init();
        NotificationChannel channel = ChannelHelper.create(channelId);
        ChannelHelper.configureLights(channel);
        ChannelHelper.configureBadge(channel);
        channel.setVibrationPattern(new long[]{0, 500, 250, 500, 250, 750});

        channel.setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
        );

        ChannelHelper.register(channel);

        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
    }

    /**
     * On Android 13 and later the runtime grant is checked first. The app-level switch is checked
     * on every version, so a granted permission with notifications switched off still gives false.
     */
    public final boolean areNotificationsEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED) return false;
        }

        return NotificationManagerCompat.from(this).areNotificationsEnabled();
    }

    /**
     * Job id 4103 names the job, and scheduling again with the same id replaces the existing job
     * rather than adding a second one. 15 * 60 * 1000 = 900000 ms, the shortest period
     * JobScheduler allows; setPersisted keeps the job across reboots.
     */
    public final void schedulePolling() {
        JobScheduler scheduler = getSystemService(JobScheduler.class);

        JobInfo jobInfo = new JobInfo.Builder(
                4103,
                new ComponentName(this, AlertPollingJobService.class)
        )
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setPeriodic(15 * 60 * 1000L)
                .build();

        scheduler.schedule(jobInfo);
    }

    @Override
    public final void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The reply uses areNotificationsEnabled rather than grantResults, so it also reflects the
        // app-level switch. Clearing the field keeps the same Flutter result from being answered
        // twice, which Flutter rejects.
        if (requestCode == 4102) {
            if (permissionCallback != null) {
                permissionCallback.success(areNotificationsEnabled());
            }
            permissionCallback = null;
        }
    }

    public final void showNotification(
            int alertId,
            String title,
            String body,
            MethodChannel.Result result
    ) {
        // The channel is created before the permission check, so it exists even when the post is
        // refused.
        createNotificationChannel();

        // Each path answers result exactly once: an error when the grant is missing, success after
        // notify, or an error carrying the exception message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED) {
                result.error(
                        "NOTIFICATION_DENIED",
                        "Notification permission is not granted.",
                        null
                );
                return;
            }
        }

        try {

            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
            );

            // alertId serves as both request code and notification id, giving one PendingIntent
            // per alert and replacing an earlier notification with the same id.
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
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setAutoCancel(true);
            builder.setContentIntent(pendingIntent);

            Notification notification = builder.build();

            NotificationManagerCompat.from(this).notify(alertId, notification);

            result.success(null);

        } catch (Exception e) {
            result.error("NOTIFICATION_FAILED", e.getMessage(), null);
        }
    }
}
