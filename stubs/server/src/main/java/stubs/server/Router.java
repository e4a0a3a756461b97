// Part of the stand-in server for local runs and tests: routes calls by prefix, method and path.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handlers are registered per service prefix ("api", "portal", "epass", "fr", "marketplace",
 * "parking", "parkinglogin", "twilio"), HTTP method and path pattern. A pattern is the path after
 * the prefix with "{name}" for one segment, e.g. "data/{table}/{id}". When several patterns match,
 * the one with the most literal segments wins.
 */
public final class Router {
    /** What a route checks before its handler runs. */
    public enum Guard {
        /** Nothing (file downloads, which image loaders fetch without headers). */
        NONE,
        /** A non-empty X-Application-Key header. */
        APP_KEY,
        /** The key, and a bearer token, when one is sent, must belong to a live session. */
        TOKEN,
        /** The key and a bearer token of a live session. */
        SESSION
    }

    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    private record Route(String prefix, String method, String[] parts, Guard guard, Handler handler) {
        int literals() {
            return (int) Arrays.stream(parts).filter(p -> !p.startsWith("{")).count();
        }

        Map<String, String> match(String[] segments) {
            if (segments.length != parts.length) return null;
            Map<String, String> vars = new HashMap<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].startsWith("{")) vars.put(parts[i].substring(1, parts[i].length() - 1), segments[i]);
                else if (!parts[i].equals(segments[i])) return null;
            }
            return vars;
        }
    }

    private final List<Route> routes = new ArrayList<>();
    private final List<String> prefixes;
    private final Sessions sessions;

    public Router(List<String> prefixes, Sessions sessions) {
        this.prefixes = prefixes;
        this.sessions = sessions;
    }

    public Router route(String prefix, String method, String pattern, Guard guard, Handler handler) {
        if (!prefixes.contains(prefix)) throw new IllegalArgumentException("unknown prefix " + prefix);
        routes.add(new Route(prefix, method.toUpperCase(), split(pattern), guard, handler));
        return this;
    }

    void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        String[] segments = split(exchange.getRequestURI().getPath());
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (segments.length == 0 || !prefixes.contains(segments[0])) {
                throw ApiError.notFound("No service at " + exchange.getRequestURI().getPath());
            }
            String[] rest = Arrays.copyOfRange(segments, 1, segments.length);
            Request request = new Request(exchange, segments[0], String.join("/", rest), body);
            reply = dispatch(request, rest);
        } catch (ApiError e) {
            reply = Reply.error(e);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(new ApiError(500, "INTERNAL_ERROR", String.valueOf(e)));
        }
        System.out.println("[stub-server] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.status);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply dispatch(Request request, String[] segments) throws Exception {
        Route best = null;
        Map<String, String> bestVars = null;
        boolean pathKnown = false;
        for (Route route : routes) {
            if (!route.prefix.equals(request.prefix)) continue;
            Map<String, String> vars = route.match(segments);
            if (vars == null) continue;
            pathKnown = true;
            if (route.method.equals(request.method) && (best == null || route.literals() > best.literals())) {
                best = route;
                bestVars = vars;
            }
        }
        if (best == null) {
            if (pathKnown) throw new ApiError(405, "METHOD_NOT_ALLOWED", request.method + " is not served at " + request.path);
            throw ApiError.notFound("No route for " + request.method + " /" + request.prefix + "/" + request.path);
        }
        request.vars = bestVars;
        guard(best.guard, request);
        return best.handler.handle(request);
    }

    private void guard(Guard guard, Request request) {
        String token = request.token();
        request.session = token == null ? null : sessions.find(token);
        if (guard == Guard.NONE) return;
        String key = request.header("X-Application-Key");
        if (key == null || key.isBlank()) {
            throw new ApiError(401, "INVALID_APPLICATION_KEY", "The X-Application-Key header is missing");
        }
        if (guard == Guard.APP_KEY) return;
        if (token != null && request.session == null) {
            throw new ApiError(401, "TOKEN BLACKLISTED", "TOKEN BLACKLISTED");
        }
        if (guard == Guard.SESSION && request.session == null) {
            throw new ApiError(401, "UNAUTHORIZED", "A session token is required");
        }
    }

    private static String[] split(String path) {
        return Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }
}
