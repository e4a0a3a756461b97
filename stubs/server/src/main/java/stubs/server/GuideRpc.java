// Part of the stand-in server for local runs and tests: the residence's guides.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * GET data/guides as the generic contract (filter, order, related, offset, limit), except that a
 * guide's column "file" (the uuid of its PDF in "files") comes back as that file's row {uuid, url,
 * type, name, ...}: the guide list reads file.uuid.
 */
final class GuideRpc {
    private final Store store;

    GuideRpc(Store store) {
        this.store = store;
    }

    void register(Router router) {
        router.route("api", "GET", "data/guides", Router.Guard.TOKEN, this::list);
    }

    private Reply list(Request r) {
        List<String> related = r.query("related") == null ? List.of()
            : Arrays.stream(r.query("related").split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
        Store.Page page = store.select("guides", Filter.parse(r.query("filter")), r.query("order"), r.intQuery("offset", 0), r.intQuery("limit", 0), related);
        for (JsonObject guide : page.rows()) {
            JsonElement file = guide.get("file");
            if (file == null || !file.isJsonPrimitive()) continue;
            JsonObject row = store.get("files", file.getAsString(), List.of());
            if (row != null) guide.add("file", row);
        }
        return Reply.ok(Rpc.obj("resource", RpcKit.array(page.rows())));
    }
}
