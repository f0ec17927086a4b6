/*
 * Stand-in for the portal's server, out of reach here: on 127.0.0.1, with its own accounts,
 * sessions, notices and push tokens. start points https://portal.example/ at it, JVM-wide.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import in.bravaro.workforce.NativeCookies300;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PortalStandIn {
    private static final String PORT = "portal.example.port";
    /** The Firebase app that the push configuration names. */
    public volatile String applicationId = "1:238:android:5e1f0c7a";
    private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    private final Map<String, Integer> accounts = new HashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, String> csrf = new HashMap<>();
    private final Map<Integer, List<JSONObject>> notices = new HashMap<>();
    private final Map<Integer, String> tokens = new HashMap<>();

    private PortalStandIn() throws IOException {
        server.createContext("/mobile-v238/workforce-notices-v300.php", this::answer);
        server.createContext("/mobile-v238/workforce-v249.php", this::answer);
    }

    public static PortalStandIn start() throws IOException {
        PortalStandIn portal = new PortalStandIn();
        portal.server.start();
        System.setProperty(PORT, Integer.toString(portal.server.getAddress().getPort()));
        synchronized (System.class) {
            if (System.getProperty(PORT + ".installed") != null) return portal;
            URL jdkHttps = new URL("https://jdk.default/");
            URLStreamHandler local = new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!"portal.example".equals(url.getHost())) return new URL(jdkHttps, url.toExternalForm()).openConnection();
                    return new URL("http", "127.0.0.1", Integer.getInteger(PORT), url.getFile()).openConnection();
                }
            };
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? local : null);
            System.setProperty(PORT + ".installed", "true");
        }
        return portal;
    }

    public void stop() {
        server.stop(0);
    }

    /** Signs the account in, making it on first use, and gives its sign-in cookie. */
    public synchronized String signIn(String name) {
        String session = UUID.randomUUID().toString();
        sessions.put(session, accounts.computeIfAbsent(name, key -> accounts.size() + 101));
        csrf.put(session, UUID.randomUUID().toString());
        return NativeCookies300.SIGN_IN + "=" + session;
    }

    /** Adds a notice for the named account, ahead of its earlier ones. */
    public synchronized void notice(String name, String key, String title, String body) throws JSONException {
        notices.computeIfAbsent(accounts.get(name), account -> new ArrayList<>())
                .add(0, new JSONObject().put("key", key).put("title", title).put("body", body));
    }

    public synchronized String token(String name) {
        return tokens.get(accounts.get(name));
    }

    private void answer(HttpExchange exchange) throws IOException {
        Matcher cookie = Pattern.compile("\\b" + NativeCookies300.SIGN_IN + "=([^;]*)")
                .matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
        String session = cookie.find() ? cookie.group(1) : null;
        Map<String, String> query = fields(exchange.getRequestURI().getRawQuery());
        Map<String, String> form = fields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject body = new JSONObject();
        int status = 200;
        try {
            synchronized (this) {
                Integer account = sessions.get(session);
                // A signed-in session is renewed on each call it makes.
                if (account != null) exchange.getResponseHeaders().add("Set-Cookie", cookie.group() + "; Path=/; Max-Age=2592000; Secure");
                if (exchange.getRequestURI().getPath().endsWith("notices-v300.php")) {
                    if (account == null) status = 401;
                    else body.put("owner", "user:" + account).put("items", new JSONArray(notices.getOrDefault(account, List.of())));
                } else if ("POST".equals(exchange.getRequestMethod())) {
                    if (account == null || !csrf.get(session).equals(form.get("_csrf_token")) || !form.containsKey("token")) status = 403;
                    else {
                        tokens.put(account, form.get("token"));
                        body.put("ok", true);
                    }
                } else if ("1".equals(query.get("bind"))) {
                    if (account == null) status = 401;
                    else body.put("ok", true).put("account_id", account).put("csrf", csrf.get(session));
                } else {
                    body.put("config", new JSONObject().put("applicationId", applicationId).put("apiKey", "portal-example-key")
                            .put("projectId", "portal-example").put("senderId", "238"));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, status == 200 ? bytes.length : -1);
        if (status == 200) exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static Map<String, String> fields(String encoded) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : String.valueOf(encoded).split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) fields.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return fields;
    }
}
