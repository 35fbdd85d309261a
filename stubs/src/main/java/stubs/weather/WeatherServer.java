// Stand-in for the OpenWeatherMap (forecast, daily forecast, city search), Flickr places (by lat/lon
// and by name) and Yahoo weather (YQL forecast) services on 127.0.0.1. It computes its answers from the
// cities and daily forecasts of a data file the run gives it (see src/test/resources/weather/cities.txt).
// The app reaches it when the system property weather.server is http://127.0.0.1:<port>.
package stubs.weather;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WeatherServer {
    private static final List<String> CONDITIONS = Arrays.asList("clear", "partly", "clouds", "rain", "storm", "snow", "mist");
    /**
     * Only day icons are used; OpenWeatherMap gives the n variants for night hours.
     */
    private static final String[] OWM_ICONS = {"01d", "02d", "04d", "10d", "11d", "13d", "50d"};
    private static final String[] YAHOO_CODES = {"32", "30", "26", "12", "4", "16", "20"};
    private static final int ID = 0, NAME = 1, COUNTRY = 2, LAT = 3, LON = 4, WOEID = 5, DAYS = 6;

    /** Data file lines "id;name;country;lat;lon;woeid;min max condition;..." with one day (°C) per field from today (UTC). */
    private final List<String[]> cities = new ArrayList<>();

    public WeatherServer(List<String> lines) {
        for (String line : lines) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) cities.add(line.split(";"));
        }
    }

    /** Starts the server on 127.0.0.1 (port 0 picks a free one); the caller stops it. */
    public static HttpServer start(int port, String dataFile) throws IOException {
        final WeatherServer data = new WeatherServer(Files.readAllLines(Paths.get(dataFile)));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String answer = data.answer(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()));
            byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** Arguments: port, data file. */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("weather server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) params.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return params;
    }

    /** The JSON body for a request, or null (HTTP 404) for an unknown path. */
    String answer(String path, Map<String, String> q) {
        // No appid is checked here, where OpenWeatherMap answers 401 without a valid key.
        if (path.endsWith("/data/2.5/find")) return owmFind(q.get("q"));
        if (path.endsWith("/data/2.5/forecast") || path.endsWith("/data/2.5/forecast/daily")) {
            String[] city = q.containsKey("id") ? byId(ID, q.get("id")) : nearest(q.get("lat"), q.get("lon"));
            // This goes out with HTTP 200, while OpenWeatherMap sends this body with HTTP 404.
            if (city == null) return "{\"cod\":\"404\",\"message\":\"city not found\"}";
            return path.endsWith("daily") ? owmDaily(city, Integer.parseInt(q.getOrDefault("cnt", "7"))) : owmHourly(city);
        }
        if (path.startsWith("/services/rest")) {
            List<String[]> found = new ArrayList<>();
            // No api_key is checked, unlike Flickr.
            if ("flickr.places.findByLatLon".equals(q.get("method"))) {
                found.add(nearest(q.get("lat"), q.get("lon")));
            } else {
                for (String[] city : cities) if (starts(city, q.get("query"))) found.add(city);
            }
            StringBuilder places = new StringBuilder();
            for (String[] c : found) {
                places.append(places.length() == 0 ? "" : ",").append(String.format(Locale.US,
                        "{\"woeid\":\"%s\",\"woe_name\":\"%s\",\"_content\":\"%s, %s\",\"latitude\":%s,\"longitude\":%s}",
                        c[WOEID], c[NAME], c[NAME], c[COUNTRY], c[LAT], c[LON]));
            }
            return "jsonFlickrApi({\"places\":{\"place\":[" + places + "],\"total\":" + found.size() + "},\"stat\":\"ok\"})";
        }
        if (path.startsWith("/v1/public/yql")) {
            Matcher woeid = Pattern.compile("woeid\\s*=\\s*(\\d+)").matcher(q.getOrDefault("q", ""));
            String[] city = woeid.find() ? byId(WOEID, woeid.group(1)) : null;
            return city == null ? "{\"query\":{\"count\":0,\"results\":null}}" : yahooForecast(city);
        }
        return null;
    }

    private String owmFind(String name) {
        StringBuilder list = new StringBuilder();
        int count = 0;
        for (String[] c : cities) {
            // Names match by case-insensitive prefix only, and parameters such as type and cnt are
            // ignored.
            if (!starts(c, name)) continue;
            list.append(count++ == 0 ? "" : ",").append(String.format(Locale.US,
                    "{\"id\":%s,\"name\":\"%s\",\"coord\":{\"lat\":%s,\"lon\":%s},\"sys\":{\"country\":\"%s\"}}",
                    c[ID], c[NAME], c[LAT], c[LON], c[COUNTRY]));
        }
        return "{\"cod\":\"200\",\"count\":" + count + ",\"list\":[" + list + "]}";
    }

    /** 3-hourly entries on the epoch 3-hour grid, from 6 hours ago to 2 days ahead, in Kelvin. */
    private String owmHourly(String[] city) {
        long start = System.currentTimeMillis() / 1000 / 10800 * 10800 - 2 * 10800;
        StringBuilder list = new StringBuilder();
        // Always 21 entries starting 6 hours back; OpenWeatherMap gives up to 40 entries from the
        // next slot and honours cnt.
        for (long dt = start; dt <= start + 20 * 10800; dt += 10800) {
            int day = (int) (dt / 86400 - today()), hour = (int) (dt % 86400 / 3600);
            // The units parameter is ignored, so temperatures are always Kelvin, which
            // OpenWeatherMap gives only when units is not set.
            double t = kelvin(temp(city, day, hour));
            list.append(dt == start ? "" : ",").append(String.format(Locale.US,
                    "{\"dt\":%d,\"main\":{\"temp\":%.2f,\"temp_min\":%.2f,\"temp_max\":%.2f},\"weather\":[{\"icon\":\"%s\"}]}",
                    dt, t, kelvin(field(city, day, 0)), kelvin(field(city, day, 1)), OWM_ICONS[condition(city, day)]));
        }
        return "{\"cod\":\"200\"," + owmCity(city) + ",\"cnt\":21,\"list\":[" + list + "]}";
    }

    /** One entry per day at 12:00 UTC, from today, at most as many days as the data holds. */
    private String owmDaily(String[] city, int cnt) {
        StringBuilder list = new StringBuilder();
        int days = Math.min(cnt, city.length - DAYS);
        for (int day = 0; day < days; day++) {
            list.append(day == 0 ? "" : ",").append(String.format(Locale.US,
                    "{\"dt\":%d,\"temp\":{\"day\":%.2f,\"min\":%.2f,\"max\":%.2f,\"night\":%.2f,\"eve\":%.2f,\"morn\":%.2f},"
                            + "\"weather\":[{\"icon\":\"%s\"}]}",
                    (today() + day) * 86400 + 12 * 3600, kelvin(temp(city, day, 12)), kelvin(field(city, day, 0)),
                    kelvin(field(city, day, 1)), kelvin(temp(city, day, 3)), kelvin(temp(city, day, 21)),
                    kelvin(temp(city, day, 9)), OWM_ICONS[condition(city, day)]));
        }
        return "{\"cod\":\"200\"," + owmCity(city) + ",\"cnt\":" + days + ",\"list\":[" + list + "]}";
    }

    /** Every day of the data, high and low in whole °F (YQL's default unit). */
    private String yahooForecast(String[] city) {
        SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder list = new StringBuilder();
        for (int day = 0; day < city.length - DAYS; day++) {
            list.append(day == 0 ? "" : ",").append(String.format(Locale.US,
                    "{\"code\":\"%s\",\"date\":\"%s\",\"high\":\"%d\",\"low\":\"%d\"}", YAHOO_CODES[condition(city, day)],
                    format.format((today() + day) * 86400000L), Math.round(field(city, day, 1) * 1.8 + 32),
                    Math.round(field(city, day, 0) * 1.8 + 32)));
        }
        // The format parameter is ignored and the answer is always JSON, where YQL answers in XML
        // unless format=json is given.
        return "{\"query\":{\"count\":1,\"results\":{\"channel\":{\"location\":{\"city\":\"" + city[NAME]
                + "\"},\"item\":{\"forecast\":[" + list + "]}}}}}";
    }

    private static String owmCity(String[] c) {
        return String.format("\"city\":{\"id\":%s,\"name\":\"%s\",\"coord\":{\"lat\":%s,\"lon\":%s},\"country\":\"%s\"}",
                c[ID], c[NAME], c[LAT], c[LON], c[COUNTRY]);
    }

    private String[] byId(int column, String id) {
        for (String[] city : cities) if (city[column].equals(id)) return city;
        return null;
    }

    private String[] nearest(String lat, String lon) {
        String[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (String[] city : cities) {
            double dLat = Double.parseDouble(city[LAT]) - Double.parseDouble(lat);
            double dLon = Double.parseDouble(city[LON]) - Double.parseDouble(lon);
            if (dLat * dLat + dLon * dLon < bestDistance) {
                bestDistance = dLat * dLat + dLon * dLon;
                best = city;
            }
        }
        return best;
    }

    private static boolean starts(String[] city, String name) {
        return name != null && city[NAME].toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT));
    }

    private static long today() {
        return System.currentTimeMillis() / 86400000L;
    }

    /** Field i (0 min, 1 max, 2 condition) of a day; days outside the data take the nearest one. */
    private static String dayField(String[] city, int day, int i) {
        return city[DAYS + Math.max(0, Math.min(day, city.length - DAYS - 1))].trim().split("\\s+")[i];
    }

    private static double field(String[] city, int day, int i) {
        return Double.parseDouble(dayField(city, day, i));
    }

    private static int condition(String[] city, int day) {
        return CONDITIONS.indexOf(dayField(city, day, 2));
    }

    /** °C at an hour (UTC) of a day: the minimum at midnight, rising to the maximum at 15:00. */
    private static double temp(String[] city, int day, int hour) {
        double min = field(city, day, 0), max = field(city, day, 1);
        return min + (max - min) * (hour <= 15 ? hour / 15.0 : (24 - hour) / 9.0);
    }

    private static double kelvin(double celsius) {
        return celsius + 273.15;
    }
}
