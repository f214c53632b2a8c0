// Stands in for the app's backend server: one parsed HTTP request (path, query, auth, JSON or
// multipart body).
package standin.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses one HttpExchange into its method, a path with outer slashes trimmed and then URL-decoded,
 * a query map that keeps repeated keys in order, the Authorization and Content-Type headers, and
 * the whole body as bytes. Decoding turns '+' into "%2B" first, so a plus stays a literal plus
 * rather than a space. A handler calls is() to test the method and path pattern, and only after a
 * match reads its groups through id(). json() and parts() parse the body and throw Fail, which
 * carries an HTTP status and a JSON error body.
 */
class Request {
    final String method;
    /** Path without leading and trailing slashes, e.g. "rest/web/trip/12". */
    final String path;
    final Map<String, List<String>> query = new HashMap<>();
    final String authorization;
    final String contentType;
    final byte[] body;
    String[] groups = new String[0];

    Request(HttpExchange ex) throws IOException {
        method = ex.getRequestMethod();
        String p = ex.getRequestURI().getRawPath();
        while (p.startsWith("/")) p = p.substring(1);
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        path = decode(p);
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) for (String pair : q.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq)), v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            query.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        authorization = ex.getRequestHeaders().getFirst("Authorization");
        contentType = ex.getRequestHeaders().getFirst("Content-Type");
        body = readAll(ex.getRequestBody());
    }

    /** Matches the path against a regex; its groups are kept in {@link #groups}. */
    boolean is(String m, String regex) {
        if (!method.equals(m)) return false;
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile(regex).matcher(path);
        if (!matcher.matches()) return false;
        groups = new String[matcher.groupCount()];
        for (int i = 0; i < groups.length; i++) groups[i] = matcher.group(i + 1);
        return true;
    }

    long id(int group) {
        return Long.parseLong(groups[group]);
    }

    String param(String name) {
        List<String> v = query.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    List<String> params(String name) {
        List<String> v = query.get(name);
        return v == null ? new ArrayList<String>() : v;
    }

    /** The JSON object body; an empty body gives an empty object, anything else not JSON a 400. */
    JsonObject json() {
        if (body.length == 0) return new JsonObject();
        try {
            JsonElement e = new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
            if (e.isJsonObject()) return e.getAsJsonObject();
        } catch (RuntimeException ignored) {
        }
        throw new Fail(400, "detail", "JSON parse error.");
    }

    boolean isMultipart() {
        return contentType != null && contentType.startsWith("multipart/");
    }

    /** Parts of a multipart/form-data body by field name. */
    Map<String, Part> parts() {
        Map<String, Part> parts = new HashMap<>();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) throw new Fail(400, "detail", "Multipart form parse error.");
        String boundary = contentType.substring(b + 9).replace("\"", "");
        int semi = boundary.indexOf(';');
        if (semi >= 0) boundary = boundary.substring(0, semi);
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headersEnd < 0 || next < 0) break;
            Part part = new Part();
            for (String line : new String(body, start, headersEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    part.name = attribute(line, "name");
                    part.filename = attribute(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.type = line.substring(13).trim();
                }
            }
            int dataEnd = next - 2; // CRLF before the next delimiter
            part.data = new byte[Math.max(0, dataEnd - (headersEnd + 4))];
            System.arraycopy(body, headersEnd + 4, part.data, 0, part.data.length);
            if (part.name != null) parts.put(part.name, part);
            pos = next;
        }
        return parts;
    }

    static class Part {
        String name, filename, type;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private static String attribute(String header, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** An error answer thrown from anywhere in a handler: status and a JSON body. */
    static class Fail extends RuntimeException {
        final int status;
        final JsonElement body;

        Fail(int status, String key, String message) {
            super(message);
            this.status = status;
            JsonObject o = new JsonObject();
            if (key.equals("detail")) o.addProperty(key, message);
            else {
                com.google.gson.JsonArray a = new com.google.gson.JsonArray();
                a.add(message);
                o.add(key, a);
            }
            body = o;
        }
    }
}
