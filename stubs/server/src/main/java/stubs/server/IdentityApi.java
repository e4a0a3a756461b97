// Part of the stand-in server for local runs and tests: identities, passwords and sessions of the main API.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.List;
import java.util.UUID;

/**
 * Identities are rows of the "identities" table: uuid, user_profile_uuid, type ("userpass"),
 * identifier (a phone like 60123456789 or an email), challenge (the password, never sent out),
 * is_activated, is_self_register, verified and, while a reset is pending, reset_code. A profile's
 * identities share one password. A pending reset code is accepted in place of the password.
 */
final class IdentityApi {
    private static final String INVALID = "INVALID_IDENTIFIER_OR_CHALLENGE";
    private final Store store;
    private final Sessions sessions;

    IdentityApi(Store store, Sessions sessions) {
        this.store = store;
        this.sessions = sessions;
    }

    void register(Router router) {
        router.route("api", "POST", "identity/session", Router.Guard.APP_KEY, this::login)
            .route("api", "DELETE", "identity/session", Router.Guard.APP_KEY, this::logout)
            .route("api", "POST", "identity/{id}/challenge", Router.Guard.TOKEN, this::changeChallenge)
            .route("api", "POST", "identity", Router.Guard.TOKEN, this::create)
            .route("api", "POST", "identity/reset", Router.Guard.APP_KEY, this::reset);
    }

    /** {identifier, challenge, type, device_origin, device_token} -> {session_token, profile, identities}. */
    private Reply login(Request r) {
        JsonObject identity = byIdentifier(r.field("identifier"));
        String challenge = r.field("challenge");
        if (identity == null || !accepts(identity, challenge)) {
            throw new ApiError(401, INVALID, "Invalid email or phone number and/or password");
        }
        String profileUuid = identity.get("user_profile_uuid").getAsString();
        JsonObject profile = store.get("user_profiles", profileUuid, List.of());
        if (profile == null) throw ApiError.notFound("The identity's profile " + profileUuid + " is gone");
        Sessions.Session session = sessions.open(profileUuid, identity.get("uuid").getAsString());
        JsonObject reply = new JsonObject();
        reply.addProperty("session_token", session.token());
        reply.add("profile", profile);
        JsonArray identities = new JsonArray();
        store.select("identities", Filter.eq("user_profile_uuid", profileUuid), null, 0, 0, List.of()).rows().forEach(identities::add);
        reply.add("identities", identities);
        return Reply.ok(reply);
    }

    private Reply logout(Request r) {
        sessions.close(r.token());
        return Reply.empty();
    }

    /** identity/{identity or profile uuid}/challenge?invalidate_sessions= {old_challenge, challenge} -> {}. */
    private Reply changeChallenge(Request r) {
        String id = r.var("id");
        JsonObject identity = store.findOne("identities", Filter.eq("uuid", id));
        if (identity == null) identity = store.findOne("identities", Filter.eq("user_profile_uuid", id));
        if (identity == null) throw new ApiError(404, "IDENTITY_NOT_FOUND", "No identity " + id);
        if (!accepts(identity, r.field("old_challenge"))) throw new ApiError(401, INVALID, "The current password is wrong");
        String challenge = r.field("challenge");
        if (challenge == null || challenge.isBlank()) throw ApiError.badRequest("INVALID_CHALLENGE", "The new password is empty");
        String profileUuid = identity.get("user_profile_uuid").getAsString();
        JsonObject changes = new JsonObject();
        changes.addProperty("challenge", challenge);
        changes.addProperty("is_activated", true);
        changes.add("reset_code", com.google.gson.JsonNull.INSTANCE);
        store.updateWhere("identities", Filter.eq("user_profile_uuid", profileUuid), changes);
        if ("true".equalsIgnoreCase(r.query("invalidate_sessions"))) sessions.closeAllFor(profileUuid, r.token());
        return Reply.empty();
    }

    /**
     * {identifier, type, challenge?, uuid?, user_profile_uuid?, name, email, phone, country, ...} ->
     * {"resource":[identity]}. Without a challenge a temporary password is made (and logged); it is
     * also the reset code, so the first login leads to the account setup. A taken identifier gives
     * its existing identity.
     */
    private Reply create(Request r) {
        String identifier = r.field("identifier");
        if (identifier == null || identifier.isBlank()) throw ApiError.badRequest("INVALID_IDENTIFIER", "identifier is required");
        JsonObject identity = byIdentifier(identifier);
        if (identity == null) {
            String profileUuid = r.field("user_profile_uuid");
            if (profileUuid == null || store.get("user_profiles", profileUuid, List.of()) == null) {
                JsonObject profile = new JsonObject();
                if (profileUuid != null) profile.addProperty("uuid", profileUuid);
                for (String key : new String[] {"name", "email", "phone", "country"}) {
                    if (r.field(key) != null) profile.addProperty(key, r.field(key));
                }
                profileUuid = store.insert("user_profiles", profile).get("uuid").getAsString();
            }
            String challenge = r.field("challenge");
            JsonObject row = new JsonObject();
            row.addProperty("uuid", r.field("uuid") != null ? r.field("uuid") : UUID.randomUUID().toString());
            row.addProperty("user_profile_uuid", profileUuid);
            row.addProperty("type", r.field("type") != null ? r.field("type").toLowerCase() : "userpass");
            row.addProperty("identifier", identifier.trim());
            row.addProperty("is_activated", false);
            row.addProperty("is_self_register", false);
            row.addProperty("verified", false);
            if (challenge == null || challenge.isBlank()) {
                challenge = sessions.issueCode(identifier.trim(), "temporary password");
                row.addProperty("reset_code", challenge);
            }
            row.addProperty("challenge", challenge);
            identity = store.insert("identities", row);
        }
        JsonObject reply = new JsonObject();
        JsonArray resource = new JsonArray();
        resource.add(store.get("identities", identity.get("uuid").getAsString(), List.of()));
        reply.add("resource", resource);
        return Reply.ok(reply);
    }

    /** {identifier, type} -> a reset code (logged) that logs in in place of the password. */
    private Reply reset(Request r) {
        String identifier = r.field("identifier");
        JsonObject identity = byIdentifier(identifier);
        if (identity == null) throw new ApiError(404, "IDENTITY_NOT_FOUND", "No account for " + identifier);
        String code = sessions.issueCode(identity.get("identifier").getAsString(), "reset code");
        JsonObject changes = new JsonObject();
        changes.addProperty("reset_code", code);
        store.updateWhere("identities", Filter.eq("user_profile_uuid", identity.get("user_profile_uuid").getAsString()), changes);
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.addProperty("message", "A reset code was sent to " + identifier);
        return Reply.ok(reply);
    }

    private JsonObject byIdentifier(String identifier) {
        if (identifier == null || identifier.isBlank()) return null;
        return store.findOne("identities", Filter.eq("identifier", identifier.trim()));
    }

    private static boolean accepts(JsonObject identity, String challenge) {
        if (challenge == null || challenge.isEmpty()) return false;
        String code = identity.has("reset_code") && !identity.get("reset_code").isJsonNull() ? identity.get("reset_code").getAsString() : "";
        return challenge.equals(identity.get("challenge").getAsString()) || (!code.isEmpty() && challenge.equals(code));
    }
}
