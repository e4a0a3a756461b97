// Part of the stand-in server for local runs and tests: reads multipart/form-data bodies (form fields and files).
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The parts of a multipart body: text fields by name, and the parts that carry a file name. */
final class Multipart {
    record Part(String name, String filename, String contentType, byte[] data) {
        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    final List<Part> parts;

    private Multipart(List<Part> parts) {
        this.parts = parts;
    }

    static Multipart of(Request r) {
        return new Multipart(parse(r.header("Content-Type"), r.body()));
    }

    /** Text fields (parts without a file name) by name. */
    Map<String, String> fields() {
        Map<String, String> out = new LinkedHashMap<>();
        for (Part p : parts) if (p.filename == null && p.name != null) out.put(p.name, p.text());
        return out;
    }

    Part file(String name) {
        for (Part p : parts) if (name.equals(p.name) && p.filename != null) return p;
        for (Part p : parts) if (p.filename != null) return p;
        return null;
    }

    private static List<Part> parse(String contentType, byte[] body) {
        List<Part> parts = new ArrayList<>();
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        String boundary = m.find() ? m.group(1).trim() : null;
        if (boundary == null) {
            // When Content-Type names no boundary, this stub takes it from the body's first line
            // if that line starts with two dashes. RFC 7578 multipart/form-data takes the boundary
            // from the Content-Type parameter.
            String first = new String(body, 0, Math.min(body.length, 200), StandardCharsets.ISO_8859_1).split("\r\n", 2)[0];
            if (first.startsWith("--")) boundary = first.substring(2).trim();
        }
        if (boundary == null) throw ApiError.badRequest("INVALID_BODY", "A multipart/form-data body is expected");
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
        // Only quoted values match here, so an unquoted parameter such as name=field gives null.
        // Content-Disposition syntax also allows plain token values.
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
