// Part of the stand-in server for local runs and tests: parking plates and tickets, on the main API and the parking servers.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Main API (klive): plates are rows of "car_plate_numbers" {uuid, residence_uuid, unit_uuid,
 * car_plate_no, valid_type 0|1, valid_from, valid_until, active_flag, is_visitor 0|1,
 * lpr_inserted_id, lpr_auto_lock, is_deleted 0|1}; adding and changing one needs the caller's
 * phone checked by OTP first (otp/getregisterotp, otp/otpisvalid), and a unit holds at most
 * max_car_park_bay plates. Replies {success:"success"|"fail", code:200|400, message, data?}.
 *
 * Parking server (kpark): the app's base URLs are S/parking/ and S/parkinglogin/. Retrofit resolves
 * paths with a leading "/" at the host root, so "/api/ticket" lands at S/api/ticket (prefix api,
 * path "ticket"), "/api/lpr/plate_no/bind" at prefix api "lpr/plate_no/bind" and "/api/user/logout"
 * at prefix api "user/logout"; relative ones stay under their base: "api/user/reconnect" at
 * parkinglogin "api/user/reconnect", "kp/ticket" and "api/lpr/..." at parking. Every one is served
 * where it lands (the relative twins too). The caller is named by its bearer kb_token (the
 * user_profiles column); a token works while "parking_connections" has a row {token,
 * user_profile_uuid}; otherwise 401 {"success":false,"message"} and api/user/reconnect {token,
 * username: phone} connects it again. Plates are rows of "kp_plates" {id, user_profile_uuid,
 * plate_number, bind_status, locked_flag, request_at, remarks, user_email}; a user has at most
 * "kpark_plate_slots" of the residence (default 2) plates, else 400 {"code":"KP_605"}; binding
 * takes the code of lpr/plate_no/otp/request (kept in "kp_otps" until used). Tickets are
 * rows of "kp_tickets" {ticket_data, plate_no, lock_status 0|1, service_type "TCR", ...}.
 */
final class ParkingRpc {
    private static final AtomicLong LPR_ID = new AtomicLong(5000);
    private final Store store;
    private final Sessions sessions;

    ParkingRpc(Store store, Sessions sessions) {
        this.store = store;
        this.sessions = sessions;
    }

    void register(Router router) {
        Router.Guard s = Router.Guard.SESSION, n = Router.Guard.NONE;
        router.route("api", "POST", "lpr/add", s, this::add)
            .route("api", "POST", "lpr/update", s, this::update)
            .route("api", "POST", "lpr/delete", s, this::delete);
        for (String[] at : new String[][] {{"api", ""}, {"parking", "api/"}}) {
            String p = at[0], pre = at[1];
            router.route(p, "GET", pre + "ticket", n, this::tickets)
                .route(p, "POST", pre + "lpr/ticket/lock", n, this::lock)
                .route(p, "POST", pre + "lpr/plate_no/otp/request", n, this::otp)
                .route(p, "GET", pre + "lpr/plate_no/bind", n, this::plates)
                .route(p, "POST", pre + "lpr/plate_no/bind", n, this::bind)
                .route(p, "PATCH", pre + "lpr/plate_no/bind", n, this::lockPlate)
                .route(p, "POST", pre + "lpr/plate_no/unbind", n, this::unbind)
                .route(p, "POST", pre + "user/logout", n, this::logout);
        }
        router.route("parking", "GET", "kp/ticket", n, this::tickets)
            .route("parkinglogin", "POST", "api/user/reconnect", n, this::reconnect)
            .route("parkinglogin", "POST", "api/user/logout", n, this::logout);
    }

    // ---- main API plates

