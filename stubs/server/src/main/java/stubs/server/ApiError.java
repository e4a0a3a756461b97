// Part of the stand-in server for local runs and tests: an error reply, thrown by handlers.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** An error the app can read: HTTP status plus {"error":{"code","message",...}}. */
public class ApiError extends RuntimeException {
    private static final long serialVersionUID = 1L;
    public final int status;
    public final String code;
    private final JsonObject extra = new JsonObject();

    public ApiError(int status, String code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    /** Adds a member to the "error" object (for example the identity of a failed login). */
    public ApiError with(String key, JsonElement value) {
        extra.add(key, value);
        return this;
    }

    public JsonObject toJson() {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", getMessage());
        extra.entrySet().forEach(e -> error.add(e.getKey(), e.getValue()));
        JsonObject body = new JsonObject();
        body.add("error", error);
        return body;
    }

    public static ApiError badRequest(String code, String message) {
        return new ApiError(400, code, message);
    }

    public static ApiError notFound(String message) {
        return new ApiError(404, "NOT_FOUND", message);
    }
}
