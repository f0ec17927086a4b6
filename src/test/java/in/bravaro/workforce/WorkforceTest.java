package in.bravaro.workforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import portal.PortalStandIn;

@RunWith(RobolectricTestRunner.class)
public class WorkforceTest {
    private static final String PORTAL = "https://portal.example/mobile-v238/";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private PortalStandIn portal;

    @Before
    public void setUp() throws Exception {
        // Statics outlive a test.
        ReflectionHelpers.setStaticField(FirebaseApp.class, "instance", null);
        // Zeroed so that fetch timing from one test can't hold back fetches in the next.
        ReflectionHelpers.setStaticField(WorkforceNoticeJob300.class, "checked", 0L);
        // Granted so that notifications can post on Android 13 and later, and so the portal screen
        // skips its permission request.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // start also points the portal host at this server's new port.
        portal = PortalStandIn.start();
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    private String signIn(String name) {
        String cookie = portal.signIn(name);
        CookieManager.getInstance().setCookie(PORTAL, cookie);
        return cookie;
    }

    /** Waits for the work on a class's WORK executor and the work that it queues. */
    private static void drain(Class<?> owner) throws Exception {
        ExecutorService work = ReflectionHelpers.getStaticField(owner, "WORK");
        // Each empty task finishes only after the work queued ahead of it, given that tasks run in
        // order; the second also covers work that the first round queued.
        work.submit(() -> {}).get();
        work.submit(() -> {}).get();
    }

    private void sync() throws Exception {
        // Calls onStartJob directly, with null parameters, instead of going through the scheduler.
        Robolectric.buildService(WorkforceNoticeJob300.class).create().get().onStartJob(null);
        drain(WorkforceNoticeJob300.class);
    }

    private int shown() {
        return notifications.getActiveNotifications().length;
    }

    @Test
    public void scheduledSyncPostsUnseenNoticesAfterTheFirst() throws Exception {
        signIn("asha");
        portal.notice("asha", "notice:1", "Roster", "Old");
        // notice:1 predates the first sync, so nothing shows; of the two notices added after it,
        // only enquiry:2 is posted, tagged by its key.
        sync();
        assertEquals(0, shown());
        portal.notice("asha", "enquiry:2", "Leave", "Approved");
        portal.notice("asha", "memo:3", "Memo", "Not a notice key");
        sync();
        assertEquals(1, shown());
        assertEquals("enquiry:2", notifications.getActiveNotifications()[0].getTag());
        Notification notice = notifications.getActiveNotifications()[0].getNotification();
        assertEquals("Leave|Approved", notice.extras.getString(Notification.EXTRA_TITLE) + "|" + notice.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf(notice.contentIntent).getSavedIntent().getBooleanExtra("notices", false));
    }

    @Test
    public void noticesPushFetchesAtMostOncePer25Seconds() throws Exception {
        signIn("asha");
        sync();
        WorkforcePush push = Robolectric.buildService(WorkforcePush.class).create().get();
        // Pushes come at 0 s, 24 s and 26 s: the second falls within 25 s of the first and fetches
        // nothing, so the third, 26 s after the first, shows notices 1 and 2 at once.
        int[] waits = {0, 24, 2}, shown = {1, 1, 3};
        for (int step = 0; step < 3; step++) {
            portal.notice("asha", "notice:" + step, "Shift", "Moved");
            ShadowSystemClock.advanceBy(Duration.ofSeconds(waits[step]));
            push.onMessageReceived(new RemoteMessage(Map.of("vision", "notices")));
            drain(WorkforceNoticeJob300.class);
            assertEquals(shown[step], shown());
        }
    }

    @Test
    public void chatPushPostsFixedNotificationForNumericEvent() {
        WorkforcePush push = Robolectric.buildService(WorkforcePush.class).create().get();
        // A non-numeric event gives no notification; "42" gives one tagged chat:42.
        push.onMessageReceived(new RemoteMessage(Map.of("vision", "chat", "event", "4x")));
        assertEquals(0, shown());
        push.onMessageReceived(new RemoteMessage(Map.of("vision", "chat", "event", "42")));
        assertEquals("chat:42", notifications.getActiveNotifications()[0].getTag());
        assertEquals("VIIT Chat", notifications.getActiveNotifications()[0].getNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void loadedPageRegistersTokenOnlyForMatchingApplication() throws Exception {
        signIn("asha");
        WebView web = (WebView) shadowOf(Robolectric.buildActivity(PortalActivity.class).setup().get()).getContentView();
        shadowOf(web).getWebViewClient().onPageFinished(web, PORTAL);
        drain(WorkforcePush.class);
        String[] token = new String[1];
        // The stub Task calls the listener at once, so token[0] is set before the assert.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(value -> token[0] = value);
        assertEquals(token[0], portal.token("asha"));
        assertTrue(app.getSharedPreferences("push_config", 0).getString("options", "").contains(portal.applicationId));
        // From here the portal names a different Firebase app from the one already set up, so
        // binding ravi registers no token.
        portal.applicationId = "1:239:android:0ther";
        WorkforcePush.bind(app, signIn("ravi"));
        drain(WorkforcePush.class);
        assertNull(portal.token("ravi"));
    }

    @Test
    public void newOwnerOrSignInRequiredClearsNotifications() throws Exception {
        signIn("asha");
        sync();
        portal.notice("asha", "notice:1", "Pay", "Slip ready");
        sync();
        // A repeat sync must not add a second copy of notice:1.
        sync();
        assertEquals(1, shown());
        signIn("ravi");
        // The owner change to ravi clears asha's notification.
        sync();
        assertEquals(0, shown());
        portal.notice("ravi", "notice:2", "Pay", "Slip ready");
        sync();
        assertEquals(1, shown());
        CookieManager.getInstance().setCookie(PORTAL, NativeCookies300.SIGN_IN + "=expired");
        sync();
        assertEquals(0, shown());
    }

    @Test
    public void cookiesThePortalSetsReachTheSharedStore() throws Exception {
        String cookie = portal.signIn("asha");
        WorkforcePush.call(PORTAL + "workforce-notices-v300.php", cookie, null);
        assertEquals(cookie, NativeCookies300.read());
        assertEquals(cookie, CookieManager.getInstance().getCookie(PORTAL + "notices.php"));
        // The value after the sign-in name is found among the other cookies; with no sign-in
        // cookie, the token is empty.
        assertEquals(cookie.substring(cookie.indexOf('=') + 1), NativeCookies300.ownerToken("theme=dark; " + cookie));
        assertEquals("", NativeCookies300.ownerToken("theme=dark"));
    }

    @Test
    public void portalScreenOpensNoticesThenChat() {
        var screen = Robolectric.buildActivity(PortalActivity.class,
                new Intent(app, PortalActivity.class).putExtra("notices", true)).setup();
        WebView web = (WebView) shadowOf(screen.get()).getContentView();
        assertEquals(PORTAL + "notices.php", shadowOf(web).getLastLoadedUrl());
        screen.newIntent(new Intent(app, PortalActivity.class).putExtra("chat", true));
        assertEquals(PORTAL + "chat.php", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void appStartSchedulesSyncAndRestoresFirebase() {
        // Pending from the app's own startup under Robolectric; 900000 ms is a 15-minute interval.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(300);
        assertEquals(900000L, job.getIntervalMillis());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        assertTrue(job.isPersisted());
        // Android's org.json accepts these unquoted keys and single quotes.
        app.getSharedPreferences("push_config", 0).edit().putString("options",
                "{applicationId:'1:5:android:a',apiKey:'k',projectId:'p',senderId:'5'}").commit();
        // setUp cleared FirebaseApp, so a second onCreate restores it from the stored options.
        app.onCreate();
        assertEquals("1:5:android:a", FirebaseApp.getInstance().getOptions().getApplicationId());
    }
}
