// Stand-in for the app's backend, written for running the app here: routes, requests and replies.
package backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Matches "METHOD path" against patterns such as "register/10005/{type}" (paths relative to the base). */
final class Router {

    interface Handler {
        Reply handle(Request r);
    }

    /** One uploaded multipart part. */
    record Part(String fileName, String contentType, byte[] bytes) {}

    /** What a handler sees: path variables, query + form fields, uploaded parts, the session's user id. */
    static final class Request {
        final String method;
        final Map<String, String> vars = new HashMap<>();
        final Map<String, String> params;
        final Map<String, Part> parts;
        final String body;  // the raw body of a request that is neither a form nor multipart
        final String uid;   // null without a valid session
        final boolean expired; // the session's lifetime is over

        Request(String method, Map<String, String> params, Map<String, Part> parts, String body, String uid, boolean expired) {
            this.method = method;
            this.params = params;
            this.parts = parts;
            this.body = body;
            this.uid = uid;
            this.expired = expired;
        }

        String var(String name) { return vars.get(name); }

        /** A field, or "" when absent (the app leaves empty optional fields out). */
        String param(String name) { return params.getOrDefault(name, ""); }

        boolean has(String name) { return params.containsKey(name); }

        /** A field that is present and not blank. */
        boolean given(String name) { return !param(name).isBlank(); }

        /** The comma-separated values of a field, blanks left out. */
        List<String> list(String name) {
            List<String> out = new ArrayList<>();
            for (String v : param(name).split(",")) if (!v.isBlank()) out.add(v.trim());
            return out;
        }
    }

    /** Either the JSON envelope {code, msg, data, timeStamp} or a raw body (HTML, uploaded file). */
    static final class Reply {
        final int code;        // the envelope's code, or the HTTP status of a raw body
        final Object data;
        final String contentType;
        final byte[] raw;
        final Map<String, Object> top = new LinkedHashMap<>(); // fields beside "data" (extraData, base64)

        private Reply(int code, Object data, String contentType, byte[] raw) {
            this.code = code;
            this.data = data;
            this.contentType = contentType;
            this.raw = raw;
        }

        static Reply ok(Object data) { return new Reply(200, data, null, null); }

        static Reply code(int code) { return new Reply(code, null, null, null); }

        static Reply of(int code, Object data) { return new Reply(code, data, null, null); }

        static Reply html(String html) {
            return new Reply(200, null, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        static Reply raw(String contentType, byte[] bytes) { return new Reply(200, null, contentType, bytes); }

        /** 206 with the part of a body from a range request; the header fields go in top. */
        static Reply partial(String contentType, byte[] bytes, String contentRange) {
            return new Reply(206, null, contentType, bytes).with("Content-Range", contentRange);
        }

        /** Adds a field at the envelope's top level, next to code and data. */
        Reply with(String key, Object value) {
            top.put(key, value);
            return this;
        }

        /** A list answer: 200 with the items, or 202 (the app's "nothing here") when there are none. */
        static Reply list(List<?> items) { return items.isEmpty() ? code(202) : ok(items); }

        static Reply notFound() {
            return new Reply(404, null, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private record Route(String method, String[] segments, boolean login, boolean renew, Handler handler) {}

    private final List<Route> routes = new ArrayList<>();

    /** A route open to anyone. */
    Router open(String method, String pattern, Handler h) { return add(method, pattern, false, false, h); }

    /** A route that needs a session; without one it answers 101, with an expired one 105. */
    Router user(String method, String pattern, Handler h) { return add(method, pattern, true, false, h); }

    /** A route that needs a session, expired or not (the token refresh). */
    Router renew(String method, String pattern, Handler h) { return add(method, pattern, true, true, h); }

    private Router add(String method, String pattern, boolean login, boolean renew, Handler h) {
        routes.add(new Route(method, pattern.split("/"), login, renew, h));
        return this;
    }

    /** The reply, or null when no route matches. */
    Reply dispatch(String path, Request r) {
        String[] segs = path.split("/");
        for (Route route : routes) {
            if (!route.method.equals(r.method) || route.segments.length != segs.length) continue;
            Map<String, String> vars = new HashMap<>();
            boolean match = true;
            for (int i = 0; i < segs.length && match; i++) {
                String p = route.segments[i];
                if (p.startsWith("{") && p.endsWith("}")) vars.put(p.substring(1, p.length() - 1), segs[i]);
                else match = p.equals(segs[i]);
            }
            if (!match) continue;
            if (route.login && r.uid == null) return Reply.code(101);
            if (route.login && r.expired && !route.renew) return Reply.code(105);
            r.vars.putAll(vars);
            return route.handler.handle(r);
        }
        return null;
    }
}
