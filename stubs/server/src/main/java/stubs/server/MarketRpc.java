// Part of the stand-in server for local runs and tests: the marketplace (main API part), its cart, orders and cashless payment, and the push send.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Tables: "mp_stores" {uuid, user_uuid, residence_uuid, name, phone, email, whatsapp_enabled,
 * auto_epass_enabled}; "mp_categories" {uuid, residence_uuid, name, category_type_id (43 C2C,
 * 3 meal plan, 42 book store), icon_file_uuid, meal_plan_price_per_day}; "mp_products" {uuid,
 * store_uuid, residence_uuid, category_uuid, name, unit_price, discounted_unit_price, condition,
 * product_unit, thumbnail_file_uuid, minimum_order_enabled, min_orders, allow_group_buy,
 * listing_expire_at, published, deleted_at, product_id (school products), school_year_id, term_id};
 * "mp_product_options" {uuid, product_uuid, name, quantity (stock), option_image_file_uuid,
 * file_uuid, is_default}; "mp_product_images" {product_uuid, file_uuid}; "mp_orders" {uuid,
 * user_profile_uuid, residence_uuid, unit_uuid, status open|checkedout, order_number,
 * kind c2c|school, checked_out_at, payment_method COD|cashless, payment_status PENDING|IN PROCESSING|ABORTED|PAID,
 * total_amount, address, store_owner_uuid, category_type_id, student_uuid}; "mp_order_products"
 * {order_uuid, product_uuid, product_option_uuid, product_name, option_name, store_name,
 * product_unit, quantity, unit_price, total_amount, order_number, student_uuid}. A user has one
 * open C2C order (the cart) per residence, and each school
 * item in the cart is an open order of its own (see MpRpc); checkout splits it into one order per seller and takes the
 * stock. The cashless gateway is a payment service: its stand-in takes no money, so an order stays
 * PENDING and cashless/verify answers "Pending"; only a test may set the payment PAID in the store.
 */
final class MarketRpc {
    private static final AtomicLong ORDER_NO = new AtomicLong(100000);
    private final Store store;

    MarketRpc(Store store) {
        this.store = store;
    }

    void register(Router router) {
        Router.Guard s = Router.Guard.SESSION;
        router.route("api", "GET", "marketplace/c2c/me/products", s, this::myProducts)
            .route("api", "POST", "marketplace/c2c/me/products", s, this::addProduct)
            .route("api", "PATCH", "marketplace/products/{id}", s, this::updateProduct)
            .route("api", "GET", "marketplace/recent-purchases", s, this::recent)
            .route("api", "GET", "marketplace/me/orders", s, this::sellerOrders)
            .route("api", "POST", "marketplace/cart-items", s, r -> cartItem(r, false))
            .route("api", "PUT", "marketplace/cart-items", s, r -> cartItem(r, true))
            .route("api", "DELETE", "marketplace/cart-items", s, this::removeCartItems)
            .route("api", "POST", "marketplace/checkout", s, this::checkout)
            .route("api", "GET", "data/mp_orders", Router.Guard.TOKEN, this::orders)
            .route("api", "GET", "data/mp_group_buy_orders", Router.Guard.TOKEN, this::groupBuys)
            .route("api", "POST", "cashless/init", s, this::cashlessInit)
            .route("api", "POST", "cashless/verify", s, this::cashlessVerify)
            .route("api", "POST", "cashless/update-bill-to-in-processing", s, this::cashlessStatus)
            .route("api", "POST", "cashless/gateway", Router.Guard.NONE, r -> Rpc.html(
                "<html><head><meta http-equiv=\"refresh\" content=\"0; url=" + r.origin() + "/api/cashless/gateway/decline\"></head><body><p>Stand-in payment gateway: no payment was made.</p></body></html>"))
            .route("api", "GET", "cashless/gateway/decline", Router.Guard.NONE, r -> Rpc.html("<html><body><p>Payment declined: the stand-in gateway takes no payments.</p></body></html>"))
            .route("api", "GET", "cashless/return", Router.Guard.NONE, r -> Rpc.html("<html><body>pending</body></html>"))
            .route("api", "POST", "cashless/return", Router.Guard.NONE, r -> Rpc.html("<html><body>pending</body></html>"));
    }

    // ---- products

