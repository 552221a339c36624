/*
 * Runs through the app once in a single test with no assertions. It seeds Flutter's preferences
 * for user 7 and a local AlertsBackend holding three alerts. It then drives MainActivity's
 * permission, channel, notification and scheduling calls, and delivers a push and a new token to
 * the messaging service. Finally it runs the polling job once and prints every active
 * notification. The order matters: the push for alert 40 sets the watermark first, so the job
 * treats 41 to 43 as new rather than as a first run that only records the highest id.
 */
package com.sytelio.smartcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import backend.AlertsBackend;

import com.google.firebase.messaging.RemoteMessage;

import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric and does its hosts' part once, printing what comes back:
 * Android and the Flutter side with MainActivity, the push host with SmartControlMessagingService,
 * JobScheduler with AlertPollingJobService, against the backend stand-in on this machine.
 * Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, and baseUrl reports it.
        AlertsBackend backend = new AlertsBackend(0);
        JSONArray alerts = new JSONArray()
                .put(alert(41, "high", "temperature", "Greenhouse", 41.5, 35))
                .put(alert(42, "low", "tank_level", "Water tank", 8, 20))
                .put(alert(43, "offline", "connectivity", "", 0, 0));
        // The list is keyed by the access token stored next, so both /alerts and /fcm-token accept
        // this user.
        backend.alerts.put("token-7", alerts);
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit()
                .putString("flutter.access_token", "token-7")
                .putString("flutter.cached_user", "{\"user_id\":7}")
                .putString("flutter.api_base_url", backend.baseUrl())
                .commit();

        // Android launches the activity; the user grants the permission that the Flutter side asks.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // printer logs what the Flutter side would be told for each call.
        activity.permissionCallback = printer("permission result");
        String[] permissions = {Manifest.permission.POST_NOTIFICATIONS};
        // Only request code 4102 is answered by onRequestPermissionsResult, so the same code is
        // used for the result below.
        activity.requestPermissions(permissions, 4102);
        // No dialog runs under Robolectric, so the grant is made directly and the result is
        // delivered by hand.
        shadowOf(app).grantPermissions(permissions);
        activity.onRequestPermissionsResult(
                4102, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        activity.createNotificationChannel();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        System.out.println("channel: " + manager.getNotificationChannel(activity.channelId));
        activity.showNotification(1, "Smart Control", "Notifications work.", printer("showNotification"));
        activity.schedulePolling();
        // 4103 is the id schedulePolling gives the periodic job.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(4103);
        System.out.println("job " + job.getId() + ": " + job.getService().getShortClassName()
                + " every " + job.getIntervalMillis() + " ms, persisted " + job.isPersisted());

        // The push host delivers one alert and one new token.
        SmartControlMessagingService messaging =
                Robolectric.buildService(SmartControlMessagingService.class).create().get();
        Bundle push = new Bundle();
        push.putString("recipient_user_id", "7");
        push.putString("alert_id", "40");
        // gcm.n.e marks a notification part, so gcm.n.title and gcm.n.body serve as its title and
        // body, as SmartControlMessagingServiceTest shows.
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.title", "Pump");
        push.putString("gcm.n.body", "The pump stopped.");
        // The recipient matches the signed-in user 7, so alert 40 is posted under id 40 and
        // becomes the watermark.
        messaging.onMessageReceived(new RemoteMessage(push));
        messaging.onNewToken("push-token-1");
        // onNewToken sends on another thread, so this waits up to about 5 s for the backend to
        // record the token.
        for (int i = 0; i < 100 && !backend.pushTokens.containsKey("token-7"); i++) Thread.sleep(50);
        System.out.println("push token at the backend: " + backend.pushTokens.get("token-7"));

        // JobScheduler runs the polling job once; the push above left the watermark at 40.
        AlertPollingJobService polling =
                Robolectric.buildService(AlertPollingJobService.class).create().get();
        polling.onStartJob(null);
        for (int i = 0; i < 100 && !shadowOf(polling).getIsJobFinished(); i++) Thread.sleep(50);
        System.out.println("polling job finished: " + shadowOf(polling).getIsJobFinished());

        // The loop prints the push's notification 40 and whatever the job posted for 41 to 43.
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Bundle extras = posted.getNotification().extras;
            System.out.println("notification " + posted.getId() + ": "
                    + extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // The backend is stopped only after the polling job that needs it has finished or timed
        // out.
        backend.stop();
    }

    private static JSONObject alert(int id, String type, String sensor, String device,
                                    double reading, double threshold) throws Exception {
        return new JSONObject().put("alert_id", id).put("status", "unread")
                .put("alert_type", type).put("sensor_type", sensor).put("device_id", 3)
                .put("device_name", device).put("reading_value", reading)
                .put("threshold_value", threshold);
    }

    /**
     * Each outcome is printed with the call's name in front; error details are not printed.
     */
    private static MethodChannel.Result printer(String call) {
        return new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println(call + ": success " + result);
            }

            @Override
            public void error(String code, String message, Object details) {
                System.out.println(call + ": error " + code + " " + message);
            }
        };
    }
}
