// Part of the stand-in server for local runs and tests: visitor types, visitor and access QR codes, access cards and health readings.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import java.time.Duration;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Visitors are rows of "visitors" (written by the app through data/visitors: residence_uuid,
 * unit_uuid, user_profile_uuid, created_by, visitor_type_uuid, start_time, end_time (UTC),
 * status VALID|REVOKED, qr_code, qrcode_expired_at), read back with their residence's name. A
 * pass's code is stored on its row; a rotating e-pass code lives 5 minutes (not past the visit's
 * end). The caller's own access codes are rows of "user_qrcodes" {user_profile_uuid,
 * residence_uuid, unit_uuid, qr_code, expired_at}; a new one ends the previous. Access cards are
 * rows of "access_cards". Body temperatures are rows of "user_temperatures" {user_profile_uuid |
 * student_uuid, residence_uuid, body_temperature}.
 * Visitors' faces are rows of "fr_visitor_faces" {id, residence_uuid, name, phone, email, remark,
 * guest_company, position, start_time, end_time, group, photo_url, image_sha256}; the same picture
 * (same bytes) in the same residence counts as a similar face.
 */
final class VisitorRpc {
    /** visitor_types members the app reads as Int? (0 disables, null counts as enabled). */
    private static final Set<String> INT_FLAGS = Set.of("is_allow_days", "hdf_enabled", "attach_image_enabled", "add_visitor_allowed",
        "is_lpr_enabled", "repeat_visit_enabled", "description_enabled", "campaign_type", "must_leave_in", "must_leave_in_min", "must_leave_before_day");
    private static final Duration ROTATING = Duration.ofMinutes(5);
    private final Store store;

    VisitorRpc(Store store) {
        this.store = store;
    }

    void register(Router router) {
        Router.Guard s = Router.Guard.SESSION;
        router.route("api", "GET", "data/visitors", Router.Guard.TOKEN, this::visitors)
            .route("api", "POST", "visitor_types/select", s, this::visitorTypes)
            .route("api", "POST", "qrcodes/visitors", s, this::visitorCode)
            .route("api", "POST", "qrcodes/visitorepass", s, this::visitorEpass)
            .route("api", "POST", "qrcodes/invalidate/visitors", s, this::invalidateVisitor)
            .route("api", "POST", "qrcodes/users", s, this::userCode)
            .route("api", "POST", "accesscards/newvisitor", s, this::accessCard)
            .route("api", "POST", "healthcode/temperature", s, this::temperature)
            .route("fr", "POST", "face-recognition/enrollvisitor", s, r -> enrollFace(r, false))
            .route("fr", "POST", "face-recognition/updatevisitor", s, r -> enrollFace(r, true))
            .route("fr", "POST", "face-recognition/querypersonnel", s, this::queryFace);
    }

    /** GET data/visitors as the generic contract; each visitor also carries residence_name, its residence's name. */
    private Reply visitors(Request r) {
        JsonObject reply = DataApi.list(store, r, "visitors");
        for (JsonElement e : reply.getAsJsonArray("resource")) {
            JsonObject visitor = e.getAsJsonObject();
            visitor.addProperty("residence_name", RpcKit.text(store.get("residences", RpcKit.text(visitor, "residence_uuid"), List.of()), "name"));
        }
        return Reply.ok(reply);
    }

    /** {unitUuid, residenceUuid} -> {success, message, data:[visitor type]} of a residence the caller belongs to. */
    private Reply visitorTypes(Request r) {
        String residence = RpcKit.required(r, "residenceUuid");
        RpcKit.membership(store, RpcKit.me(r), residence, r.field("unitUuid"));
        JsonArray data = new JsonArray();
        for (JsonObject type : store.select("visitor_types", Filter.eq("residence_uuid", residence), "name asc", 0, 0, List.of()).rows()) {
            for (String key : INT_FLAGS) {
                JsonElement v = type.get(key);
                if (v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean()) type.addProperty(key, v.getAsBoolean() ? 1 : 0);
            }
            data.add(type);
        }
        JsonObject reply = RpcKit.ok("");
        reply.add("data", data);
        return Reply.ok(reply);
    }

