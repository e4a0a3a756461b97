// Part of the stand-in server for local runs and tests: private messages and their comments.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;

/**
 * POST data/messages as the generic contract, and each uuid of a message's "file_uuids" becomes a
 * row {message_uuid, file_uuid} of the junction table "message_files", which the related member
 * files_by_message_files reads. POST data/message_comments as the generic contract; a comment
 * without a file gets file_uuid null, so files_by_file_uuid reads null (not an empty list).
 */
final class MessageRpc {
    private final Store store;

    MessageRpc(Store store) {
        this.store = store;
    }

    void register(Router router) {
        router.route("api", "POST", "data/messages", Router.Guard.TOKEN, this::createMessages)
            .route("api", "POST", "data/message_comments", Router.Guard.TOKEN, this::createComments);
    }

    private Reply createMessages(Request r) {
        List<JsonObject> created = new ArrayList<>();
        for (JsonObject record : DataApi.records(r.json())) {
            JsonObject saved = store.insert("messages", record);
            JsonElement files = record.get("file_uuids");
            if (files != null && files.isJsonArray()) {
                for (JsonElement file : files.getAsJsonArray()) {
                    if (file.isJsonNull() || file.getAsString().isBlank()) continue;
                    store.insert("message_files", Rpc.obj("message_uuid", saved.get("uuid"), "file_uuid", file));
                }
            }
            created.add(saved);
        }
        return Reply.ok(Rpc.obj("resource", RpcKit.array(created)));
    }

    private Reply createComments(Request r) {
        List<JsonObject> created = new ArrayList<>();
        for (JsonObject record : DataApi.records(r.json())) {
            if (!record.has("file_uuid")) record.add("file_uuid", JsonNull.INSTANCE);
            created.add(store.insert("message_comments", record));
        }
        return Reply.ok(Rpc.obj("resource", RpcKit.array(created)));
    }
}