    private Reply add(Request r) {
        String me = Rpc.me(r);
        List<JsonObject> plates = plates(r.object(), "carPlateNumbers");
        if (!ProfileRpc.consumeVerified(store, phoneOf(me))) return lpr("fail", 403, "Invalid OTP: verify your phone number first", null);
        JsonObject saved = null;
        for (JsonObject p : plates) {
            String unit = Rpc.str(p, "unit_uuid");
            String residence = Rpc.required(p, "residence_uuid");
            checkUnit(me, unit, residence);
            String plate = plateNo(Rpc.str(p, "car_plate_no"));
            Filter live = Filter.eq("residence_uuid", residence).and(Filter.eq("car_plate_no", plate)).and(Filter.eq("is_deleted", "0"));
            if (store.findOne("car_plate_numbers", live) != null) return lpr("success", 400, plate + " is already registered", null);
            double limit = Rpc.num(p, "max_car_park_bay", 0);
            if (limit > 0 && unit != null && store.find("car_plate_numbers", Filter.eq("unit_uuid", unit).and(Filter.eq("is_deleted", "0"))).size() >= limit) {
                return lpr("success", 400, "The unit has reached its limit of " + (long) limit + " plates", null);
            }
            int type = (int) Rpc.num(p, "valid_type", 0);
            if (type == 1) checkRange(p);
            JsonObject row = Rpc.obj("uuid", Rpc.str(p, "uuid"), "residence_uuid", residence, "unit_uuid", unit, "car_plate_no", plate,
                "valid_type", type, "valid_from", Rpc.str(p, "valid_from"), "valid_until", Rpc.str(p, "valid_until"),
                "active_flag", true, "is_visitor", 0, "lpr_inserted_id", LPR_ID.incrementAndGet(), "lpr_auto_lock", false,
                "is_deleted", 0, "user_profile_uuid", me);
            saved = store.insert("car_plate_numbers", row);
        }
        return lpr("success", 200, "Plate added", saved);
    }

    private Reply update(Request r) {
        String me = Rpc.me(r);
        List<JsonObject> plates = plates(r.object(), "carPlateNumbers");
        if (!ProfileRpc.consumeVerified(store, phoneOf(me))) return lpr("fail", 403, "Invalid OTP: verify your phone number first", null);
        JsonObject saved = null;
        for (JsonObject p : plates) {
            JsonObject row = ownPlate(me, Rpc.required(p, "car_plate_number_uuid"));
            JsonObject changes = new JsonObject();
            if (Rpc.num(row, "valid_type", 0) == 1 || Rpc.num(p, "valid_type", 0) == 1) {
                checkRange(p);
                changes.addProperty("valid_from", Rpc.str(p, "valid_from"));
                changes.addProperty("valid_until", Rpc.str(p, "valid_until"));
            }
            if (p.has("active_flag")) changes.addProperty("active_flag", Rpc.flag(p, "active_flag", true));
            if (p.has("lpr_auto_lock")) changes.addProperty("lpr_auto_lock", Rpc.flag(p, "lpr_auto_lock", false));
            saved = store.update("car_plate_numbers", Rpc.str(row, "uuid"), changes);
        }
        return lpr("success", 200, "Plate updated", saved);
    }

    private Reply delete(Request r) {
        String me = Rpc.me(r);
        JsonElement body = r.object().get("carPlateNumber");
        if (body == null || !body.isJsonObject()) throw ApiError.badRequest("MISSING_FIELD", "carPlateNumber is required");
        JsonObject row = ownPlate(me, Rpc.required(body.getAsJsonObject(), "car_plate_number_uuid"));
        store.update("car_plate_numbers", Rpc.str(row, "uuid"), Rpc.obj("is_deleted", 1, "active_flag", false));
        JsonObject gone = store.delete("car_plate_numbers", Rpc.str(row, "uuid"));
        return lpr("success", 200, "Plate removed", gone);
    }

    private static List<JsonObject> plates(JsonObject body, String key) {
        JsonElement list = body.get(key);
        if (list == null || !list.isJsonArray() || list.getAsJsonArray().size() == 0) throw ApiError.badRequest("MISSING_FIELD", key + " must list the plates");
        return DataApi.records(list);
    }

    private Reply lpr(String success, int code, String message, JsonObject data) {
        JsonObject reply = Rpc.obj("success", success, "code", code, "message", message);
        if (data != null) reply.add("data", data);
        return Reply.ok(reply);
    }

    private String phoneOf(String profile) {
        return Rpc.str(Rpc.one(store, "user_profiles", profile), "phone");
    }

    private void checkUnit(String me, String unit, String residence) {
        if (unit == null) return;
        JsonObject m = store.findOne("residence_unit_memberships", Filter.eq("user_profile_uuid", me).and(Filter.eq("unit_uuid", unit)));
        if (m == null || !residence.equalsIgnoreCase(Rpc.str(m, "residence_uuid"))) throw new ApiError(403, "FORBIDDEN", "You are not a member of unit " + unit);
    }

    private JsonObject ownPlate(String me, String uuid) {
        JsonObject row = Rpc.one(store, "car_plate_numbers", uuid);
        if (row == null) throw new ApiError(404, "PLATE_NOT_FOUND", "No plate " + uuid);
        checkUnit(me, Rpc.str(row, "unit_uuid"), Rpc.str(row, "residence_uuid"));
        return row;
    }

