// Stand-in for the app's backend, written for running the app here: an in-memory HTTP server on 127.0.0.1.
package backend;

import backend.Router.Part;
import backend.Router.Reply;
import backend.Router.Request;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the app's Retrofit APIs under {@code /CalvaDexCyclingApi/}, always with HTTP 200 and the
 * envelope {code, msg, data, timeStamp} (plus extraData or base64 where the app reads them there),
 * and the agreement and help pages. The session comes from the {@code token} header (Base64 of
 * AES("token,epochSeconds"), see {@link Aes}) or from a {@code token} query/form field.
 * Outside the API base it also answers, for the app's stand-ins: {@code GET
 * /maps/api/directions/json} (Directions) and S3-style objects {@code PUT|GET|HEAD /<bucket>/<key>}
 * (GET takes "Range: bytes=N-"), or OSS-style with the bucket in the host, where the seeded firmware
 * files lie too (see {@link Seed}).
 *
 * <pre>BackendServer s = BackendServer.start(0);   // 0 = a free port
 * String base = s.baseUrl();                     // http://127.0.0.1:PORT/CalvaDexCyclingApi/
 * String code = BackendServer.lastCode("a@b.c"); // the code the app asked for
 * s.stop();</pre>
 */
public final class BackendServer {
    public static final String BASE_PATH = "/CalvaDexCyclingApi/";
    private static final Gson GSON = new Gson();
    private static volatile BackendServer current;

    private final HttpServer http;
    private final State state = new State();
    private final Router router = new Router();

    private BackendServer(HttpServer http) {
        this.http = http;
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port); it becomes the one {@link #lastCode} reads. */
    public static BackendServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        BackendServer s = new BackendServer(http);
        Seed.into(s.state, s.rootUrl());
        AccountRoutes.register(s.router, s.state, s.baseUrl());
        DeviceRoutes.register(s.router, s.state);
        RideRoutes.register(s.router, s.state);
        SocialRoutes.register(s.router, s.state);
        MapRoutes.register(s.router, s.state);
        s.router.open("GET", "others/agreement/{key}", BackendServer::agreement);
        http.createContext("/", s::handle);
        http.start();
        current = s;
        return s;
    }

    public void stop() {
        http.stop(0);
        if (current == this) current = null;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + BASE_PATH;
    }

    /** The server root, where the S3-style objects and the Directions stand-in are. */
    public String rootUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public State state() {
        return state;
    }

    /** The verification code last issued by the running server for an e-mail or phone number, or null. */
    public static String lastCode(String account) {
        BackendServer s = current;
        return s == null ? null : s.state.lastCode(account);
    }