    /**
     * {visitor_uuid, visitor_type_uuid, start_time (ms), end_time? (ms)} -> the pass's code, valid
     * to the visit's end: {success, message, resource:[visitor]}.
     */
    private Reply visitorCode(Request r) {
        JsonObject visitor = ownVisitor(r, RpcKit.required(r, "visitor_uuid"));
        Instant end = millis(r.object(), "end_time");
        if (end == null) end = RpcKit.parseTime(RpcKit.text(visitor, "end_time"));
        if (end == null) end = Instant.now().plus(Duration.ofDays(1));
        if (end.isBefore(Instant.now())) throw RpcKit.fail(400, "VISITOR_EXPIRED", "The visit has ended");
        JsonObject changes = new JsonObject();
        changes.addProperty("qr_code", RpcKit.digits(12));
        changes.addProperty("qrcode_expired_at", RpcKit.time(end));
        String type = r.field("visitor_type_uuid");
        if (type != null) changes.addProperty("visitor_type_uuid", type);
        JsonObject saved = store.update("visitors", RpcKit.text(visitor, "uuid"), changes);
        JsonObject reply = RpcKit.ok("");
        reply.add("resource", RpcKit.array(List.of(saved)));
        return Reply.ok(reply);
    }

    /**
     * {visitor_uuid, visitor_type_uuid, residence_uuid, startTime?, endTime?, access_group_id} -> a
     * rotating code: {success, message, data:[{qrCode, qrExpiredAt}]}.
     */
    private Reply visitorEpass(Request r) {
        JsonObject visitor = ownVisitor(r, RpcKit.required(r, "visitor_uuid"));
        Instant end = millis(r.object(), "endTime");
        if (end == null) end = RpcKit.parseTime(RpcKit.text(visitor, "end_time"));
        Instant now = Instant.now();
        if (end != null && end.isBefore(now)) throw RpcKit.fail(400, "VISITOR_EXPIRED", "The visit has ended");
        Instant expires = now.plus(ROTATING);
        if (end != null && end.isBefore(expires)) expires = end;
        String code = RpcKit.digits(12);
        JsonObject changes = new JsonObject();
        changes.addProperty("qr_code", code);
        changes.addProperty("qrcode_expired_at", RpcKit.time(expires));
        store.update("visitors", RpcKit.text(visitor, "uuid"), changes);
        return Reply.ok(codeReply(code, RpcKit.time(expires)));
    }

    /** {visitor_uuid} -> the pass's code ends now: {success, message}. */
    private Reply invalidateVisitor(Request r) {
        JsonObject visitor = ownVisitor(r, RpcKit.required(r, "visitor_uuid"));
        JsonObject changes = new JsonObject();
        changes.addProperty("qrcode_expired_at", Store.now());
        store.update("visitors", RpcKit.text(visitor, "uuid"), changes);
        return Reply.ok(RpcKit.ok("The QR code is no longer valid"));
    }

