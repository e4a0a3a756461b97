// Part of the stand-in server for local runs and tests: facility bookings and their rules.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Categories are rows of "types" {uuid, residence_uuid, name, min_advance_booking, max_advance_booking
 * (days), max_limit_booking + max_limit_period and max_frequency_booking + max_frequency_period
 * (day|week|month), file_uuid}; rooms of "rooms", joined to types by "room_types" {room_uuid,
 * type_uuid}, with "room_operating_hours" {room_uuid, day MONDAY..SUNDAY, operating_from,
 * operating_to, is_operating}, "room_offdays" {room_uuid, off_day yyyy-MM-dd} and "room_images".
 * Bookings are rows of "bookings"; attendees rows of "visitors" with booking_uuid. Times sent and
 * stored are UTC; operating hours are in the residence's time zone (its "timezone", else UTC).
 * Rules checked on booking and on checkifbookingvalid: advance window, the room's date range, off
 * days, operating hours, capacity, one booking per slot (INVALID_BOOKING_TIME; a shared room
 * takes bookings until its capacity is reached) and the category's limit and frequency.
 */
final class BookingRpc {
    private final Store store;

    BookingRpc(Store store) {
        this.store = store;
    }

    void register(Router router) {
        Router.Guard s = Router.Guard.SESSION;
        router.route("api", "POST", "bookings/available", s, this::available)
            .route("api", "POST", "rooms/available", s, this::available)
            .route("api", "POST", "rooms/checkifbookingvalid", s, this::checkValid)
            .route("api", "POST", "bookings/validate", s, this::validate)
            .route("api", "POST", "bookings", s, this::create)
            .route("api", "PUT", "data/bookings/{uuid}", s, this::update)
            .route("api", "PATCH", "data/bookings/{uuid}", s, this::update)
            .route("api", "POST", "qrcodes/bookingqr", s, this::refreshQr)
            .route("api", "POST", "qrcodes/invalidate/bookings", s, this::invalidateQr);
    }

    /** {date, type_uuid, residence_uuid, unit_uuid?} -> {"resource":[room + room_images_by_room_uuid]} open on that day. */
    private Reply available(Request r) {
        JsonObject body = r.object();
        String residence = Rpc.required(body, "residence_uuid");
        LocalDate day = Rpc.time(Rpc.required(body, "date"), "date").toLocalDate();
        String type = Rpc.str(body, "type_uuid");
        List<JsonObject> rooms = new ArrayList<>();
        for (JsonObject room : store.find("rooms", Filter.eq("residence_uuid", residence))) {
            String uuid = Rpc.str(room, "uuid");
            if (type != null && !Rpc.where(store, "room_types", "type_uuid", type).stream().anyMatch(l -> uuid.equalsIgnoreCase(Rpc.str(l, "room_uuid")))) continue;
            if (closedOn(room, day) != null) continue;
            JsonObject out = store.get("rooms", uuid, List.of("room_images_by_room_uuid", "room_operating_hours_by_room_uuid"));
            out.add("room_offdays", Rpc.array(offDays(uuid)));
            out.addProperty("is_available", true);
            rooms.add(out);
        }
        return Reply.ok(Rpc.resource(rooms));
    }

    /** {date, type_uuid, room_uuid, residence_uuid, unit_uuid?} -> {"success":true,...} or the broken rule. */
    private Reply checkValid(Request r) {
        JsonObject body = r.object();
        JsonObject room = room(Rpc.required(body, "room_uuid"));
        LocalDate day = Rpc.time(Rpc.required(body, "date"), "date").toLocalDate();
        String closed = closedOn(room, day);
        if (closed != null) throw ApiError.badRequest("ROOM_NOT_AVAILABLE", closed);
        checkWindow(room, Rpc.str(body, "type_uuid"), day);
        checkLimits(Rpc.str(body, "type_uuid"), Rpc.str(body, "unit_uuid"), Rpc.me(r), day.atStartOfDay(), null);
        return Reply.ok(Rpc.obj("success", true, "message", "The booking is allowed"));
    }

