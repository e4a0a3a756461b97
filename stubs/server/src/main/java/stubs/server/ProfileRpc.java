// Part of the stand-in server for local runs and tests: profile, phone OTPs, office staff requests, children, schools and face ID.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * OTPs: rows of "otp_codes" {phone, code, expires_at, verified}; the code is printed to the log
 * (Sessions.issueCode) and lives 5 minutes. A changed phone number is accepted by user/editprofile
 * only after its code was checked. Children are rows of "students" {parent_uuid, name, school_uuid,
 * school_name, year_id, class_uuid, student_id, photo_url, file_uuid, student_fr_id}, listed with the
 * latest body_temperature of the last 24 hours (VisitorRpc's "user_temperatures"); schools' years
 * and classes rows of "school_years" {id, school_uuid, year_name} and "school_classes" {uuid,
 * school_uuid, name}. Office staff requests are rows of "staff_requests". Faces enrolled on the
 * face recognition service (prefix fr) are rows of "fr_faces" {id, role, unique_uuid, name,
 * file_uuid, photo_url, residence_uuid, user_profile_uuid, revoked}.
 */
final class ProfileRpc {
    private static final AtomicLong FACE_ID = new AtomicLong(1000);
    private final Store store;
    private final Sessions sessions;

    ProfileRpc(Store store, Sessions sessions) {
        this.store = store;
        this.sessions = sessions;
    }

    void register(Router router) {
        Router.Guard s = Router.Guard.SESSION, t = Router.Guard.TOKEN;
        router.route("api", "POST", "otp/getregisterotp", t, this::sendOtp)
            .route("api", "POST", "otp/otpisvalid", t, this::checkOtp)
            .route("api", "POST", "user/editprofile", s, this::editProfile)
            .route("api", "POST", "user/requestasstaff", s, this::requestAsStaff)
            .route("api", "GET", "student", s, this::students)
            .route("api", "POST", "student", s, this::addStudent)
            .route("api", "PATCH", "student/{uuid}", s, this::updateStudent)
            .route("api", "DELETE", "student/{uuid}", s, this::deleteStudent)
            .route("api", "GET", "school/year", s, this::years)
            .route("api", "GET", "school/class", s, this::classes)
            .route("api", "PATCH", "parent/{uuid}", s, this::parent)
            .route("api", "POST", "unit/memberfr", s, this::memberFace)
            .route("api", "PATCH", "faceid/{uuid}", s, this::profileFace)
            .route("fr", "POST", "face-recognition/enrollstaff", s, r -> enroll(r, false))
            .route("fr", "POST", "face-recognition/updatestaff", s, r -> enroll(r, true))
            .route("fr", "POST", "face-recognition/revokestaff", s, this::revoke);
    }

    // ---- OTP

    /** {phone} -> a six-digit code, logged -> {"success":true,"message"}. */
    private Reply sendOtp(Request r) {
        String phone = digits(Rpc.required(r.object(), "phone"));
        if (phone.length() < 9 || phone.length() > 15) throw ApiError.badRequest("INVALID_PHONE", "The phone number must have 9 to 15 digits");
        String code = sessions.issueCode(phone, "OTP");
        for (JsonObject old : Rpc.where(store, "otp_codes", "phone", phone)) store.delete("otp_codes", Rpc.str(old, "uuid"));
        store.insert("otp_codes", Rpc.obj("phone", phone, "code", code, "verified", false,
            "expires_at", Rpc.format(Rpc.nowUtc().plusMinutes(5))));
        return Reply.ok(Rpc.obj("success", true, "message", "A code was sent to " + phone));
    }

    /** {phone, code} -> {"otpIsValid": true|false}. */
    private Reply checkOtp(Request r) {
        String phone = digits(Rpc.required(r.object(), "phone"));
        String code = Rpc.str(r.object(), "code");
        JsonObject row = store.findOne("otp_codes", Filter.eq("phone", phone));
        boolean valid = row != null && code != null && code.trim().equals(Rpc.str(row, "code"))
            && Rpc.time(Rpc.str(row, "expires_at"), "expires_at").isAfter(Rpc.nowUtc());
        if (valid) store.update("otp_codes", Rpc.str(row, "uuid"), Rpc.obj("verified", true));
        // The checked phone activates the account registered with it (user/register).
        if (valid) store.updateWhere("identities", Filter.eq("identifier", phone).and(Filter.eq("is_self_register", "true")),
            Rpc.obj("is_activated", true, "verified", true));
        return Reply.ok(Rpc.obj("otpIsValid", valid, "message", valid ? "The code is valid" : "The code is invalid or has expired"));
    }

    /** True once a code for the phone was checked; the check is used up. */
    static boolean consumeVerified(Store store, String phone) {
        JsonObject row = store.findOne("otp_codes", Filter.eq("phone", digits(phone)).and(Filter.eq("verified", "true")));
        if (row == null) return false;
        store.delete("otp_codes", Rpc.str(row, "uuid"));
        return true;
    }

    static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    // ---- profile and staff

    /** {user_profile_uuid, name, email, phone} -> {"success":true,"message","data":profile}. */
    private Reply editProfile(Request r) {
        String me = Rpc.me(r);
        JsonObject body = r.object();
        JsonObject profile = Rpc.one(store, "user_profiles", me);
        if (profile == null) throw ApiError.notFound("No profile " + me);
        String name = Rpc.required(body, "name");
        String email = Rpc.str(body, "email"), phone = Rpc.str(body, "phone");
        JsonObject changes = Rpc.obj("name", name);
        if (email != null && !email.isBlank() && !email.trim().equalsIgnoreCase(Rpc.str(profile, "email"))) {
            if (!email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw ApiError.badRequest("INVALID_EMAIL", "The email address is not valid");
            taken(email.trim(), me);
            changes.addProperty("email", email.trim());
        }
        if (phone != null && !phone.isBlank() && !digits(phone).equals(digits(Rpc.str(profile, "phone")))) {
            String p = digits(phone);
            if (p.length() < 11 || p.length() > 15) throw ApiError.badRequest("INVALID_PHONE", "The phone number must have 11 to 15 digits");
            taken(p, me);
            if (!consumeVerified(store, p)) throw new ApiError(403, "OTP_REQUIRED", "Verify the new phone number with its code first");
            changes.addProperty("phone", p);
        }
        for (JsonObject identity : Rpc.where(store, "identities", "user_profile_uuid", me)) {
            String id = Rpc.str(identity, "identifier");
            if (changes.has("email") && id.contains("@")) store.update("identities", Rpc.str(identity, "uuid"), Rpc.obj("identifier", Rpc.str(changes, "email")));
            if (changes.has("phone") && !id.contains("@")) store.update("identities", Rpc.str(identity, "uuid"), Rpc.obj("identifier", Rpc.str(changes, "phone")));
        }
        JsonObject saved = store.update("user_profiles", me, changes);
        return Reply.ok(Rpc.obj("success", true, "message", "Profile updated", "data", saved));
    }

    private void taken(String identifier, String me) {
        JsonObject other = store.findOne("identities", Filter.eq("identifier", identifier));
        if (other != null && !me.equalsIgnoreCase(Rpc.str(other, "user_profile_uuid"))) {
            throw new ApiError(409, "IDENTITY_TAKEN", identifier + " belongs to another account");
        }
    }

    /** {residence_uuid, user_profile_uuid, staff_id, work_email, office_number, block_uuid, block_name, job_title} -> {"success":true,"data":request}. */
    private Reply requestAsStaff(Request r) {
        String me = Rpc.me(r);
        JsonObject body = r.object();
        String residence = Rpc.required(body, "residence_uuid");
        if (Rpc.one(store, "residences", residence) == null) throw ApiError.notFound("No residence " + residence);
        String block = Rpc.str(body, "block_uuid");
        if (block != null && !block.isBlank()) {
            JsonObject row = Rpc.one(store, "blocks", block);
            if (row == null || !residence.equalsIgnoreCase(Rpc.str(row, "residence_uuid"))) throw ApiError.badRequest("INVALID_BLOCK", "The department is not in that property");
        }
        Rpc.required(body, "staff_id");
        String email = Rpc.required(body, "work_email");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw ApiError.badRequest("INVALID_EMAIL", "The work email is not valid");
        Filter same = Filter.eq("user_profile_uuid", me).and(Filter.eq("residence_uuid", residence)).and(Filter.eq("status", "pending"));
        if (store.findOne("staff_requests", same) != null) throw new ApiError(409, "REQUEST_PENDING", "A request for this property is already pending");
        JsonObject row = body.deepCopy();
        row.addProperty("user_profile_uuid", me);
        row.addProperty("status", "pending");
        JsonObject saved = store.insert("staff_requests", row);
        return Reply.ok(Rpc.obj("success", true, "message", "Your request was sent to the management", "data", saved));
    }

    // ---- children and schools

    private Reply students(Request r) {
        String me = Rpc.me(r);
        JsonArray data = new JsonArray();
        for (JsonObject s : Rpc.where(store, "students", "parent_uuid", me)) data.add(studentOut(s));
        return Reply.ok(Rpc.obj("success", true, "message", "", "data", data));
    }

    private JsonObject studentOut(JsonObject s) {
        JsonObject year = store.findOne("school_years", Filter.eq("id", String.valueOf(Rpc.str(s, "year_id"))));
        JsonObject klass = Rpc.one(store, "school_classes", Rpc.str(s, "class_uuid"));
        JsonObject school = Rpc.one(store, "residences", Rpc.str(s, "school_uuid"));
        return Rpc.obj("student_uuid", Rpc.str(s, "uuid"), "parent_uuid", Rpc.str(s, "parent_uuid"),
            "student_name", Rpc.str(s, "name"), "school_uuid", Rpc.str(s, "school_uuid"),
            "school_name", Rpc.str(s, "school_name") != null ? Rpc.str(s, "school_name") : Rpc.str(school, "name"),
            "year_id", Rpc.str(s, "year_id"), "year_name", Rpc.str(year, "year_name"),
            "class_uuid", Rpc.str(s, "class_uuid"), "class_name", Rpc.str(klass, "name"),
            "student_id", Rpc.str(s, "student_id"), "student_fr_id", Rpc.str(s, "student_fr_id"),
            "student_file_uuid", Rpc.str(s, "file_uuid"), "student_photo_url", Rpc.str(s, "photo_url"),
            "deleted_at", Rpc.str(s, "deleted_at"), "body_temperature", latestTemperature(Rpc.str(s, "uuid")));
    }

    /** The child's latest body temperature of the last 24 hours (rows of "user_temperatures" with its student_uuid), or null. */
    private Object latestTemperature(String student) {
        String since = RpcKit.time(java.time.Instant.now().minus(java.time.Duration.ofHours(24)));
        List<JsonObject> rows = store.select("user_temperatures", Filter.eq("student_uuid", student).and(Filter.parse("created_at >= '" + since + "'")),
            "created_at desc", 0, 1, List.of()).rows();
        return rows.isEmpty() ? null : rows.get(0).get("body_temperature");
    }

    /** {name, parent_uuid, school_uuid, year_id, class_uuid, student_id, photo_url, file_uuid, student_fr_id} -> {"success":true,"data":[{student_uuid}]}. */
    private Reply addStudent(Request r) {
        JsonObject row = studentValues(r.object());
        Rpc.required(row, "name");
        row.addProperty("parent_uuid", Rpc.me(r));
        JsonObject saved = store.insert("students", row);
        JsonArray data = new JsonArray();
        data.add(studentOut(saved));
        return Reply.ok(Rpc.obj("success", true, "message", "Child added", "data", data));
    }

    private Reply updateStudent(Request r) {
        JsonObject student = myStudent(r);
        JsonObject saved = store.update("students", Rpc.str(student, "uuid"), studentValues(r.object()));
        JsonArray data = new JsonArray();
        data.add(studentOut(saved));
        return Reply.ok(Rpc.obj("success", true, "message", "Child updated", "data", data));
    }

    private Reply deleteStudent(Request r) {
        JsonObject student = myStudent(r);
        store.delete("students", Rpc.str(student, "uuid"));
        return Reply.ok(Rpc.obj("success", true, "message", "Child removed"));
    }

    private JsonObject myStudent(Request r) {
        JsonObject student = Rpc.one(store, "students", r.var("uuid"));
        if (student == null) throw ApiError.notFound("No student " + r.var("uuid"));
        if (!Rpc.me(r).equalsIgnoreCase(Rpc.str(student, "parent_uuid"))) throw new ApiError(403, "FORBIDDEN", "Not your child");
        return student;
    }

    /** Keeps the known fields that are set; the school, year and class must exist and belong together. */
    private JsonObject studentValues(JsonObject body) {
        JsonObject row = new JsonObject();
        for (String key : new String[] {"name", "school_uuid", "school_name", "year_id", "class_uuid", "student_id", "photo_url", "file_uuid", "student_fr_id"}) {
            String value = Rpc.str(body, key);
            if (value != null && !value.isBlank()) row.addProperty(key, value.endsWith(".0") && key.equals("year_id") ? value.substring(0, value.length() - 2) : value);
        }
        String school = Rpc.str(row, "school_uuid");
        String year = Rpc.str(row, "year_id");
        if (year != null && store.findOne("school_years", Filter.eq("id", year).and(school == null ? Filter.ALL : Filter.eq("school_uuid", school))) == null) {
            throw ApiError.badRequest("INVALID_YEAR", "No year " + year + " in that school");
        }
        String klass = Rpc.str(row, "class_uuid");
        if (klass != null) {
            JsonObject c = Rpc.one(store, "school_classes", klass);
            if (c == null || (school != null && !school.equalsIgnoreCase(Rpc.str(c, "school_uuid")))) throw ApiError.badRequest("INVALID_CLASS", "No class " + klass + " in that school");
        }
        return row;
    }

    /** ?school_uuid -> {"success":true,"data":[{id, year_name}]}. */
    private Reply years(Request r) {
        JsonArray data = new JsonArray();
        for (JsonObject y : store.select("school_years", Filter.eq("school_uuid", String.valueOf(r.query("school_uuid"))), "id asc", 0, 0, List.of()).rows()) {
            data.add(Rpc.obj("id", y.get("id"), "year_name", Rpc.str(y, "year_name")));
        }
        return Reply.ok(Rpc.obj("success", true, "message", "", "data", data));
    }

    /** ?school_uuid -> {"success":true,"data":[{uuid, name}]}. */
    private Reply classes(Request r) {
        JsonArray data = new JsonArray();
        for (JsonObject c : store.select("school_classes", Filter.eq("school_uuid", String.valueOf(r.query("school_uuid"))), "name asc", 0, 0, List.of()).rows()) {
            data.add(Rpc.obj("uuid", Rpc.str(c, "uuid"), "name", Rpc.str(c, "name"), "year_id", Rpc.str(c, "year_id")));
        }
        return Reply.ok(Rpc.obj("success", true, "message", "", "data", data));
    }

    // ---- faces

    /** The parent's face: {photo_url, parent_fr_id, file_uuid} on the caller's own profile. */
    private Reply parent(Request r) {
        String me = Rpc.me(r);
        if (!me.equalsIgnoreCase(r.var("uuid"))) throw new ApiError(403, "FORBIDDEN", "You can only change your own face");
        JsonObject saved = store.update("user_profiles", me, faceValues(r.object(), "parent_fr_id"));
        return Reply.ok(Rpc.obj("success", true, "message", "Face saved", "data", saved));
    }

    /** {photoUrl, userProfileUuid, unitUuid, membershipType, frId} -> the membership gets fr_photo_url and fr_id. */
    private Reply memberFace(Request r) {
        String me = Rpc.me(r);
        JsonObject body = r.object();
        String profile = Rpc.str(body, "userProfileUuid") == null ? me : Rpc.str(body, "userProfileUuid");
        JsonObject membership = store.findOne("residence_unit_memberships",
            Filter.eq("user_profile_uuid", profile).and(Filter.eq("unit_uuid", Rpc.required(body, "unitUuid"))));
        if (membership == null) throw ApiError.notFound("No membership of " + profile + " in unit " + Rpc.str(body, "unitUuid"));
        if (!profile.equalsIgnoreCase(me)) throw new ApiError(403, "FORBIDDEN", "You can only change your own face");
        store.update("residence_unit_memberships", Rpc.str(membership, "uuid"), Rpc.obj("fr_photo_url", Rpc.str(body, "photoUrl"), "fr_id", Rpc.str(body, "frId")));
        return Reply.ok(Rpc.obj("success", true, "message", "Face linked to the unit"));
    }

    private Reply profileFace(Request r) {
        String me = Rpc.me(r);
        if (!me.equalsIgnoreCase(r.var("uuid"))) throw new ApiError(403, "FORBIDDEN", "You can only change your own face");
        JsonObject body = r.object();
        JsonObject saved = store.update("user_profiles", me, Rpc.obj("photo_url", Rpc.str(body, "photoUrl"), "photo_uuid", Rpc.str(body, "photoUuid"), "fr_id", Rpc.str(body, "frUuid")));
        return Reply.ok(Rpc.obj("success", true, "message", "Face saved", "data", saved));
    }

    private static JsonObject faceValues(JsonObject body, String idKey) {
        String id = Rpc.str(body, idKey);
        if (id != null && id.endsWith(".0")) id = id.substring(0, id.length() - 2);
        return Rpc.obj("photo_url", Rpc.str(body, "photo_url"), idKey, id, "file_uuid", Rpc.str(body, "file_uuid"));
    }

    /**
     * Multipart {role, uniqueUuid, staffName, residenceUuid, userProfileId, image, staffFrId (update)...}
     * -> {code:200, data:{id}, photoUuid, photoUrl, message, desc}; the picture is kept as a file.
     */
    private Reply enroll(Request r, boolean update) {
        Multipart form = Multipart.of(r);
        Map<String, String> f = form.fields();
        Multipart.Part image = form.file("image");
        if (image == null || image.data().length == 0) throw ApiError.badRequest("NO_FACE", "A picture of the face is required");
        String unique = f.get("uniqueUuid");
        if (unique == null || unique.isBlank()) throw ApiError.badRequest("MISSING_FIELD", "uniqueUuid is required");
        JsonObject face;
        if (update) {
            String frId = f.get("staffFrId") == null ? "" : f.get("staffFrId").replace(".0", "");
            face = store.findOne("fr_faces", Filter.eq("id", frId));
            if (face == null) throw new ApiError(404, "FACE_NOT_FOUND", "No face " + frId);
        } else {
            face = store.findOne("fr_faces", Filter.eq("unique_uuid", unique).and(Filter.eq("revoked", "false")));
            if (face == null) face = store.insert("fr_faces", Rpc.obj("id", FACE_ID.incrementAndGet(), "unique_uuid", unique, "revoked", false));
        }
        String fileUuid = UUID.randomUUID().toString();
        String type = image.contentType() == null || image.contentType().contains("*") ? "image/jpeg" : image.contentType();
        String url = r.origin() + "/api/files/" + fileUuid;
        store.putBlob(fileUuid, type, image.data());
        store.insert("files", Rpc.obj("uuid", fileUuid, "url", url, "thumbnail", url, "preview", url, "type", type,
            "name", image.filename(), "path", "FaceRecognition/" + image.filename(), "size", image.data().length, "class", "FaceRecognition", "creator_uuid", Rpc.me(r)));
        store.update("fr_faces", Rpc.str(face, "uuid"), Rpc.obj("role", f.get("role"), "name", f.get("staffName"),
            "residence_uuid", f.get("residenceUuid"), "user_profile_uuid", f.get("userProfileId"), "file_uuid", fileUuid, "photo_url", url));
        long id = (long) Rpc.num(face, "id", 0);
        return Reply.ok(Rpc.obj("code", 200, "data", Rpc.obj("id", id), "photoUuid", fileUuid, "photoUrl", url,
            "message", update ? "Face updated" : "Face enrolled", "desc", "success"));
    }

    /** {uniqueUuid | staffFrId | id} -> {code:200, message}. */
    private Reply revoke(Request r) {
        JsonObject body = r.object();
        List<JsonObject> faces = new ArrayList<>();
        for (String key : new String[] {"staffFrId", "frId", "id"}) {
            String v = Rpc.str(body, key);
            if (v != null) faces.addAll(store.find("fr_faces", Filter.eq("id", v.replace(".0", ""))));
        }
        for (String key : new String[] {"uniqueUuid", "unique_uuid", "student_uuid"}) {
            String v = Rpc.str(body, key);
            if (v != null) faces.addAll(store.find("fr_faces", Filter.eq("unique_uuid", v)));
        }
        if (faces.isEmpty()) throw new ApiError(404, "FACE_NOT_FOUND", "No enrolled face matches");
        for (JsonObject face : faces) store.update("fr_faces", Rpc.str(face, "uuid"), Rpc.obj("revoked", true));
        return Reply.ok(Rpc.obj("code", 200, "message", "Face revoked", "desc", "success"));
    }
}