    private JsonObject myStore(String me, String residence) {
        JsonObject shop = store.findOne("mp_stores", Filter.eq("user_uuid", me));
        if (shop != null) return shop;
        JsonObject profile = Rpc.one(store, "user_profiles", me);
        return store.insert("mp_stores", Rpc.obj("user_uuid", me, "residence_uuid", residence, "name", Rpc.str(profile, "name"),
            "user_name", Rpc.str(profile, "name"), "phone", Rpc.str(profile, "phone"), "email", Rpc.str(profile, "email"),
            "is_resident", true, "whatsapp_enabled", false, "auto_epass_enabled", false));
    }

    /** The caller's live products (filter, order, related) -> {"resource":[product]}. */
    private Reply myProducts(Request r) {
        String me = Rpc.me(r);
        JsonObject shop = store.findOne("mp_stores", Filter.eq("user_uuid", me));
        if (shop == null) return Reply.ok(Rpc.resource(List.of()));
        Store.Page page = Rpc.page(store, "mp_products", r, Filter.eq("store_uuid", Rpc.str(shop, "uuid")));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject p : page.rows()) rows.add(productShape(p));
        return Reply.ok(Rpc.resource(rows));
    }

    /** Non-null flags and lists that the app's product classes read without checks. */
    private JsonObject productShape(JsonObject p) {
        for (String flag : new String[] {"allow_group_buy", "minimum_order_enabled", "published", "is_resident_product"}) {
            if (Rpc.str(p, flag) == null) p.addProperty(flag, flag.equals("published"));
        }
        if (!p.has("mp_product_options_by_product_uuid")) {
            p.add("mp_product_options_by_product_uuid", Rpc.array(Rpc.where(store, "mp_product_options", "product_uuid", Rpc.str(p, "uuid"))));
        }
        return p;
    }

    /** {product, options[], images[{image_file_uuid}], unit_uuid?} -> {"success":true,"product_uuid"}. */
    private Reply addProduct(Request r) {
        String me = Rpc.me(r);
        JsonObject body = r.object();
        JsonObject product = body.getAsJsonObject("product");
        if (product == null) throw ApiError.badRequest("MISSING_FIELD", "product is required");
        JsonObject values = productValues(product, true);
        String residence = Rpc.required(product, "residence_uuid");
        JsonObject shop = myStore(me, residence);
        values.addProperty("store_uuid", Rpc.str(shop, "uuid"));
        values.addProperty("store_name", Rpc.str(shop, "name"));
        values.addProperty("residence_uuid", residence);
        values.addProperty("currency", Rpc.str(product, "currency") == null ? "RM" : Rpc.str(product, "currency"));
        values.addProperty("published", true);
        values.addProperty("is_resident_product", true);
        values.addProperty("ordered_percentage", 0);
        if (Rpc.str(body, "unit_uuid") != null) values.addProperty("unit_uuid", Rpc.str(body, "unit_uuid"));
        List<JsonObject> options = options(body.get("options"));
        JsonObject saved = store.insert("mp_products", values);
        String uuid = Rpc.str(saved, "uuid");
        saveOptions(uuid, options);
        saveImages(uuid, body.get("images"));
        return Reply.ok(Rpc.obj("success", true, "message", "Product added", "product_uuid", uuid, "uuid", uuid));
    }

    /** {item, options, itemImages} -> {"success":true,"product_uuid"}; only the seller may. */
    private Reply updateProduct(Request r) {
        String me = Rpc.me(r);
        JsonObject product = Rpc.one(store, "mp_products", r.var("id"));
        if (product == null) throw ApiError.notFound("No product " + r.var("id"));
        JsonObject shop = Rpc.one(store, "mp_stores", Rpc.str(product, "store_uuid"));
        if (shop == null || !me.equalsIgnoreCase(Rpc.str(shop, "user_uuid"))) throw new ApiError(403, "FORBIDDEN", "Only the seller may change the product");
        JsonObject body = r.object();
        JsonObject item = body.getAsJsonObject("item");
        if (item == null) throw ApiError.badRequest("MISSING_FIELD", "item is required");
        String uuid = Rpc.str(product, "uuid");
        List<JsonObject> options = body.has("options") ? options(body.get("options")) : null;
        store.update("mp_products", uuid, productValues(item, false));
        if (options != null) {
            for (JsonObject old : Rpc.where(store, "mp_product_options", "product_uuid", uuid)) {
                boolean kept = options.stream().anyMatch(o -> Rpc.str(old, "uuid").equalsIgnoreCase(String.valueOf(Rpc.str(o, "uuid"))));
                if (!kept) store.delete("mp_product_options", Rpc.str(old, "uuid"));
            }
            saveOptions(uuid, options);
        }
        if (body.has("itemImages")) {
            for (JsonObject old : Rpc.where(store, "mp_product_images", "product_uuid", uuid)) store.delete("mp_product_images", Rpc.str(old, "uuid"));
            saveImages(uuid, body.get("itemImages"));
        }
        return Reply.ok(Rpc.obj("success", true, "message", "Product updated", "product_uuid", uuid, "uuid", uuid));
    }

    private JsonObject productValues(JsonObject p, boolean adding) {
        JsonObject v = new JsonObject();
        for (String key : new String[] {"name", "description", "category_uuid", "condition", "product_unit", "thumbnail_file_uuid", "listing_expire_at"}) {
            if (Rpc.str(p, key) != null) v.addProperty(key, Rpc.str(p, key));
        }
        if (adding) {
            Rpc.required(p, "name");
            Rpc.required(p, "category_uuid");
        }
        if (v.has("category_uuid") && Rpc.one(store, "mp_categories", Rpc.str(v, "category_uuid")) == null) {
            throw ApiError.badRequest("INVALID_CATEGORY", "No category " + Rpc.str(v, "category_uuid"));
        }
        if (p.has("unit_price") || adding) {
            double price = Rpc.num(p, "unit_price", -1);
            if (price <= 0 || price > 99999.99) throw ApiError.badRequest("INVALID_PRICE", "The price must be above 0 and at most 99999.99");
            v.addProperty("unit_price", price);
            double discount = Rpc.num(p, "discounted_unit_price", 0);
            if (discount < 0 || (discount > 0 && discount >= price)) throw ApiError.badRequest("INVALID_PRICE", "The discounted price must be below the price");
            if (Rpc.str(p, "discounted_unit_price") != null) v.addProperty("discounted_unit_price", discount);
        }
        for (String flag : new String[] {"minimum_order_enabled", "allow_group_buy"}) {
            if (p.has(flag) || adding) v.addProperty(flag, Rpc.flag(p, flag, false));
        }
        if (p.has("min_orders")) v.addProperty("min_orders", (long) Rpc.num(p, "min_orders", 0));
        if (Rpc.flag(v, "allow_group_buy", false) && Rpc.str(v, "listing_expire_at") == null && adding) {
            throw ApiError.badRequest("MISSING_FIELD", "A group buy needs listing_expire_at");
        }
        return v;
    }

    private static List<JsonObject> options(JsonElement list) {
        if (list == null || !list.isJsonArray() || list.getAsJsonArray().size() == 0) throw ApiError.badRequest("MISSING_FIELD", "A product needs at least one option");
        List<JsonObject> out = DataApi.records(list);
        for (JsonObject o : out) {
            Rpc.required(o, "name");
            if (Rpc.num(o, "quantity", -1) < 0) throw ApiError.badRequest("INVALID_QUANTITY", "An option's quantity must be 0 or more");
        }
        return out;
    }

    private void saveOptions(String product, List<JsonObject> options) {
        boolean first = true;
        for (JsonObject o : options) {
            JsonObject v = Rpc.obj("product_uuid", product, "name", Rpc.str(o, "name"), "quantity", (long) Rpc.num(o, "quantity", 0),
                "option_image_file_uuid", Rpc.str(o, "option_image_file_uuid"), "file_uuid", Rpc.str(o, "option_image_file_uuid"),
                "is_default", o.has("is_default") ? Rpc.flag(o, "is_default", false) : first);
            first = false;
            String id = Rpc.str(o, "uuid");
            if (id != null && Rpc.one(store, "mp_product_options", id) != null) store.update("mp_product_options", id, v);
            else {
                if (id != null) v.addProperty("uuid", id);
                store.insert("mp_product_options", v);
            }
        }
    }

    private void saveImages(String product, JsonElement images) {
        if (images == null || !images.isJsonArray()) return;
        for (JsonElement e : images.getAsJsonArray()) {
            String file = e.isJsonObject() ? Rpc.str(e.getAsJsonObject(), "image_file_uuid") : e.getAsString();
            if (file != null) store.insert("mp_product_images", Rpc.obj("product_uuid", product, "file_uuid", file));
        }
    }

    /** ?residence_uuid -> a bare array of products the caller bought there, newest first, still on sale. */
    private Reply recent(Request r) {
        String me = Rpc.me(r);
        String residence = r.query("residence_uuid");
        Map<String, JsonObject> seen = new LinkedHashMap<>();
        List<JsonObject> orders = store.select("mp_orders", Filter.eq("user_profile_uuid", me).and(Filter.eq("status", "checkedout")), "checked_out_at desc", 0, 0, List.of()).rows();
        for (JsonObject order : orders) {
            if (residence != null && !residence.equalsIgnoreCase(Rpc.str(order, "residence_uuid"))) continue;
            for (JsonObject line : Rpc.where(store, "mp_order_products", "order_uuid", Rpc.str(order, "uuid"))) {
                String id = Rpc.str(line, "product_uuid");
                if (id == null || seen.containsKey(id.toLowerCase())) continue;
                JsonObject p = store.get("mp_products", id, List.of("files_by_thumbnail_file_uuid", "mp_stores_by_store_uuid", "mp_product_options_by_product_uuid"));
                if (p != null) seen.put(id.toLowerCase(), productShape(p));
            }
        }
        return Reply.ok(Rpc.array(new ArrayList<>(seen.values())));
    }

    // ---- cart

    private JsonObject cart(String me, String residence, String unit, boolean create) {
        JsonObject open = store.findOne("mp_orders", Filter.eq("user_profile_uuid", me).and(Filter.eq("residence_uuid", residence))
            .and(Filter.eq("status", "open")).and(Filter.eq("kind", "c2c")));
        if (open != null || !create) return open;
        return store.insert("mp_orders", Rpc.obj("user_profile_uuid", me, "residence_uuid", residence, "unit_uuid", unit, "kind", "c2c",
            "status", "open", "payment_status", "PENDING", "total_amount", 0, "currency", "RM", "category_type_id", 43));
    }

    /** {item{uuid, option_uuid, quantity}, residence_uuid, unit_uuid?}: add to (POST) or set in (PUT) the cart -> {"resource":[order]}. */
    private Reply cartItem(Request r, boolean set) {
        String me = Rpc.me(r);
        JsonObject body = r.object();
        JsonObject item = body.getAsJsonObject("item");
        if (item == null) throw ApiError.badRequest("MISSING_FIELD", "item is required");
        String residence = Rpc.required(body, "residence_uuid");
        JsonObject product = liveProduct(Rpc.required(item, "uuid"));
        JsonObject option = Rpc.one(store, "mp_product_options", Rpc.required(item, "option_uuid"));
        if (option == null || !Rpc.str(product, "uuid").equalsIgnoreCase(Rpc.str(option, "product_uuid"))) {
            throw ApiError.badRequest("INVALID_OPTION", "The option is not of that product");
        }
        JsonObject shop = Rpc.one(store, "mp_stores", Rpc.str(product, "store_uuid"));
        if (shop != null && me.equalsIgnoreCase(Rpc.str(shop, "user_uuid"))) throw ApiError.badRequest("OWN_PRODUCT", "You cannot buy your own product");
        long quantity = (long) Rpc.num(item, "quantity", 1);
        if (quantity < (set ? 0 : 1)) throw ApiError.badRequest("INVALID_QUANTITY", "The quantity must be at least 1");
        JsonObject cart = cart(me, residence, Rpc.str(body, "unit_uuid"), true);
        String order = Rpc.str(cart, "uuid");
        JsonObject line = store.findOne("mp_order_products", Filter.eq("order_uuid", order).and(Filter.eq("product_option_uuid", Rpc.str(option, "uuid"))));
        long total = set ? quantity : quantity + (line == null ? 0 : (long) Rpc.num(line, "quantity", 0));
        if (total > Rpc.num(option, "quantity", 0)) throw ApiError.badRequest("OUT_OF_STOCK", "Only " + (long) Rpc.num(option, "quantity", 0) + " left of " + Rpc.str(product, "name"));
        if (set && line == null) throw ApiError.notFound("The item is not in the cart");
        double price = unitPrice(product);
        if (total == 0) store.delete("mp_order_products", Rpc.str(line, "uuid"));
        else if (line != null) store.update("mp_order_products", Rpc.str(line, "uuid"), Rpc.obj("quantity", total, "unit_price", price, "total_amount", price * total));
        else store.insert("mp_order_products", Rpc.obj("order_uuid", order, "product_uuid", Rpc.str(product, "uuid"),
            "product_option_uuid", Rpc.str(option, "uuid"), "product_name", Rpc.str(product, "name"), "option_name", Rpc.str(option, "name"),
            "store_name", shop == null ? "" : Rpc.str(shop, "name"), "store_uuid", Rpc.str(product, "store_uuid"), "product_unit", Rpc.str(product, "product_unit"),
            "quantity", total, "unit_price", price, "total_amount", price * total, "order_number", 0, "status", "open"));
        return Reply.ok(Rpc.obj("success", true, "resource", Rpc.array(List.of(retotal(order)))));
    }

    /** {items[{uuid, option_uuid}], residence_uuid} -> the lines removed. */
    private Reply removeCartItems(Request r) {
        String me = Rpc.me(r);
        JsonObject body = r.object();
        JsonObject cart = cart(me, Rpc.required(body, "residence_uuid"), null, false);
        if (cart == null) throw ApiError.notFound("The cart is empty");
        JsonElement items = body.get("items");
        if (items == null || !items.isJsonArray()) throw ApiError.badRequest("MISSING_FIELD", "items is required");
        for (JsonObject it : DataApi.records(items)) {
            Filter line = Filter.eq("order_uuid", Rpc.str(cart, "uuid")).and(Filter.eq("product_uuid", Rpc.required(it, "uuid")));
            if (Rpc.str(it, "option_uuid") != null) line = line.and(Filter.eq("product_option_uuid", Rpc.str(it, "option_uuid")));
            for (JsonObject row : store.find("mp_order_products", line)) store.delete("mp_order_products", Rpc.str(row, "uuid"));
        }
        return Reply.ok(Rpc.obj("success", true, "resource", Rpc.array(List.of(retotal(Rpc.str(cart, "uuid"))))));
    }

    private JsonObject liveProduct(String uuid) {
        JsonObject product = Rpc.one(store, "mp_products", uuid);
        if (product == null) throw new ApiError(404, "PRODUCT_NOT_FOUND", "The product is no longer on sale");
        String expires = Rpc.str(product, "listing_expire_at");
        if (expires != null && Rpc.time(expires, "listing_expire_at").isBefore(Rpc.nowUtc())) throw ApiError.badRequest("LISTING_EXPIRED", "The listing of " + Rpc.str(product, "name") + " has ended");
        return product;
    }

    private static double unitPrice(JsonObject p) {
        double discounted = Rpc.num(p, "discounted_unit_price", 0);
        return discounted > 0 ? discounted : Rpc.num(p, "unit_price", 0);
    }

    private JsonObject retotal(String order) {
        double sum = 0;
        for (JsonObject line : Rpc.where(store, "mp_order_products", "order_uuid", order)) sum += Rpc.num(line, "total_amount", 0);
        return store.update("mp_orders", order, Rpc.obj("total_amount", sum));
    }

    /** {residence_uuid, address, unit_uuid?, payment_method?} -> one checked-out order per seller -> {"success":true,"resource":[orders]}. */
    private Reply checkout(Request r) {
        String me = Rpc.me(r);
        JsonObject body = r.object();
        JsonObject cart = cart(me, Rpc.required(body, "residence_uuid"), null, false);
        List<JsonObject> lines = cart == null ? List.of() : Rpc.where(store, "mp_order_products", "order_uuid", Rpc.str(cart, "uuid"));
        if (lines.isEmpty()) throw ApiError.badRequest("EMPTY_CART", "The cart is empty");
        List<JsonObject> orders = checkoutLines(me, cart, lines, Rpc.str(body, "address"), Rpc.str(body, "payment_method") == null ? "COD" : Rpc.str(body, "payment_method"));
        return Reply.ok(Rpc.obj("success", true, "message", "Order submitted", "resource", Rpc.array(orders)));
    }

    /** Checks and takes the stock, then moves the lines into one checked-out order per seller. */
    List<JsonObject> checkoutLines(String me, JsonObject cart, List<JsonObject> lines, String address, String method) {
        for (JsonObject line : lines) {
            JsonObject product = liveProduct(Rpc.str(line, "product_uuid"));
            JsonObject option = Rpc.one(store, "mp_product_options", Rpc.str(line, "product_option_uuid"));
            if (option != null && Rpc.num(line, "quantity", 0) > Rpc.num(option, "quantity", 0)) {
                throw ApiError.badRequest("OUT_OF_STOCK", "Only " + (long) Rpc.num(option, "quantity", 0) + " left of " + Rpc.str(product, "name"));
            }
        }
        Map<String, List<JsonObject>> bySeller = new LinkedHashMap<>();
        for (JsonObject line : lines) bySeller.computeIfAbsent(String.valueOf(Rpc.str(line, "store_uuid")), k -> new ArrayList<>()).add(line);
        List<JsonObject> orders = new ArrayList<>();
        boolean first = true;
        for (Map.Entry<String, List<JsonObject>> seller : bySeller.entrySet()) {
            JsonObject shop = Rpc.one(store, "mp_stores", seller.getKey());
            String order;
            long number = ORDER_NO.incrementAndGet();
            if (first) order = Rpc.str(cart, "uuid");
            else order = Rpc.str(store.insert("mp_orders", Rpc.obj("user_profile_uuid", me, "residence_uuid", Rpc.str(cart, "residence_uuid"),
                "unit_uuid", Rpc.str(cart, "unit_uuid"), "currency", "RM", "kind", "c2c")), "uuid");
            first = false;
            for (JsonObject line : seller.getValue()) {
                store.update("mp_order_products", Rpc.str(line, "uuid"), Rpc.obj("order_uuid", order, "order_number", number, "status", "checkedout", "checked_out_at", Store.now()));
                groupBuy(me, cart, line, number);
                JsonObject option = Rpc.one(store, "mp_product_options", Rpc.str(line, "product_option_uuid"));
                if (option != null) store.update("mp_product_options", Rpc.str(option, "uuid"), Rpc.obj("quantity", (long) (Rpc.num(option, "quantity", 0) - Rpc.num(line, "quantity", 0))));
            }
            store.update("mp_orders", order, Rpc.obj("status", "checkedout", "order_number", number, "checked_out_at", Store.now(),
                "address", address, "payment_method", method, "payment_status", "PENDING", "category_type_id", 43,
                "store_owner_uuid", shop == null ? null : Rpc.str(shop, "user_uuid")));
            orders.add(retotal(order));
        }
        return orders;
    }

    /**
     * A group-buy product's sale is kept in "mp_group_buy_orders" {product_uuid, seller_uuid,
     * residence_uuid} and "mp_group_buy_order_products" {group_buy_order_uuid, order_uuid,
     * order_number, user_profile_uuid, unit_uuid, residence_uuid, product_option_uuid, quantity};
     * the product's ordered_percentage is the quantity sold against min_orders.
     */
    private void groupBuy(String me, JsonObject cart, JsonObject line, long number) {
        JsonObject product = Rpc.one(store, "mp_products", Rpc.str(line, "product_uuid"));
        if (product == null || !Rpc.flag(product, "allow_group_buy", false)) return;
        JsonObject shop = Rpc.one(store, "mp_stores", Rpc.str(product, "store_uuid"));
        JsonObject group = store.findOne("mp_group_buy_orders", Filter.eq("product_uuid", Rpc.str(product, "uuid")));
        if (group == null) group = store.insert("mp_group_buy_orders", Rpc.obj("product_uuid", Rpc.str(product, "uuid"),
            "seller_uuid", shop == null ? null : Rpc.str(shop, "user_uuid"), "residence_uuid", Rpc.str(product, "residence_uuid")));
        store.insert("mp_group_buy_order_products", Rpc.obj("group_buy_order_uuid", Rpc.str(group, "uuid"), "order_uuid", Rpc.str(line, "order_uuid"),
            "order_number", number, "user_profile_uuid", me, "unit_uuid", Rpc.str(cart, "unit_uuid"), "residence_uuid", Rpc.str(cart, "residence_uuid"),
            "product_option_uuid", Rpc.str(line, "product_option_uuid"), "quantity", (long) Rpc.num(line, "quantity", 0)));
        long sold = 0;
        for (JsonObject g : Rpc.where(store, "mp_group_buy_order_products", "group_buy_order_uuid", Rpc.str(group, "uuid"))) sold += (long) Rpc.num(g, "quantity", 0);
        double min = Rpc.num(product, "min_orders", 0);
        store.update("mp_products", Rpc.str(product, "uuid"), Rpc.obj("ordered_percentage", min > 0 ? Math.min(100, Math.round(sold * 100 / min)) : 100));
    }

    /** data/mp_group_buy_orders with each buyer's line, profile, residence and unit, index-aligned. */
    private Reply groupBuys(Request r) {
        Store.Page page = Rpc.page(store, "mp_group_buy_orders", r, null);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject g : page.rows()) {
            JsonArray lines = new JsonArray(), residences = new JsonArray(), units = new JsonArray(), numbers = new JsonArray(), options = new JsonArray();
            for (JsonObject line : store.select("mp_group_buy_order_products", Filter.eq("group_buy_order_uuid", Rpc.str(g, "uuid")), "created_at asc", 0, 0, List.of()).rows()) {
                JsonObject profile = Rpc.one(store, "user_profiles", Rpc.str(line, "user_profile_uuid"));
                line.add("user_profiles_by_user_profile_uuid", Rpc.obj("uuid", Rpc.str(line, "user_profile_uuid"), "name", profile == null ? "" : Rpc.str(profile, "name")));
                lines.add(line);
                JsonObject residence = Rpc.one(store, "residences", Rpc.str(line, "residence_uuid"));
                JsonObject unit = Rpc.one(store, "residence_units", Rpc.str(line, "unit_uuid"));
                residences.add(Rpc.obj("name", residence == null ? "" : Rpc.str(residence, "name")));
                units.add(Rpc.obj("name", unit == null ? "" : Rpc.str(unit, "name")));
                numbers.add(Rpc.obj("order_number", line.get("order_number")));
                JsonObject option = Rpc.one(store, "mp_product_options", Rpc.str(line, "product_option_uuid"));
                if (option != null) options.add(option);
            }
            g.add("mp_group_buy_order_products_by_group_buy_order_uuid", lines);
            g.add("mp_group_buy_order_products", numbers);
            g.add("residences", residences);
            g.add("residences_by_mp_group_buy_order_products", residences);
            g.add("residence_units_by_mp_group_buy_order_products", units);
            g.add("mp_product_options_by_mp_group_buy_order_products", options);
            g.add("mp_products_by_product_uuid", Rpc.one(store, "mp_products", Rpc.str(g, "product_uuid")));
            rows.add(g);
        }
        return Reply.ok(Rpc.resource(rows));
    }

    // ---- orders

    /** data/mp_orders as the generic contract, plus the lists and names the order screens read. */
    private Reply orders(Request r) {
        Store.Page page = Rpc.page(store, "mp_orders", r, null);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject o : page.rows()) rows.add(orderShape(o));
        return Reply.ok(Rpc.resource(rows, "true".equalsIgnoreCase(r.query("include_count")) ? page.count() : null));
    }

    private JsonObject orderShape(JsonObject o) {
        String uuid = Rpc.str(o, "uuid");
        List<JsonObject> lines = store.select("mp_order_products", Filter.eq("order_uuid", uuid), "created_at asc", 0, 0, List.of()).rows();
        JsonArray products = new JsonArray(), options = new JsonArray();
        for (JsonObject line : lines) {
            JsonObject p = store.get("mp_products", Rpc.str(line, "product_uuid"), List.of());
            if (p == null) p = deletedProduct(Rpc.str(line, "product_uuid"));
            products.add(productShape(p));
            if (Rpc.str(line, "product_option_uuid") == null) continue;
            JsonObject opt = Rpc.one(store, "mp_product_options", Rpc.str(line, "product_option_uuid"));
            options.add(opt == null ? Rpc.obj("uuid", Rpc.str(line, "product_option_uuid"), "name", Rpc.str(line, "option_name"), "quantity", 0, "is_default", false) : opt);
        }
        o.add("mp_order_products_by_order_uuid", Rpc.array(lines));
        o.add("mp_order_products", Rpc.array(lines));
        o.add("mp_products_by_mp_order_products", products);
        o.add("mp_products", products);
        o.add("mp_product_options_by_mp_order_products", options);
        o.add("mp_product_options", options);
        JsonObject residence = Rpc.one(store, "residences", Rpc.str(o, "residence_uuid"));
        JsonObject unit = Rpc.one(store, "residence_units", Rpc.str(o, "unit_uuid"));
        o.add("residence", Rpc.obj("name", Rpc.str(residence, "name")));
        o.add("residence_unit", Rpc.obj("name", unit == null ? "" : Rpc.str(unit, "name")));
        if (!o.has("user_profiles_by_user_profile_uuid")) o.add("user_profiles_by_user_profile_uuid", Rpc.one(store, "user_profiles", Rpc.str(o, "user_profile_uuid")));
        JsonObject student = Rpc.one(store, "students", Rpc.str(o, "student_uuid"));
        if (student != null) o.add("student", Rpc.obj("name", Rpc.str(student, "name")));
        // The order's school year is one row or null (the generic related gives [] to an order without one).
        String year = Rpc.str(o, "school_year_id");
        o.add("school_years_by_school_year_id", year == null ? null : store.findOne("school_years", Filter.eq("id", year)));
        return o;
    }

    private JsonObject deletedProduct(String uuid) {
        return Rpc.obj("uuid", uuid, "name", "", "unit_price", 0, "deleted_at", Store.now());
    }

    /** Orders holding the caller's products (as seller) -> {"resource":[order]}. */
    private Reply sellerOrders(Request r) {
        String me = Rpc.me(r);
        Store.Page page = Rpc.page(store, "mp_orders", r, Filter.eq("store_owner_uuid", me));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject o : page.rows()) rows.add(orderShape(o));
        return Reply.ok(Rpc.resource(rows));
    }

    // ---- cashless payment

    /** {orderUuids:[...], channel} -> {"success":true,"data":[{url, body: JSON text with ord_mercref, ord_date, ord_totalamt}]}. */
    private Reply cashlessInit(Request r) {
        String me = Rpc.me(r);
        JsonElement ids = r.object().get("orderUuids");
        if (ids == null || !ids.isJsonArray() || ids.getAsJsonArray().size() == 0) throw ApiError.badRequest("MISSING_FIELD", "orderUuids must list the orders to pay");
        BigDecimal cents = BigDecimal.ZERO;
        JsonArray subjects = new JsonArray();
        for (JsonElement e : ids.getAsJsonArray()) {
            JsonObject order = Rpc.one(store, "mp_orders", e.getAsString());
            if (order == null) throw ApiError.notFound("No order " + e.getAsString());
            if (!me.equalsIgnoreCase(Rpc.str(order, "user_profile_uuid"))) throw new ApiError(403, "FORBIDDEN", "Not your order");
            if ("PAID".equalsIgnoreCase(Rpc.str(order, "payment_status"))) throw ApiError.badRequest("ORDER_ALREADY_PAID", "The order is paid already");
            cents = cents.add(BigDecimal.valueOf(Rpc.num(order, "total_amount", 0)).multiply(BigDecimal.valueOf(100)));
            subjects.add(Rpc.str(order, "uuid"));
        }
        JsonObject payment = BillRpc.start(store, "cashless", subjects, cents, me, Rpc.str(r.object(), "channel"));
        JsonArray data = new JsonArray();
        data.add(Rpc.obj("url", r.origin() + "/api/cashless/gateway", "body", Reply.GSON.toJson(BillRpc.gatewayForm(payment, r))));
        return Reply.ok(Rpc.obj("success", true, "message", "", "data", data));
    }

    /** {ord_mercref} -> "Pending" (no payment was made), or "Success" once a test set the payment PAID. */
    private Reply cashlessVerify(Request r) {
        JsonObject payment = BillRpc.payment(store, Rpc.str(r.object(), "ord_mercref"));
        if ("PAID".equalsIgnoreCase(Rpc.str(payment, "status"))) {
            BillRpc.settle(store, payment);
            return Rpc.text(200, "Success");
        }
        return Rpc.text(200, "Pending");
    }

    /** {ord_mercref, status} -> the payment and its orders get that status (never PAID from here). */
    private Reply cashlessStatus(Request r) {
        JsonObject payment = BillRpc.payment(store, Rpc.str(r.object(), "ord_mercref"));
        String status = Rpc.str(r.object(), "status") == null ? "IN PROCESSING" : Rpc.str(r.object(), "status").toUpperCase();
        if (status.equals("PAID")) throw ApiError.badRequest("INVALID_STATUS", "Only the gateway can mark a payment paid");
        if (!"PAID".equalsIgnoreCase(Rpc.str(payment, "status"))) {
            store.update("payments", Rpc.str(payment, "uuid"), Rpc.obj("status", status));
            for (JsonElement id : payment.getAsJsonArray("subjects")) store.update("mp_orders", id.getAsString(), Rpc.obj("payment_status", status));
        }
        return Reply.ok(Rpc.obj("status", status, "message", "Updated"));
    }
}