    /** The data layer's check of one booking {room_uuid, start_time, end_time, ...} -> {startTime, endTime, capacityLeft}. */
    private Reply validate(Request r) {
        JsonObject body = r.object();
        JsonObject room = check(body, Rpc.me(r), null);
        long capacity = (long) Rpc.num(room, "capacity", 0);
        long left = capacity - (long) Rpc.num(body, "total_attendee", 0);
        return Reply.ok(Rpc.obj("startTime", Rpc.str(body, "start_time"), "endTime", Rpc.str(body, "end_time"), "capacityLeft", Math.max(0, left)));
    }

    /** The new booking -> {"resource":[{"uuid",...}]}. */
    private Reply create(Request r) {
        JsonObject body = r.object();
        String me = Rpc.me(r);
        JsonObject room = check(body, me, null);
        JsonObject row = body.deepCopy();
        row.remove("visitors_by_booking_uuid");
        row.addProperty("user_profile_uuid", me);
        row.addProperty("room_name", Rpc.str(room, "name"));
        row.addProperty("is_cancelled", false);
        row.addProperty("is_active", !Rpc.flag(room, "requires_approval", false));
        row.add("last_scan", null);
        if (Rpc.str(row, "qr_code") == null) row.addProperty("qr_code", UUID.randomUUID().toString());
        JsonObject booking = store.insert("bookings", row);
        saveAttendees(Rpc.str(booking, "uuid"), body.get("visitors_by_booking_uuid"), body);
        return Reply.ok(Rpc.resource(List.of(booking)));
    }

    /** Edit (new times and attendees, checked again) or revoke ({is_cancelled:1, is_active:1}) -> the bare row. */
    private Reply update(Request r) {
        String uuid = r.var("uuid");
        JsonObject booking = Rpc.one(store, "bookings", uuid);
        if (booking == null) throw ApiError.notFound("No bookings " + uuid);
        String me = Rpc.me(r);
        if (!me.equalsIgnoreCase(Rpc.str(booking, "user_profile_uuid"))) throw new ApiError(403, "FORBIDDEN", "Not your booking");
        JsonObject changes = DataApi.records(r.json()).get(0).deepCopy();
        for (String flag : new String[] {"is_cancelled", "is_active"}) {
            if (changes.has(flag)) changes.addProperty(flag, Rpc.flag(changes, flag, false));
        }
        if (changes.has("start_time") || changes.has("end_time")) {
            JsonObject merged = booking.deepCopy();
            changes.entrySet().forEach(e -> merged.add(e.getKey(), e.getValue()));
            check(merged, me, uuid);
        }
        JsonElement attendees = changes.remove("visitors_by_booking_uuid");
        if (attendees != null && attendees.isJsonArray()) {
            for (JsonObject v : Rpc.where(store, "visitors", "booking_uuid", uuid)) store.delete("visitors", Rpc.str(v, "uuid"));
            saveAttendees(uuid, attendees, booking);
        }
        return Reply.ok(store.update("bookings", uuid, changes));
    }

    /** {booking_uuid, room_uuid, residence_uuid, startTime?, endTime?} -> {"success":true,"data":[{qrCode, qrExpiredAt}]}. */
    private Reply refreshQr(Request r) {
        JsonObject booking = mine(r, Rpc.required(r.object(), "booking_uuid"));
        if (Rpc.flag(booking, "is_cancelled", false)) throw ApiError.badRequest("BOOKING_CANCELLED", "The booking is cancelled");
        LocalDateTime end = Rpc.time(Rpc.str(booking, "end_time"), "end_time");
        if (end.isBefore(Rpc.nowUtc())) throw ApiError.badRequest("BOOKING_ENDED", "The booking has ended");
        String code = UUID.randomUUID().toString();
        String expires = Rpc.format(Rpc.nowUtc().plusMinutes(5));
        store.update("bookings", Rpc.str(booking, "uuid"), Rpc.obj("qr_code", code, "qr_expired_at", expires));
        JsonArray data = new JsonArray();
        data.add(Rpc.obj("qrCode", code, "qrExpiredAt", expires));
        return Reply.ok(Rpc.obj("success", true, "message", "QR code refreshed", "data", data));
    }

