// Part of the stand-in server for local runs and tests: file upload (multipart) and download.
package stubs.server;

import com.google.gson.JsonObject;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * POST files/{class}/{name}?uuid= with a multipart body (the part "file", else the first part with
 * a file name) stores the bytes and a "files" row, and answers {uuid, url, type, thumbnail, name,
 * path, size, preview}; url is {origin}/api/files/{uuid}. GET files/{uuid} gives the bytes back with
 * their content type and Content-Length, without headers (image loaders send none).
 */
final class FileApi {
    private static final Pattern UUID_TEXT = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    private final Store store;

    FileApi(Store store) {
        this.store = store;
    }

    void register(Router router) {
        router.route("api", "POST", "files/{class}/{name}", Router.Guard.TOKEN, this::upload)
            .route("api", "GET", "files/{uuid}", Router.Guard.NONE, this::download);
    }

    private Reply upload(Request r) {
        Part part = filePart(r.header("Content-Type"), r.body());
        String uuid = r.query("uuid");
        if (uuid == null || uuid.isBlank()) uuid = UUID_TEXT.matcher(r.var("name")).matches() ? r.var("name") : UUID.randomUUID().toString();
        String name = part.filename != null && !part.filename.isBlank() ? part.filename : r.var("name");
        String type = mimeType(part.contentType, name);
        String url = r.origin() + "/api/files/" + uuid;
        store.putBlob(uuid, type, part.data);
        JsonObject row = new JsonObject();
        row.addProperty("uuid", uuid);
        row.addProperty("url", url);
        row.addProperty("type", type);
        row.addProperty("thumbnail", url);
        row.addProperty("preview", url);
        row.addProperty("name", name);
        row.addProperty("path", r.var("class") + "/" + r.var("name"));
        row.addProperty("size", part.data.length);
        row.addProperty("class", r.var("class"));
        if (r.profileUuid() != null) row.addProperty("creator_uuid", r.profileUuid());
        JsonObject saved = store.update("files", uuid, row);
        return Reply.ok(saved != null ? saved : store.insert("files", row));
    }

    private Reply download(Request r) {
        Store.Blob blob = store.blob(r.var("uuid"));
        if (blob == null) throw ApiError.notFound("No file " + r.var("uuid"));
        return Reply.bytes(blob.contentType(), blob.data());
    }

    private static String mimeType(String declared, String name) {
        String type = declared == null ? "" : declared.split(";")[0].trim();
        if (type.isEmpty() || type.equalsIgnoreCase("null")) type = URLConnection.guessContentTypeFromName(name);
        return type == null ? "application/octet-stream" : type;
    }

    // ---- multipart/form-data

    private record Part(String name, String filename, String contentType, byte[] data) {}

    private static Part filePart(String contentType, byte[] body) {
        List<Part> parts = parse(contentType, body);
        return parts.stream().filter(p -> "file".equals(p.name)).findFirst()
            .or(() -> parts.stream().filter(p -> p.filename != null).findFirst())
            .orElseThrow(() -> ApiError.badRequest("INVALID_UPLOAD", "A multipart body with a file part is expected"));
    }

    private static List<Part> parse(String contentType, byte[] body) {
        String boundary = null;
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (m.find()) boundary = m.group(1).trim();
        if (boundary == null) {
            String first = new String(body, 0, Math.min(body.length, 200), StandardCharsets.ISO_8859_1).split("\r\n", 2)[0];
            if (first.startsWith("--")) boundary = first.substring(2).trim();
        }
        List<Part> parts = new ArrayList<>();
        if (boundary == null) return parts;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0 || headersEnd > next) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int dataEnd = next;
            if (dataEnd >= 2 && body[dataEnd - 2] == '\r' && body[dataEnd - 1] == '\n') dataEnd -= 2;
            byte[] data = java.util.Arrays.copyOfRange(body, headersEnd + 4, Math.max(dataEnd, headersEnd + 4));
            parts.add(new Part(attribute(headers, "name"), attribute(headers, "filename"), header(headers, "Content-Type"), data));
            at = next;
        }
        return parts;
    }

    private static String attribute(String headers, String key) {
        Matcher m = Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static String header(String headers, String name) {
        for (String line : headers.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) return line.substring(colon + 1).trim();
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
