// Part of the stand-in server for local runs and tests: application form submissions.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * Forms are rows of "application_forms" {uuid, residence_uuid, application_type_uuid, title,
 * type_name, form_enabled, form_version, form_config (a JSON string {"sections":[...]}),
 * declaration_*, deposit_*, staff_hdf_enabled, visitor_hdf_enabled, auto_approve?,
 * qr_valid_hours?}. A submission becomes a row of "applications" that data/applications serves
 * back: status PENDING, or APPROVED with a QR code (valid qr_valid_hours, default 24) when the form
 * approves itself (auto_approve, as health declarations do). Its files are linked by the app
 * through data/application_files.
 */
final class FormRpc {
    private final Store store;

    FormRpc(Store store) {
        this.store = store;
    }

    void register(Router router) {
        router.route("api", "POST", "applications/submit", Router.Guard.SESSION, this::submit);
    }

    /**
     * {creator_uuid, residence_uuid, application_form_uuid, application_type_uuid, status,
     * form_data (JSON text with "sections"), unit_uuid?} -> {uuid, application_id, status, message,
     * resource:[application]}. 404 unknown form, 400 disabled form, bad form_data or a missing
     * required answer, 403 no membership.
     */
    private Reply submit(Request r) {
        String me = RpcKit.me(r);
        String residence = RpcKit.required(r, "residence_uuid");
        String formUuid = RpcKit.required(r, "application_form_uuid");
        JsonObject form = store.get("application_forms", formUuid, List.of());
        if (form == null) throw RpcKit.fail(404, "FORM_NOT_FOUND", "No application form " + formUuid);
        if (!residence.equalsIgnoreCase(String.valueOf(RpcKit.text(form, "residence_uuid")))) {
            throw RpcKit.fail(400, "FORM_NOT_IN_RESIDENCE", "The form belongs to another residence");
        }
        if (form.has("form_enabled") && !RpcKit.flag(form, "form_enabled")) throw RpcKit.fail(400, "FORM_DISABLED", "This form is closed");
        String unit = r.field("unit_uuid");
        RpcKit.membership(store, me, residence, unit);
        JsonObject data = formData(r.field("form_data"));
        checkRequired(data);

        boolean approve = RpcKit.flag(form, "auto_approve");
        Instant now = Instant.now();
        long count = store.find("applications", Filter.eq("residence_uuid", residence)).size();
        JsonObject row = new JsonObject();
        row.addProperty("application_id", String.format("APP%06d", count + 1));
        row.addProperty("residence_uuid", residence);
        row.addProperty("unit_uuid", unit == null || unit.equals("no_unit_uuid") ? null : unit);
        row.addProperty("creator_uuid", me);
        row.addProperty("application_form_uuid", formUuid);
        String type = r.field("application_type_uuid");
        row.addProperty("application_type_uuid", type != null ? type : RpcKit.text(form, "application_type_uuid"));
        row.addProperty("status", approve ? "APPROVED" : "PENDING");
        row.addProperty("form_data", data.toString());
        row.addProperty("form_version", RpcKit.number(form, "form_version"));
        row.addProperty("staff_hdf_enabled", RpcKit.flag(form, "staff_hdf_enabled"));
        JsonObject summary = new JsonObject();
        summary.addProperty("uuid", formUuid);
        summary.addProperty("title", RpcKit.text(form, "title"));
        summary.addProperty("type_name", RpcKit.text(form, "type_name"));
        row.add("application_form", summary);
        row.addProperty("is_deposit_collected", false);
        row.addProperty("is_deposit_refunded", false);
        row.add("deposit_collected_at", JsonNull.INSTANCE);
        row.add("deposit_refunded_at", JsonNull.INSTANCE);
        row.add("reject_reason", JsonNull.INSTANCE);
        row.add("application_rejected_at", JsonNull.INSTANCE);
        if (approve) {
            Long hours = RpcKit.number(form, "qr_valid_hours");
            row.addProperty("application_approved_at", RpcKit.time(now));
            row.addProperty("qr_code", UUID.randomUUID().toString());
            row.addProperty("qrcode_expired_at", RpcKit.time(now.plus(Duration.ofHours(hours == null ? 24 : hours))));
        } else {
            row.add("application_approved_at", JsonNull.INSTANCE);
        }
        JsonObject saved = store.insert("applications", row);
        JsonObject reply = new JsonObject();
        reply.addProperty("uuid", RpcKit.text(saved, "uuid"));
        reply.addProperty("application_id", RpcKit.text(saved, "application_id"));
        reply.addProperty("status", RpcKit.text(saved, "status"));
        reply.addProperty("message", approve ? "Your submission is approved" : "Your application was submitted and waits for approval");
        reply.add("resource", RpcKit.array(List.of(saved)));
        return Reply.ok(reply);
    }

    private static JsonObject formData(String text) {
        if (text == null || text.isBlank()) throw RpcKit.fail(400, "INVALID_FORM_DATA", "form_data is required");
        try {
            JsonElement parsed = JsonParser.parseString(text);
            if (parsed.isJsonObject() && parsed.getAsJsonObject().has("sections") && parsed.getAsJsonObject().get("sections").isJsonArray()) {
                return parsed.getAsJsonObject();
            }
        } catch (JsonParseException e) {
            // answered below
        }
        throw RpcKit.fail(400, "INVALID_FORM_DATA", "form_data must be JSON text with a \"sections\" array");
    }

    /** A shown (enabled) field that is required (is_required absent or true) needs a non-empty answer; payment fields are read-only. */
    private static void checkRequired(JsonObject data) {
        for (JsonElement s : data.getAsJsonArray("sections")) {
            if (!s.isJsonObject() || !s.getAsJsonObject().has("fields") || !s.getAsJsonObject().get("fields").isJsonArray()) continue;
            for (JsonElement f : s.getAsJsonObject().getAsJsonArray("fields")) {
                if (!f.isJsonObject()) continue;
                JsonObject field = f.getAsJsonObject();
                if (!field.has("enabled") || (field.has("is_required") && !RpcKit.flag(field, "is_required"))) continue;
                if (field.has("enabled") && field.get("enabled").isJsonPrimitive() && !RpcKit.flag(field, "enabled")) continue;
                JsonElement type = field.get("field_type");
                String typeName = type != null && type.isJsonObject() ? RpcKit.text(type.getAsJsonObject(), "field_type_name") : null;
                if (typeName != null && typeName.contains("payment")) continue;
                JsonElement answer = field.get("data");
                boolean empty = answer == null || answer.isJsonNull()
                    || (answer.isJsonPrimitive() && answer.getAsString().isBlank())
                    || (answer.isJsonArray() && answer.getAsJsonArray().size() == 0);
                if (empty) {
                    String label = RpcKit.text(field, "field_desc");
                    throw RpcKit.fail(400, "MISSING_FIELD", (label != null ? label : RpcKit.text(field, "field_name")) + " is required");
                }
            }
        }
    }
}
