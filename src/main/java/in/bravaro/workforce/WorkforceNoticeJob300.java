/*
 * Polls the server for workforce notices and raises a notification for each notice or enquiry key
 * not yet seen by the current owner. Both the periodic job and on-demand check funnel into fetch
 * on one shared single-thread executor, so fetches never overlap. Seen keys and a per-owner ready
 * flag persist in the notice_sync300 preferences. The first successful sync for an owner only
 * records keys.
 */
package in.bravaro.workforce;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WorkforceNoticeJob300 extends JobService {
    /**
     * Shared by check and onStartJob, so at most one fetch runs at a time and later requests queue
     * behind it.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    private static long checked;

    /**
     * Registers job id 300 to run every 15 minutes on any network and to persist across reboots;
     * scheduling the same id again replaces the earlier job.
     */
    static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) return;
        scheduler.schedule(new JobInfo.Builder(300, new ComponentName(context, WorkforceNoticeJob300.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15L * 60L * 1000L)
                .setPersisted(true)
                .build());
    }

    static synchronized void check(Context context) {
        long now = SystemClock.elapsedRealtime();
        // Throttles on-demand fetches to one per 25 seconds: after a check accepted at 100000 ms,
        // one at 110000 ms is dropped (10000 < 25000) and one at 126000 ms runs.
        if (checked > 0 && now - checked < 25000) return;
        checked = now;
        WORK.execute(() -> fetch(context.getApplicationContext()));
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        WORK.execute(() -> {
            fetch(getApplicationContext());
            jobFinished(parameters, false);
        });
        // True tells the system the work continues on WORK; jobFinished there ends it without
        // asking for a retry.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) { return true; }

    private static void fetch(Context context) {
        try {
            // The owner token is read before the request and compared again after it, so a
            // sign-out or account switch during the call discards the response.
            String cookie = NativeCookies300.read();
            String user = NativeCookies300.ownerToken(cookie);
            if (user.isEmpty()) return;
            JSONObject result = WorkforcePush.call("https://portal.example/mobile-v238/workforce-notices-v300.php", cookie, null);
            if (!user.equals(NativeCookies300.ownerToken(NativeCookies300.read()))) return;
            String owner = result.getString("owner");
            ReadNotices296.owner(context, owner);
            SharedPreferences state = context.getSharedPreferences("notice_sync300", Context.MODE_PRIVATE);
            Set<String> seen = new HashSet<>(state.getStringSet(owner, Collections.emptySet()));
            boolean initialized = state.getBoolean(owner + ":ready", false);
            JSONArray items = result.getJSONArray("items");
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel("vision_messages", "VIIT notifications", NotificationManager.IMPORTANCE_HIGH));
            // Walks from the last item to the first, and marks every valid key seen whether or not
            // a notification was allowed.
            for (int index = items.length() - 1; index >= 0; index--) {
                JSONObject item = items.getJSONObject(index);
                String key = item.getString("key");
                if (!key.matches("(?:notice|enquiry):[0-9]{1,18}")) continue;
                // The first sync for an owner only records keys; later syncs notify for unseen ones.
                if (initialized && !seen.contains(key)
                        && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED)) {
                    Intent launch = new Intent(context, PortalActivity.class).setAction("viit.notice." + key)
                            .putExtra("notices", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The request code is the key's hash with the sign bit cleared, so it is never
                    // negative; a hash of -5 gives 2147483643.
                    PendingIntent pending = PendingIntent.getActivity(context, key.hashCode() & Integer.MAX_VALUE, launch,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    ReadNotices296.post(context, key, new Notification.Builder(context, "vision_messages")
                            .setSmallIcon(android.R.drawable.ic_dialog_info)
                            .setContentTitle(item.optString("title", "VIIT notification"))
                            .setContentText(item.optString("body", ""))
                            .setStyle(new Notification.BigTextStyle().bigText(item.optString("body", "")))
                            .setVisibility(Notification.VISIBILITY_PRIVATE)
                            .setContentIntent(pending));
                }
                seen.add(key);
            }
            // Bounds the stored set: past 2000 keys it is rebuilt from only this response's keys,
            // including ones the pattern check skipped.
            if (seen.size() > 2000) {
                seen.clear();
                for (int index = 0; index < items.length(); index++) seen.add(items.getJSONObject(index).getString("key"));
            }
            // The ready flag is written only after a full pass, so an exception mid-loop leaves
            // the first-sync state unchanged.
            state.edit().putStringSet(owner, seen).putBoolean(owner + ":ready", true).apply();
        } catch (SecurityException e) {
            // A 401 or 403 from WorkforcePush.call arrives as SecurityException and goes to
            // ReadNotices296.reset; any other failure is dropped until the next run.
            ReadNotices296.reset(context);
        } catch (Exception ignored) {}
    }
}