    private static void checkRange(JsonObject p) {
        if (!Rpc.time(Rpc.str(p, "valid_until"), "valid_until").isAfter(Rpc.time(Rpc.str(p, "valid_from"), "valid_from"))) {
            throw ApiError.badRequest("INVALID_TIME", "valid_until must be after valid_from");
        }
    }

    static String plateNo(String text) {
        String plate = text == null ? "" : text.replaceAll("\\s", "").toUpperCase(Locale.ROOT);
        if (plate.length() < 2 || !plate.matches(".*[A-Z].*") || !plate.matches(".*[0-9].*") || !plate.matches("[A-Z0-9]+")) {
            throw ApiError.badRequest("INVALID_PLATE", "A plate has letters and digits: " + text);
        }
        return plate;
    }

    // ---- parking server

    private static ApiError parkingError(int status, String code, String message) {
        return new ParkingError(status, code, message);
    }

    /** Parking errors are flat: {"success":false,"code","message"}. */
    private static final class ParkingError extends ApiError {
        private static final long serialVersionUID = 1L;

        ParkingError(int status, String code, String message) {
            super(status, code, message);
        }

        @Override
        public JsonObject toJson() {
            return Rpc.obj("success", false, "code", code, "message", getMessage());
        }
    }

    /** The profile of the caller's live kb_token, else 401. */
    private JsonObject caller(Request r) {
        String token = r.token();
        if (token == null) throw parkingError(401, "KP_401", "Unauthenticated");
        if (store.findOne("parking_connections", Filter.eq("token", token)) == null) throw parkingError(401, "KP_401", "Unauthenticated: the parking session has expired");
        JsonObject profile = store.findOne("user_profiles", Filter.eq("kb_token", token));
        if (profile == null) throw parkingError(401, "KP_401", "Unauthenticated");
        return profile;
    }

    private static Reply ok(String message, JsonElement data) {
        JsonObject reply = Rpc.obj("success", true, "code", "KP_200", "message", message);
        if (data != null) reply.add("data", data);
        return Reply.ok(reply);
    }

    /** {token, username, device_token} -> the token connected again. */
    private Reply reconnect(Request r) {
        String token = Rpc.str(r.object(), "token");
        String phone = ProfileRpc.digits(Rpc.str(r.object(), "username"));
        JsonObject profile = token == null || token.isBlank() ? null : store.findOne("user_profiles", Filter.eq("kb_token", token));
        if (profile == null || !phone.equals(ProfileRpc.digits(Rpc.str(profile, "phone")))) {
            throw parkingError(401, "KP_402", "The parking account could not be reconnected");
        }
        if (store.findOne("parking_connections", Filter.eq("token", token)) == null) {
            store.insert("parking_connections", Rpc.obj("token", token, "user_profile_uuid", Rpc.str(profile, "uuid"), "device_token", Rpc.str(r.object(), "device_token")));
        }
        return Reply.ok(Rpc.obj("success", true, "status", "success", "message", "Reconnected"));
    }

    private Reply logout(Request r) {
        String token = r.token() != null ? r.token() : Rpc.str(r.object(), "token");
        for (JsonObject c : token == null ? List.<JsonObject>of() : store.find("parking_connections", Filter.eq("token", token))) store.delete("parking_connections", Rpc.str(c, "uuid"));
        return ok("Logged out", null);
    }

    private List<JsonObject> myPlates(JsonObject profile) {
        return store.select("kp_plates", Filter.eq("user_profile_uuid", Rpc.str(profile, "uuid")), "created_at asc", 0, 0, List.of()).rows();
    }

    /** -> {"success":true,"data":[ticket]} of the caller's plates. */
    private Reply tickets(Request r) {
        JsonObject profile = caller(r);
        JsonArray data = new JsonArray();
        List<JsonObject> plates = myPlates(profile);
        for (JsonObject t : store.select("kp_tickets", Filter.ALL, "entry_time desc", 0, 0, List.of()).rows()) {
            String plate = Rpc.str(t, "plate_no");
            boolean mine = Rpc.str(profile, "uuid").equalsIgnoreCase(Rpc.str(t, "user_profile_uuid"))
                || plates.stream().anyMatch(p -> String.valueOf(Rpc.str(p, "plate_number")).equalsIgnoreCase(plate));
            if (mine) data.add(t);
        }
        return ok("Tickets", data);
    }

