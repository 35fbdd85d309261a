/*
 * Sends a JSON body to an HTTP endpoint and returns the response body as one string, or null on
 * any failure. sendJSONRequest writes the body, reads the status and body, and always disconnects;
 * readInputStream and writeOutputStream handle the stream I/O. A single shared instance is created
 * lazily through the holder class on the first getInstance call.
 */
package com.gardatia.net;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class HttpRequestHelper {

    public static final String LOG_TAG = "HttpRequestHelper";
    private static final String ENCODING_CHARSET = "UTF-8";
    /**
     * Timeouts are in milliseconds: 5 seconds to connect and 10 seconds for each read.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int SOCKET_READ_TIMEOUT = 10000;

    private HttpRequestHelper() {
    }

    public static HttpRequestHelper getInstance() {
        return SingletonHolder.instance;
    }


    /**
     * Sends the JSON request with the given HTTP method
     *
     * @return response string, or null on failure
     */
    public String sendJSONRequest(String url, JSONObject request, String method) {
        HttpURLConnection httpConn = null;
        String result = null;
        // When the billing.server system property is set, it replaces the fixed host prefix in the
        // URL; without it, the URL is used as given. Writing the body before connect works because
        // getOutputStream opens the connection itself.
        try {
            // create URL object from string
            URL requestUrl = new URL(url.replace("https://billing-server.example", System.getProperty("billing.server", "https://billing-server.example")));
            // open connection
            httpConn = (HttpURLConnection) requestUrl.openConnection();
            // set request method
            httpConn.setRequestMethod(method);
            // set up connection timeout
            httpConn.setConnectTimeout(CONNECT_TIMEOUT);
            // set up read time out
            httpConn.setReadTimeout(SOCKET_READ_TIMEOUT);
            // set encoding charset
            httpConn.setRequestProperty("http.protocol.content-charset", ENCODING_CHARSET);
            // set up request content format
            httpConn.setRequestProperty("Content-type", "application/json");
            // set output content format
            httpConn.setRequestProperty("Accept", "application/json");
            // set the output to true
            httpConn.setDoOutput(true);

            // write json request to output stream
            writeOutputStream(request.toString(), httpConn.getOutputStream());

            // establish connection
            httpConn.connect();
            Log.d(LOG_TAG, method + " JSON request has been sent " + request.toString());
            // Logs the URL as passed in, not the rewritten one.
            Log.d(LOG_TAG, method + " JSON request url: " + url);

            // get the response from the server
            int statusCode = httpConn.getResponseCode();
            Log.d(LOG_TAG, method + " JSON Status code: " + statusCode);
            Log.d(LOG_TAG, method + " JSON response: " + httpConn.getResponseMessage());
            // For an error status, getInputStream throws, so the catch returns null and a server
            // error looks the same as a network failure.
            result = readInputStream(httpConn.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on the success path and also after the early return in the catch.
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }
        Log.d(LOG_TAG, method + " RESPONSE: " + result);
        return result;
    }

    private String readInputStream(InputStream inputStream) {
        BufferedReader br;
        String result = null;
        try {
            br = new BufferedReader(new InputStreamReader(inputStream));
            // Lines are joined with their line breaks dropped, so "a" and "b" become "ab". An
            // empty body gives null, not an empty string.
            String output = br.readLine();
            result = output;
            while ((output = br.readLine()) != null) {
                result += output;
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    private void writeOutputStream(String request, OutputStream outputStream) throws IOException {
        OutputStreamWriter osw = null;
        osw = new OutputStreamWriter(outputStream, ENCODING_CHARSET);
        osw.write(request);
        osw.flush();
        // Closing the writer also closes the connection's output stream, which ends the request
        // body.
        osw.close();
    }

    /**
     * The JVM creates the instance when this class is first loaded, on the first getInstance call,
     * and class initialization makes that thread-safe.
     */
    private static class SingletonHolder {
        private static final HttpRequestHelper instance = new HttpRequestHelper();
    }
}
