/*
 * A base class for the service tests. Its @Before writes user 7's access token and cached user
 * into Flutter's preferences and grants POST_NOTIFICATIONS, so subclasses start signed in and deny
 * or edit from there.
 */
package com.sytelio.smartcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.SharedPreferences;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** User 7 is signed in on the Flutter side and has granted POST_NOTIFICATIONS. */
abstract class SignedInTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("FlutterSharedPreferences", 0);
    /**
     * Tests read posted notifications through this shadow.
     */
    final ShadowNotificationManager posted =
            shadowOf(app.getSystemService(NotificationManager.class));

    @Before
    public void signIn() {
        prefs.edit().putString("flutter.access_token", "token-7")
                .putString("flutter.cached_user", "{\"user_id\":7}").commit();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }
}
