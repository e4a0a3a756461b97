// Part of the stand-in server for local runs and tests: app installations and their push subscriptions.
package stubs.server;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import java.util.List;

/**
 * Rows of "installations" ({uuid, os, app_identifier, build_number, push_token, last_launched_at,
 * ...optional values, user_profile_uuid}) and "installation_subscriptions" ({installation_uuid,
 * subject_type, subject_uuid, related?}, listed through data/installation_subscriptions with
 * scope[params][installation_uuid]). An installation is linked to the user of a live bearer token.
 */
final class InstallationApi {
    private final Store store;

    InstallationApi(Store store) {
        this.store = store;
    }

    void register(Router router) {
        Router.Guard guard = Router.Guard.APP_KEY;
        router.route("api", "POST", "installations", guard, r -> save(r, r.field("uuid")))
            .route("api", "PATCH", "installations/{uuid}", guard, r -> save(r, r.var("uuid")))
            .route("api", "DELETE", "installations/{uuid}/user_profile_uuid", guard, this::unlink)
            .route("api", "POST", "installations/{uuid}/subscribe", guard, this::subscribe);
    }

    /** Creates or updates the installation -> the bare row. */
    private Reply save(Request r, String uuid) {
        JsonObject values = r.object().deepCopy();
        if (uuid == null || uuid.isBlank()) throw ApiError.badRequest("INVALID_BODY", "The installation needs a uuid");
        values.addProperty("uuid", uuid);
        if (r.profileUuid() != null) values.addProperty("user_profile_uuid", r.profileUuid());
        JsonObject row = store.update("installations", uuid, values);
        return Reply.ok(row != null ? row : store.insert("installations", values));
    }

    private Reply unlink(Request r) {
        JsonObject changes = new JsonObject();
        changes.add("user_profile_uuid", JsonNull.INSTANCE);
        JsonObject row = store.update("installations", r.var("uuid"), changes);
        if (row == null) throw ApiError.notFound("No installation " + r.var("uuid"));
        return Reply.ok(row);
    }

    /** {interest_type (or type), interest_uuid, related?} -> {"resource":[subscription]}. */
    private Reply subscribe(Request r) {
        String installation = r.var("uuid");
        String type = r.field("interest_type") != null ? r.field("interest_type") : r.field("type");
        String subject = r.field("interest_uuid");
        if (type == null || subject == null) throw ApiError.badRequest("INVALID_BODY", "interest_type and interest_uuid are required");
        Filter same = Filter.eq("installation_uuid", installation).and(Filter.eq("subject_type", type)).and(Filter.eq("subject_uuid", subject));
        JsonObject row = store.findOne("installation_subscriptions", same);
        if (row == null) {
            JsonObject values = new JsonObject();
            values.addProperty("installation_uuid", installation);
            values.addProperty("subject_type", type);
            values.addProperty("subject_uuid", subject);
            if (r.field("related") != null) values.addProperty("related", r.field("related"));
            row = store.insert("installation_subscriptions", values);
        }
        JsonObject reply = new JsonObject();
        com.google.gson.JsonArray resource = new com.google.gson.JsonArray();
        resource.add(store.get("installation_subscriptions", row.get("uuid").getAsString(), List.of()));
        reply.add("resource", resource);
        return Reply.ok(reply);
    }
}
