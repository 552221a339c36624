/*
 * Tests SmartControlMessagingService for the signed-in user 7. push builds a RemoteMessage from
 * key-value pairs and calls onMessageReceived directly. The tests fix which pushes are dropped,
 * where the title and body come from, and how the watermark flutter.last_alert_id_7 blocks repeats
 * whether it is stored as an int, a long or a string. They also check that onNewToken reaches a
 * local AlertsBackend.
 */
package com.sytelio.smartcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;

import backend.AlertsBackend;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmartControlMessagingServiceTest extends SignedInTest {
    private final SmartControlMessagingService service =
            Robolectric.buildService(SmartControlMessagingService.class).create().get();

    /** A push message from its keys and values. */
    private void push(String... entries) {
        Bundle bundle = new Bundle();
        // Entries go in pairs, so an odd count throws ArrayIndexOutOfBoundsException on the last
        // key.
        for (int i = 0; i < entries.length; i += 2) bundle.putString(entries[i], entries[i + 1]);
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    private static CharSequence text(Notification notification, String key) {
        return notification.extras.getCharSequence(key);
    }

    @Test
    public void pushForTheSignedInUserPostsItsAlert() {
        push("recipient_user_id", "7", "alert_id", "12",
                "gcm.n.e", "1", "gcm.n.title", "Tank", "gcm.n.body", "Low level");
        // The notification id is the alert id.
        Notification notification = posted.getNotification(12);
        assertEquals("Tank", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Low level", text(notification, Notification.EXTRA_TEXT));
        // Tapping the notification opens MainActivity with open_screen set to alerts.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("alerts", tap.getStringExtra("open_screen"));
    }

    @Test
    public void pushIsDroppedForAnyoneButTheSignedInUser() {
        // Each of these is dropped: a push with no recipient, a recipient that isn't a number,
        // another user, and then the right user after the token is blanked.
        push("alert_id", "12");
        push("recipient_user_id", "seven", "alert_id", "13");
        push("recipient_user_id", "8", "alert_id", "14");
        prefs.edit().putString("flutter.access_token", " ").commit();
        push("recipient_user_id", "7", "alert_id", "15");
        assertEquals(0, posted.size());
    }

    @Test
    public void textsComeFromTheNotificationThenTheDataThenFixedTexts() {
        // The notification part's title beats the data title, and because the part has no body,
        // the data body is used.
        push("recipient_user_id", "7", "alert_id", "1", "title", "Data title", "body", "Data body",
                "gcm.n.e", "1", "gcm.n.title", "Part title");
        push("recipient_user_id", "7", "alert_id", "2");
        assertEquals("Part title", text(posted.getNotification(1), Notification.EXTRA_TITLE));
        assertEquals("Data body", text(posted.getNotification(1), Notification.EXTRA_TEXT));
        // A push with neither source falls back to fixed texts.
        assertEquals("تنبيه Smart Control", text(posted.getNotification(2), Notification.EXTRA_TITLE));
        assertEquals("يوجد تنبيه جديد يحتاج إلى المراجعة.",
                text(posted.getNotification(2), Notification.EXTRA_TEXT));
    }

    @Test
    public void alertsAtOrBelowTheWatermarkAreNotPostedAgain() {
        // Reading the cached user under "id" and an int watermark of 20 must both work.
        prefs.edit().putString("flutter.cached_user", "{\"id\":7}")
                .putInt("flutter.last_alert_id_7", 20).commit();
        push("recipient_user_id", "7", "alert_id", "20");
        push("recipient_user_id", "7", "alert_id", "21");
        assertNull(posted.getNotification(20));
        // Alert 20 is not above 20, so it is skipped. Alert 21 is posted and stored back as a
        // long.
        assertEquals(21L, prefs.getAll().get("flutter.last_alert_id_7"));
        push("recipient_user_id", "7");
        // A push without alert_id is still posted, making two notifications, but the watermark
        // stays at 21.
        assertEquals(2, posted.size());
        assertEquals(21L, prefs.getAll().get("flutter.last_alert_id_7"));

        // A string watermark of 30 blocks alert 25.
        prefs.edit().putString("flutter.last_alert_id_7", "30").commit();
        push("recipient_user_id", "7", "alert_id", "25");
        assertNull(posted.getNotification(25));
    }

    @Test
    public void withoutThePermissionNothingIsPostedAndTheWatermarkStays() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        prefs.edit().putLong("flutter.last_alert_id_7", 5L).commit();
        push("recipient_user_id", "7", "alert_id", "6");
        assertEquals(0, posted.size());
        // Unlike the polling job, the push path leaves the watermark at 5 when the permission is
        // denied.
        assertEquals(5L, prefs.getAll().get("flutter.last_alert_id_7"));
    }

    @Test
    public void newTokenReachesTheBackendForTheSignedInUser() throws Exception {
        AlertsBackend backend = new AlertsBackend(0);
        // An empty alert list makes token-7 a known user, which /fcm-token requires.
        backend.alerts.put("token-7", new JSONArray());
        prefs.edit().putString("flutter.api_base_url", backend.baseUrl()).commit();
        service.onNewToken("push-1");
        // DispatchTask sends on another thread, so this waits up to about 5 s.
        for (int i = 0; i < 100 && !backend.pushTokens.containsKey("token-7"); i++) Thread.sleep(50);
        backend.stop();
        assertEquals("push-1", backend.pushTokens.get("token-7"));
    }
}
