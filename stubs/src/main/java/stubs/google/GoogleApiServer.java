// Stand-in for Google's REST API front end, the common part of the local Gmail and Tasks
// replacement servers: an HTTP server on 127.0.0.1 that accepts only the bearer token the run
// gives it and answers in JSON, with Google's error body for failures.
package stubs.google;

import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonErrorContainer;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class GoogleApiServer {
    private final HttpServer server;
    private final String token;

    protected GoogleApiServer(String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The root URL to give the client in place of https://www.googleapis.com/. */
    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Answers a GET on path (split at "/", without the leading empty part) with an object to send as JSON. */
    protected abstract Object answer(String[] path, Map<String, List<String>> query) throws HttpError;

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        Object body;
        try {
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                throw new HttpError(401, "Invalid Credentials");
            }
            String[] path = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring(1), "UTF-8").split("/");
            // Every HTTP method gets the same answer as a GET here, while the real APIs route by
            // method.
            body = answer(path, query(exchange.getRequestURI().getRawQuery()));
        } catch (HttpError e) {
            code = e.code;
            // The error body holds only code and message, without the errors list and status that
            // Google's error responses carry.
            GoogleJsonError error = new GoogleJsonError();
            error.setCode(e.code);
            error.setMessage(e.getMessage());
            GoogleJsonErrorContainer container = new GoogleJsonErrorContainer();
            container.setError(error);
            body = container;
        }
        byte[] bytes = JacksonFactory.getDefaultInstance().toByteArray(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The integer query parameter name, or def when the request has none (page tokens are offsets here). */
    protected static int intParam(Map<String, List<String>> query, String name, int def) {
        return query.containsKey(name) ? Integer.parseInt(query.get(name).get(0)) : def;
    }

    private static Map<String, List<String>> query(String raw) throws IOException {
        Map<String, List<String>> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.computeIfAbsent(kv[0], k -> new ArrayList<>())
                        .add(URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8.name()));
            }
        }
        return query;
    }

    public static class HttpError extends Exception {
        final int code;

        public HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
