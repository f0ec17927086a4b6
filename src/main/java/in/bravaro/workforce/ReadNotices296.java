/*
 * Posts notifications, one per key, and cancels them when the signed-in owner changes or is reset.
 */
package in.bravaro.workforce;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

final class ReadNotices296 {
    /**
     * Every notification posted here shares this id, so the key tag alone tells them apart, and
     * posting a key again replaces that notification.
     */
    private static final int ID = 296;

    private ReadNotices296() {}

    static void post(Context context, String key, Notification.Builder builder) {
        context.getSystemService(NotificationManager.class).notify(key, ID, builder.build());
    }

    /**
     * Cancels only when the owner differs from the stored one, counting a missing stored owner as
     * different; owner must not be null.
     */
    static synchronized void owner(Context context, String owner) {
        SharedPreferences state = preferences(context);
        if (owner.equals(state.getString("owner", null))) return;
        context.getSystemService(NotificationManager.class).cancelAll();
        state.edit().putString("owner", owner).apply();
    }

    static synchronized void reset(Context context) {
        // With the owner removed, the next owner call always sees a change and cancels again.
        preferences(context).edit().remove("owner").apply();
        context.getSystemService(NotificationManager.class).cancelAll();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("read_notices296", Context.MODE_PRIVATE);
    }
}
