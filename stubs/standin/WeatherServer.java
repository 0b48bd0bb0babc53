/*
 * Serves canned weather answers over http on the loopback address. start loads the CSV rows into
 * the shared places list once, opens a server on a free port and routes every path to handle.
 * handle matches the path and the q parameter against those rows and writes JSON, or answers 404
 * with an empty object when nothing matched. Each row holds key, name, area ID, postal code,
 * latitude, longitude and five levels from 0 to 5 that index CATEGORIES. The geoposition search
 * picks the nearest row by flat distance, with longitude scaled by the cosine of latitude, and
 * every query parameter but q is ignored.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A stand-in for the weather service that AlertsService calls over http; no part of the app.
 * It answers the three calls AlertsService makes from the places and readings in
 * weather-places.csv beside it, with only the fields AlertsService reads:
 *
 * <ul>
 * <li>{@code GET /locations/v1/cities/geoposition/search.json?q=LAT,LON}: the place nearest to
 * that point, one object (Key, LocalizedName, AdministrativeArea.ID, PrimaryPostalCode,
 * GeoPosition.Latitude/Longitude).
 * <li>{@code GET /locations/v1/postalcodes/search.json?q=CODE}: an array with the place of that
 * postal code (Key, LocalizedName, AdministrativeArea.ID, GeoPosition), empty for an unknown code.
 * <li>{@code GET /forecasts/v1/daily/1day/KEY.json}: {@code DailyForecasts[0].AirAndPollen}, five
 * entries of CategoryValue and Category in the order air quality, grass, mold, ragweed, tree;
 * 404 for an unknown key.
 * </ul>
 *
 * <pre>
 * String base = WeatherServer.start();   // "http://127.0.0.1:PORT", a free port
 * System.setProperty("weather.baseUrl", base);   // the setting AlertsService reads
 * ...
 * WeatherServer.stop();
 * </pre>
 */
public class WeatherServer {

    private static final String[] CATEGORIES = {"None", "Low", "Moderate", "High", "Very High", "Extreme"};

    private static HttpServer server;
    private static final List<String[]> places = new ArrayList<>();

    /** Starts the server on 127.0.0.1 with a free port and returns its base URL. */
    public static synchronized String start() throws IOException {
        if (places.isEmpty()) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    WeatherServer.class.getResourceAsStream("weather-places.csv"), StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.startsWith("#") && !line.trim().isEmpty())
                    places.add(line.split(","));
            }
            reader.close();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", WeatherServer::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String q = null;
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            if (pair.startsWith("q="))
                q = URLDecoder.decode(pair.substring(2), "UTF-8");
        }
        String body = null;
        if (path.equals("/locations/v1/cities/geoposition/search.json") && q != null && q.contains(",")) {
            double lat = Double.parseDouble(q.split(",")[0]);
            double lon = Double.parseDouble(q.split(",")[1]);
            String[] nearest = null;
            double best = Double.MAX_VALUE;
            for (String[] p : places) {
                double dLat = Double.parseDouble(p[4]) - lat;
                double dLon = (Double.parseDouble(p[5]) - lon) * Math.cos(Math.toRadians(lat));
                if (dLat * dLat + dLon * dLon < best) {
                    best = dLat * dLat + dLon * dLon;
                    nearest = p;
                }
            }
            JsonObject place = place(nearest);
            place.addProperty("PrimaryPostalCode", nearest[3]);
            body = place.toString();
        } else if (path.equals("/locations/v1/postalcodes/search.json") && q != null) {
            JsonArray found = new JsonArray();
            for (String[] p : places) {
                if (p[3].equalsIgnoreCase(q.trim()))
                    found.add(place(p));
            }
            body = found.toString();
        } else if (path.startsWith("/forecasts/v1/daily/1day/") && path.endsWith(".json")) {
            String key = path.substring("/forecasts/v1/daily/1day/".length(), path.length() - ".json".length());
            for (String[] p : places) {
                if (p[0].equals(key)) {
                    JsonArray airAndPollen = new JsonArray();
                    for (int i = 6; i <= 10; i++) {
                        int level = Integer.parseInt(p[i]);
                        JsonObject entry = new JsonObject();
                        entry.addProperty("CategoryValue", level);
                        entry.addProperty("Category", CATEGORIES[level]);
                        airAndPollen.add(entry);
                    }
                    JsonObject day = new JsonObject();
                    day.add("AirAndPollen", airAndPollen);
                    JsonArray days = new JsonArray();
                    days.add(day);
                    JsonObject forecast = new JsonObject();
                    forecast.add("DailyForecasts", days);
                    body = forecast.toString();
                }
            }
        }
        byte[] bytes = (body == null ? "{}" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static JsonObject place(String[] p) {
        JsonObject area = new JsonObject();
        area.addProperty("ID", p[2]);
        JsonObject geoPosition = new JsonObject();
        geoPosition.addProperty("Latitude", Double.parseDouble(p[4]));
        geoPosition.addProperty("Longitude", Double.parseDouble(p[5]));
        JsonObject place = new JsonObject();
        place.addProperty("Key", p[0]);
        place.addProperty("LocalizedName", p[1]);
        place.add("AdministrativeArea", area);
        place.add("GeoPosition", geoPosition);
        return place;
    }
}