    public static void main(String[] args) throws IOException {
        String port = args.length > 0 ? args[0] : System.getProperty("backend.port", "8090");
        BackendServer s = start(Integer.parseInt(port));
        System.out.println("[backend] serving " + s.baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> params = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            Map<String, Part> parts = new HashMap<>();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            String text = null;
            if (type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            } else if (type.startsWith("multipart/")) {
                parseMultipart(body, boundary(type), params, parts);
            } else {
                text = new String(body, StandardCharsets.UTF_8);
            }
            if (path.startsWith(BASE_PATH)) {
                String rel = path.substring(BASE_PATH.length());
                synchronized (state) {
                    String token = sessionToken(ex.getRequestHeaders().getFirst("token"), params.get("token"));
                    String uid = token == null ? null : state.sessions.get(token);
                    reply = router.dispatch(rel, new Request(method, params, parts, text, uid, uid != null && state.expired(token)));
                }
                if (reply == null) {
                    System.out.println("[backend] no route for " + method + " " + rel);
                    reply = Reply.code(206);
                }
            } else if (path.equals("/h5/help.html")) {
                reply = Reply.html(page("Help", "How to use the app: pair a vehicle, ride, and find your rides in the history."));
            } else if (path.equals("/maps/api/directions/json") && method.equals("GET")) {
                reply = Reply.raw("application/json; charset=utf-8", MapRoutes.directions(params).getBytes(StandardCharsets.UTF_8));
            } else {
                // OSS names the bucket in the host: <bucket>.oss-<region>.aliyuncs.com.
                String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
                // Only hosts ending in ".aliyuncs.com" lend their first label as the bucket. An S3
                // virtual-hosted request, which names the bucket in an amazonaws.com host, is
                // resolved from its path alone in this stub, unlike S3, which takes the bucket
                // from that host.
                String bucket = host.endsWith(".aliyuncs.com") ? "/" + host.substring(0, host.indexOf('.')) : "";
                reply = object(method, bucket + ex.getRequestURI().getRawPath(), type, body, ex.getRequestHeaders().getFirst("Range"));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.code(500);
        }
        System.out.println("[backend] " + method + " " + path + " -> " + reply.code);
        send(ex, reply);
    }

    /** S3-style objects: PUT stores the body, GET returns it (from "bytes=N-" with 206), HEAD its length. */
    private Reply object(String method, String rawPath, String contentType, byte[] body, String range) {
        String key = URLDecoder.decode(rawPath.substring(1), StandardCharsets.UTF_8);
        if (key.indexOf('/') <= 0 || key.endsWith("/")) return Reply.notFound();
        synchronized (state) {
            switch (method) {
                case "PUT" -> {
                    String type = contentType.equals("null") ? "application/octet-stream" : contentType;
                    state.objects.put(key, new State.Upload(type, body));
                    return Reply.raw("text/plain; charset=utf-8", new byte[0]);
                }
                case "GET", "HEAD" -> {
                    State.Upload up = state.objects.get(key);
                    if (up == null) return Reply.notFound();
                    Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range);
                    // A range starting at byte 0 falls through to a plain 200 with the whole
                    // object. Only the start of "bytes=N-M" is read, so the reply always runs to
                    // the end of the object. S3 answers both of these with 206 and honours the end
                    // offset.
                    if (m != null && m.find() && Long.parseLong(m.group(1)) > 0) {
                        // A start at or past the object's length is clamped here. For a 10-byte
                        // object and "bytes=15-" this gives an empty 206 with Content-Range "bytes
                        // 10-9/10", whereas S3 answers such a range with 416.
                        int from = (int) Math.min(up.bytes().length, Long.parseLong(m.group(1)));
                        return Reply.partial(up.contentType(), Arrays.copyOfRange(up.bytes(), from, up.bytes().length),
                                "bytes " + from + "-" + (up.bytes().length - 1) + "/" + up.bytes().length);
                    }
                    return Reply.raw(up.contentType(), up.bytes());
                }
                // DELETE, like any other method not listed, gets 404 in this stub, while S3
                // removes the object on DELETE and answers 204.
                default -> {
                    return Reply.notFound();
                }
            }
        }
    }

    private static void send(HttpExchange ex, Reply reply) throws IOException {
        byte[] out;
        int status = 200;
        if (reply.raw != null) {
            out = reply.raw;
            status = reply.code;
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
            reply.top.forEach((k, v) -> ex.getResponseHeaders().set(k, String.valueOf(v)));
        } else {
            JsonObject env = new JsonObject();
            env.addProperty("code", reply.code);
            env.addProperty("msg", reply.code == 200 ? "success" : "fail");
            if (reply.data != null) env.add("data", GSON.toJsonTree(reply.data));
            env.addProperty("timeStamp", System.currentTimeMillis() / 1000);
            reply.top.forEach((k, v) -> env.add(k, GSON.toJsonTree(v)));
            out = GSON.toJson(env).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(out.length));
            ex.sendResponseHeaders(status, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The known token of the session: the header holds AES("token,seconds") (a raw token is accepted too). */
    private String sessionToken(String header, String field) {
        for (String value : new String[] {header, field}) {
            if (value == null || value.isBlank()) continue;
            String plain = Aes.decrypt(value);
            String token = plain == null ? value.trim() : plain.split(",", 2)[0];
            if (state.sessions.containsKey(token)) return token;
        }
        return null;
    }

    private static Reply agreement(Request r) {
        String title = switch (r.var("key")) {
            case "User_Agreement" -> "User Agreement";
            case "Privacy_Policy" -> "Privacy Policy";
            default -> null;
        };
        if (title == null) return Reply.notFound();
        return Reply.html(page(title, "This is the " + title + " of the local test backend (locale "
                + r.param("locale").replaceAll("[^A-Za-z_-]", "") + ")."));
    }

    private static String page(String title, String text) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                + "<body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static String boundary(String contentType) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        return m.find() ? m.group(1) : "";
    }

    private static final Pattern NAME = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");
    private static final Pattern PART_TYPE = Pattern.compile("(?im)^content-type:\\s*(\\S+)");

    /** Text parts go to fields, file parts (with a filename) to parts. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, Map<String, Part> parts) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2; // past the delimiter and its CRLF (or "--" at the end)
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, blank, start);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            Matcher name = NAME.matcher(head);
            Matcher file = FILE_NAME.matcher(head);
            Matcher type = PART_TYPE.matcher(head);
            if (name.find()) {
                if (file.find()) parts.put(name.group(1), new Part(file.group(1), type.find() ? type.group(1) : null, content));
                else fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
