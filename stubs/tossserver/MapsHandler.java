/*
 * Part of the replacement server (see TossServer): stands in for Google's geocoding and static
 * map web services. GET /maps/api/geocode/json?latlng=LAT,LNG&language=.. answers reverse
 * geocoding from the table of places in places.tsv beside this file (the nearest place within
 * 25 km, its names in the requested language when the table has them); no place gives empty
 * results. GET /maps/api/staticmap?size=WxH[&scale=S] renders a plain PNG of that size.
 * The table is read from the path in the system property tossserver.places, else from
 * stubs/tossserver/places.tsv under the working directory, else from the class path.
 */
package tossserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static tossserver.TossServer.first;
import static tossserver.TossServer.mapOf;

final class MapsHandler implements HttpHandler {

    private static final double RADIUS_METERS = 25000;
    private static final double EARTH_RADIUS_METERS = 6371000;
    private static final Pattern LAT_LNG = Pattern.compile("(-?\\d+(?:\\.\\d+)?),(-?\\d+(?:\\.\\d+)?)");
    private static final Pattern SIZE = Pattern.compile("(\\d{1,5})x(\\d{1,5})");
    private static final int MAX_SIDE = 640;
    private static final Color LAND = new Color(0xE8, 0xE4, 0xDA);

    /** One row of the table: lat, lng, lang, country code, country, admin area, locality, sublocality. */
    private final List<String[]> places;
    private final TossServer server;

    MapsHandler(TossServer server, List<String[]> places) {
        this.server = server;
        this.places = places;
    }

    static List<String[]> loadPlaces() throws IOException {
        String path = System.getProperty("tossserver.places", "stubs/tossserver/places.tsv");
        InputStream in = new File(path).isFile() ? new FileInputStream(path)
                : MapsHandler.class.getResourceAsStream("places.tsv");
        if (in == null) {
            throw new IOException("places table not found: " + path);
        }
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : new String(TossServer.readAll(in), StandardCharsets.UTF_8).split("\n")) {
            String[] row = line.replace("\r", "").split("\t", -1);
            if (!line.startsWith("#") && row.length == 8) {
                rows.add(row);
            }
        }
        return rows;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, List<String>> params = TossServer.params(exchange);
        if (exchange.getRequestURI().getPath().endsWith("/staticmap")) {
            Matcher size = SIZE.matcher(String.valueOf(first(params, "size")));
            if (!size.matches()) {
                TossServer.sendBytes(exchange, 400, "text/plain", "size must be WIDTHxHEIGHT".getBytes(StandardCharsets.UTF_8));
                return;
            }
            int scale = Math.max(1, Math.min(4, TossServer.intParam(params, "scale", 1)));
            // Google draws roads, labels and any markers into the static map; this stub returns a
            // single flat colour and reads only size and scale, so center, zoom, markers and other
            // parameters have no effect.
            TossServer.sendBytes(exchange, 200, "image/png", render(side(size.group(1)) * scale, side(size.group(2)) * scale));
            return;
        }
        // Google's geocoding service refuses a request without a valid key and answers
        // REQUEST_DENIED; this stub never reads a key parameter.
        Matcher latLng = LAT_LNG.matcher(String.valueOf(first(params, "latlng")));
        if (!latLng.matches()) {
            server.sendJson(exchange, 200, mapOf("results", new ArrayList<Object>(), "status", "INVALID_REQUEST"));
            return;
        }
        String[] place = nearest(Double.parseDouble(latLng.group(1)), Double.parseDouble(latLng.group(2)),
                String.valueOf(first(params, "language")));
        // The stub finds a place only within 25 km of a row in the table and otherwise answers
        // ZERO_RESULTS, where Google resolves most coordinates on land.
        if (place == null) {
            server.sendJson(exchange, 200, mapOf("results", new ArrayList<Object>(), "status", "ZERO_RESULTS"));
            return;
        }
        List<Object> components = new ArrayList<Object>();
        List<String> names = new ArrayList<String>();
        addComponent(components, names, place[7], place[7], "sublocality", "sublocality_level_1", "political");
        addComponent(components, names, place[6], place[6], "locality", "political");
        addComponent(components, names, place[5], place[5], "administrative_area_level_1", "political");
        addComponent(components, names, place[4], place[3], "country", "political");
        StringBuilder formatted = new StringBuilder();
        for (String name : names) {
            formatted.append(formatted.length() == 0 ? "" : ", ").append(name);
        }
        List<Object> results = new ArrayList<Object>();
        // Google can return several results, from street address up to country, each with
        // geometry, place_id and types; this stub returns at most one, with only
        // address_components and formatted_address.
        results.add(mapOf("address_components", components, "formatted_address", formatted.toString()));
        server.sendJson(exchange, 200, mapOf("results", results, "status", "OK"));
    }

    /**
     * The nearest place within the radius, in the language asked for ("ko_KR" asks for "ko"),
     * else in English.
     */
    private String[] nearest(double lat, double lng, String language) {
        String[] best = null;
        double bestDistance = RADIUS_METERS;
        for (String[] row : places) {
            double distance = distanceMeters(lat, lng, Double.parseDouble(row[0]), Double.parseDouble(row[1]));
            if (row[2].equals("en") && distance <= bestDistance) {
                best = row;
                bestDistance = distance;
            }
        }
        String wanted = language.split("[_-]")[0];
        for (String[] row : places) {
            if (best != null && row[2].equals(wanted) && row[0].equals(best[0]) && row[1].equals(best[1])) {
                return row;
            }
        }
        return best;
    }

    private static void addComponent(List<Object> components, List<String> names, String longName, String shortName,
                                     String... types) {
        if (!longName.isEmpty()) {
            components.add(mapOf("long_name", longName, "short_name", shortName, "types", new ArrayList<String>(Arrays.asList(types))));
            if (!names.contains(longName)) {
                names.add(longName);
            }
        }
    }

    private static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static int side(String value) {
        return Math.max(1, Math.min(MAX_SIDE, Integer.parseInt(value)));
    }

    private static byte[] render(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(LAND);
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
