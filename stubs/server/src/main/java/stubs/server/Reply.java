// Part of the stand-in server for local runs and tests: what a handler answers.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.nio.charset.StandardCharsets;

/** A status, a content type and the bytes of the body. */
public final class Reply {
    public static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    public static final String JSON = "application/json; charset=utf-8";

    public final int status;
    public final String contentType;
    public final byte[] body;

    public Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    public static Reply json(int status, JsonElement value) {
        return new Reply(status, JSON, GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    public static Reply ok(JsonElement value) {
        return json(200, value);
    }

    /** The app's JSON listeners need an object even when nothing is read: {}. */
    public static Reply empty() {
        return ok(new JsonObject());
    }

    public static Reply bytes(String contentType, byte[] data) {
        return new Reply(200, contentType, data);
    }

    public static Reply error(ApiError error) {
        return json(error.status, error.toJson());
    }
}