    /** {residenceUuid, unitUuid?} -> the caller's access code for 5 minutes: {success, message, data:[{qrCode, qrExpiredAt}]}. */
    private Reply userCode(Request r) {
        String me = RpcKit.me(r);
        String residenceUuid = RpcKit.required(r, "residenceUuid");
        JsonObject residence = store.get("residences", residenceUuid, List.of());
        if (residence == null) throw RpcKit.fail(404, "NOT_FOUND", "No residence " + residenceUuid);
        if (residence.has("qrcode_enabled") && !RpcKit.flag(residence, "qrcode_enabled")) {
            throw RpcKit.fail(403, "QR_DISABLED", "QR access is not enabled at " + RpcKit.text(residence, "name"));
        }
        String unit = r.field("unitUuid");
        RpcKit.membership(store, me, residenceUuid, unit);
        String now = Store.now();
        JsonObject ended = new JsonObject();
        ended.addProperty("expired_at", now);
        Filter mine = Filter.eq("user_profile_uuid", me).and(Filter.eq("residence_uuid", residenceUuid)).and(Filter.parse("expired_at > '" + now + "'"));
        store.updateWhere("user_qrcodes", mine, ended);
        String code = RpcKit.digits(12);
        String expires = RpcKit.time(Instant.now().plus(ROTATING));
        JsonObject row = new JsonObject();
        row.addProperty("user_profile_uuid", me);
        row.addProperty("residence_uuid", residenceUuid);
        row.addProperty("unit_uuid", unit);
        row.addProperty("qr_code", code);
        row.addProperty("expired_at", expires);
        store.insert("user_qrcodes", row);
        return Reply.ok(codeReply(code, expires));
    }

    /**
     * {visitor_uuid, visitor_type_uuid, residence_uuid, unit_uuid?} -> the visitor's access card
     * (made once, valid for the visit, in the type's access group): {success, message, resource:[card]}.
     */
    private Reply accessCard(Request r) {
        JsonObject visitor = ownVisitor(r, RpcKit.required(r, "visitor_uuid"));
        String visitorUuid = RpcKit.text(visitor, "uuid");
        JsonObject card = store.findOne("access_cards", Filter.eq("visitor_uuid", visitorUuid));
        if (card == null) {
            String typeUuid = r.field("visitor_type_uuid") != null ? r.field("visitor_type_uuid") : RpcKit.text(visitor, "visitor_type_uuid");
            JsonObject type = typeUuid == null ? null : store.get("visitor_types", typeUuid, List.of());
            JsonObject row = new JsonObject();
            row.addProperty("visitor_uuid", visitorUuid);
            row.addProperty("residence_uuid", r.field("residence_uuid") != null ? r.field("residence_uuid") : RpcKit.text(visitor, "residence_uuid"));
            row.addProperty("unit_uuid", r.field("unit_uuid") != null ? r.field("unit_uuid") : RpcKit.text(visitor, "unit_uuid"));
            row.addProperty("card_number", RpcKit.digits(10));
            row.addProperty("access_group_id", type == null ? null : RpcKit.number(type, "access_group_id"));
            row.addProperty("valid_from", RpcKit.text(visitor, "start_time"));
            row.addProperty("valid_until", RpcKit.text(visitor, "end_time"));
            card = store.insert("access_cards", row);
        }
        JsonObject reply = RpcKit.ok("The access card is ready");
        reply.add("resource", RpcKit.array(List.of(card)));
        return Reply.ok(reply);
    }

    /**
     * {residence_uuid, user_profile_uuid, staff_fr_id, unit_uuid?} or {student_uuid, staff_fr_id}
     * -> the readings of the last 24 hours, newest first: {success, body_temperature (latest or
     * null), resource:[reading]}.
     */
    private Reply temperature(Request r) {
        String me = RpcKit.me(r);
        String student = r.field("student_uuid");
        Filter whose;
        if (student != null) {
            JsonObject child = store.get("students", student, List.of());
            if (child == null || !me.equalsIgnoreCase(String.valueOf(RpcKit.text(child, "parent_uuid")))) {
                throw RpcKit.fail(403, "FORBIDDEN", "Not your child");
            }
            whose = Filter.eq("student_uuid", student);
        } else {
            whose = Filter.eq("user_profile_uuid", me);
            String residence = r.field("residence_uuid");
            if (residence != null) whose = whose.and(Filter.eq("residence_uuid", residence));
        }
        String since = RpcKit.time(Instant.now().minus(Duration.ofHours(24)));
        Store.Page page = store.select("user_temperatures", whose.and(Filter.parse("created_at >= '" + since + "'")), "created_at desc", 0, 0, List.of());
        JsonObject reply = RpcKit.ok("");
        JsonElement latest = page.rows().isEmpty() ? null : page.rows().get(0).get("body_temperature");
        if (latest != null && !latest.isJsonNull()) reply.add("body_temperature", latest);
        else reply.add("body_temperature", JsonNull.INSTANCE);
        reply.add("resource", RpcKit.array(page.rows()));
        return Reply.ok(reply);
    }

