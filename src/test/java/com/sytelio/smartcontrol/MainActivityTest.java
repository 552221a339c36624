/*
 * Checks MainActivity's native side under Robolectric, each test on a freshly launched activity.
 * It covers the launcher entry, the critical_iot_alerts_v2 channel with alarm sound and vibration,
 * the permission check and request callback, and the success and denial paths of showNotification
 * through a Recorder. It also covers the periodic polling job. POST_NOTIFICATIONS stays denied
 * unless a test calls grant.
 */
package com.sytelio.smartcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    private MainActivity activity;

    /** Records what the Flutter side's result callback is told. */
    static final class Recorder implements MethodChannel.Result {
        /**
         * Each answer is appended, so comparing the whole list also catches a second or missing
         * answer.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void success(Object result) {
            calls.add("success " + result);
        }

        @Override
        public void error(String code, String message, Object details) {
            calls.add("error " + code);
        }
    }

    @Before
    public void launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    private void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void startsAsTheLauncherActivity() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void createsTheAlarmChannel() {
        activity.createNotificationChannel();
        NotificationChannel channel = manager.getNotificationChannel("critical_iot_alerts_v2");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        // Unlike ChannelHelper's base channel, the sound is the default alarm tone with alarm
        // usage, so MainActivity must add both.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), channel.getSound());
        assertEquals(AudioAttributes.USAGE_ALARM, channel.getAudioAttributes().getUsage());
        // The pattern is in milliseconds, alternating wait and buzz: no wait, buzz 500, pause 250,
        // buzz 500, pause 250, buzz 750.
        assertArrayEquals(new long[]{0, 500, 250, 500, 250, 750}, channel.getVibrationPattern());
        assertTrue(channel.shouldShowLights());
        assertTrue(channel.canShowBadge());
    }

    @Test
    public void notificationsAreEnabledOnlyWithThePermissionAndTheSetting() {
        assertFalse(activity.areNotificationsEnabled());
        grant();
        assertTrue(activity.areNotificationsEnabled());
        // Both conditions are required: a granted permission with notifications switched off still
        // gives false.
        shadowOf(manager).setNotificationsEnabled(false);
        assertFalse(activity.areNotificationsEnabled());
    }

    @Test
    public void permissionResultAnswersRequest4102OnceAndOnlyIt() {
        Recorder callback = new Recorder();
        activity.permissionCallback = callback;
        grant();
        // Request code 4101 is ignored, so the callback stays set.
        activity.onRequestPermissionsResult(4101, new String[0], new int[0]);
        assertEquals(callback, activity.permissionCallback);
        activity.onRequestPermissionsResult(4102, new String[0], new int[0]);
        activity.onRequestPermissionsResult(4102, new String[0], new int[0]);
        // The first 4102 answers success true, since the permission is granted, and clears the
        // callback. The second 4102 then has nothing to answer.
        assertEquals(List.of("success true"), callback.calls);
        assertNull(activity.permissionCallback);
    }

    @Test
    public void showNotificationPostsTheAlertOnTheChannel() {
        grant();
        Recorder result = new Recorder();
        activity.showNotification(7, "Title", "Body", result);
        assertEquals(List.of("success null"), result.calls);
        Notification posted = shadowOf(manager).getNotification(7);
        assertEquals("critical_iot_alerts_v2", posted.getChannelId());
        assertEquals("Title", posted.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("Body", posted.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals(2131165306, posted.getSmallIcon().getResId());
    }

    @Test
    public void showNotificationWithoutThePermissionIsDeniedButMakesTheChannel() {
        Recorder result = new Recorder();
        activity.showNotification(7, "Title", "Body", result);
        // The denial is reported through the callback, and no notification is posted.
        assertEquals(List.of("error NOTIFICATION_DENIED"), result.calls);
        assertEquals(0, shadowOf(manager).size());
        // Even when denied, the channel is created first.
        assertNotNull(manager.getNotificationChannel("critical_iot_alerts_v2"));
    }

    @Test
    public void schedulePollingReplacesOnePersistedJobEvery15Minutes() {
        activity.schedulePolling();
        // Both calls use id 4103, so the second replaces the first instead of adding a job.
        activity.schedulePolling();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        assertEquals(1, scheduler.getAllPendingJobs().size());
        JobInfo job = scheduler.getPendingJob(4103);
        assertEquals(AlertPollingJobService.class.getName(), job.getService().getClassName());
        // 15 × 60 × 1000 = 900000 ms, the shortest periodic interval JobScheduler allows.
        assertEquals(15 * 60 * 1000L, job.getIntervalMillis());
        assertTrue(job.isPersisted());
        // With NETWORK_TYPE_ANY, the job waits for some connection but does not need a particular
        // kind.
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
    }
}
