// Stand-in for the app's backend, written for running the app here: fences, stores, directions and navigation map images.
package backend;

import backend.Router.Reply;
import backend.Router.Request;
import backend.State.Device;
import backend.State.Fence;
import backend.State.Store;
import backend.State.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Map paths (MapRepository, NavigationMapUpdateRepository): electronic fences per vehicle, the
 * after-sales stores, the Directions stand-in (outside the API base) and the navigation map
 * images drawn from the route the app sends.
 */
final class MapRoutes {
    /** Cycling speed for route durations, m/s (15 km/h). */
    static final double CYCLING_SPEED = 15 / 3.6;

    private final State state;

    private MapRoutes(State state) {
        this.state = state;
    }

    static void register(Router router, State state) {
        MapRoutes d = new MapRoutes(state);
        router.user("GET", "user/enclosure/10001", d::fences)
              .user("GET", "user/enclosure/10002/{id}", d::fence)
              .user("POST", "user/enclosure/10003", d::saveFence)
              .user("DELETE", "user/enclosure/10005", d::deleteFences)
              .user("GET", "user/store/10001", d::stores)
              .user("POST", "getImage-new", MapRoutes::navigationImage)
              .user("POST", "get-mapbox", MapRoutes::navigationImage);
    }

    // ---- fences

    private Reply fences(Request r) {
        Device d = state.deviceByImei(r.param("imei"));
        if (!state.canUse(r.uid, d)) return Reply.code(202);
        List<Fence> out = new ArrayList<>();
        for (Fence f : state.fences) if (f.imeiList.equals(d.imei)) out.add(f);
        return Reply.list(out);
    }

    private Reply fence(Request r) {
        for (Fence f : state.fences) {
            if (f.id.equals(r.var("id")) && state.canUse(r.uid, state.deviceByImei(f.imeiList))) return Reply.ok(f);
        }
        return Reply.code(202);
    }

    /** id? (update), imei, centerLat, centerLng, radius (m), address, policeState, enclosureName, status. */
    private Reply saveFence(Request r) {
        Device d = state.deviceByImei(r.param("imei"));
        if (!state.canUse(r.uid, d)) return Reply.code(300);
        if (!r.given("centerLat") || !r.given("centerLng") || !r.given("radius")) return Reply.code(201);
        Fence f = null;
        if (r.given("id")) {
            for (Fence x : state.fences) if (x.id.equals(r.param("id")) && x.imeiList.equals(d.imei)) f = x;
            if (f == null) return Reply.code(202);
        } else {
            f = new Fence();
            f.id = state.nextId();
            state.fences.add(f);
        }
        User u = state.users.get(r.uid);
        f.imeiList = d.imei;
        f.numberList = d.number;
        f.centerLat = f.cnLat = r.param("centerLat");
        f.centerLng = f.cnLng = r.param("centerLng");
        f.radius = f.enclosureRange = r.param("radius");
        f.address = r.param("address");
        f.policeState = r.param("policeState");
        f.enclosureName = r.param("enclosureName");
        f.status = r.param("status");
        f.userId = u.id;
        f.nickName = u.nickname;
        f.avatar = u.avatar;
        return Reply.ok(1);
    }

    private Reply deleteFences(Request r) {
        List<String> ids = r.list("ids");
        state.fences.removeIf(f -> ids.contains(f.id) && state.canUse(r.uid, state.deviceByImei(f.imeiList)));
        return Reply.ok(1);
    }

    // ---- stores

    /** Nearest first when gLat/gLng are given; pageNo (from 1) pages by 10, none gives all. */
    private Reply stores(Request r) {
        List<Store> out = new ArrayList<>(state.stores);
        if (r.given("gLat") && r.given("gLng")) {
            double lat = State.parseDouble(r.param("gLat")), lng = State.parseDouble(r.param("gLng"));
            out.sort(Comparator.comparingDouble(s -> Geo.distance(lat, lng, State.parseDouble(s.glat), State.parseDouble(s.glng))));
        }
        if (r.given("pageNo")) out = RideRoutes.page(out, (int) State.parseLong(r.param("pageNo")) - 1);
        return Reply.list(out);
    }

    // ---- directions

