// Part of the stand-in server for local runs and tests: the marketplace service (prefix marketplace): categories, school terms, products, the school cart and meal-plan orders.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Replies {success, message, data}. Categories are "mp_categories" rows; school products are
 * "mp_products" rows with a numeric product_id, school_year_id and term_id (meal plans also
 * "meal_plans": [names]); terms are "school_terms" {id, category_uuid, term_name, school_term_id,
 * date_from, date_to}; years "school_years" {id, school_uuid, year_name}; days without school
 * "school_exclude_days" {residence_uuid, off_day}. A school item in the cart is an open "mp_orders"
 * row of kind "school" with one "mp_order_products" line (no option); settlement checks those out
 * for cashless payment. A meal plan (order/mp/create) is a checked-out order whose amount is the
 * school days in the range times the category's meal_plan_price_per_day. Dates go out as
 * "yyyy-MM-dd'T'HH:mm:ss.000Z", but a term's dateFrom/dateTo as "yyyy-MM-dd" (the app appends the time).
 */
final class MpRpc {
    private final Store store;

    MpRpc(Store store) {
        this.store = store;
    }

    void register(Router router) {
        Router.Guard s = Router.Guard.SESSION;
        String m = "marketplace";
        router.route(m, "GET", "category/list", s, this::categories)
            .route(m, "GET", "get_school_terms_by_category_uuid", s, this::terms)
            .route(m, "GET", "get_school_years_by_category_uuid", s, this::years)
            .route(m, "GET", "get_school_exclude_days_by_residence_uuid", s, this::excludeDays)
            .route(m, "GET", "product/list_by_category", s, this::products)
            .route(m, "GET", "product/detail", s, this::product)
            .route(m, "POST", "order/cart/check", s, this::check)
            .route(m, "POST", "order/cart/add", s, this::add)
            .route(m, "POST", "order/cart/modify", s, this::modify)
            .route(m, "POST", "order/cart/delete", s, this::delete)
            .route(m, "POST", "order/cart/clear", s, this::clear)
            .route(m, "GET", "order/cart/list", s, this::list)
            .route(m, "POST", "order/cart/settlement", s, this::settle)
            .route(m, "POST", "order/mp/create", s, this::createMealOrder)
            .route(m, "GET", "order/detail", s, this::detail);
    }

    private static Reply data(JsonElement data) {
        return Reply.ok(Rpc.obj("success", true, "message", "", "data", data));
    }

    private static ApiError fail(String message) {
        return new ApiError(400, "MP_ERROR", message);
    }

    private static String iso(LocalDate day) {
        return day + "T00:00:00.000Z";
    }

    private String fileUrl(Request r, String file) {
        return file == null ? "" : r.origin() + "/api/files/" + file;
    }

    private Reply categories(Request r) {
        String residence = r.query("residenceUuid");
        JsonArray list = new JsonArray();
        for (JsonObject c : store.select("mp_categories", residence == null ? Filter.ALL : Filter.eq("residence_uuid", residence), "name asc", 0, 0, List.of()).rows()) {
            list.add(Rpc.obj("uuid", Rpc.str(c, "uuid"), "name", Rpc.str(c, "name"), "categoryTypeId", (int) Rpc.num(c, "category_type_id", 43),
                "iconFileUuid", Rpc.str(c, "icon_file_uuid"), "imageUrl", fileUrl(r, Rpc.str(c, "icon_file_uuid")),
                "mealPlanPricePerDay", c.get("meal_plan_price_per_day")));
        }
        return data(Rpc.obj("list", list));
    }

    private JsonObject category(String uuid) {
        JsonObject c = Rpc.one(store, "mp_categories", uuid);
        if (c == null) throw fail("No category " + uuid);
        return c;
    }

    private Reply terms(Request r) {
        JsonArray out = new JsonArray();
        for (JsonObject t : store.select("school_terms", Filter.eq("category_uuid", String.valueOf(r.query("categoryUuid"))), "date_from asc", 0, 0, List.of()).rows()) {
            out.add(Rpc.obj("id", t.get("id"), "termName", Rpc.str(t, "term_name"), "schoolTermId", t.get("school_term_id"),
                "dateFrom", Rpc.time(Rpc.str(t, "date_from"), "date_from").toLocalDate().toString(), "dateTo", Rpc.time(Rpc.str(t, "date_to"), "date_to").toLocalDate().toString()));
        }
        return data(out);
    }

