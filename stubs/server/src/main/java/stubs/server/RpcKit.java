// Part of the stand-in server for local runs and tests: helpers shared by rpc-a's feature handlers.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/** Times, replies, errors and membership look-ups of the RPC paths (CoreRpc, VisitorRpc, FormRpc). */
final class RpcKit {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final SecureRandom RANDOM = new SecureRandom();

    private RpcKit() {}

    /**
     * An error whose body also carries "success": false and the message at the top level, as the
     * RPC screens read it ({"message"} first, then the nested "error").
     */
    static final class Failure extends ApiError {
        private static final long serialVersionUID = 1L;

        Failure(int status, String code, String message) {
            super(status, code, message);
        }

        @Override
        public JsonObject toJson() {
            JsonObject body = super.toJson();
            body.addProperty("success", false);
            body.addProperty("message", getMessage());
            return body;
        }
    }

    static Failure fail(int status, String code, String message) {
        return new Failure(status, code, message);
    }

    /** {"success": true, "message": message}. */
    static JsonObject ok(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.addProperty("message", message);
        return reply;
    }

    // ---- times: UTC yyyy-MM-dd HH:mm:ss, as the store keeps them

    static String time(Instant instant) {
        return TIME.format(instant);
    }

    static Instant parseTime(String text) {
        if (text == null || text.isBlank()) return null;
        try {
            return LocalDateTime.parse(text.trim(), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).toInstant(ZoneOffset.UTC);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    // ---- values

    /** A member as text, or null when missing, null or blank. */
    static String text(JsonObject row, String key) {
        JsonElement value = row == null ? null : row.get(key);
        if (Filter.isNull(value)) return null;
        String text = Filter.text(value);
        return text.isBlank() ? null : text;
    }

    /** A body field that must be present. */
    static String required(Request r, String field) {
        String value = text(r.object(), field);
        if (value == null) throw fail(400, "INVALID_PARAMETER", field + " is required");
        return value;
    }

    /** A member as a number, or null. */
    static Long number(JsonObject row, String key) {
        String text = text(row, key);
        if (text == null) return null;
        try {
            return new java.math.BigDecimal(text).longValue();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** true, 1, "1" and "true" are true; anything else (missing too) is false. */
    static boolean flag(JsonObject row, String key) {
        String text = text(row, key);
        return text != null && Boolean.TRUE.equals(Filter.bool(text));
    }

    static JsonArray array(Collection<JsonObject> rows) {
        JsonArray array = new JsonArray();
        rows.forEach(array::add);
        return array;
    }

    /** A random code of the given number of digits. */
    static String digits(int count) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < count; i++) out.append(RANDOM.nextInt(10));
        return out.toString();
    }

    /** column IN (values), for server code; matches nothing when values is empty. */
    static Filter in(String column, Collection<String> values) {
        if (values.isEmpty()) return Filter.parse(column + " IS NULL AND " + column + " IS NOT NULL");
        String list = values.stream().map(v -> "'" + v.replace("'", "''") + "'").collect(Collectors.joining(","));
        return Filter.parse(column + " IN (" + list + ")");
    }

    // ---- the caller

    /** The session's profile uuid (the route's guard is SESSION). */
    static String me(Request r) {
        String profile = r.profileUuid();
        if (profile == null) throw new ApiError(401, "UNAUTHORIZED", "A session token is required");
        return profile;
    }

    /** A profile's live memberships that are active and not deactivated. */
    static List<JsonObject> memberships(Store store, String profileUuid) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject m : store.find("residence_unit_memberships", Filter.eq("user_profile_uuid", profileUuid))) {
            if (m.has("is_active") && !flag(m, "is_active")) continue;
            if (text(m, "deactivated_at") != null) continue;
            out.add(m);
        }
        return out;
    }

    /**
     * The caller's membership in a residence (and unit, unless it is null or "no_unit_uuid");
     * 403 NO_MEMBERSHIP when there is none.
     */
    static JsonObject membership(Store store, String profileUuid, String residenceUuid, String unitUuid) {
        boolean anyUnit = unitUuid == null || unitUuid.equals("no_unit_uuid");
        for (JsonObject m : memberships(store, profileUuid)) {
            if (!residenceUuid.equalsIgnoreCase(String.valueOf(text(m, "residence_uuid")))) continue;
            if (anyUnit || unitUuid.equalsIgnoreCase(String.valueOf(text(m, "unit_uuid")))) return m;
        }
        throw fail(403, "NO_MEMBERSHIP", "You are not a member of this residence or unit");
    }
}
