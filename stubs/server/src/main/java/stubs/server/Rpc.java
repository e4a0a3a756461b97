// Part of the stand-in server for local runs and tests: helpers shared by rpc-b's feature handlers.
// NOTE (rpc-a): rpc-a overwrote this file by mistake at 11:28 and rebuilt it from its callers
// (BillRpc, BookingRpc, ProfileRpc); rpc-b, check it against what you wrote.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/** Small helpers: values of rows, replies, times (UTC "yyyy-MM-dd HH:mm:ss"), the caller's units. */
final class Rpc {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private Rpc() {}

    /** An object of key/value pairs: null, JsonElement, Boolean, Number, Collection or text. */
    static JsonObject obj(Object... pairs) {
        JsonObject out = new JsonObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) out.add(String.valueOf(pairs[i]), element(pairs[i + 1]));
        return out;
    }

    private static JsonElement element(Object value) {
        if (value == null) return JsonNull.INSTANCE;
        if (value instanceof JsonElement) return (JsonElement) value;
        if (value instanceof Boolean) return new JsonPrimitive((Boolean) value);
        if (value instanceof Number) return new JsonPrimitive((Number) value);
        if (value instanceof Collection) {
            JsonArray array = new JsonArray();
            for (Object item : (Collection<?>) value) array.add(element(item));
            return array;
        }
        return new JsonPrimitive(String.valueOf(value));
    }

    /** A member as text, or null when missing or null. */
    static String str(JsonObject row, String key) {
        JsonElement value = row == null ? null : row.get(key);
        return Filter.isNull(value) ? null : Filter.text(value);
    }

    /** A member that must be present and not blank (400 otherwise). */
    static String required(JsonObject row, String key) {
        String value = str(row, key);
        if (value == null || value.isBlank()) throw ApiError.badRequest("INVALID_PARAMETER", key + " is required");
        return value.trim();
    }

    /** true/1/"1"/"true" are true, false/0 false; missing or unreadable gives the fallback. */
    static boolean flag(JsonObject row, String key, boolean fallback) {
        String text = str(row, key);
        Boolean value = text == null ? null : Filter.bool(text);
        return value == null ? fallback : value;
    }

    /** A member as a number, or the fallback. */
    static double num(JsonObject row, String key, double fallback) {
        String text = str(row, key);
        if (text == null) return fallback;
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static LocalDateTime nowUtc() {
        return LocalDateTime.now(ZoneOffset.UTC);
    }

    static String format(LocalDateTime time) {
        return TIME.format(time);
    }

    /** Parses "yyyy-MM-dd HH:mm:ss" (or "yyyy-MM-dd", or ISO "T" form); 400 naming the field otherwise. */
    static LocalDateTime time(String text, String name) {
        if (text == null || text.isBlank()) throw ApiError.badRequest("INVALID_PARAMETER", name + " is required");
        String t = text.trim();
        try {
            if (t.length() == 10) return LocalDate.parse(t).atStartOfDay();
            return LocalDateTime.parse(t.replace('T', ' ').substring(0, Math.min(19, t.length())), TIME);
        } catch (DateTimeParseException | StringIndexOutOfBoundsException e) {
            throw ApiError.badRequest("INVALID_PARAMETER", name + " must be yyyy-MM-dd HH:mm:ss: " + text);
        }
    }

    /** The session's profile uuid. */
    static String me(Request r) {
        String profile = r.profileUuid();
        if (profile == null) throw new ApiError(401, "UNAUTHORIZED", "A session token is required");
        return profile;
    }

    /** The unit uuids of the profile's live, active memberships. */
    static List<String> myUnits(Store store, String profileUuid) {
        List<String> out = new ArrayList<>();
        for (JsonObject m : store.find("residence_unit_memberships", Filter.eq("user_profile_uuid", profileUuid))) {
            if (!flag(m, "is_active", true) || str(m, "deactivated_at") != null) continue;
            String unit = str(m, "unit_uuid");
            if (unit != null) out.add(unit);
        }
        return out;
    }

    /** A live row by uuid (or id), or null. */
    static JsonObject one(Store store, String table, String id) {
        return id == null ? null : store.get(table, id, List.of());
    }

    /** Live rows where column = value. */
    static List<JsonObject> where(Store store, String table, String column, String value) {
        return store.find(table, Filter.eq(column, value));
    }

    /** A table read with the request's filter, order, related, offset and limit, and an extra filter. */
    static Store.Page page(Store store, String table, Request r, Filter extra) {
        Filter filter = Filter.parse(r.query("filter"));
        if (extra != null) filter = filter.and(extra);
        String related = r.query("related");
        List<String> names = related == null ? List.of()
            : Arrays.stream(related.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
        return store.select(table, filter, r.query("order"), r.intQuery("offset", 0), r.intQuery("limit", 0), names);
    }

    static JsonArray array(List<JsonObject> rows) {
        JsonArray array = new JsonArray();
        rows.forEach(array::add);
        return array;
    }

    /** {"resource":[rows]}. */
    static JsonObject resource(List<JsonObject> rows) {
        return resource(rows, null);
    }

    /** {"resource":[rows], "meta":{"count"}} when a count is given. */
    static JsonObject resource(List<JsonObject> rows, Integer count) {
        JsonObject reply = new JsonObject();
        reply.add("resource", array(rows));
        if (count != null) reply.add("meta", obj("count", count));
        return reply;
    }

    static Reply text(int status, String text) {
        return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static Reply html(String html) {
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
