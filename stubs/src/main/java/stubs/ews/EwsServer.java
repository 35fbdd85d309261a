// Stand-in for an Exchange server's EWS endpoint (POST /EWS/Exchange.asmx) on 127.0.0.1. It answers
// FindItem and GetItem on the inbox from the messages the run gives it, newest first, after a Basic
// user/password check (401 on a wrong one); other operations get a 500. The e-mail plugin reaches it
// with protocol Exchange, host getHost() and SSL off.
package stubs.ews;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EwsServer {
    private static final String TYPES = "http://schemas.microsoft.com/exchange/services/2006/types";
    private final HttpServer server;
    private final String authorization;
    private final List<String[]> messages = new ArrayList<>();

    public EwsServer(String user, String password) throws IOException {
        authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/EWS/Exchange.asmx", this::handle);
        server.start();
    }

    /** host:port, as the plugin's host setting takes it. */
    public String getHost() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Puts a message into the inbox. */
    public synchronized void addMessage(String senderName, String senderAddress, String subject, Date received, boolean read) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        messages.add(0, new String[] {"msg" + messages.size(), senderName, senderAddress, subject, iso.format(received), String.valueOf(read)});
        messages.sort((a, b) -> b[4].compareTo(a[4]));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String message(String[] m) {
        return "<t:Message><t:ItemId Id=\"" + m[0] + "\" ChangeKey=\"ck" + m[0] + "\"/><t:Subject>" + esc(m[3])
                + "</t:Subject><t:DateTimeReceived>" + m[4] + "</t:DateTimeReceived><t:Sender><t:Mailbox><t:Name>"
                + esc(m[1]) + "</t:Name><t:EmailAddress>" + esc(m[2]) + "</t:EmailAddress></t:Mailbox></t:Sender><t:IsRead>"
                + m[5] + "</t:IsRead></t:Message>";
    }

    private synchronized String answer(String request) {
        StringBuilder sb = new StringBuilder();
        if (request.contains("FindItem")) {
            Matcher max = Pattern.compile("MaxEntriesReturned=\"(\\d+)\"").matcher(request);
            int n = max.find() ? Math.min(Integer.parseInt(max.group(1)), messages.size()) : messages.size();
            // Paging always starts at the first message, and the folder, restriction and Offset of
            // the request are ignored; real EWS honours the IndexedPageItemView offset and the
            // folder it is asked for.
            for (String[] m : messages.subList(0, n)) sb.append(message(m));
            return "<m:FindItemResponse><m:ResponseMessages><m:FindItemResponseMessage ResponseClass=\"Success\">"
                    + "<m:ResponseCode>NoError</m:ResponseCode><m:RootFolder IndexedPagingOffset=\"" + n + "\" TotalItemsInView=\""
                    + messages.size() + "\" IncludesLastItemInRange=\"" + (n == messages.size()) + "\"><t:Items>" + sb
                    + "</t:Items></m:RootFolder></m:FindItemResponseMessage></m:ResponseMessages></m:FindItemResponse>";
        }
        if (!request.contains("GetItem")) return null;
        Matcher ids = Pattern.compile("ItemId Id=\"([^\"]+)\"").matcher(request);
        while (ids.find()) {
            for (String[] m : messages) {
                // An Id that matches no message gives no response message here; real EWS answers
                // every requested id, with an error response message for one it cannot find.
                if (m[0].equals(ids.group(1))) {
                    sb.append("<m:GetItemResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode><m:Items>")
                            .append(message(m)).append("</m:Items></m:GetItemResponseMessage>");
                }
            }
        }
        return "<m:GetItemResponse><m:ResponseMessages>" + sb + "</m:ResponseMessages></m:GetItemResponse>";
    }

    private void handle(HttpExchange ex) throws IOException {
        String request = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String body = null;
        int status = 401;
        if (!authorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"EWS\"");
        } else if ((body = answer(request)) == null) {
            status = 500;
        } else {
            status = 200;
            body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                    + "<s:Header><h:ServerVersionInfo MajorVersion=\"8\" MinorVersion=\"1\" MajorBuildNumber=\"240\" MinorBuildNumber=\"6\" xmlns:h=\""
                    + TYPES + "\"/></s:Header><s:Body xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\""
                    + TYPES + "\">" + body + "</s:Body></s:Envelope>";
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        }
        byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