    private Reply years(Request r) {
        JsonObject c = category(r.query("categoryUuid"));
        JsonArray out = new JsonArray();
        for (JsonObject y : store.select("school_years", Filter.eq("school_uuid", String.valueOf(Rpc.str(c, "residence_uuid"))), "id asc", 0, 0, List.of()).rows()) {
            out.add(Rpc.obj("id", y.get("id"), "schoolYearId", y.get("id"), "yearName", Rpc.str(y, "year_name")));
        }
        return data(out);
    }

    private List<LocalDate> offDays(String residence) {
        List<LocalDate> out = new ArrayList<>();
        for (JsonObject d : Rpc.where(store, "school_exclude_days", "residence_uuid", String.valueOf(residence))) out.add(Rpc.time(Rpc.str(d, "off_day"), "off_day").toLocalDate());
        return out;
    }

    private Reply excludeDays(Request r) {
        JsonArray out = new JsonArray();
        for (LocalDate d : offDays(r.query("residenceUuid"))) out.add(Rpc.obj("offDay", iso(d)));
        return data(out);
    }

    /** School days (Monday to Friday, not excluded) from start to end inclusive. */
    private long schoolDays(String residence, String start, String end) {
        if (start == null || start.isBlank()) return 0;
        LocalDate from = Rpc.time(start, "startDate").toLocalDate();
        LocalDate to = end == null || end.isBlank() ? from : Rpc.time(end, "endDate").toLocalDate();
        if (to.isBefore(from)) throw fail("The end date is before the start date");
        Set<LocalDate> off = new HashSet<>(offDays(residence));
        long n = 0;
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            if (d.getDayOfWeek() != DayOfWeek.SATURDAY && d.getDayOfWeek() != DayOfWeek.SUNDAY && !off.contains(d)) n++;
        }
        return n;
    }

    private Reply products(Request r) {
        String category = r.query("categoryUuid");
        category(category);
        Filter f = Filter.eq("category_uuid", category);
        String year = r.query("yearId"), term = r.query("termId");
        JsonArray list = new JsonArray();
        for (JsonObject p : store.select("mp_products", f, "name asc", 0, 0, List.of()).rows()) {
            if (year != null && !year.isBlank() && Rpc.str(p, "school_year_id") != null && !year.replace(".0", "").equals(Rpc.str(p, "school_year_id").replace(".0", ""))) continue;
            if (term != null && !term.isBlank() && Rpc.str(p, "term_id") != null && !term.replace(".0", "").equals(Rpc.str(p, "term_id").replace(".0", ""))) continue;
            list.add(productOut(r, p));
        }
        long days = schoolDays(r.query("residenceUuid"), r.query("startDate"), r.query("endDate"));
        return data(Rpc.obj("totalDays", days, "list", list));
    }

    private JsonObject productOut(Request r, JsonObject p) {
        JsonArray plans = new JsonArray();
        JsonElement names = p.get("meal_plans");
        if (names != null && names.isJsonArray()) for (JsonElement n : names.getAsJsonArray()) plans.add(Rpc.obj("name", n.getAsString()));
        JsonObject shop = Rpc.one(store, "mp_stores", Rpc.str(p, "store_uuid"));
        return Rpc.obj("id", p.get("product_id"), "uuid", Rpc.str(p, "uuid"), "name", Rpc.str(p, "name"), "description", Rpc.str(p, "description"),
            "imageUrl", fileUrl(r, Rpc.str(p, "thumbnail_file_uuid")), "productPrice", p.get("unit_price"), "productUnit", Rpc.str(p, "product_unit"),
            "mealPlans", plans, "merchantName", shop == null ? "" : Rpc.str(shop, "name"), "productUuid", Rpc.str(p, "uuid"));
    }

    private JsonObject schoolProduct(String id) {
        JsonObject p = id == null ? null : store.findOne("mp_products", Filter.eq("product_id", id.replace(".0", "")));
        if (p == null && id != null) p = Rpc.one(store, "mp_products", id);
        if (p == null) throw fail("No product " + id);
        return p;
    }

    private Reply product(Request r) {
        return data(productOut(r, schoolProduct(r.query("id"))));
    }

    /** Open orders of the caller: the C2C cart and the school items. */
    private List<JsonObject> open(String me, String residence) {
        Filter f = Filter.eq("user_profile_uuid", me).and(Filter.eq("status", "open"));
        if (residence != null) f = f.and(Filter.eq("residence_uuid", residence));
        return store.find("mp_orders", f);
    }

    /** {parentUuid, residenceUuid, productUuid | productId} -> data{canAddToCart}: false when the cart holds another kind or school category. */
    private Reply check(Request r) {
        JsonObject body = r.object();
        String id = Rpc.str(body, "productUuid") != null ? Rpc.str(body, "productUuid") : Rpc.str(body, "productId");
        JsonObject p = schoolProduct(id);
        boolean school = Rpc.str(p, "product_id") != null;
        boolean can = true;
        for (JsonObject o : open(Rpc.me(r), Rpc.str(body, "residenceUuid"))) {
            boolean hasLines = !Rpc.where(store, "mp_order_products", "order_uuid", Rpc.str(o, "uuid")).isEmpty();
            if (!hasLines) continue;
            boolean otherSchool = "school".equals(Rpc.str(o, "kind"));
            if (otherSchool != school) can = false;
            else if (school && !String.valueOf(Rpc.str(o, "category_uuid")).equalsIgnoreCase(Rpc.str(p, "category_uuid"))) can = false;
        }
        return data(Rpc.obj("canAddToCart", can));
    }

    /** {parentUuid, residenceUuid, studentUuid, productId, productNum, yearId, termId} -> the item as an open school order. */
    private Reply add(Request r) {
        String me = Rpc.me(r);
        JsonObject body = r.object();
        JsonObject p = schoolProduct(Rpc.required(body, "productId"));
        String student = Rpc.required(body, "studentUuid");
        JsonObject child = Rpc.one(store, "students", student);
        if (child == null || !me.equalsIgnoreCase(Rpc.str(child, "parent_uuid"))) throw fail("The child is not yours");
        long num = (long) Rpc.num(body, "productNum", 1);
        if (num < 1) throw fail("The quantity must be at least 1");
        String residence = Rpc.required(body, "residenceUuid");
        JsonObject existing = null;
        for (JsonObject o : open(me, residence)) {
            if (!"school".equals(Rpc.str(o, "kind"))) continue;
            JsonObject line = store.findOne("mp_order_products", Filter.eq("order_uuid", Rpc.str(o, "uuid")).and(Filter.eq("product_uuid", Rpc.str(p, "uuid"))).and(Filter.eq("student_uuid", student)));
            if (line != null) existing = line;
        }
        double price = Rpc.num(p, "unit_price", 0);
        JsonObject category = Rpc.one(store, "mp_categories", Rpc.str(p, "category_uuid"));
        if (existing != null) {
            long q = (long) Rpc.num(existing, "quantity", 0) + num;
            store.update("mp_order_products", Rpc.str(existing, "uuid"), Rpc.obj("quantity", q, "total_amount", q * price));
            store.update("mp_orders", Rpc.str(existing, "order_uuid"), Rpc.obj("total_amount", q * price));
            return data(Rpc.obj("orderUuid", Rpc.str(existing, "order_uuid")));
        }
        JsonObject shop = Rpc.one(store, "mp_stores", Rpc.str(p, "store_uuid"));
        JsonObject order = store.insert("mp_orders", Rpc.obj("user_profile_uuid", me, "parent_uuid", Rpc.str(body, "parentUuid"), "residence_uuid", residence,
            "kind", "school", "status", "open", "payment_status", "PENDING", "currency", "RM", "student_uuid", student, "category_uuid", Rpc.str(p, "category_uuid"),
            "category_type_id", category == null ? 42 : (long) Rpc.num(category, "category_type_id", 42), "school_year_id", Rpc.str(body, "yearId"),
            "term_id", Rpc.str(body, "termId"), "total_amount", num * price));
        store.insert("mp_order_products", Rpc.obj("order_uuid", Rpc.str(order, "uuid"), "product_uuid", Rpc.str(p, "uuid"), "product_name", Rpc.str(p, "name"),
            "store_name", shop == null ? "" : Rpc.str(shop, "name"), "store_uuid", Rpc.str(p, "store_uuid"), "product_unit", Rpc.str(p, "product_unit"),
            "quantity", num, "unit_price", price, "total_amount", num * price, "order_number", 0, "student_uuid", student, "status", "open"));
        return data(Rpc.obj("orderUuid", Rpc.str(order, "uuid")));
    }

    private JsonObject myOpenSchoolOrder(Request r, String uuid) {
        JsonObject o = Rpc.one(store, "mp_orders", uuid);
        if (o == null || !Rpc.me(r).equalsIgnoreCase(Rpc.str(o, "user_profile_uuid")) || !"open".equals(Rpc.str(o, "status"))) throw fail("No such item in your cart");
        return o;
    }

    /** {orderUuid, productUuid, productNum} -> the quantity set. */
    private Reply modify(Request r) {
        JsonObject body = r.object();
        JsonObject o = myOpenSchoolOrder(r, Rpc.required(body, "orderUuid"));
        long num = (long) Rpc.num(body, "productNum", 1);
        if (num < 1) throw fail("The quantity must be at least 1");
        double sum = 0;
        for (JsonObject line : Rpc.where(store, "mp_order_products", "order_uuid", Rpc.str(o, "uuid"))) {
            double total = num * Rpc.num(line, "unit_price", 0);
            store.update("mp_order_products", Rpc.str(line, "uuid"), Rpc.obj("quantity", num, "total_amount", total));
            sum += total;
        }
        store.update("mp_orders", Rpc.str(o, "uuid"), Rpc.obj("total_amount", sum));
        return data(Rpc.obj("orderUuid", Rpc.str(o, "uuid")));
    }

    private void drop(JsonObject o) {
        for (JsonObject line : Rpc.where(store, "mp_order_products", "order_uuid", Rpc.str(o, "uuid"))) store.delete("mp_order_products", Rpc.str(line, "uuid"));
        store.delete("mp_orders", Rpc.str(o, "uuid"));
    }

    private Reply delete(Request r) {
        drop(myOpenSchoolOrder(r, Rpc.required(r.object(), "orderUuid")));
        return data(new JsonObject());
    }

    /** {parentUuid, residenceUuid} -> every open item removed (school items and the C2C cart). */
    private Reply clear(Request r) {
        for (JsonObject o : open(Rpc.me(r), Rpc.str(r.object(), "residenceUuid"))) drop(o);
        return data(new JsonObject());
    }

    /** ?residenceUuid&parentUuid -> data[{orderUuid, productUuid, productId, imageUrl, productName, storeName, unitPrice, quantity, studentUuid}]. */
    private Reply list(Request r) {
        JsonArray out = new JsonArray();
        for (JsonObject o : open(Rpc.me(r), r.query("residenceUuid"))) {
            if (!"school".equals(Rpc.str(o, "kind"))) continue;
            for (JsonObject line : Rpc.where(store, "mp_order_products", "order_uuid", Rpc.str(o, "uuid"))) {
                JsonObject p = Rpc.one(store, "mp_products", Rpc.str(line, "product_uuid"));
                out.add(Rpc.obj("orderUuid", Rpc.str(o, "uuid"), "productUuid", Rpc.str(line, "product_uuid"), "productId", p == null ? null : p.get("product_id"),
                    "imageUrl", fileUrl(r, p == null ? null : Rpc.str(p, "thumbnail_file_uuid")), "productName", Rpc.str(line, "product_name"),
                    "storeName", Rpc.str(line, "store_name"), "unitPrice", line.get("unit_price"), "quantity", line.get("quantity"),
                    "studentUuid", Rpc.str(line, "student_uuid")));
            }
        }
        return data(out);
    }

    /** {parentUuid, residenceUuid} -> the school items checked out for cashless payment -> data[{orderId, orderUuid}]. */
    private Reply settle(Request r) {
        JsonArray out = new JsonArray();
        for (JsonObject o : open(Rpc.me(r), Rpc.str(r.object(), "residenceUuid"))) {
            if (!"school".equals(Rpc.str(o, "kind"))) continue;
            out.add(checkout(o, null, null, null));
        }
        if (out.size() == 0) throw fail("The cart is empty");
        return data(out);
    }

    private static long nextNumber = 500000;

    private synchronized JsonObject checkout(JsonObject o, String start, String end, Long days) {
        long number = ++nextNumber;
        JsonObject changes = Rpc.obj("status", "checkedout", "order_number", number, "checked_out_at", Store.now(), "payment_method", "cashless", "payment_status", "PENDING");
        if (start != null) {
            changes.addProperty("start_date", start);
            changes.addProperty("end_date", end);
            changes.addProperty("total_days", days);
        }
        store.update("mp_orders", Rpc.str(o, "uuid"), changes);
        for (JsonObject line : Rpc.where(store, "mp_order_products", "order_uuid", Rpc.str(o, "uuid"))) {
            store.update("mp_order_products", Rpc.str(line, "uuid"), Rpc.obj("order_number", number, "status", "checkedout", "checked_out_at", Store.now()));
        }
        return Rpc.obj("orderId", number, "orderUuid", Rpc.str(o, "uuid"));
    }

    /** {parentUuid, studentUuid, residenceUuid, categoryUuid, yearId, productIds, type, startDate, endDate, termId?} -> data{orderId, orderUuid}. */
    private Reply createMealOrder(Request r) {
        String me = Rpc.me(r);
        JsonObject body = r.object();
        JsonObject category = category(Rpc.required(body, "categoryUuid"));
        String student = Rpc.required(body, "studentUuid");
        JsonObject child = Rpc.one(store, "students", student);
        if (child == null || !me.equalsIgnoreCase(Rpc.str(child, "parent_uuid"))) throw fail("The child is not yours");
        String residence = Rpc.required(body, "residenceUuid");
        String start = Rpc.required(body, "startDate"), end = Rpc.str(body, "endDate");
        long days = schoolDays(residence, start, end);
        if (days == 0) throw fail("There are no school days in that range");
        List<JsonObject> products = new ArrayList<>();
        JsonElement ids = body.get("productIds");
        if (ids != null && ids.isJsonArray()) for (JsonElement e : ids.getAsJsonArray()) products.add(schoolProduct(e.getAsString()));
        else if (ids != null && !ids.isJsonNull()) for (String id : ids.getAsString().replaceAll("[\\[\\]\" ]", "").split(",")) if (!id.isBlank()) products.add(schoolProduct(id));
        if (products.isEmpty()) throw fail("Choose at least one meal");
        double perDay = Rpc.num(category, "meal_plan_price_per_day", 0);
        double total = perDay * days;
        JsonObject order = store.insert("mp_orders", Rpc.obj("user_profile_uuid", me, "parent_uuid", Rpc.str(body, "parentUuid"), "residence_uuid", residence,
            "kind", "school", "status", "open", "currency", "RM", "student_uuid", student, "category_uuid", Rpc.str(category, "uuid"),
            "category_type_id", (long) Rpc.num(category, "category_type_id", 3), "school_year_id", Rpc.str(body, "yearId"), "term_id", Rpc.str(body, "termId"),
            "duration", Rpc.str(body, "type"), "total_amount", total));
        for (JsonObject p : products) {
            store.insert("mp_order_products", Rpc.obj("order_uuid", Rpc.str(order, "uuid"), "product_uuid", Rpc.str(p, "uuid"), "product_name", Rpc.str(p, "name"),
                "quantity", days, "unit_price", perDay, "total_amount", total / products.size(), "order_number", 0, "student_uuid", student, "status", "open"));
        }
        return data(checkout(order, start, end == null ? start : end, days));
    }

    /** ?id=<order number> -> data{startDate, endDate, duration, totalDays}. */
    private Reply detail(Request r) {
        String id = r.query("id");
        JsonObject o = id == null ? null : store.findOne("mp_orders", Filter.eq("order_number", id.replace(".0", "")));
        if (o == null || !Rpc.me(r).equalsIgnoreCase(Rpc.str(o, "user_profile_uuid"))) throw fail("No order " + id);
        String start = Rpc.str(o, "start_date"), end = Rpc.str(o, "end_date");
        return data(Rpc.obj("startDate", start == null ? null : iso(Rpc.time(start, "start").toLocalDate()), "endDate", end == null ? null : iso(Rpc.time(end, "end").toLocalDate()),
            "duration", Rpc.str(o, "duration"), "totalDays", o.get("total_days")));
    }
}
