// Stand-in for the Twitter API on 127.0.0.1: OAuth 1.0a request token, authorize (redirects to the
// callback), access token, account/verify_credentials and statuses/home_timeline, serving the
// tweets the run gives it. Signatures are not checked; tokens are.
package stubs.twitter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterServer {
    private final HttpServer server;
    private final String user;
    private final TreeMap<Long, String> tweets = new TreeMap<>();
    private final Map<String, String> callbacks = new HashMap<>();
    private final Map<String, String> verifiers = new HashMap<>();
    private final Set<String> accessTokens = new HashSet<>();
    private int next = 1;

    /** Signs in as the user with this name and screen name. */
    public TwitterServer(String name, String screenName) throws IOException {
        user = user(name, screenName);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds a tweet to the home timeline; ids grow with time, as Twitter's do. */
    public synchronized void tweet(String name, String screenName, String text, long time) {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long id = time * 1000 + next++ % 1000;
        // Tweets and users carry only id, with no id_str, and only a few of Twitter's fields.
        tweets.put(id, "{\"id\":" + id + ",\"created_at\":\"" + format.format(time) + "\",\"text\":" + quote(text)
                + ",\"user\":" + user(name, screenName) + "}");
    }

    private static String user(String name, String screenName) {
        return "{\"id\":" + Math.abs((long) screenName.hashCode()) + ",\"name\":" + quote(name) + ",\"screen_name\":" + quote(screenName) + "}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> params(String text, String regex) {
        Map<String, String> map = new HashMap<>();
        Matcher m = Pattern.compile(regex).matcher(text == null ? "" : text);
        while (m.find()) {
            map.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
        }
        return map;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> oauth = params(ex.getRequestHeaders().getFirst("Authorization"), "(\\w+)=\"([^\"]*)\"");
        Map<String, String> query = params(ex.getRequestURI().getRawQuery(), "([^&=]+)=([^&]*)");
        String path = ex.getRequestURI().getPath(), token = oauth.get("oauth_token"), body;
        int code = 200;
        if (path.equals("/oauth/request_token") && oauth.containsKey("oauth_callback")) {
            String t = "r" + next++;
            callbacks.put(t, oauth.get("oauth_callback"));
            body = "oauth_token=" + t + "&oauth_token_secret=s" + t + "&oauth_callback_confirmed=true";
        } else if (path.equals("/oauth/authorize") && callbacks.containsKey(query.get("oauth_token"))) {
            String t = query.get("oauth_token"), v = "v" + next++;
            verifiers.put(t, v);
            // Authorize redirects to the callback at once, where Twitter first asks the user to
            // sign in and grant access.
            ex.getResponseHeaders().add("Location", callbacks.remove(t) + "?oauth_token=" + t + "&oauth_verifier=" + v);
            code = 302;
            body = "";
        } else if (path.equals("/oauth/access_token") && token != null && token.startsWith("r")) {
            String t = "a" + next++;
            boolean ok = verifiers.containsKey(token) && verifiers.remove(token).equals(oauth.get("oauth_verifier"));
            if (ok) accessTokens.add(t);
            code = ok ? 200 : 401;
            // The answer holds no user_id or screen_name, which Twitter's access token response
            // includes.
            body = ok ? "oauth_token=" + t + "&oauth_token_secret=s" + t : "Invalid request token.";
        } else if (!accessTokens.contains(token)) {
            code = 401;
            body = "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}";
        } else if (path.equals("/1.1/account/verify_credentials.json")) {
            body = user;
        } else if (path.equals("/1.1/statuses/home_timeline.json")) {
            // Only count is read: since_id and max_id are ignored, and count is not capped at
            // Twitter's 200.
            int count = Integer.parseInt(query.getOrDefault("count", "20"));
            List<String> page = new ArrayList<>(tweets.descendingMap().values());
            body = "[" + String.join(",", page.subList(0, Math.min(count, page.size()))) + "]";
        } else {
            code = 404;
            body = "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", body.startsWith("{") || body.startsWith("[") ? "application/json" : "text/plain");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
