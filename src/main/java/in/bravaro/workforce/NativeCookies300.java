/*
 * The portal session, kept in the WebView's cookie store that the portal screen and the background
 * calls share.
 */
package in.bravaro.workforce;

import android.webkit.CookieManager;

import java.util.List;
import java.util.Map;

public final class NativeCookies300 {
    /** The portal's sign-in cookie; its value identifies the signed-in owner. */
    public static final String SIGN_IN = "viit_session";
    private static final String PORTAL = "https://portal.example/";

    private NativeCookies300() {}

    static String read() {
        return CookieManager.getInstance().getCookie(PORTAL);
    }

    static String ownerToken(String cookie) {
        if (cookie == null) return "";
        for (String pair : cookie.split(";")) {
            String[] parts = pair.trim().split("=", 2);
            if (parts.length == 2 && parts[0].equals(SIGN_IN)) return parts[1];
        }
        return "";
    }

    static void apply(Map<String, List<String>> headers) {
        CookieManager manager = CookieManager.getInstance();
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
            for (String value : header.getValue()) manager.setCookie(PORTAL, value);
        }
        manager.flush();
    }
}
