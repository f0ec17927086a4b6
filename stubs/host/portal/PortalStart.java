/*
 * The start: runs the app in Robolectric (which makes WorkforceApp from the manifest) against the
 * portal stand-in, and prints what PortalActivity loaded and the job that is scheduled.
 */
package portal;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.webkit.CookieManager;
import android.webkit.WebView;

import in.bravaro.workforce.PortalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PortalStart {
    @Test
    public void start() throws Exception {
        PortalStandIn portal = PortalStandIn.start();
        CookieManager.getInstance().setCookie("https://portal.example/", portal.signIn("asha"));
        PortalActivity activity = Robolectric.buildActivity(PortalActivity.class).setup().get();
        System.out.println("Screen loaded " + shadowOf((WebView) shadowOf(activity).getContentView()).getLastLoadedUrl());
        for (JobInfo job : activity.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            System.out.println("Job " + job.getId() + " scheduled every " + job.getIntervalMillis() / 60000
                    + " min, network type " + job.getNetworkType() + ", persisted " + job.isPersisted());
        }
        portal.stop();
    }
}
