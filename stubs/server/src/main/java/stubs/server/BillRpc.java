// Part of the stand-in server for local runs and tests: bills and their payment (Webcash online banking, Adyen card).
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Bills are rows of "bills" {uuid, residence_uuid, unit_uuid, billing_date (yyyy-MM-dd), amount_cents,
 * description, status (unpaid|paid|pending), type (management|utility|debit note|statement),
 * is_seen_landlord, reference_id, attachment_file_uuid, paid_at}. A payment attempt is a row of
 * "payments" {uuid, ord_mercref, kind "bill"|"cashless", subjects [uuids], amount, status}. The
 * gateway is a payment service: its stand-in never takes money, so every attempt stays PENDING (or
 * IN PROCESSING) and verify answers "Pending"; only a test may set a payment's status to PAID in
 * the store (its return page then says "Success", and verify answers "Success" and marks its bills paid).
 */
final class BillRpc {
    private static final AtomicLong REF = new AtomicLong(System.currentTimeMillis() % 1_000_000_000L);
    private final Store store;

    BillRpc(Store store) {
        this.store = store;
    }

    void register(Router router) {
        Router.Guard s = Router.Guard.SESSION;
        router.route("api", "GET", "user/mybills", s, this::myBills)
            .route("api", "PUT", "bills/update-is-seen", s, this::markSeen)
            .route("api", "POST", "bills/update-is-seen", s, this::markSeen)
            .route("api", "POST", "webcash/init", s, this::init)
            .route("api", "POST", "webcash/update-bill-to-in-processing", s, this::inProcessing)
            .route("api", "POST", "webcash/verify", s, this::verify)
            .route("api", "POST", "webcash/gateway", Router.Guard.NONE, this::gateway)
            .route("api", "GET", "webcash/gateway/decline", Router.Guard.NONE, this::decline)
            .route("api", "POST", "webcash/gateway/decline", Router.Guard.NONE, this::decline)
            .route("api", "GET", "webcash/return", Router.Guard.NONE, this::returnPage)
            .route("api", "POST", "webcash/return", Router.Guard.NONE, this::returnPage)
            .route("api", "POST", "adyenserver/setup", s, this::adyenSetup)
            .route("api", "POST", "adyenserver/verify", s, this::adyenVerify)
            .route("api", "POST", "adyenserver/listRecurringDetails", s, r -> Reply.ok(Rpc.obj("details", new JsonArray())))
            .route("api", "POST", "adyenserver/disableRecurring", s, r -> Reply.ok(Rpc.obj("response", "[detail-successfully-disabled]")));
    }

