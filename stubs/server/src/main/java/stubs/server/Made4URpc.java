// Part of the stand-in server for local runs and tests: the Made4U home-help bookings service (prefix made4u).
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.List;

/**
 * The app posts multipart forms to S/made4u/server4/new/fromWeb/OTP/...: toKiple.php {phoneNumber}
 * -> {"booking":[{BookingID, BookingStatus, BookingDate, BookingTime, BookingTotalRM,
 * BookingMaidHour, BookingMaidNo}]} (rows of "made4u_bookings" with that phone), and
 * toKipleExtraInfo.php {myID} -> {"booking":[{BookingMaidName, BookingProfileLink}]} (rows of
 * "made4u_maids" with booking_id = myID).
 */
final class Made4URpc {
    private static final String BASE = "server4/new/fromWeb/OTP/";
    private final Store store;

    Made4URpc(Store store) {
        this.store = store;
    }

    void register(Router router) {
        router.route("made4u", "POST", BASE + "toKiple.php", Router.Guard.APP_KEY, this::list)
            .route("made4u", "POST", BASE + "toKipleExtraInfo.php", Router.Guard.APP_KEY, this::details);
    }

    private static String field(Request r, String name) {
        String value = Multipart.of(r).fields().get(name);
        if (value == null || value.isBlank()) throw ApiError.badRequest("MISSING_FIELD", name + " is required");
        return value.trim();
    }

    private Reply list(Request r) {
        String phone = ProfileRpc.digits(field(r, "phoneNumber"));
        JsonArray out = new JsonArray();
        for (JsonObject b : store.select("made4u_bookings", Filter.ALL, "BookingDate desc", 0, 0, List.of()).rows()) {
            if (!phone.equals(ProfileRpc.digits(Rpc.str(b, "phone")))) continue;
            out.add(Rpc.obj("BookingID", b.get("BookingID"), "BookingStatus", b.get("BookingStatus"), "BookingDate", b.get("BookingDate"),
                "BookingTime", b.get("BookingTime"), "BookingTotalRM", b.get("BookingTotalRM"), "BookingMaidHour", b.get("BookingMaidHour"),
                "BookingMaidNo", b.get("BookingMaidNo")));
        }
        return Reply.ok(Rpc.obj("booking", out));
    }

    private Reply details(Request r) {
        String id = field(r, "myID");
        if (store.findOne("made4u_bookings", Filter.eq("BookingID", id)) == null) throw ApiError.notFound("No booking " + id);
        JsonArray out = new JsonArray();
        for (JsonObject m : Rpc.where(store, "made4u_maids", "booking_id", id)) {
            out.add(Rpc.obj("BookingID", m.get("booking_id"), "BookingMaidName", m.get("BookingMaidName"), "BookingProfileLink", m.get("BookingProfileLink")));
        }
        return Reply.ok(Rpc.obj("booking", out));
    }
}
