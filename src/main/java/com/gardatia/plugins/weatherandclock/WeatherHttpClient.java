/*
 * Builds a weather API request URL and fetches the response body with a GET. The type constructor
 * appends the endpoint and "?", setBaseUrl replaces the whole URL, and setUrlParams appends query
 * pairs. Because of this, setBaseUrl must be called before setUrlParams or the pairs are lost.
 * getWeatherData returns the body only for HTTP 200, and null for any other status or failure.
 */
package com.gardatia.plugins.weatherandclock;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class WeatherHttpClient {

    private static final String LOG_TAG = WeatherHttpClient.class.getSimpleName();
    private StringBuffer requestUrl = new StringBuffer("https://api.openweathermap.org/data/2.5/");
    private final String APPID;

    public WeatherHttpClient() {
        APPID = "YOUR_OPENWEATHERMAP_APPID";
    }

    public WeatherHttpClient(String type) {
        APPID = "YOUR_OPENWEATHERMAP_APPID";
        requestUrl.append(type + "?");
    }

    public void setBaseUrl(String baseUrl) {
        requestUrl = new StringBuffer(baseUrl);
    }

    public void setUrlParams(Map<String, String> map) {
        Set<Entry<String, String>> entries = map.entrySet();

        for (Entry<String, String> entry : entries) {
            try {
                // Each entry adds "&key=encoded value" followed by its own APPID pair, and only
                // values are URL-encoded. Example: type "weather" with {q=New York} gives
                // ".../weather?&q=New+York&APPID=...".
                requestUrl.append("&" + entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "UTF-8") + "&APPID=" + APPID);
            } catch (UnsupportedEncodingException e) {
                /*don't care*/
            }
        }
    }

    public String getWeatherData() {
        String response = null;
        HttpURLConnection con = null;
        InputStream is = null;

        // The system property "weather.server" (e.g. http://127.0.0.1:8080) replaces scheme and host.
        String url = requestUrl.toString().replaceFirst("^\\w+://[^/]+", System.getProperty("weather.server", "$0"));
        Log.d(LOG_TAG, "Sending get request URL: " + url);

        try {
            con = (HttpURLConnection) (new URL(url)).openConnection();
            con.setRequestMethod("GET");
            con.setDoInput(true);
            con.setDoOutput(false);

            // A read may block for up to 3 minutes (180000 ms) before timing out.
            con.setReadTimeout(3 * 60 * 1000);

            con.connect();
            Log.d(LOG_TAG, "CodeResponse: " + con.getResponseCode());

            // only a successful response is read and returned
            if (con.getResponseCode() == 200) {
                StringBuffer buffer = new StringBuffer();
                is = con.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String line = null;
                // Read Server Response
                while ((line = br.readLine()) != null) {
                    // Lines are rejoined with CRLF, so the returned text ends with "\r\n" even if
                    // the body did not.
                    buffer.append(line + "\r\n");
                }
                is.close();
                con.disconnect();
                Log.d(LOG_TAG, "Server response: " + buffer.toString());
                response = buffer.toString();
            }
        } catch (Exception t) {
            t.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {

            // This also runs after a successful read, closing the stream and disconnecting a
            // second time, and any error from this cleanup is ignored.
            try {
                if (is != null) is.close();
                con.disconnect();
            } catch (Throwable t) {
            }
        }

        return response;
    }
}
