/*
 * run casts owner and argument to the types its id expects, so pairing the wrong objects with an
 * id throws ClassCastException on the worker thread. Both paths read the token, the cached user
 * and the base URL from Flutter's preferences file, and they go to the network only when
 * signedInUserId is positive. pollAlerts always ends with jobFinished. sendToken posts JSON and
 * discards the answer.
 */
package tasks;

import android.app.job.JobParameters;
import android.content.Context;
import android.content.SharedPreferences;

import com.sytelio.smartcontrol.AlertPollingJobService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The backend work that the services start on a thread of their own. Id 9, from
 * AlertPollingJobService.onStartJob: fetch the signed-in user's alerts and hand them to
 * notifyNewAlerts. Id 10, from SmartControlMessagingService.onNewToken: send the new push token.
 * Both read the Flutter side's settings: the access token, the cached user and the backend's base
 * URL.
 */
public final class DispatchTask implements Runnable {
    /**
     * This selects the branch in run. For 9, owner is the job service and argument its
     * JobParameters; for 10, owner is a Context and argument the token string.
     */
    private final int id;
    private final Object owner;
    private final Object argument;

    public DispatchTask(int id, Object owner, Object argument) {
        this.id = id;
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public void run() {
        // Any id other than 9 or 10 does nothing.
        switch (id) {
            case 9:
                pollAlerts((AlertPollingJobService) owner, (JobParameters) argument);
                break;
            case 10:
                sendToken((Context) owner, (String) argument);
                break;
        }
    }

    private static void pollAlerts(AlertPollingJobService service, JobParameters params) {
        try {
            SharedPreferences prefs = flutterPrefs(service);
            int userId = signedInUserId(prefs);
            // A userId of 0 means there is no token or no usable id, and the job then finishes
            // without a request.
            if (userId > 0) {
                HttpURLConnection connection = open(prefs, "/alerts");
                String body;
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        connection.getInputStream(), StandardCharsets.UTF_8))) {
                    // A status of 400 or above makes getInputStream throw, for example a 401 for
                    // an unknown token, so the code lands in the catch and never parses an error
                    // body.
                    body = reader.lines().collect(Collectors.joining("\n"));
                }
                // The lambda reads service.stopped when notifyNewAlerts calls it, not now, so an
                // onStopJob that arrives mid-run closes the gate.
                service.notifyNewAlerts(prefs, userId, new JSONArray(body), () -> !service.stopped);
            }
        } catch (Exception ignored) {
            // A failed request or a body that isn't an array changes nothing, so the next run
            // tries again.
        } finally {
            // Because wantsReschedule is false, this run is not retried early, whether it
            // succeeded or failed.
            service.jobFinished(params, false);
        }
    }

    private static void sendToken(Context context, String token) {
        SharedPreferences prefs = flutterPrefs(context);
        // Without a signed-in user, no connection is opened.
        if (signedInUserId(prefs) <= 0) return;
        try {
            HttpURLConnection connection = open(prefs, "/fcm-token");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new JSONObject().put("fcm_token", token).toString()
                        .getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode makes the request go out and waits for the answer. Its value is
            // ignored.
            connection.getResponseCode();
        } catch (Exception ignored) {
            // A token that can't be sent now waits for the next onNewToken.
        }
    }

    /**
     * This is the file that Flutter's shared_preferences plugin uses on Android, and its keys
     * carry the flutter. prefix.
     */
    private static SharedPreferences flutterPrefs(Context context) {
        return context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    }

    /** The cached user's id ("user_id", else "id") with a non-blank access token, else 0. */
    private static int signedInUserId(SharedPreferences prefs) {
        // A blank or missing token gives 0 before the cached user is parsed.
        if (StringsKt.isBlank(prefs.getString("flutter.access_token", ""))) return 0;
        try {
            JSONObject user = new JSONObject(prefs.getString("flutter.cached_user", "{}"));
            // user_id wins over id. For example, {"id":7} gives 7, and {} gives 0.
            return user.optInt("user_id", user.optInt("id", 0));
        } catch (Exception e) {
            return 0;
        }
    }

    /** A request to {base}{path} that carries the access token. */
    private static HttpURLConnection open(SharedPreferences prefs, String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                prefs.getString("flutter.api_base_url", "") + path).openConnection();
        connection.setRequestProperty(
                "Authorization", "Bearer " + prefs.getString("flutter.access_token", ""));
        return connection;
    }
}
