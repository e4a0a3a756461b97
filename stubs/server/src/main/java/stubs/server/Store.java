// Part of the stand-in server for local runs and tests: the in-memory data store, seeded from seed.json.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Tables are lists of JSON rows keyed by a string "uuid" (or "id"). A table that is not in the seed
 * starts empty and is made on its first write. Rows with a non-null "deleted_at" are soft-deleted:
 * reads leave them out. Reads give copies without hidden columns (the identities' "challenge");
 * find/findOne give full copies for the server's own logic. A column that holds booleans (or
 * numbers) in the seed keeps that type on writes, so 1/"1"/"true" sent by the app become true.
 */
public final class Store {
    public record Page(List<JsonObject> rows, int count) {}

    public record Blob(String contentType, byte[] data) {}

    public static final String SEED = "/stubs/server/seed.json";
    private static final Set<String> HIDDEN = Set.of("challenge");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    private final Map<String, List<JsonObject>> tables = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> kinds = new HashMap<>();
    private final Map<String, Blob> blobs = new HashMap<>();

    /** A store filled from seed.json on the class path. */
    public static Store seeded() {
        try (InputStream in = Store.class.getResourceAsStream(SEED)) {
            if (in == null) throw new IllegalStateException("seed not on the class path: " + SEED);
            return load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A store filled from a JSON object whose array members are tables; other members are ignored. */
    public static Store load(Reader reader) {
        Store store = new Store();
        JsonObject seed = JsonParser.parseReader(reader).getAsJsonObject();
        for (Map.Entry<String, JsonElement> table : seed.entrySet()) {
            if (!table.getValue().isJsonArray()) continue;
            List<JsonObject> rows = store.table(table.getKey());
            Map<String, String> kinds = store.kinds.computeIfAbsent(table.getKey(), k -> new HashMap<>());
            for (JsonElement row : table.getValue().getAsJsonArray()) {
                rows.add(row.getAsJsonObject());
                for (Map.Entry<String, JsonElement> cell : row.getAsJsonObject().entrySet()) {
                    if (!cell.getValue().isJsonPrimitive() || kinds.containsKey(cell.getKey())) continue;
                    JsonPrimitive p = cell.getValue().getAsJsonPrimitive();
                    if (p.isBoolean()) kinds.put(cell.getKey(), "boolean");
                    else if (p.isNumber()) kinds.put(cell.getKey(), "number");
                }
            }
        }
        return store;
    }

    /** Back to the seed's tables; stored files are dropped. */
    public synchronized void reset() {
        Store seed = seeded();
        tables.clear();
        tables.putAll(seed.tables);
        kinds.clear();
        kinds.putAll(seed.kinds);
        blobs.clear();
    }

    /** The current UTC time as the app writes it: yyyy-MM-dd HH:mm:ss. */
    public static String now() {
        return TIME.format(Instant.now());
    }

    // ---- reading: public copies, soft-deleted rows left out

    /** Filtered, ordered ("col asc|desc, ..."), paged rows with related members, and the count before paging. */
    public synchronized Page select(String table, Filter filter, String order, int offset, int limit, List<String> related) {
        List<JsonObject> matches = live(table).stream().filter(filter::test).collect(Collectors.toList());
        matches.sort(comparator(order));
        int from = Math.min(Math.max(offset, 0), matches.size());
        int to = limit > 0 ? Math.min(from + limit, matches.size()) : matches.size();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject row : matches.subList(from, to)) rows.add(withRelated(table, row, related));
        return new Page(rows, matches.size());
    }

    /** One row by uuid (or id) with related members, or null. */
    public synchronized JsonObject get(String table, String id, List<String> related) {
        JsonObject row = byId(table, id);
        return row == null ? null : withRelated(table, row, related);
    }

    // ---- for the server's own logic: full copies, soft-deleted rows left out

    public synchronized List<JsonObject> find(String table, Filter filter) {
        return live(table).stream().filter(filter::test).map(JsonObject::deepCopy).collect(Collectors.toList());
    }

    public synchronized JsonObject findOne(String table, Filter filter) {
        return live(table).stream().filter(filter::test).findFirst().map(JsonObject::deepCopy).orElse(null);
    }

    // ---- writing

    /** Adds a row; gives it a uuid and created_at/updated_at when missing. 409 if the uuid is taken. */
    public synchronized JsonObject insert(String table, JsonObject values) {
        JsonObject row = clean(table, values);
        if (isNull(row.get("uuid")) || row.get("uuid").getAsString().isBlank()) {
            row.addProperty("uuid", UUID.randomUUID().toString());
        }
        if (rowById(table, row.get("uuid").getAsString()) != null) {
            throw new ApiError(409, "DUPLICATE_RECORD", table + " already has " + row.get("uuid").getAsString());
        }
        String now = now();
        if (isNull(row.get("created_at"))) row.addProperty("created_at", now);
        if (isNull(row.get("updated_at"))) row.addProperty("updated_at", now);
        table(table).add(row);
        return publicCopy(row);
    }

    /** Merges values into a live row and stamps updated_at; null if there is no such row. */
    public synchronized JsonObject update(String table, String id, JsonObject values) {
        JsonObject row = byId(table, id);
        if (row == null) return null;
        merge(table, row, values);
        return publicCopy(row);
    }

    /** Merges values into every live row that matches. */
    public synchronized List<JsonObject> updateWhere(String table, Filter filter, JsonObject values) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject row : live(table)) {
            if (!filter.test(row)) continue;
            merge(table, row, values);
            out.add(publicCopy(row));
        }
        return out;
    }

    /** Soft-deletes a live row (sets deleted_at); null if there is no such row. */
    public synchronized JsonObject delete(String table, String id) {
        JsonObject row = byId(table, id);
        if (row == null) return null;
        String now = now();
        row.addProperty("deleted_at", now);
        row.addProperty("updated_at", now);
        return publicCopy(row);
    }

    public synchronized void putBlob(String uuid, String contentType, byte[] data) {
        blobs.put(uuid.toLowerCase(), new Blob(contentType, data));
    }

    public synchronized Blob blob(String uuid) {
        return blobs.get(uuid.toLowerCase());
    }

    public synchronized Set<String> tableNames() {
        return new LinkedHashSet<>(tables.keySet());
    }

    // ---- internals

    private List<JsonObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    private List<JsonObject> live(String table) {
        List<JsonObject> rows = tables.get(table);
        if (rows == null) return List.of();
        return rows.stream().filter(r -> isNull(r.get("deleted_at"))).collect(Collectors.toList());
    }

    private static String idOf(JsonObject row) {
        JsonElement id = isNull(row.get("uuid")) ? row.get("id") : row.get("uuid");
        return isNull(id) ? null : Filter.text(id);
    }

    private JsonObject rowById(String table, String id) {
        for (JsonObject row : tables.getOrDefault(table, List.of())) {
            if (id.equalsIgnoreCase(idOf(row))) return row;
        }
        return null;
    }

    private JsonObject byId(String table, String id) {
        JsonObject row = id == null ? null : rowById(table, id);
        return row == null || !isNull(row.get("deleted_at")) ? null : row;
    }

    private void merge(String table, JsonObject row, JsonObject values) {
        clean(table, values).entrySet().forEach(e -> {
            if (!e.getKey().equals("uuid")) row.add(e.getKey(), e.getValue());
        });
        row.addProperty("updated_at", now());
    }

    /** Drops related members sent back by the app and keeps the seed's boolean and number columns typed. */
    private JsonObject clean(String table, JsonObject values) {
        Map<String, String> tableKinds = kinds.getOrDefault(table, Map.of());
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : values.entrySet()) {
            JsonElement v = e.getValue();
            if (e.getKey().contains("_by_") && (v.isJsonObject() || v.isJsonArray())) continue;
            String kind = tableKinds.get(e.getKey());
            if (kind != null && v.isJsonPrimitive()) {
                String literal = v.getAsString();
                Boolean flag = v.getAsJsonPrimitive().isBoolean() ? (Boolean) v.getAsBoolean() : Filter.bool(literal);
                BigDecimal number = Filter.number(literal);
                if (kind.equals("boolean") && flag != null) v = new JsonPrimitive(flag);
                else if (kind.equals("number") && number != null) v = new JsonPrimitive(number);
                else if (kind.equals("number") && flag != null) v = new JsonPrimitive(flag ? 1 : 0);
            }
            out.add(e.getKey(), v);
        }
        return out;
    }

    private static JsonObject publicCopy(JsonObject row) {
        JsonObject copy = row.deepCopy();
        HIDDEN.forEach(copy::remove);
        return copy;
    }

    private static boolean isNull(JsonElement e) {
        return Filter.isNull(e);
    }

    private static Comparator<JsonObject> comparator(String order) {
        Comparator<JsonObject> result = (a, b) -> 0;
        if (order == null || order.isBlank()) return result;
        for (String part : order.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) continue;
            String column = words[0];
            boolean desc = words.length > 1 && words[1].equalsIgnoreCase("desc");
            if (words.length > 2 || (words.length == 2 && !desc && !words[1].equalsIgnoreCase("asc"))) {
                throw ApiError.badRequest("INVALID_ORDER", "order must be \"column asc|desc, ...\": " + order);
            }
            Comparator<JsonObject> byColumn = (a, b) -> Filter.order(a.get(column), b.get(column));
            result = result.thenComparing(desc ? byColumn.reversed() : byColumn);
        }
        return result;
    }

    // ---- related members: <table>_by_<column>

    private JsonObject withRelated(String table, JsonObject row, List<String> related) {
        JsonObject out = publicCopy(row);
        for (String name : related) out.add(name, related(table, row, name));
        return out;
    }

    /**
     * The column on this table: the other table's row it names (an object, or null). The column on
     * the other table: its rows that name this row (an array). The column names a junction table:
     * the other table's rows that the junction rows pair with this row (an array). Otherwise [].
     */
    private JsonElement related(String table, JsonObject row, String name) {
        int at = name.indexOf("_by_");
        if (at <= 0) return JsonNull.INSTANCE;
        String target = name.substring(0, at), column = name.substring(at + 4);
        String id = idOf(row);
        if (columns(table).contains(column)) {
            JsonElement ref = row.get(column);
            JsonObject other = isNull(ref) ? null : byId(target, Filter.text(ref));
            return other == null ? JsonNull.INSTANCE : publicCopy(other);
        }
        List<JsonObject> found = new ArrayList<>();
        if (columns(target).contains(column)) {
            for (JsonObject other : live(target)) {
                if (id != null && id.equalsIgnoreCase(textOrNull(other.get(column)))) found.add(publicCopy(other));
            }
            return toArray(found);
        }
        Set<String> junction = columns(column);
        String from = linkColumn(table, junction, null), to = linkColumn(target, junction, from);
        if (from == null || to == null) return toArray(found);
        for (JsonObject link : live(column)) {
            if (id == null || !id.equalsIgnoreCase(textOrNull(link.get(from)))) continue;
            JsonObject other = byId(target, textOrNull(link.get(to)));
            if (other != null) found.add(publicCopy(other));
        }
        return toArray(found);
    }

    /** The junction column that points at a table: e.g. room_uuid, or product_uuid for mp_products. */
    private static String linkColumn(String table, Set<String> junctionColumns, String exclude) {
        String singular = table.endsWith("ies") ? table.substring(0, table.length() - 3) + "y"
            : table.endsWith("s") ? table.substring(0, table.length() - 1) : table;
        List<String> words = Arrays.asList(singular.split("_"));
        for (int i = 0; i < words.size(); i++) {
            String base = String.join("_", words.subList(i, words.size()));
            for (String column : new String[] {base + "_uuid", base + "_id"}) {
                if (junctionColumns.contains(column) && !column.equals(exclude)) return column;
            }
        }
        return null;
    }

    private Set<String> columns(String table) {
        Set<String> names = new LinkedHashSet<>();
        tables.getOrDefault(table, List.of()).forEach(r -> names.addAll(r.keySet()));
        return names;
    }

    private static String textOrNull(JsonElement e) {
        return isNull(e) ? null : Filter.text(e);
    }

    private static JsonElement toArray(List<JsonObject> rows) {
        com.google.gson.JsonArray array = new com.google.gson.JsonArray();
        rows.forEach(array::add);
        return array;
    }
}
