/*
 * The application: restores Firebase from the stored push configuration and schedules job 300.
 */
package in.bravaro.workforce;

import android.app.Application;
import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import org.json.JSONException;
import org.json.JSONObject;

public final class WorkforceApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // With nothing stored, Firebase stays uninitialized; bad JSON or a missing field throws
        // JSONException, which is swallowed so startup goes on.
        String stored = getSharedPreferences("push_config", MODE_PRIVATE).getString("options", null);
        if (stored != null) {
            try {
                initialize(this, new JSONObject(stored));
            } catch (JSONException ignored) {}
        }
        // Scheduled on every start, whether or not Firebase came up.
        WorkforceNoticeJob300.schedule(this);
    }

    static synchronized void initialize(Context context, JSONObject configuration) throws JSONException {
        // Returns if any Firebase app exists, since initializing a second default app throws; the
        // lock keeps two callers from both passing this check, and missing fields throw before an
        // app is made.
        if (!FirebaseApp.getApps(context).isEmpty()) return;
        FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                .setApplicationId(configuration.getString("applicationId"))
                .setApiKey(configuration.getString("apiKey"))
                .setProjectId(configuration.getString("projectId"))
                .setGcmSenderId(configuration.getString("senderId"))
                .build());
    }
}
