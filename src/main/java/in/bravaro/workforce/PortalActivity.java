/*
 * The portal screen, opened on the notices or chat page from a notification; each loaded page hands
 * the session to WorkforcePush.bind.
 */
package in.bravaro.workforce;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Page choice comes from the boolean extras of the intent that started the screen or last reached
 * it.
 */
public final class PortalActivity extends Activity {
    private static final String PORTAL = "https://portal.example/mobile-v238/";
    private WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after each finished load, so the session is re-read and bound again on
                // every page; the read is null while the store holds no portal cookie.
                WorkforcePush.bind(PortalActivity.this, NativeCookies300.read());
            }
        });
        setContentView(web);
        open(getIntent());
        // Asked only on first creation, not on recreation, and only on Android 13 and later, where
        // posting notifications needs a runtime grant.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {"android.permission.POST_NOTIFICATIONS"}, 1);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // So that getIntent returns this newest intent, not the one that launched the screen.
        setIntent(intent);
        open(intent);
    }

    private void open(Intent intent) {
        // Notices wins when both extras are set; with neither, the portal's start page loads.
        if (intent.getBooleanExtra("notices", false)) web.loadUrl(PORTAL + "notices.php");
        else if (intent.getBooleanExtra("chat", false)) web.loadUrl(PORTAL + "chat.php");
        else web.loadUrl(PORTAL);
    }
}