    /** {ticketdata} -> the ticket locked (lock_status 1) or unlocked again. */
    private Reply lock(Request r) {
        JsonObject profile = caller(r);
        String data = Rpc.str(r.object(), "ticketdata");
        JsonObject ticket = data == null ? null : store.findOne("kp_tickets", Filter.eq("ticket_data", data));
        if (ticket == null) throw parkingError(404, "KP_404", "No such ticket");
        List<JsonObject> plates = myPlates(profile);
        if (plates.stream().noneMatch(p -> String.valueOf(Rpc.str(p, "plate_number")).equalsIgnoreCase(Rpc.str(ticket, "plate_no")))) {
            throw parkingError(403, "KP_403", "The ticket is not of your plates");
        }
        int status = (int) Rpc.num(ticket, "lock_status", 0) == 0 ? 1 : 0;
        JsonObject saved = store.update("kp_tickets", Rpc.str(ticket, "uuid"), Rpc.obj("lock_status", status));
        return ok(status == 1 ? "Ticket locked" : "Ticket unlocked", saved);
    }

    /** {phone_number} -> a code, logged. */
    private Reply otp(Request r) {
        caller(r);
        String phone = ProfileRpc.digits(Rpc.str(r.object(), "phone_number"));
        if (phone.length() < 11) throw parkingError(400, "KP_400", "Enter a valid mobile number");
        String code = sessions.issueCode(phone, "parking OTP");
        for (JsonObject old : Rpc.where(store, "kp_otps", "phone", phone)) store.delete("kp_otps", Rpc.str(old, "uuid"));
        store.insert("kp_otps", Rpc.obj("phone", phone, "code", code));
        return ok("A code was sent to " + phone, null);
    }

    private Reply plates(Request r) {
        return ok("Plates", Rpc.array(myPlates(caller(r))));
    }

    /** {plate_number, otp_code, phone_number} -> the plate bound; KP_605 when every slot is taken. */
    private Reply bind(Request r) {
        JsonObject profile = caller(r);
        JsonObject body = r.object();
        String phone = ProfileRpc.digits(Rpc.str(body, "phone_number"));
        JsonObject otp = store.findOne("kp_otps", Filter.eq("phone", phone));
        if (otp == null || !Rpc.str(otp, "code").equals(Rpc.str(body, "otp_code"))) throw parkingError(400, "KP_601", "Invalid OTP code");
        String plate;
        try {
            plate = plateNo(Rpc.str(body, "plate_number"));
        } catch (ApiError e) {
            throw parkingError(400, "KP_602", e.getMessage());
        }
        if (store.findOne("kp_plates", Filter.eq("plate_number", plate)) != null) throw parkingError(409, "KP_603", plate + " is already bound");
        List<JsonObject> mine = myPlates(profile);
        JsonObject residence = store.findOne("residences", Filter.ALL);
        int slots = (int) Rpc.num(residence, "kpark_plate_slots", 2);
        if (mine.size() >= slots) throw parkingError(400, "KP_605", "All " + slots + " parking slots are taken");
        long id = mine.stream().mapToLong(p -> (long) Rpc.num(p, "id", 0)).max().orElse(0) + LPR_ID.incrementAndGet();
        JsonObject row = store.insert("kp_plates", Rpc.obj("id", id, "user_id", Rpc.str(profile, "uuid"), "user_profile_uuid", Rpc.str(profile, "uuid"),
            "plate_number", plate, "request_at", Store.now(), "bind_status", "approved", "remarks", "", "locked_flag", false,
            "user_email", Rpc.str(profile, "email")));
        store.delete("kp_otps", Rpc.str(otp, "uuid"));
        return ok("Plate bound", row);
    }

    /** {plate_number, locked_flag} -> the plate's lock changed. */
    private Reply lockPlate(Request r) {
        JsonObject plate = ownKpPlate(r);
        JsonObject saved = store.update("kp_plates", Rpc.str(plate, "uuid"), Rpc.obj("locked_flag", Rpc.flag(r.object(), "locked_flag", false)));
        return ok("Plate updated", saved);
    }

    private Reply unbind(Request r) {
        JsonObject plate = ownKpPlate(r);
        store.delete("kp_plates", Rpc.str(plate, "uuid"));
        return ok("Plate unbound", null);
    }

    private JsonObject ownKpPlate(Request r) {
        JsonObject profile = caller(r);
        String number = Rpc.str(r.object(), "plate_number");
        JsonObject plate = number == null ? null : store.findOne("kp_plates", Filter.eq("plate_number", number.replaceAll("\\s", "")).and(Filter.eq("user_profile_uuid", Rpc.str(profile, "uuid"))));
        if (plate == null) throw parkingError(404, "KP_404", "No such plate of yours: " + number);
        return plate;
    }
}
