// Part of the stand-in server for local runs and tests: sign-in, account migration, registration, dashboard and unit RPCs.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Account state lives on the rows the generic contract serves: "identities" and "user_profiles"
 * (should_migrate, migration_status "100" once merged, kb_token, kb_refresh_token). The accounts of
 * the migration target are rows of "kb_accounts" {identifier, challenge, name, user_profile_uuid,
 * token, refresh_token, otp_code, verified, mobile_verified, merged_at}. Units come from
 * "residence_unit_memberships" (plus pending "staff_requests" and the schools, residences of a
 * "School" type, of the caller's "students"); parcels waiting for collection from "parcels" (collected_at null); walkthrough
 * slides from "walkthrough_items"; announcement reads are kept in "announcement_views".
 */
final class CoreRpc {
    private final Store store;
    private final Sessions sessions;

    CoreRpc(Store store, Sessions sessions) {
        this.store = store;
        this.sessions = sessions;
    }

    void register(Router router) {
        Router.Guard key = Router.Guard.APP_KEY, session = Router.Guard.SESSION;
        router.route("api", "POST", "identity/userstatus", key, this::userStatus)
            .route("api", "POST", "identity/kbreset", key, this::kbReset)
            .route("api", "POST", "identity/kbregister", session, this::kbRegister)
            .route("api", "POST", "identity/kbverifyotp", session, this::kbVerify)
            .route("api", "POST", "identity/kbresendotp", session, this::kbResend)
            .route("api", "POST", "identity/merge", session, this::merge)
            .route("api", "POST", "user/register", key, this::registerUser)
            .route("api", "GET", "user/mysites", session, this::mySites)
            .route("api", "GET", "login/myallsites", session, this::myAllSites)
            .route("api", "GET", "user/residences", session, this::residences)
            .route("api", "POST", "unit/session", session, this::unitSession)
            .route("api", "GET", "walkthrough-items", Router.Guard.TOKEN, this::walkthrough)
            .route("api", "POST", "drlocker/unread", session, this::unread)
            .route("api", "GET", "news/viewDetail", session, this::newsViewed);
    }

    // ---- sign-in and account migration

    /** {phone} -> {success, should_migrate "001"|"000", migration_status, kb_exist, ums_token_status, data{mobile_verified}}; 404 for an unknown account. */
    private Reply userStatus(Request r) {
        JsonObject identity = identity(RpcKit.required(r, "phone"));
        JsonObject profile = store.get("user_profiles", RpcKit.text(identity, "user_profile_uuid"), List.of());
        if (profile == null) throw RpcKit.fail(404, "IDENTITY_NOT_FOUND", "No account for " + r.field("phone"));
        JsonObject kb = kbAccount(identity, profile);
        JsonObject reply = RpcKit.ok("");
        reply.addProperty("should_migrate", RpcKit.flag(profile, "should_migrate") ? "001" : "000");
        String status = RpcKit.text(profile, "migration_status");
        reply.addProperty("migration_status", status != null ? status : "000");
        reply.addProperty("kb_exist", kb != null);
        reply.addProperty("ums_token_status", kb == null ? null : RpcKit.flag(kb, "verified") ? "VALID" : "PENDING");
        JsonObject data = new JsonObject();
        data.addProperty("mobile_verified", kb != null && RpcKit.flag(kb, "mobile_verified") ? 1 : 0);
        reply.add("data", data);
        return Reply.ok(reply);
    }

    /** {identifier, type} -> a reset code (logged) for a migrated account; it logs in in place of the password. */
    private Reply kbReset(Request r) {
        JsonObject identity = identity(RpcKit.required(r, "identifier"));
        String profileUuid = RpcKit.text(identity, "user_profile_uuid");
        JsonObject profile = store.get("user_profiles", profileUuid, List.of());
        if (profile == null || !"100".equals(RpcKit.text(profile, "migration_status"))) {
            throw RpcKit.fail(400, "NOT_MIGRATED", "This account has not been migrated; use the ordinary password reset");
        }
        String code = sessions.issueCode(RpcKit.text(identity, "identifier"), "reset code (migrated account)");
        JsonObject changes = new JsonObject();
        changes.addProperty("reset_code", code);
        store.updateWhere("identities", Filter.eq("user_profile_uuid", profileUuid), changes);
        return Reply.ok(RpcKit.ok("A reset code was sent to " + RpcKit.text(identity, "identifier")));
    }

    /**
     * {identifier, challenge, verifyChallenge, fullName, user_profile_uuid, type} -> a pending
     * account with a verification token and an OTP (logged):
     * {success, message, profile{kb_token, kb_refresh_token, should_migrate, migration_status}}.
     */
    private Reply kbRegister(Request r) {
        String me = RpcKit.me(r);
        String identifier = RpcKit.required(r, "identifier");
        String challenge = RpcKit.required(r, "challenge");
        if (!challenge.equals(r.field("verifyChallenge"))) throw RpcKit.fail(400, "CHALLENGE_MISMATCH", "The passwords do not match");
        if (challenge.length() < 6) throw RpcKit.fail(400, "INVALID_CHALLENGE", "The password must have at least 6 characters");
        JsonObject kb = store.findOne("kb_accounts", Filter.eq("identifier", identifier));
        if (kb != null && RpcKit.flag(kb, "verified")) {
            throw RpcKit.fail(409, "ACCOUNT_EXISTS", "An account already exists for " + identifier + "; sign in with its password to merge");
        }
        JsonObject values = new JsonObject();
        values.addProperty("identifier", identifier);
        values.addProperty("challenge", challenge);
        values.addProperty("name", r.field("fullName"));
        values.addProperty("user_profile_uuid", me);
        values.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
        values.addProperty("refresh_token", UUID.randomUUID().toString().replace("-", ""));
        values.addProperty("otp_code", sessions.issueCode(identifier, "account OTP"));
        values.addProperty("verified", false);
        values.addProperty("mobile_verified", false);
        kb = kb == null ? store.insert("kb_accounts", values) : store.update("kb_accounts", RpcKit.text(kb, "uuid"), values);
        JsonObject profile = store.get("user_profiles", me, List.of());
        JsonObject out = new JsonObject();
        out.addProperty("kb_token", RpcKit.text(kb, "token"));
        out.addProperty("kb_refresh_token", RpcKit.text(kb, "refresh_token"));
        out.addProperty("should_migrate", RpcKit.flag(profile, "should_migrate") ? "001" : "000");
        out.addProperty("migration_status", RpcKit.text(profile, "migration_status"));
        out.addProperty("ums_token_status", "PENDING");
        JsonObject reply = RpcKit.ok("A verification code was sent to " + identifier);
        reply.add("profile", out);
        return Reply.ok(reply);
    }

    /** {identifier, otp, token, flag} -> {success, message}; 401 for an unknown token, 400 for a wrong code. */
    private Reply kbVerify(Request r) {
        JsonObject kb = kbByToken(r);
        String otp = RpcKit.required(r, "otp");
        if (!otp.trim().equals(RpcKit.text(kb, "otp_code"))) throw RpcKit.fail(400, "INVALID_OTP", "The verification code is wrong");
        JsonObject changes = new JsonObject();
        changes.addProperty("verified", true);
        changes.addProperty("mobile_verified", true);
        changes.add("otp_code", JsonNull.INSTANCE);
        store.update("kb_accounts", RpcKit.text(kb, "uuid"), changes);
        return Reply.ok(RpcKit.ok("The phone number is verified"));
    }

    /** {identifier, token} -> a new OTP (logged). */
    private Reply kbResend(Request r) {
        JsonObject kb = kbByToken(r);
        JsonObject changes = new JsonObject();
        changes.addProperty("otp_code", sessions.issueCode(RpcKit.text(kb, "identifier"), "account OTP"));
        store.update("kb_accounts", RpcKit.text(kb, "uuid"), changes);
        return Reply.ok(RpcKit.ok("A new verification code was sent to " + RpcKit.text(kb, "identifier")));
    }

    /**
     * {identifier, challenge, user_profile_uuid, type} -> links the verified account to the
     * caller's profile (kb_token, migration_status "100", should_migrate false): {success, message}.
     */
    private Reply merge(Request r) {
        String me = RpcKit.me(r);
        String identifier = RpcKit.required(r, "identifier");
        String profileUuid = r.field("user_profile_uuid");
        if (profileUuid != null && !profileUuid.equalsIgnoreCase(me)) throw RpcKit.fail(403, "FORBIDDEN", "You can only merge your own account");
        JsonObject kb = store.findOne("kb_accounts", Filter.eq("identifier", identifier));
        if (kb == null) throw RpcKit.fail(404, "ACCOUNT_NOT_FOUND", "No account for " + identifier);
        if (!RpcKit.flag(kb, "verified")) throw RpcKit.fail(400, "NOT_VERIFIED", "Verify the phone number first");
        if (!String.valueOf(r.field("challenge")).equals(RpcKit.text(kb, "challenge"))) {
            throw RpcKit.fail(400, "INVALID_CHALLENGE", "The password is wrong");
        }
        JsonObject profile = new JsonObject();
        profile.addProperty("kb_token", RpcKit.text(kb, "token"));
        profile.addProperty("kb_refresh_token", RpcKit.text(kb, "refresh_token"));
        profile.addProperty("migration_status", "100");
        profile.addProperty("should_migrate", false);
        store.update("user_profiles", me, profile);
        JsonObject link = new JsonObject();
        link.addProperty("user_profile_uuid", me);
        link.addProperty("merged_at", Store.now());
        store.update("kb_accounts", RpcKit.text(kb, "uuid"), link);
        return Reply.ok(RpcKit.ok("Your accounts are merged"));
    }

    // ---- registration

    /**
     * {identifier, challenge, type, name, country, phone, ic_number, passport_number, unit_uuid} ->
     * a profile and a self-registered identity that is activated by the phone OTP
     * (otp/otpisvalid): {success, message, uuid, profile, identities}. 409 when the identifier is taken.
     */
    private Reply registerUser(Request r) {
        String identifier = RpcKit.required(r, "identifier").trim();
        String challenge = RpcKit.required(r, "challenge");
        String name = RpcKit.required(r, "name");
        if (store.findOne("identities", Filter.eq("identifier", identifier)) != null) {
            throw RpcKit.fail(409, "IDENTIFIER_TAKEN", identifier + " is already registered");
        }
        JsonObject profile = new JsonObject();
        profile.addProperty("name", name);
        profile.addProperty("phone", r.field("phone") != null ? r.field("phone") : identifier);
        profile.addProperty("country", r.field("country"));
        profile.addProperty("ic_number", r.field("ic_number"));
        profile.addProperty("passport_number", r.field("passport_number"));
        if (identifier.contains("@")) profile.addProperty("email", identifier);
        profile = store.insert("user_profiles", profile);
        JsonObject identity = new JsonObject();
        identity.addProperty("user_profile_uuid", RpcKit.text(profile, "uuid"));
        identity.addProperty("type", r.field("type") != null ? r.field("type").toLowerCase() : "userpass");
        identity.addProperty("identifier", identifier);
        identity.addProperty("challenge", challenge);
        identity.addProperty("is_activated", false);
        identity.addProperty("is_self_register", true);
        identity.addProperty("verified", false);
        identity = store.insert("identities", identity);
        identity.remove("challenge");
        JsonObject reply = RpcKit.ok("Your account was created; verify your phone number");
        reply.addProperty("uuid", RpcKit.text(profile, "uuid"));
        reply.add("profile", profile);
        JsonArray identities = new JsonArray();
        identities.add(identity);
        reply.add("identities", identities);
        return Reply.ok(reply);
    }

    // ---- dashboard and unit

    /**
     * GET user/mysites?filter&related -> {"resource":[residence]}: the residences where the caller
     * has a unit (or a child at school), with the related members asked for and
     * residence_assistance_apps [{assistance_app_uuid}].
     */
    private Reply mySites(Request r) {
        String me = RpcKit.me(r);
        Set<String> mine = new LinkedHashSet<>();
        for (JsonObject m : RpcKit.memberships(store, me)) mine.add(RpcKit.text(m, "residence_uuid"));
        for (JsonObject s : store.find("students", Filter.eq("parent_uuid", me))) {
            if (isSchool(RpcKit.text(s, "school_uuid"))) mine.add(RpcKit.text(s, "school_uuid"));
        }
        mine.remove(null);
        List<String> related = names(r.query("related"));
        Filter filter = Filter.parse(r.query("filter")).and(RpcKit.in("uuid", mine));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject residence : store.select("residences", filter, r.query("order"), 0, 0, related).rows()) {
            List<JsonObject> apps = new ArrayList<>();
            for (JsonObject link : store.find("residence_assistance_apps", Filter.eq("residence_uuid", RpcKit.text(residence, "uuid")))) {
                JsonObject app = new JsonObject();
                app.addProperty("assistance_app_uuid", RpcKit.text(link, "assistance_app_uuid"));
                apps.add(app);
            }
            residence.add("residence_assistance_apps", RpcKit.array(apps));
            if (!residence.has("application_forms_by_residence_uuid")) {
                residence.add("application_forms_by_residence_uuid", RpcKit.array(
                    store.find("application_forms", Filter.eq("residence_uuid", RpcKit.text(residence, "uuid")))));
            }
            rows.add(residence);
        }
        JsonObject reply = new JsonObject();
        reply.add("resource", RpcKit.array(rows));
        return Reply.ok(reply);
    }

    /**
     * GET login/myallsites?filter -> {"success":true,"data":{"nonSchools":[unit],"schools":[school]}}:
     * the caller's active memberships and pending or rejected staff requests, and the schools of
     * the caller's children, as rows the filter is applied to (uuid = membership_uuid; manage_*
     * and is_deleted as 0/1); a school row carries the parent's IC and face (photo_url, parent_fr_id).
     */
    private Reply myAllSites(Request r) {
        String me = RpcKit.me(r);
        Filter filter = Filter.parse(r.query("filter"));
        List<JsonObject> nonSchools = new ArrayList<>();
        for (JsonObject m : RpcKit.memberships(store, me)) {
            JsonObject row = unitRow(m);
            if (row != null && filter.test(row)) nonSchools.add(row);
        }
        for (JsonObject request : store.find("staff_requests", Filter.eq("user_profile_uuid", me))) {
            String status = RpcKit.text(request, "status");
            if (status != null && status.toLowerCase().contains("approve")) continue;
            JsonObject row = staffRow(request);
            if (row != null && filter.test(row)) nonSchools.add(row);
        }
        List<JsonObject> schools = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (JsonObject student : store.find("students", Filter.eq("parent_uuid", me))) {
            String school = RpcKit.text(student, "school_uuid");
            if (!isSchool(school) || !seen.add(school.toLowerCase())) continue;
            JsonObject row = schoolRow(me, school);
            if (filter.test(row)) schools.add(row);
        }
        JsonObject data = new JsonObject();
        data.add("nonSchools", RpcKit.array(nonSchools));
        data.add("schools", RpcKit.array(schools));
        JsonObject reply = RpcKit.ok("");
        reply.add("data", data);
        return Reply.ok(reply);
    }

    private JsonObject unitRow(JsonObject m) {
        JsonObject residence = store.get("residences", RpcKit.text(m, "residence_uuid"), List.of());
        JsonObject unit = store.get("residence_units", RpcKit.text(m, "unit_uuid"), List.of());
        if (residence == null || unit == null) return null;
        JsonObject block = store.get("blocks", RpcKit.text(unit, "block_uuid"), List.of());
        JsonObject row = new JsonObject();
        row.addProperty("uuid", RpcKit.text(m, "uuid"));
        row.addProperty("membership_uuid", RpcKit.text(m, "uuid"));
        row.addProperty("residence_uuid", RpcKit.text(residence, "uuid"));
        row.addProperty("residence_name", RpcKit.text(residence, "name"));
        row.addProperty("unit_uuid", RpcKit.text(unit, "uuid"));
        row.addProperty("unit_name", RpcKit.text(unit, "name"));
        row.addProperty("block_uuid", RpcKit.text(unit, "block_uuid"));
        row.addProperty("block", block != null ? RpcKit.text(block, "name") : RpcKit.text(unit, "block"));
        row.addProperty("floor_uuid", RpcKit.text(unit, "floor_uuid"));
        row.addProperty("floor", RpcKit.text(unit, "floor"));
        for (String key : new String[] {"manage_visitors", "manage_management_bills", "manage_utility_bills", "book_facilities", "manage_household_members"}) {
            row.addProperty(key, RpcKit.flag(m, key) ? 1 : 0);
        }
        row.addProperty("cover_photo", RpcKit.text(residence, "cover_photo"));
        row.addProperty("type", RpcKit.text(residence, "type"));
        String staff = RpcKit.text(m, "staff_status");
        row.addProperty("staff_status", staff != null ? staff : "approved");
        row.addProperty("is_deleted", 0);
        Long perUnit = RpcKit.number(unit, "carplate_per_unit");
        if (perUnit == null) perUnit = RpcKit.number(residence, "carplate_per_unit");
        row.addProperty("carplate_per_unit", perUnit);
        for (String key : new String[] {"staff_id", "ic_number", "photo_url", "staff_fr_id", "fr_photo_url", "first_login_at", "membership_type"}) {
            row.addProperty(key, RpcKit.text(m, key));
        }
        row.add("deleted_at", JsonNull.INSTANCE);
        return row;
    }

    private JsonObject staffRow(JsonObject request) {
        JsonObject residence = store.get("residences", RpcKit.text(request, "residence_uuid"), List.of());
        if (residence == null) return null;
        JsonObject row = new JsonObject();
        row.addProperty("uuid", RpcKit.text(request, "uuid"));
        row.addProperty("membership_uuid", RpcKit.text(request, "uuid"));
        row.addProperty("residence_uuid", RpcKit.text(residence, "uuid"));
        row.addProperty("residence_name", RpcKit.text(residence, "name"));
        row.addProperty("unit_uuid", RpcKit.text(request, "unit_uuid"));
        row.addProperty("unit_name", RpcKit.text(request, "office_number"));
        row.addProperty("block_uuid", RpcKit.text(request, "block_uuid"));
        row.addProperty("block", RpcKit.text(request, "block_name"));
        for (String key : new String[] {"manage_visitors", "manage_management_bills", "manage_utility_bills", "book_facilities", "manage_household_members"}) {
            row.addProperty(key, 0);
        }
        row.addProperty("cover_photo", RpcKit.text(residence, "cover_photo"));
        row.addProperty("type", RpcKit.text(residence, "type"));
        row.addProperty("staff_status", RpcKit.text(request, "status"));
        row.addProperty("is_deleted", 0);
        row.addProperty("staff_id", RpcKit.text(request, "staff_id"));
        row.addProperty("membership_type", "staff");
        row.add("deleted_at", JsonNull.INSTANCE);
        return row;
    }

    private JsonObject schoolRow(String me, String school) {
        JsonObject residence = store.get("residences", school, List.of());
        JsonObject row = new JsonObject();
        row.addProperty("uuid", me);
        row.addProperty("parent_uuid", me);
        row.addProperty("school_uuid", school);
        row.addProperty("residence_name", RpcKit.text(residence, "name"));
        row.addProperty("type", RpcKit.text(residence, "type"));
        row.addProperty("cover_photo", RpcKit.text(residence, "cover_photo"));
        row.addProperty("is_deleted", 0);
        row.addProperty("membership_type", "parent");
        JsonObject parent = store.get("user_profiles", me, List.of());
        row.addProperty("parent_ic", RpcKit.text(parent, "ic_number"));
        row.addProperty("photo_url", RpcKit.text(parent, "photo_url"));
        row.addProperty("parent_fr_id", RpcKit.text(parent, "parent_fr_id"));
        row.add("deleted_at", JsonNull.INSTANCE);
        return row;
    }

    /**
     * GET user/residences?filter&order&related&offset&limit&fields -> a bare JSON array of
     * residences (only the named fields, plus the related members).
     */
    private Reply residences(Request r) {
        List<String> related = names(r.query("related"));
        List<String> fields = names(r.query("fields"));
        Store.Page page = store.select("residences", Filter.parse(r.query("filter")), r.query("order"),
            r.intQuery("offset", 0), r.intQuery("limit", 0), related);
        JsonArray out = new JsonArray();
        for (JsonObject row : page.rows()) {
            if (fields.isEmpty()) {
                out.add(row);
                continue;
            }
            JsonObject picked = new JsonObject();
            for (String name : fields) if (row.has(name)) picked.add(name, row.get(name));
            for (String name : related) if (row.has(name)) picked.add(name, row.get(name));
            out.add(picked);
        }
        return Reply.ok(out);
    }

    /** {unit_uuid} -> stamps the caller's first login in that unit: {success, message, resource:[membership]}. */
    private Reply unitSession(Request r) {
        String me = RpcKit.me(r);
        String unit = RpcKit.required(r, "unit_uuid");
        JsonObject membership = null;
        for (JsonObject m : RpcKit.memberships(store, me)) {
            if (unit.equalsIgnoreCase(String.valueOf(RpcKit.text(m, "unit_uuid")))) membership = m;
        }
        if (membership == null) throw RpcKit.fail(403, "NO_MEMBERSHIP", "You are not a member of this unit");
        if (RpcKit.text(membership, "first_login_at") == null) {
            JsonObject changes = new JsonObject();
            changes.addProperty("first_login_at", Store.now());
            membership = store.update("residence_unit_memberships", RpcKit.text(membership, "uuid"), changes);
        }
        JsonObject reply = RpcKit.ok("");
        JsonArray resource = new JsonArray();
        resource.add(store.get("residence_unit_memberships", RpcKit.text(membership, "uuid"), List.of()));
        reply.add("resource", resource);
        return Reply.ok(reply);
    }

    /** GET walkthrough-items?residence_uuid -> {"resource":[item + files_by_cover_image]} in sort_order. */
    private Reply walkthrough(Request r) {
        String residence = r.query("residence_uuid");
        if (residence == null || residence.isBlank()) throw RpcKit.fail(400, "INVALID_PARAMETER", "residence_uuid is required");
        Store.Page page = store.select("walkthrough_items", Filter.eq("residence_uuid", residence), "sort_order asc", 0, 0, List.of("files_by_cover_image"));
        JsonObject reply = new JsonObject();
        reply.add("resource", RpcKit.array(page.rows()));
        return Reply.ok(reply);
    }

    /**
     * {residenceUuid, userProfileUuid, unitUuid} -> {success, message, data:[{message, totalRecord}]}:
     * the unit's parcels that wait for collection.
     */
    private Reply unread(Request r) {
        String me = RpcKit.me(r);
        String residence = RpcKit.required(r, "residenceUuid");
        String unit = r.field("unitUuid");
        JsonArray data = new JsonArray();
        if (unit != null && !unit.equals("no_unit_uuid")) {
            RpcKit.membership(store, me, residence, unit);
            long waiting = store.find("parcels", Filter.eq("residence_uuid", residence).and(Filter.eq("unit_uuid", unit)))
                .stream().filter(p -> RpcKit.text(p, "collected_at") == null).count();
            JsonObject row = new JsonObject();
            row.addProperty("message", waiting == 1 ? "You have 1 parcel waiting for collection"
                : "You have " + waiting + " parcels waiting for collection");
            row.addProperty("totalRecord", waiting);
            data.add(row);
        }
        JsonObject reply = RpcKit.ok("");
        reply.add("data", data);
        return Reply.ok(reply);
    }

    /** GET news/viewDetail?residenceUuid&uuid&userProfileId -> records the read: {success, message, data: announcement}. */
    private Reply newsViewed(Request r) {
        String me = RpcKit.me(r);
        String uuid = r.query("uuid");
        JsonObject news = uuid == null ? null : store.get("announcements", uuid, List.of());
        if (news == null) throw RpcKit.fail(404, "NOT_FOUND", "No announcement " + uuid);
        String residence = r.query("residenceUuid");
        if (residence != null && !residence.equalsIgnoreCase(String.valueOf(RpcKit.text(news, "residence_uuid")))) {
            throw RpcKit.fail(404, "NOT_FOUND", "No announcement " + uuid + " in this residence");
        }
        Filter same = Filter.eq("announcement_uuid", uuid).and(Filter.eq("user_profile_uuid", me));
        if (store.findOne("announcement_views", same) == null) {
            JsonObject view = new JsonObject();
            view.addProperty("announcement_uuid", uuid);
            view.addProperty("user_profile_uuid", me);
            view.addProperty("residence_uuid", RpcKit.text(news, "residence_uuid"));
            view.addProperty("viewed_at", RpcKit.time(Instant.now()));
            store.insert("announcement_views", view);
        }
        JsonObject reply = RpcKit.ok("");
        reply.add("data", news);
        return Reply.ok(reply);
    }

    // ---- helpers

    /** A residence row whose type names a school. */
    private boolean isSchool(String uuid) {
        JsonObject residence = uuid == null ? null : store.get("residences", uuid, List.of());
        String type = residence == null ? null : RpcKit.text(residence, "type");
        return type != null && type.toLowerCase().contains("school");
    }

    /** The identity of a phone number or email; 404 (with a top-level message) when there is none. */
    private JsonObject identity(String identifier) {
        String id = identifier.trim();
        JsonObject identity = store.findOne("identities", Filter.eq("identifier", id));
        if (identity == null && id.startsWith("+")) identity = store.findOne("identities", Filter.eq("identifier", id.substring(1)));
        if (identity == null) throw RpcKit.fail(404, "IDENTITY_NOT_FOUND", "No account for " + identifier);
        return identity;
    }

    /** The migration account of a profile: by its phone identifier or the profile's phone. */
    private JsonObject kbAccount(JsonObject identity, JsonObject profile) {
        JsonObject kb = store.findOne("kb_accounts", Filter.eq("identifier", RpcKit.text(identity, "identifier")));
        if (kb == null && RpcKit.text(profile, "phone") != null) kb = store.findOne("kb_accounts", Filter.eq("identifier", RpcKit.text(profile, "phone")));
        return kb;
    }

    private JsonObject kbByToken(Request r) {
        String token = RpcKit.required(r, "token");
        JsonObject kb = store.findOne("kb_accounts", Filter.eq("token", token));
        if (kb == null) throw RpcKit.fail(400, "INVALID_TOKEN", "The verification has expired; start again");
        return kb;
    }

    private static List<String> names(String list) {
        if (list == null) return List.of();
        return Arrays.stream(list.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }
}
