// Stand-in for the purchase-check server (api/get_purchase.php and api/google_purchase.php) on
// 127.0.0.1. It holds no purchases, so it refuses every check, naming what it was asked about.
// The app's net/ tasks reach it when the system property billing.server is set to getUrl().
package stubs.billing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class PurchaseServer {
    private final HttpServer server;
    /** The bodies of the requests received, in order. */
    public final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<JSONObject>());

    public PurchaseServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String reply;
        try {
            JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            requests.add(req);
            JSONObject answer = new JSONObject().put("success", false);
            if (ex.getRequestURI().getPath().endsWith("/google_purchase.php")) {
                JSONObject receipt = new JSONObject(req.getString("receipt_data"));
                answer.put("error", new JSONObject().put("code", 101).put("description", "No payment on record for order "
                        + receipt.optString("orderId") + " (" + receipt.optString("productId") + ") of " + req.optString("user_id")));
            } else if (!ex.getRequestURI().getPath().endsWith("/get_purchase.php")) {
                status = 404;
            }
            reply = answer.toString();
        } catch (Exception e) {
            status = 400;
            reply = "{\"success\":false}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