    // ---- visitors' faces (face recognition server)

    /**
     * Multipart {visitorFrId (update), visitorName, phone, remark, startTime, endTime,
     * frServerTypeUuid, residenceUuid, email, group, dhometoken, guestCompany, idNumber, icNumber,
     * position, level, image} -> {code:200, data:{id}, photoUrl, photoUuid, message, desc}; a face
     * already enrolled in the residence (same picture) gives {code:409, data:{similar_user_id},
     * photoUrl, message} on enrol.
     */
    private Reply enrollFace(Request r, boolean update) {
        String me = RpcKit.me(r);
        Multipart form = Multipart.of(r);
        Map<String, String> f = form.fields();
        Multipart.Part image = form.file("image");
        if (image == null || image.data().length == 0) throw RpcKit.fail(400, "NO_FACE", "A picture of the face is required");
        String residence = f.get("residenceUuid");
        if (residence == null || residence.isBlank()) throw RpcKit.fail(400, "INVALID_PARAMETER", "residenceUuid is required");
        RpcKit.membership(store, me, residence, null);
        String hash = sha256(image.data());
        JsonObject face;
        if (update) {
            String id = f.get("visitorFrId") == null ? "" : f.get("visitorFrId").replace(".0", "");
            face = store.findOne("fr_visitor_faces", Filter.eq("id", id).and(Filter.eq("residence_uuid", residence)));
            if (face == null) throw RpcKit.fail(404, "FACE_NOT_FOUND", "No enrolled face " + id);
        } else {
            JsonObject same = store.findOne("fr_visitor_faces", Filter.eq("image_sha256", hash).and(Filter.eq("residence_uuid", residence)));
            if (same != null) {
                JsonObject data = new JsonObject();
                data.addProperty("similar_user_id", RpcKit.number(same, "id"));
                JsonObject reply = new JsonObject();
                reply.addProperty("code", 409);
                reply.add("data", data);
                reply.addProperty("photoUrl", RpcKit.text(same, "photo_url"));
                reply.addProperty("message", "A similar face is already enrolled");
                reply.addProperty("desc", "similar");
                return Reply.ok(reply);
            }
            long next = 5001;
            for (JsonObject row : store.find("fr_visitor_faces", Filter.ALL)) {
                Long id = RpcKit.number(row, "id");
                if (id != null && id >= next) next = id + 1;
            }
            JsonObject row = new JsonObject();
            row.addProperty("id", next);
            row.addProperty("residence_uuid", residence);
            face = store.insert("fr_visitor_faces", row);
        }
        String fileUuid = UUID.randomUUID().toString();
        String type = image.contentType() == null || image.contentType().contains("*") ? "image/jpeg" : image.contentType();
        String url = r.origin() + "/api/files/" + fileUuid;
        store.putBlob(fileUuid, type, image.data());
        JsonObject file = new JsonObject();
        file.addProperty("uuid", fileUuid);
        file.addProperty("url", url);
        file.addProperty("thumbnail", url);
        file.addProperty("type", type);
        file.addProperty("name", image.filename());
        file.addProperty("path", "FaceRecognition/" + image.filename());
        file.addProperty("size", image.data().length);
        file.addProperty("class", "FaceRecognition");
        file.addProperty("creator_uuid", me);
        store.insert("files", file);
        JsonObject values = new JsonObject();
        String[][] names = {{"visitorName", "name"}, {"phone", "phone"}, {"email", "email"}, {"remark", "remark"}, {"guestCompany", "guest_company"},
            {"position", "position"}, {"startTime", "start_time"}, {"endTime", "end_time"}, {"group", "group"}};
        for (String[] n : names) if (f.containsKey(n[0])) values.addProperty(n[1], f.get(n[0]));
        values.addProperty("photo_url", url);
        values.addProperty("file_uuid", fileUuid);
        values.addProperty("image_sha256", hash);
        values.addProperty("user_profile_uuid", me);
        store.update("fr_visitor_faces", RpcKit.text(face, "uuid"), values);
        JsonObject data = new JsonObject();
        data.addProperty("id", RpcKit.number(face, "id"));
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 200);
        reply.add("data", data);
        reply.addProperty("photoUrl", url);
        reply.addProperty("photoUuid", fileUuid);
        reply.addProperty("message", update ? "Face updated" : "Face enrolled");
        reply.addProperty("desc", "success");
        return Reply.ok(reply);
    }

    /** {userId, frServerTypeUuid, residenceUuid} -> {code:200, data:[{id, name, guest_company, mobile, mail, position, remark}]}. */
    private Reply queryFace(Request r) {
        String residence = RpcKit.required(r, "residenceUuid");
        RpcKit.membership(store, RpcKit.me(r), residence, null);
        String id = RpcKit.required(r, "userId").replace(".0", "");
        JsonObject face = store.findOne("fr_visitor_faces", Filter.eq("id", id).and(Filter.eq("residence_uuid", residence)));
        if (face == null) throw RpcKit.fail(404, "FACE_NOT_FOUND", "No enrolled face " + id);
        JsonObject person = new JsonObject();
        person.addProperty("id", RpcKit.number(face, "id"));
        person.addProperty("name", RpcKit.text(face, "name"));
        person.addProperty("guest_company", RpcKit.text(face, "guest_company"));
        person.addProperty("mobile", RpcKit.text(face, "phone"));
        person.addProperty("mail", RpcKit.text(face, "email"));
        person.addProperty("position", RpcKit.text(face, "position"));
        person.addProperty("remark", RpcKit.text(face, "remark"));
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 200);
        reply.add("data", RpcKit.array(List.of(person)));
        return Reply.ok(reply);
    }

    private static String sha256(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder out = new StringBuilder();
            for (byte b : digest) out.append(String.format("%02x", b));
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- helpers

    /** A live visitor the caller made or hosts; 404, 403, or 400 when revoked. */
    private JsonObject ownVisitor(Request r, String uuid) {
        String me = RpcKit.me(r);
        JsonObject visitor = store.get("visitors", uuid, List.of());
        if (visitor == null) throw RpcKit.fail(404, "NOT_FOUND", "No visitor " + uuid);
        boolean mine = me.equalsIgnoreCase(String.valueOf(RpcKit.text(visitor, "user_profile_uuid")))
            || me.equalsIgnoreCase(String.valueOf(RpcKit.text(visitor, "created_by")));
        if (!mine) {
            String residence = RpcKit.text(visitor, "residence_uuid");
            if (residence == null) throw RpcKit.fail(403, "FORBIDDEN", "Not your visitor");
            RpcKit.membership(store, me, residence, RpcKit.text(visitor, "unit_uuid"));
        }
        if ("REVOKED".equalsIgnoreCase(RpcKit.text(visitor, "status"))) throw RpcKit.fail(400, "VISITOR_REVOKED", "The visitor pass was revoked");
        return visitor;
    }

    /** Epoch milliseconds in a body member, or null. */
    private static Instant millis(JsonObject body, String key) {
        Long ms = RpcKit.number(body, key);
        return ms == null || ms <= 0 ? null : Instant.ofEpochMilli(ms);
    }

    private static JsonObject codeReply(String code, String expires) {
        JsonObject item = new JsonObject();
        item.addProperty("qrCode", code);
        item.addProperty("qrExpiredAt", expires);
        JsonArray data = new JsonArray();
        data.add(item);
        JsonObject reply = RpcKit.ok("");
        reply.add("data", data);
        return reply;
    }
}