    private Reply invalidateQr(Request r) {
        JsonObject booking = mine(r, Rpc.required(r.object(), "booking_uuid"));
        store.update("bookings", Rpc.str(booking, "uuid"), Rpc.obj("qr_code", null, "qr_expired_at", Store.now()));
        return Reply.ok(Rpc.obj("success", true, "message", "QR code invalidated"));
    }

    private JsonObject mine(Request r, String uuid) {
        JsonObject booking = Rpc.one(store, "bookings", uuid);
        if (booking == null) throw ApiError.notFound("No bookings " + uuid);
        if (!Rpc.me(r).equalsIgnoreCase(Rpc.str(booking, "user_profile_uuid"))) throw new ApiError(403, "FORBIDDEN", "Not your booking");
        return booking;
    }

    // ---- rules

    /** Checks a booking {room_uuid, start_time, end_time, type_uuid?, unit_uuid?, total_attendee?}; returns its room. */
    private JsonObject check(JsonObject b, String me, String exceptUuid) {
        JsonObject room = room(Rpc.required(b, "room_uuid"));
        String unit = Rpc.str(b, "unit_uuid");
        if (unit != null) {
            JsonObject membership = store.findOne("residence_unit_memberships", Filter.eq("user_profile_uuid", me).and(Filter.eq("unit_uuid", unit)));
            if (membership == null) throw new ApiError(403, "FORBIDDEN", "You are not a member of unit " + unit);
            if (!Rpc.flag(membership, "book_facilities", true)) throw new ApiError(403, "NO_PERMISSION", "You may not book facilities for this unit");
        }
        LocalDateTime start = Rpc.time(Rpc.str(b, "start_time"), "start_time");
        LocalDateTime end = Rpc.time(Rpc.str(b, "end_time"), "end_time");
        if (!end.isAfter(start)) throw ApiError.badRequest("INVALID_TIME", "end_time must be after start_time");
        if (start.isBefore(Rpc.nowUtc().minusMinutes(1))) throw ApiError.badRequest("INVALID_TIME", "The slot has passed");
        ZoneId zone = zone(Rpc.str(room, "residence_uuid"));
        LocalDateTime localStart = start.atOffset(ZoneOffset.UTC).atZoneSameInstant(zone).toLocalDateTime();
        LocalDateTime localEnd = end.atOffset(ZoneOffset.UTC).atZoneSameInstant(zone).toLocalDateTime();
        String closed = closedOn(room, localStart.toLocalDate());
        if (closed != null) throw ApiError.badRequest("ROOM_NOT_AVAILABLE", closed);
        if (!withinHours(room, localStart, localEnd)) throw ApiError.badRequest("OUTSIDE_OPERATING_HOURS", "The slot is outside the room's operating hours");
        checkWindow(room, Rpc.str(b, "type_uuid"), localStart.toLocalDate());
        int attendees = (int) Rpc.num(b, "total_attendee", 0);
        long capacity = (long) Rpc.num(room, "capacity", 0);
        if (capacity > 0 && attendees > capacity) throw ApiError.badRequest("CAPACITY_EXCEEDED", "The room takes at most " + capacity + " people");
        int taken = 0;
        boolean shared = Rpc.flag(room, "is_shared", false);
        for (JsonObject other : Rpc.where(store, "bookings", "room_uuid", Rpc.str(room, "uuid"))) {
            if (Rpc.flag(other, "is_cancelled", false) || Rpc.str(other, "uuid").equalsIgnoreCase(String.valueOf(exceptUuid))) continue;
            LocalDateTime os = Rpc.time(Rpc.str(other, "start_time"), "start_time"), oe = Rpc.time(Rpc.str(other, "end_time"), "end_time");
            if (os.isBefore(end) && oe.isAfter(start)) {
                if (!shared) throw ApiError.badRequest("INVALID_BOOKING_TIME", "This slot is already booked");
                taken += Math.max(1, (int) Rpc.num(other, "total_attendee", 1));
            }
        }
        if (shared && capacity > 0 && taken + Math.max(1, attendees) > capacity) {
            throw ApiError.badRequest("INVALID_BOOKING_TIME", "This slot is full");
        }
        checkLimits(Rpc.str(b, "type_uuid"), unit, me, start, exceptUuid);
        return room;
    }

