// Part of the stand-in server for local runs and tests: one incoming call, as handlers see it.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** Method, path (after the service prefix), path variables, query, headers, body and session. */
public final class Request {
    private final HttpExchange exchange;
    public final String method;
    /** The service prefix: "api", "portal", "parking", ... */
    public final String prefix;
    /** The path after the prefix, without leading or trailing slashes, e.g. "data/residences". */
    public final String path;
    private final Map<String, String> query;
    private final byte[] body;
    Map<String, String> vars = Map.of();
    Sessions.Session session;
    private JsonElement json;

    Request(HttpExchange exchange, String prefix, String path, byte[] body) {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod().toUpperCase();
        this.prefix = prefix;
        this.path = path;
        this.query = parseQuery(exchange.getRequestURI().getRawQuery());
        this.body = body;
    }

    /** A path variable of the route's pattern, e.g. "table" for "data/{table}". */
    public String var(String name) {
        return vars.get(name);
    }

    /** A query parameter (keys as sent, e.g. "scope[name]"), or null. */
    public String query(String name) {
        return query.get(name);
    }

    public Map<String, String> queryMap() {
        return query;
    }

    public int intQuery(String name, int fallback) {
        String value = query.get(name);
        if (value == null || value.isBlank()) return fallback;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw ApiError.badRequest("INVALID_PARAMETER", name + " must be a number: " + value);
        }
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    public byte[] body() {
        return body;
    }

    /** The body as JSON; JsonNull when it is empty. */
    public JsonElement json() {
        if (json == null) {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            try {
                json = text.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(text);
            } catch (JsonParseException e) {
                throw ApiError.badRequest("INVALID_JSON", "The body is not JSON: " + e.getMessage());
            }
        }
        return json;
    }

    /** The body as a JSON object; {} when it is empty. */
    public JsonObject object() {
        JsonElement element = json();
        if (element.isJsonNull()) return new JsonObject();
        if (!element.isJsonObject()) throw ApiError.badRequest("INVALID_JSON", "A JSON object is expected");
        return element.getAsJsonObject();
    }

    /** A string member of the body object, or null. */
    public String field(String name) {
        JsonElement value = object().get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** The bearer token of the Authorization header, or null. */
    public String token() {
        String header = header("Authorization");
        if (header == null) return null;
        header = header.trim();
        if (header.regionMatches(true, 0, "Bearer", 0, 6)) header = header.substring(6).trim();
        return header.isEmpty() ? null : header;
    }

    /** The session of a known bearer token, or null. */
    public Sessions.Session session() {
        return session;
    }

    /** The user profile uuid of the session, or null when the caller is anonymous. */
    public String profileUuid() {
        return session == null ? null : session.profileUuid();
    }

    /** "http://host:port" as the caller reached this server, for URLs given back to it. */
    public String origin() {
        String host = header("Host");
        if (host == null || host.isBlank()) host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
        return "http://" + host;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(decode(key), decode(value));
        }
        return map;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }
}
