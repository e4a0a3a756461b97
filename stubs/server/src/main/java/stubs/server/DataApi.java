// Part of the stand-in server for local runs and tests: the generic data/<table> contract of the main API.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * GET data/T?filter&order&related&offset&limit&include_count -> {"resource":[...],"meta":{"count","next"}};
 * "scope[params][col]=v" parameters add col=v. GET data/T/{id}?related -> the bare row.
 * POST data/T with an object, {"resource": object or array} or an array -> {"resource":[rows]}.
 * PUT/PATCH data/T/{id} -> the bare row; PUT/PATCH data/T by the filter (query or body) or by the
 * uuid in each record -> {"resource":[rows]}. DELETE data/T/{id} soft-deletes -> the bare row.
 */
final class DataApi {
    private final Store store;

    DataApi(Store store) {
        this.store = store;
    }

    void register(Router router) {
        Router.Guard guard = Router.Guard.TOKEN;
        router.route("api", "GET", "data/{table}", guard, this::list)
            .route("api", "GET", "data/{table}/{id}", guard, this::one)
            .route("api", "POST", "data/{table}", guard, this::create)
            .route("api", "PUT", "data/{table}", guard, this::updateMany)
            .route("api", "PATCH", "data/{table}", guard, this::updateMany)
            .route("api", "PUT", "data/{table}/{id}", guard, this::updateOne)
            .route("api", "PATCH", "data/{table}/{id}", guard, this::updateOne)
            .route("api", "DELETE", "data/{table}/{id}", guard, this::delete);
    }

    private Reply list(Request r) {
        return Reply.ok(list(store, r, r.var("table")));
    }

    /** The list reply of [table] for r's query, for the routes that add to it. */
    static JsonObject list(Store store, Request r, String table) {
        Filter filter = Filter.parse(r.query("filter"));
        for (Map.Entry<String, String> p : r.queryMap().entrySet()) {
            if (p.getKey().startsWith("scope[params][") && p.getKey().endsWith("]")) {
                filter = filter.and(Filter.eq(p.getKey().substring(14, p.getKey().length() - 1), p.getValue()));
            }
        }
        int offset = r.intQuery("offset", 0);
        Store.Page page = store.select(table, filter, r.query("order"), offset, r.intQuery("limit", 0), related(r));
        JsonObject reply = new JsonObject();
        reply.add("resource", array(page.rows()));
        if ("true".equalsIgnoreCase(r.query("include_count"))) {
            JsonObject meta = new JsonObject();
            meta.addProperty("count", page.count());
            int next = Math.max(offset, 0) + page.rows().size();
            if (next < page.count()) meta.addProperty("next", next);
            reply.add("meta", meta);
        }
        return reply;
    }

    private Reply one(Request r) {
        JsonObject row = store.get(r.var("table"), r.var("id"), related(r));
        if (row == null) throw ApiError.notFound("No " + r.var("table") + " " + r.var("id"));
        return Reply.ok(row);
    }

    private Reply create(Request r) {
        List<JsonObject> created = new ArrayList<>();
        for (JsonObject record : records(r.json())) created.add(store.insert(r.var("table"), record));
        return Reply.ok(resource(created));
    }

    private Reply updateOne(Request r) {
        List<JsonObject> records = records(r.json());
        if (records.size() != 1) throw ApiError.badRequest("INVALID_BODY", "One record is expected");
        JsonObject row = store.update(r.var("table"), r.var("id"), records.get(0));
        if (row == null) throw ApiError.notFound("No " + r.var("table") + " " + r.var("id"));
        return Reply.ok(row);
    }

    private Reply updateMany(Request r) {
        String table = r.var("table");
        JsonElement body = r.json();
        String filter = r.query("filter");
        if (filter == null && body.isJsonObject() && body.getAsJsonObject().has("filter")) {
            filter = body.getAsJsonObject().get("filter").getAsString();
        }
        List<JsonObject> records = records(body);
        List<JsonObject> updated = new ArrayList<>();
        if (filter != null && !filter.isBlank()) {
            if (records.isEmpty()) throw ApiError.badRequest("INVALID_BODY", "No values to write");
            updated.addAll(store.updateWhere(table, Filter.parse(filter), records.get(0)));
        } else {
            for (JsonObject record : records) {
                String id = record.has("uuid") ? record.get("uuid").getAsString() : null;
                if (id == null) throw ApiError.badRequest("INVALID_BODY", "Each record needs a uuid, or send a filter");
                JsonObject row = store.update(table, id, record);
                if (row == null) throw ApiError.notFound("No " + table + " " + id);
                updated.add(row);
            }
        }
        return Reply.ok(resource(updated));
    }

    private Reply delete(Request r) {
        JsonObject row = store.delete(r.var("table"), r.var("id"));
        if (row == null) throw ApiError.notFound("No " + r.var("table") + " " + r.var("id"));
        return Reply.ok(row);
    }

    /** The records of a write body: an object, {"resource": object or array, "filter"?}, or an array. */
    static List<JsonObject> records(JsonElement body) {
        if (body.isJsonObject() && body.getAsJsonObject().has("resource")) body = body.getAsJsonObject().get("resource");
        else if (body.isJsonObject()) {
            JsonObject copy = body.getAsJsonObject().deepCopy();
            copy.remove("filter");
            body = copy;
        }
        if (body.isJsonObject()) return List.of(body.getAsJsonObject());
        if (body.isJsonArray()) {
            List<JsonObject> out = new ArrayList<>();
            for (JsonElement e : body.getAsJsonArray()) {
                if (!e.isJsonObject()) throw ApiError.badRequest("INVALID_BODY", "Records must be JSON objects");
                out.add(e.getAsJsonObject());
            }
            return out;
        }
        throw ApiError.badRequest("INVALID_BODY", "A JSON object or array is expected");
    }

    private static List<String> related(Request r) {
        String related = r.query("related");
        if (related == null) return List.of();
        return Arrays.stream(related.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    private static JsonObject resource(List<JsonObject> rows) {
        JsonObject reply = new JsonObject();
        reply.add("resource", array(rows));
        return reply;
    }

    private static JsonArray array(List<JsonObject> rows) {
        JsonArray array = new JsonArray();
        rows.forEach(array::add);
        return array;
    }
}
