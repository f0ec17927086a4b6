/*
 * Receives push messages and performs the HTTP requests the notice code also uses. call sends one
 * request with an optional cookie and form body and returns the parsed JSON. bind loads the push
 * configuration and checks it against the running Firebase app. It then registers the device token
 * under the signed-in session. onMessageReceived turns a notices message into a throttled
 * WorkforceNoticeJob300 check and a chat message into a generic notification.
 */
package in.bravaro.workforce;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class WorkforcePush extends FirebaseMessagingService {
    private static final String API = "https://portal.example/mobile-v238/workforce-v249.php?package=in.viit.branch";
    /**
     * Serializes bind's network work, including the token callback, which is moved back onto it.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();

    static JSONObject call(String endpoint, String cookie, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            // Redirects are not followed, so any 3xx status falls through to the Request failed
            // error.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "VIITBranchAndroid/335");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(7000);
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Response cookies are stored before the status check, so even a 401 or 403 reply
            // updates them; requests sent without a cookie never store any.
            if (cookie != null && !cookie.isEmpty()) NativeCookies300.apply(connection.getHeaderFields());
            // SecurityException is the sign-in signal that WorkforceNoticeJob300.fetch catches
            // separately.
            if (status == 401 || status == 403) throw new SecurityException("Sign-in required");
            if (status != 200) throw new IOException("Request failed");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Caps the body at 1,000,000 bytes before each write: with 998000 bytes held,
                    // a 4096-byte read throws.
                    if (output.size() + read > 1000000) throw new IOException("Response too large");
                    output.write(buffer, 0, read);
                }
                // A body that is not a JSON object makes the constructor throw, which callers
                // treat like any other failure.
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally {
            connection.disconnect();
        }
    }

    static void bind(Context context, String cookie) {
        Context application = context.getApplicationContext();
        if (cookie == null || cookie.isEmpty()) return;
        WORK.execute(() -> {
            try {
                // The configuration request goes out without a cookie; a reply lacking a config
                // object ends the bind.
                JSONObject configuration = call(API, null, null).optJSONObject("config");
                if (configuration == null) return;
                WorkforceApp.initialize(application, configuration);
                // Nothing is stored or registered unless the default Firebase app's application id
                // matches the id the server sent.
                if (!FirebaseApp.getInstance().getOptions().getApplicationId().equals(configuration.getString("applicationId"))) return;
                application.getSharedPreferences("push_config", Context.MODE_PRIVATE)
                        .edit().putString("options", configuration.toString()).apply();
                // The success listener hands the work back to WORK so the network calls leave the
                // listener's thread.
                FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> WORK.execute(() -> {
                    try {
                        // Before and after the bind request, the owner of the cookie passed to
                        // bind must still match the current cookie, so a session change abandons
                        // registration.
                        if (!NativeCookies300.ownerToken(cookie).equals(NativeCookies300.ownerToken(NativeCookies300.read()))) return;
                        JSONObject session = call(API + "&bind=1", cookie, null);
                        if (!session.optBoolean("ok") || !NativeCookies300.ownerToken(cookie).equals(NativeCookies300.ownerToken(NativeCookies300.read()))) return;
                        ReadNotices296.owner(application, "user:" + session.optInt("account_id"));
                        // Cookies are read afresh because the bind request may have replaced them;
                        // the token and CSRF value are URL-encoded into the form body.
                        call(API, NativeCookies300.read(), "token=" + URLEncoder.encode(token, "UTF-8") + "&_csrf_token="
                                + URLEncoder.encode(session.getString("csrf"), "UTF-8"));
                    } catch (Exception ignored) {}
                }));
            } catch (Exception ignored) {}
        });
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Notice pushes carry no content of their own; they only trigger a throttled fetch.
        if ("notices".equals(message.getData().get("vision"))) {
            WorkforceNoticeJob300.check(this);
            return;
        }
        if (!"chat".equals(message.getData().get("vision"))) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) return;
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("viit_chat", "VIIT Chat", NotificationManager.IMPORTANCE_HIGH));
        String event = message.getData().get("event");
        // Only an event of 1 to 18 digits is accepted; it forms the chat key used for the action,
        // the request code and ReadNotices296.post.
        if (event == null || !event.matches("[0-9]{1,18}")) return;
        String key = "chat:" + event;
        Intent intent = new Intent(this, PortalActivity.class)
                .setAction("viit.notice." + key).putExtra("chat", true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pending = PendingIntent.getActivity(this, key.hashCode() & Integer.MAX_VALUE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The text is fixed, so no chat content appears, and auto-cancel is off, leaving the
        // notification in place after a tap.
        ReadNotices296.post(this, key, new Notification.Builder(this, "viit_chat")
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle("VIIT Chat")
                .setContentText("New chat activity. Open VIIT to view.")
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setContentIntent(pending)
                .setAutoCancel(false));
    }
}