    /**
     * GET /maps/api/directions/json?origin=lat,lng&destination=lat,lng: a straight route, in the
     * Directions answer's shape (status, routes[0].overview_polyline.points, bounds, legs).
     */
    static String directions(Map<String, String> query) {
        JsonObject out = new JsonObject();
        // Only "lat,lng" text is read here, and anything else gives INVALID_REQUEST with no
        // routes. The Directions service instead also accepts place names and addresses, which it
        // geocodes.
        double[] from = latLng(query.get("origin")), to = latLng(query.get("destination"));
        if (from == null || to == null) {
            out.addProperty("status", "INVALID_REQUEST");
            out.add("routes", new JsonArray());
            return out.toString();
        }
        // The route here is a straight two-point line from origin to destination, with
        // great-circle distance and a duration at a fixed 15 km/h. The Directions service instead
        // routes along roads and estimates its own travel time.
        double metres = Geo.distance(from[0], from[1], to[0], to[1]);
        JsonObject polyline = new JsonObject();
        polyline.addProperty("points", Geo.encode(List.of(from, to)));
        JsonObject bounds = new JsonObject();
        bounds.add("northeast", point(Math.max(from[0], to[0]), Math.max(from[1], to[1])));
        bounds.add("southwest", point(Math.min(from[0], to[0]), Math.min(from[1], to[1])));
        // This leg has no steps, and its start_address and end_address repeat the raw query text.
        // Directions legs list turn-by-turn steps and give geocoded, formatted addresses.
        JsonObject leg = new JsonObject();
        leg.add("distance", amount(Math.round(metres), String.format("%.1f km", metres / 1000)));
        leg.add("duration", amount(Math.round(metres / CYCLING_SPEED), Math.round(metres / CYCLING_SPEED / 60) + " mins"));
        leg.add("start_location", point(from[0], from[1]));
        leg.add("end_location", point(to[0], to[1]));
        leg.addProperty("start_address", query.get("origin"));
        leg.addProperty("end_address", query.get("destination"));
        JsonArray legs = new JsonArray();
        legs.add(leg);
        JsonObject route = new JsonObject();
        route.add("bounds", bounds);
        route.add("legs", legs);
        route.add("overview_polyline", polyline);
        // The summary is always empty here. The Directions service fills it with a short
        // description of the route.
        route.addProperty("summary", "");
        JsonArray routes = new JsonArray();
        routes.add(route);
        out.add("routes", routes);
        out.addProperty("status", "OK");
        return out.toString();
    }

    private static double[] latLng(String text) {
        if (text == null) return null;
        String[] parts = text.split(",");
        try {
            return parts.length == 2 ? new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JsonObject point(double lat, double lng) {
        JsonObject p = new JsonObject();
        p.addProperty("lat", lat);
        p.addProperty("lng", lng);
        return p;
    }

    private static JsonObject amount(long value, String text) {
        JsonObject a = new JsonObject();
        a.addProperty("text", text);
        a.addProperty("value", value);
        return a;
    }

    // ---- navigation map images

    /**
     * JSON body NavigationMapImageBean {completeMapPoint, unfinishedMapPoint ([{latitude,
     * longitude}]), location "lng,lat", size "w*h", isFlip, zoom}: a PNG of the route around the
     * location at that zoom (Web Mercator), ridden part grey, the rest blue, upside down when
     * isFlip; top-level base64.
     */
    private static Reply navigationImage(Request r) {
        JsonObject bean;
        try {
            bean = JsonParser.parseString(r.body == null ? "" : r.body).getAsJsonObject();
        } catch (RuntimeException e) {
            return Reply.code(201);
        }
        String[] size = text(bean, "size", "200*240").split("\\*");
        int width = Integer.parseInt(size[0].trim()), height = Integer.parseInt(size[1].trim());
        String[] centre = text(bean, "location", "0,0").split(",");
        double lng = Double.parseDouble(centre[0].trim()), lat = Double.parseDouble(centre[1].trim());
        int zoom = bean.has("zoom") ? bean.get("zoom").getAsInt() : 16;
        double scale = 256 * Math.pow(2, zoom);
        double cx = mercatorX(lng) * scale, cy = mercatorY(lat) * scale;
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0x1E, 0x1E, 0x1E));
        g.fillRect(0, 0, width, height);
        g.setStroke(new BasicStroke(6, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (String key : new String[] {"completeMapPoint", "unfinishedMapPoint"}) {
            Path2D.Double path = new Path2D.Double();
            boolean first = true;
            if (bean.has(key) && bean.get(key).isJsonArray()) {
                for (JsonElement e : bean.getAsJsonArray(key)) {
                    JsonObject p = e.getAsJsonObject();
                    double x = mercatorX(p.get("longitude").getAsDouble()) * scale - cx + width / 2.0;
                    double y = mercatorY(p.get("latitude").getAsDouble()) * scale - cy + height / 2.0;
                    if (first) path.moveTo(x, y); else path.lineTo(x, y);
                    first = false;
                }
            }
            g.setColor(key.startsWith("complete") ? new Color(0x9E, 0x9E, 0x9E) : new Color(0x29, 0x8D, 0xF5));
            g.draw(path);
        }
        g.setColor(Color.WHITE);
        g.fillOval(width / 2 - 6, height / 2 - 6, 12, 12);
        g.dispose();
        boolean flip = !bean.has("isFlip") || bean.get("isFlip").getAsBoolean();
        BufferedImage out = img;
        if (flip) {
            out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) out.setRGB(x, height - 1 - y, img.getRGB(x, y));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(out, "png", png);
        } catch (IOException e) {
            return Reply.code(500);
        }
        return Reply.code(200).with("base64", Base64.getEncoder().encodeToString(png.toByteArray()));
    }

    private static String text(JsonObject o, String key, String fallback) {
        return o.has(key) && !o.get(key).getAsString().isBlank() ? o.get(key).getAsString() : fallback;
    }

    private static double mercatorX(double lng) { return (lng + 180) / 360; }

    private static double mercatorY(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }
}
