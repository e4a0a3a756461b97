// Part of the stand-in server for local runs and tests: the Twilio access-token service (prefix twilio) and the push send (prefix fcm).
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * GET twilio/accessToken?identity=<profile uuid>&push_sid= -> the bare token text (a stand-in
 * token, kept in "twilio_tokens"; it grants nothing outside this machine); 404 for an unknown
 * identity. POST fcm/send {to | registration_ids, notification, data} (the legacy push format,
 * at the host root) -> {multicast_id, success, failure, results[{message_id}|{error}]}; a token
 * counts when "user_firebase_tokens" holds it with is_valid, and each message is kept in
 * "push_messages" for tests.
 */
final class CallRpc {
    private final Store store;

    CallRpc(Store store) {
        this.store = store;
    }

    void register(Router router) {
        router.route("twilio", "GET", "accessToken", Router.Guard.NONE, this::accessToken)
            .route("fcm", "POST", "send", Router.Guard.APP_KEY, this::send)
            .route("api", "POST", "fcm/send", Router.Guard.APP_KEY, this::send);
    }

    private Reply accessToken(Request r) {
        String identity = r.query("identity");
        if (identity == null || identity.isBlank()) return Rpc.text(400, "identity is required");
        if (Rpc.one(store, "user_profiles", identity) == null) return Rpc.text(404, "Unknown identity " + identity);
        long expires = System.currentTimeMillis() / 1000 + 3600;
        String claims = Reply.GSON.toJson(Rpc.obj("identity", identity, "push_sid", r.query("push_sid"), "exp", expires, "grants", "voice"));
        String token = "standin." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + "." + Long.toHexString(System.nanoTime());
        store.insert("twilio_tokens", Rpc.obj("token", token, "identity", identity, "push_sid", r.query("push_sid"), "expires_at", expires));
        return Rpc.text(200, token);
    }

    private Reply send(Request r) {
        JsonObject body = r.object();
        List<String> targets = new ArrayList<>();
        if (Rpc.str(body, "to") != null) targets.add(Rpc.str(body, "to"));
        JsonElement many = body.get("registration_ids");
        if (many != null && many.isJsonArray()) many.getAsJsonArray().forEach(e -> targets.add(e.getAsString()));
        if (targets.isEmpty()) throw ApiError.badRequest("MISSING_REGISTRATION", "to or registration_ids is required");
        JsonArray results = new JsonArray();
        int ok = 0;
        for (String token : targets) {
            JsonObject known = store.findOne("user_firebase_tokens", Filter.eq("firebase_token", token).and(Filter.eq("is_valid", "1")));
            if (known == null) {
                results.add(Rpc.obj("error", "NotRegistered"));
                continue;
            }
            JsonObject saved = store.insert("push_messages", Rpc.obj("to", token, "user_profile_uuid", Rpc.str(known, "user_profile_uuid"),
                "notification", body.get("notification"), "data", body.get("data")));
            results.add(Rpc.obj("message_id", Rpc.str(saved, "uuid")));
            ok++;
        }
        return Reply.ok(Rpc.obj("multicast_id", System.currentTimeMillis(), "success", ok, "failure", targets.size() - ok, "canonical_ids", 0, "results", results));
    }
}