    private JsonObject room(String uuid) {
        JsonObject room = Rpc.one(store, "rooms", uuid);
        if (room == null) throw new ApiError(404, "ROOM_NOT_FOUND", "No room " + uuid);
        return room;
    }

    private ZoneId zone(String residence) {
        JsonObject row = Rpc.one(store, "residences", residence);
        String tz = Rpc.str(row, "timezone");
        try {
            return tz == null ? ZoneOffset.UTC : ZoneId.of(tz);
        } catch (Exception e) {
            return ZoneOffset.UTC;
        }
    }

    private List<JsonObject> offDays(String room) {
        return Rpc.where(store, "room_offdays", "room_uuid", room);
    }

    /** Why the room is closed on a day (date range, off day, no operating hours), or null. */
    private String closedOn(JsonObject room, LocalDate day) {
        String from = Rpc.str(room, "date_from"), to = Rpc.str(room, "date_to");
        if (from != null && day.isBefore(Rpc.time(from, "date_from").toLocalDate())) return "The room opens on " + from;
        if (to != null && day.isAfter(Rpc.time(to, "date_to").toLocalDate())) return "The room closed on " + to;
        for (JsonObject off : offDays(Rpc.str(room, "uuid"))) {
            String d = Rpc.str(off, "off_day");
            if (d != null && Rpc.time(d, "off_day").toLocalDate().equals(day)) return "The room is closed on " + d;
        }
        List<JsonObject> hours = Rpc.where(store, "room_operating_hours", "room_uuid", Rpc.str(room, "uuid"));
        if (!hours.isEmpty() && hoursOf(hours, day.getDayOfWeek()).isEmpty()) return "The room is closed on " + day.getDayOfWeek();
        return null;
    }

