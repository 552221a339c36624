/*
 * Tests AlertPollingJobService for the signed-in user 7. runJob drives onStartJob against a local
 * AlertsBackend and waits for jobFinished, while notify calls notifyNewAlerts directly with a
 * fixed gate. The assertions read the posted notification ids and the watermark key, which the
 * tests seed as a long or a string. Together they fix these rules: a first run only records the
 * highest id, later runs post at most five new unread enabled alerts, a closed gate changes
 * nothing, and a denied permission still advances the watermark.
 */
package com.sytelio.smartcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;

import backend.AlertsBackend;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlertPollingJobServiceTest extends SignedInTest {
    /**
     * This is user 7's watermark, where the service keeps the highest alert id it has handled.
     */
    private static final String WATERMARK = "flutter.last_alert_id_7";
    private final AlertPollingJobService service =
            Robolectric.buildService(AlertPollingJobService.class).create().get();

    private static JSONObject alert(int id, String status, String type, String sensor)
            throws Exception {
        return new JSONObject().put("alert_id", id).put("status", status).put("alert_type", type)
                .put("sensor_type", sensor).put("device_id", 3).put("device_name", "Tank A")
                .put("reading_value", 9).put("threshold_value", 20);
    }

    private void notify(boolean gate, JSONObject... alerts) {
        // The gate always returns the fixed value: true for a running service, false for a stopped
        // one.
        service.notifyNewAlerts(prefs, 7, new JSONArray(List.of(alerts)), () -> gate);
    }

    private Set<Integer> postedIds() {
        Set<Integer> ids = new TreeSet<>();
        for (var notification : app.getSystemService(NotificationManager.class)
                .getActiveNotifications()) ids.add(notification.getId());
        return ids;
    }

    /**
     * DispatchTask runs on another thread, so this polls every 50 ms for up to 100 tries (about 5
     * s) until the shadow reports jobFinished. The backend is stopped before the assert, so it
     * shuts down even when the job never finished.
     */
    private void runJob(AlertsBackend backend) throws Exception {
        prefs.edit().putString("flutter.api_base_url", backend.baseUrl()).commit();
        service.onStartJob(null);
        for (int i = 0; i < 100 && !shadowOf(service).getIsJobFinished(); i++) Thread.sleep(50);
        backend.stop();
        assertTrue(shadowOf(service).getIsJobFinished());
    }

    @Test
    public void jobPostsTheNewAlertsFromTheBackendAndFinishes() throws Exception {
        AlertsBackend backend = new AlertsBackend(0);
        backend.alerts.put("token-7", new JSONArray().put(alert(8, "unread", "high", "temperature")));
        // The watermark is seeded as a long, and the check below shows it is written back as a
        // long.
        prefs.edit().putLong(WATERMARK, 4L).commit();
        runJob(backend);
        assertEquals(Set.of(8), postedIds());
        // getAll is used instead of getLong so that the stored type is checked too.
        assertEquals(8L, prefs.getAll().get(WATERMARK));
    }

    @Test
    public void failedRequestChangesNothing() throws Exception {
        // The backend has no entry for token-7, so /alerts answers 401, the job fails quietly and
        // no watermark appears.
        runJob(new AlertsBackend(0));
        assertNull(prefs.getAll().get(WATERMARK));
    }

    @Test
    public void firstRunOnlyStoresTheHighestId() throws Exception {
        // With no alerts and no watermark, a first run stores 0.
        notify(true);
        assertEquals(0L, prefs.getAll().get(WATERMARK));
        prefs.edit().remove(WATERMARK).commit();
        // Once the key is removed this is a first run again: nothing is posted, and the watermark
        // becomes 9, the larger of 9 and 3.
        notify(true, alert(9, "unread", "high", "temperature"), alert(3, "unread", "low", "distance"));
        assertEquals(0, posted.size());
        assertEquals(9L, prefs.getAll().get(WATERMARK));
    }

    @Test
    public void laterRunsPostTheFiveNewestUnreadEnabledAlerts() throws Exception {
        // A string watermark is read as 10.
        prefs.edit().putString(WATERMARK, "10").commit();
        notify(true, alert(9, "unread", "high", "temperature"),
                alert(20, "read", "high", "temperature"),
                alert(12, "unread", "normal", "temperature"),
                alert(13, "unread", "normal", "connectivity"),
                alert(14, "unread", "proximity", "distance"),
                alert(15, "unread", "offline", "temperature"),
                alert(16, "unread", "low", "tank_level"),
                alert(17, "unread", "high", "tank_level"),
                alert(11, "unread", "high", "temperature"));
        // Alert 9 is at or below 10, 20 is read, and 12 (normal temperature) is filtered out while
        // 13 (normal connectivity) is kept. That leaves 11 and 13 to 17, and the five highest ids
        // win, dropping 11.
        assertEquals(Set.of(13, 14, 15, 16, 17), postedIds());
        // The watermark goes to 20, the read alert's id, so skipped alerts still move it.
        assertEquals(20L, prefs.getAll().get(WATERMARK));
    }

    @Test
    public void textsFollowTheSensorAndTheAlertType() throws Exception {
        // With the watermark at 0, each case's id i+1 is new, so each notify posts just that one
        // alert.
        prefs.edit().putLong(WATERMARK, 0L).commit();
        String[][] cases = {
                {"offline", "temperature", "انقطاع اتصال الجهاز"},
                {"high", "connectivity", "انقطاع اتصال الجهاز"},
                {"low", "tank_level", "انخفاض مستوى السائل"},
                {"high", "tank_level", "ارتفاع مستوى السائل"},
                {"proximity", "distance", "اقتراب جسم"},
                {"low", "temperature", "انخفاض درجة الحرارة"},
                {"high", "temperature", "ارتفاع درجة الحرارة"},
        };
        for (int i = 0; i < cases.length; i++) {
            // A blank device name makes the text fall back to the device id 3 after the fixed
            // prefix.
            notify(true, alert(i + 1, "unread", cases[i][0], cases[i][1]).put("device_name", " "));
            Notification notification = posted.getNotification(i + 1);
            assertEquals(cases[i][2], notification.extras.getCharSequence(Notification.EXTRA_TITLE));
            assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    .toString().startsWith("الجهاز 3 "));
        }
    }

    @Test
    public void closedGateStoresAndShowsNothingAndStopAsksForReschedule() throws Exception {
        prefs.edit().putLong(WATERMARK, 1L).commit();
        // With the gate closed, nothing is posted and the watermark stays at 1.
        notify(false, alert(2, "unread", "high", "temperature"));
        assertEquals(0, posted.size());
        assertEquals(1L, prefs.getAll().get(WATERMARK));
        // onStopJob returns true to ask JobScheduler for a reschedule, and it sets the flag that
        // DispatchTask's gate reads.
        assertTrue(service.onStopJob(null));
        assertTrue(service.stopped);
    }

    @Test
    public void withoutThePermissionTheWatermarkMovesAndNothingIsPosted() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        prefs.edit().putLong(WATERMARK, 1L).commit();
        notify(true, alert(2, "unread", "high", "temperature"));
        assertEquals(0, posted.size());
        // The watermark still moves to 2 even though nothing could be shown, so later runs treat
        // alert 2 as handled.
        assertEquals(2L, prefs.getAll().get(WATERMARK));
    }
}