    /** GET user/mybills?filter&order&related&offset&limit -> {"resource":[bill]} of the caller's units only. */
    private Reply myBills(Request r) {
        List<String> units = Rpc.myUnits(store, Rpc.me(r));
        Store.Page page = Rpc.page(store, "bills", r, null);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject bill : page.rows()) {
            String unit = Rpc.str(bill, "unit_uuid");
            if (unit != null && units.stream().noneMatch(unit::equalsIgnoreCase)) continue;
            out.add(shape(bill, r));
        }
        return Reply.ok(Rpc.resource(out, "true".equalsIgnoreCase(r.query("include_count")) ? out.size() : null));
    }

    /** Lower-case status, a non-null is_seen_landlord and the attachment as "file". */
    private JsonObject shape(JsonObject bill, Request r) {
        String status = Rpc.str(bill, "status");
        bill.addProperty("status", status == null ? "unpaid" : status.toLowerCase(Locale.ROOT));
        if (Rpc.str(bill, "is_seen_landlord") == null) bill.addProperty("is_seen_landlord", false);
        String attachment = Rpc.str(bill, "attachment_file_uuid");
        if (attachment != null && !bill.has("file")) {
            JsonObject file = store.get("files", attachment, List.of());
            if (file != null) bill.add("file", file);
        }
        return bill;
    }

    /** {"resource":{"uuid","is_seen_landlord":1}} -> {"resource":[bill]}. */
    private Reply markSeen(Request r) {
        List<JsonObject> records = DataApi.records(r.json());
        List<JsonObject> done = new ArrayList<>();
        for (JsonObject record : records) {
            JsonObject bill = ownBill(r, Rpc.required(record, "uuid"));
            JsonObject changes = Rpc.obj("is_seen_landlord", Rpc.flag(record, "is_seen_landlord", true));
            done.add(store.update("bills", Rpc.str(bill, "uuid"), changes));
        }
        return Reply.ok(Rpc.resource(done));
    }

    private JsonObject ownBill(Request r, String uuid) {
        JsonObject bill = Rpc.one(store, "bills", uuid);
        if (bill == null) throw new ApiError(404, "BILL_NOT_FOUND", "No bill " + uuid);
        String unit = Rpc.str(bill, "unit_uuid");
        if (unit != null && Rpc.myUnits(store, Rpc.me(r)).stream().noneMatch(unit::equalsIgnoreCase)) {
            throw new ApiError(403, "FORBIDDEN", "The bill " + uuid + " is not of your unit");
        }
        return bill;
    }

    /** {billUuids:[...], channel} -> {url, body:{ord_mercref, ord_date, ord_totalamt, ...}} for the gateway form. */
    private Reply init(Request r) {
        JsonElement uuids = r.object().get("billUuids");
        if (uuids == null || !uuids.isJsonArray() || uuids.getAsJsonArray().size() == 0) {
            throw ApiError.badRequest("MISSING_FIELD", "billUuids must list the bills to pay");
        }
        BigDecimal cents = BigDecimal.ZERO;
        JsonArray subjects = new JsonArray();
        for (JsonElement e : uuids.getAsJsonArray()) {
            JsonObject bill = ownBill(r, e.getAsString());
            if ("paid".equalsIgnoreCase(Rpc.str(bill, "status"))) {
                throw ApiError.badRequest("BILL_ALREADY_PAID", "The bill " + e.getAsString() + " is paid already");
            }
            cents = cents.add(new BigDecimal(Rpc.str(bill, "amount_cents") == null ? "0" : Rpc.str(bill, "amount_cents")));
            subjects.add(Rpc.str(bill, "uuid"));
        }
        JsonObject payment = start(store, "bill", subjects, cents, Rpc.me(r), Rpc.str(r.object(), "channel"));
        return Reply.ok(Rpc.obj("url", r.origin() + "/api/webcash/gateway", "body", gatewayForm(payment, r)));
    }

    /** Records a payment attempt (PENDING) and returns its row. */
    static JsonObject start(Store store, String kind, JsonArray subjects, BigDecimal cents, String profile, String channel) {
        String ref = (kind.equals("bill") ? "WC" : "CL") + REF.incrementAndGet();
        JsonObject row = Rpc.obj("ord_mercref", ref, "kind", kind, "subjects", subjects,
            "amount", cents.divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP).toPlainString(),
            "status", "PENDING", "channel", channel, "user_profile_uuid", profile);
        return store.insert("payments", row);
    }

    static JsonObject gatewayForm(JsonObject payment, Request r) {
        return Rpc.obj("ord_mercref", Rpc.str(payment, "ord_mercref"), "ord_date", Rpc.str(payment, "created_at"),
            "ord_totalamt", Rpc.str(payment, "amount"), "ord_gateway", "FPX", "ord_mercID", "STANDIN",
            "ord_returnURL", r.origin() + "/api/" + (Rpc.str(payment, "kind").equals("bill") ? "webcash" : "cashless") + "/return");
    }

    static JsonObject payment(Store store, String ref) {
        if (ref == null || ref.isBlank()) throw ApiError.badRequest("MISSING_FIELD", "ord_mercref is required");
        JsonObject row = store.findOne("payments", Filter.eq("ord_mercref", ref.trim()));
        if (row == null) throw new ApiError(404, "PAYMENT_NOT_FOUND", "No payment " + ref);
        return row;
    }

    /** The gateway form posted back with "status" (IN PROCESSING or PENDING) -> the plain status text. */
    private Reply inProcessing(Request r) {
        JsonObject payment = payment(store, Rpc.str(r.object(), "ord_mercref"));
        String status = Rpc.str(r.object(), "status");
        if (status == null) status = "IN PROCESSING";
        if (!"PAID".equalsIgnoreCase(Rpc.str(payment, "status"))) {
            store.update("payments", Rpc.str(payment, "uuid"), Rpc.obj("status", status.toUpperCase(Locale.ROOT)));
        }
        return Rpc.text(200, status.toUpperCase(Locale.ROOT));
    }

    /** {ord_mercref} -> the bare text Success (a test set the payment PAID) or Pending. */
    private Reply verify(Request r) {
        JsonObject payment = payment(store, Rpc.str(r.object(), "ord_mercref"));
        if ("PAID".equalsIgnoreCase(Rpc.str(payment, "status"))) {
            settle(store, payment);
            return Rpc.text(200, "Success");
        }
        return Rpc.text(200, "Pending");
    }

    /** Marks the paid payment's bills (or orders) paid. */
    static void settle(Store store, JsonObject payment) {
        String table = "bill".equals(Rpc.str(payment, "kind")) ? "bills" : "mp_orders";
        JsonObject changes = table.equals("bills") ? Rpc.obj("status", "paid", "paid_at", Store.now())
            : Rpc.obj("payment_status", "PAID");
        for (JsonElement id : payment.getAsJsonArray("subjects")) store.update(table, id.getAsString(), changes);
    }

    /** The stand-in gateway page: it takes no money and sends the browser to the decline page. */
    private Reply gateway(Request r) {
        return Rpc.html("<html><head><meta http-equiv=\"refresh\" content=\"0; url=" + r.origin()
            + "/api/webcash/gateway/decline\"></head><body><p>Stand-in payment gateway: no payment was made.</p></body></html>");
    }

    private Reply decline(Request r) {
        return Rpc.html("<html><body><p>Payment declined: the stand-in gateway takes no payments.</p></body></html>");
    }

    /** The merchant's return page for the payment named by ord_mercref (query or posted form): "Success" once it is PAID, else "pending". */
    private Reply returnPage(Request r) {
        String ref = r.query("ord_mercref");
        for (String pair : new String(r.body(), StandardCharsets.UTF_8).split("&")) {
            if (pair.startsWith("ord_mercref=")) ref = URLDecoder.decode(pair.substring(12), StandardCharsets.UTF_8);
        }
        JsonObject payment = ref == null ? null : store.findOne("payments", Filter.eq("ord_mercref", ref.trim()));
        boolean paid = payment != null && "PAID".equalsIgnoreCase(Rpc.str(payment, "status"));
        return Rpc.html("<html><body>" + (paid ? "Success" : "pending") + "</body></html>");
    }

    /** Card payments: the stand-in takes none, so setup is refused and verify answers unpaid. */
    private Reply adyenSetup(Request r) {
        throw new ApiError(503, "PAYMENT_UNAVAILABLE", "Card payments are not available");
    }

    private Reply adyenVerify(Request r) {
        throw new ApiError(402, "PAYMENT_NOT_COMPLETED", "The card payment was not completed");
    }
}