    private static List<JsonObject> hoursOf(List<JsonObject> hours, DayOfWeek day) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject h : hours) {
            if (day.name().equalsIgnoreCase(Rpc.str(h, "day")) && Rpc.flag(h, "is_operating", true)) out.add(h);
        }
        return out;
    }

    private boolean withinHours(JsonObject room, LocalDateTime start, LocalDateTime end) {
        List<JsonObject> hours = Rpc.where(store, "room_operating_hours", "room_uuid", Rpc.str(room, "uuid"));
        List<String[]> ranges = new ArrayList<>();
        if (hours.isEmpty()) ranges.add(new String[] {Rpc.str(room, "operate_from"), Rpc.str(room, "operate_to")});
        else for (JsonObject h : hoursOf(hours, start.getDayOfWeek())) ranges.add(new String[] {Rpc.str(h, "operating_from"), Rpc.str(h, "operating_to")});
        for (String[] range : ranges) {
            if (range[0] == null || range[1] == null) return true;
            LocalTime from = clock(range[0]), to = clock(range[1]);
            LocalDateTime open = start.toLocalDate().atTime(from);
            LocalDateTime close = to.equals(from) || to.isBefore(from) ? start.toLocalDate().atTime(to).plusDays(1) : start.toLocalDate().atTime(to);
            if (!start.isBefore(open) && !end.isAfter(close)) return true;
        }
        return false;
    }

    private static LocalTime clock(String text) {
        String t = text.trim();
        if (t.length() > 8) t = t.substring(t.length() - 8);
        return LocalTime.parse(t.length() == 5 ? t + ":00" : t);
    }

    /** The category's (else the room's) advance window in days: min_advance_booking .. max_advance_booking. */
    private void checkWindow(JsonObject room, String type, LocalDate day) {
        JsonObject category = Rpc.one(store, "types", type);
        JsonObject rules = category != null && Rpc.str(category, "max_advance_booking") != null ? category : room;
        LocalDate today = Rpc.nowUtc().toLocalDate();
        double min = Rpc.num(rules, "min_advance_booking", 0), max = Rpc.num(rules, "max_advance_booking", -1);
        if (day.isBefore(today.plusDays((long) min))) throw ApiError.badRequest("BOOKING_TOO_EARLY", "Book at least " + (long) min + " day(s) ahead");
        if (max >= 0 && day.isAfter(today.plusDays((long) max))) throw ApiError.badRequest("BOOKING_TOO_FAR", "Book at most " + (long) max + " day(s) ahead");
    }

    /** max_limit_booking per max_limit_period for the unit; max_frequency_booking per max_frequency_period for the user. */
    private void checkLimits(String type, String unit, String me, LocalDateTime start, String exceptUuid) {
        JsonObject category = Rpc.one(store, "types", type);
        if (category == null) return;
        count(category, "max_limit_booking", "max_limit_period", unit == null ? Filter.eq("user_profile_uuid", me) : Filter.eq("unit_uuid", unit), type, start, exceptUuid, "BOOKING_LIMIT_REACHED");
        count(category, "max_frequency_booking", "max_frequency_period", Filter.eq("user_profile_uuid", me), type, start, exceptUuid, "BOOKING_FREQUENCY_REACHED");
    }

    private void count(JsonObject category, String maxKey, String periodKey, Filter who, String type, LocalDateTime start, String exceptUuid, String code) {
        double max = Rpc.num(category, maxKey, 0);
        if (max <= 0) return;
        String period = Rpc.str(category, periodKey) == null ? "day" : Rpc.str(category, periodKey).toLowerCase(Locale.ROOT);
        LocalDate day = start.toLocalDate(), from, to;
        if (period.startsWith("week")) {
            from = day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            to = from.plusDays(7);
        } else if (period.startsWith("month")) {
            from = day.withDayOfMonth(1);
            to = from.plusMonths(1);
        } else {
            from = day;
            to = day.plusDays(1);
        }
        int n = 0;
        for (JsonObject b : store.find("bookings", who.and(Filter.eq("type_uuid", type)))) {
            if (Rpc.flag(b, "is_cancelled", false) || Rpc.str(b, "uuid").equalsIgnoreCase(String.valueOf(exceptUuid))) continue;
            LocalDate d = Rpc.time(Rpc.str(b, "start_time"), "start_time").toLocalDate();
            if (!d.isBefore(from) && d.isBefore(to)) n++;
        }
        if (n >= max) throw ApiError.badRequest(code, "At most " + (long) max + " booking(s) per " + period + " for " + Rpc.str(category, "name"));
    }

    private void saveAttendees(String booking, JsonElement attendees, JsonObject b) {
        if (attendees == null || !attendees.isJsonArray()) return;
        for (JsonElement e : attendees.getAsJsonArray()) {
            if (!e.isJsonObject()) continue;
            JsonObject v = e.getAsJsonObject().deepCopy();
            v.remove("uuid");
            v.addProperty("booking_uuid", booking);
            if (Rpc.str(b, "residence_uuid") != null) v.addProperty("residence_uuid", Rpc.str(b, "residence_uuid"));
            store.insert("visitors", v);
        }
    }
}
