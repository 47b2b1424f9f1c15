/*
 * Stand-in for the Google Drive v2 server, which can't be reached here. It serves on 127.0.0.1
 * the calls that the app's Drive tasks make through the real Drive client: get a file or the
 * app-data folder, list a folder's children that are not trashed (with page tokens), trash,
 * insert with a resumable media upload, and download by the file's download URL. It keeps the
 * files it is given, with their created dates, in memory, each account's apart, as Drive's
 * app-data folder does: the account is told by the request's token. Point the app's Drive client
 * at it with the system property "drive.rootUrl" set to getRootUrl().
 */
package drivereplacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveReplacementServer {
    private static final String APP_DATA = "appDataFolder";
    /**
     * Lists come in pages of two whatever maxResults asks; the real files.list honours maxResults.
     */
    private static final int PAGE_SIZE = 2;
    private static final Pattern PARENT_QUERY = Pattern.compile("'([^']+)' in parents");

    private static class StoredFile {
        String id;
        String title;
        String mimeType;
        String parent;
        String owner;
        long created;
        boolean trashed;
        byte[] content = new byte[0];
    }

    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    private final Map<String, StoredFile> pendingUploads = new LinkedHashMap<>();
    private HttpServer server;
    private int nextId = 1;
    private boolean downloadsFail;

    public synchronized DriveReplacementServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** For tests: while set, every download answers 503, as a dropped connection would fail. */
    public synchronized void failDownloads(boolean fail) {
        downloadsFail = fail;
    }

    /** How many files are not trashed, whatever their titles. */
    public synchronized int liveCount() {
        int count = 0;
        for (StoredFile f : files.values()) if (!f.trashed) count++;
        return count;
    }

    /** The content of each file that is not trashed, by title; the newest wins. */
    public synchronized Map<String, byte[]> liveFiles() {
        Map<String, byte[]> live = new LinkedHashMap<>();
        for (StoredFile f : files.values()) {
            if (!f.trashed) live.put(f.title, f.content);
        }
        return live;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        String method = ex.getRequestMethod();
        InputStream in = ex.getRequestBody();
        // The client gzips what it sends, as the real server allows.
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        byte[] body = readAll(in);
        try {
            if (path.equals("/drive/v2/files") && method.equals("GET")) {
                list(ex, query);
            } else if (path.startsWith("/drive/v2/files/") && path.endsWith("/trash") && method.equals("POST")) {
                StoredFile f = find(ex, path.substring("/drive/v2/files/".length(), path.length() - "/trash".length()));
                if (f == null) { send(ex, 404, "{}"); return; }
                f.trashed = true;
                send(ex, 200, toJson(f).toString());
            } else if (path.startsWith("/drive/v2/files/") && method.equals("GET")) {
                String id = path.substring("/drive/v2/files/".length());
                // Folder aliases answer with the alias itself, or appDataFolder, as id, while
                // Drive gives the folder's real id.
                if (id.equals("appdata") || id.equals(APP_DATA) || id.equals("root")) {
                    JsonObject folder = new JsonObject();
                    folder.addProperty("id", id.equals("root") ? "root" : APP_DATA);
                    folder.addProperty("mimeType", "application/vnd.google-apps.folder");
                    send(ex, 200, folder.toString());
                    return;
                }
                StoredFile f = find(ex, id);
                if (f == null) send(ex, 404, "{}");
                else send(ex, 200, toJson(f).toString());
            } else if (path.equals("/upload/drive/v2/files") && method.equals("POST")) {
                startUpload(ex, new String(body, StandardCharsets.UTF_8));
            } else if (path.equals("/upload/drive/v2/files") && method.equals("PUT")) {
                StoredFile f = pendingUploads.remove(query.get("upload_id"));
                if (f == null) { send(ex, 404, "{}"); return; }
                f.content = body;
                f.created = System.currentTimeMillis();
                files.put(f.id, f);
                send(ex, 200, toJson(f).toString());
            } else if (path.startsWith("/download/") && method.equals("GET")) {
                if (downloadsFail) { send(ex, 503, ""); return; }
                StoredFile f = find(ex, path.substring("/download/".length()));
                if (f == null) { send(ex, 404, ""); return; }
                ex.sendResponseHeaders(200, f.content.length);
                try (OutputStream os = ex.getResponseBody()) { os.write(f.content); }
            } else {
                send(ex, 404, "{}");
            }
        } catch (RuntimeException e) {
            // A malformed request gets 400 with an empty JSON object, while Drive sends an error
            // object that describes the failure.
            send(ex, 400, "{}");
        }
    }

    /** The Authorization header, which holds the token that names the signed-in account. */
    private static String owner(HttpExchange ex) {
        // Any Authorization value, or the text "null" when the header is absent, names an account;
        // Drive refuses a request without a valid token with 401.
        return String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
    }

    /** The file of that id, if it belongs to the caller's account. */
    private StoredFile find(HttpExchange ex, String id) {
        StoredFile f = files.get(id);
        return f != null && f.owner.equals(owner(ex)) ? f : null;
    }

    private void list(HttpExchange ex, Map<String, String> query) throws IOException {
        String q = query.getOrDefault("q", "");
        Matcher m = PARENT_QUERY.matcher(q);
        String parent = m.find() ? m.group(1) : null;
        // Only a parents clause and trashed=false are read from q; any other term is ignored,
        // while Drive applies the whole query.
        boolean skipTrashed = q.replace(" ", "").contains("trashed=false");
        List<StoredFile> matching = new ArrayList<>();
        for (StoredFile f : files.values()) {
            if (f.owner.equals(owner(ex)) && (parent == null || parent.equals(f.parent)) && !(skipTrashed && f.trashed)) matching.add(f);
        }
        int from = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        int to = Math.min(from + PAGE_SIZE, matching.size());
        JsonArray items = new JsonArray();
        for (StoredFile f : matching.subList(from, to)) items.add(toJson(f));
        JsonObject result = new JsonObject();
        result.add("items", items);
        if (to < matching.size()) result.addProperty("nextPageToken", String.valueOf(to));
        send(ex, 200, result.toString());
    }

    private void startUpload(HttpExchange ex, String metadata) throws IOException {
        JsonObject meta = metadata.isEmpty() ? new JsonObject() : new JsonParser().parse(metadata).getAsJsonObject();
        StoredFile f = new StoredFile();
        f.id = "file" + (nextId++);
        f.title = meta.has("title") ? meta.get("title").getAsString() : "Untitled";
        f.mimeType = meta.has("mimeType") ? meta.get("mimeType").getAsString() : "application/octet-stream";
        f.parent = "root";
        f.owner = owner(ex);
        if (meta.has("parents") && meta.getAsJsonArray("parents").size() > 0) {
            String parent = meta.getAsJsonArray("parents").get(0).getAsJsonObject().get("id").getAsString();
            f.parent = parent.equals("appdata") ? APP_DATA : parent;
        }
        pendingUploads.put(f.id, f);
        ex.getResponseHeaders().add("Location", getRootUrl() + "upload/drive/v2/files?uploadType=resumable&upload_id=" + f.id);
        send(ex, 200, "");
    }

    private JsonObject toJson(StoredFile f) {
        SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        rfc3339.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject json = new JsonObject();
        json.addProperty("kind", "drive#file");
        json.addProperty("id", f.id);
        json.addProperty("title", f.title);
        json.addProperty("mimeType", f.mimeType);
        json.addProperty("createdDate", rfc3339.format(new Date(f.created)));
        json.addProperty("downloadUrl", getRootUrl() + "download/" + f.id);
        json.addProperty("fileSize", String.valueOf(f.content.length));
        JsonObject labels = new JsonObject();
        labels.addProperty("trashed", f.trashed);
        json.add("labels", labels);
        JsonArray parents = new JsonArray();
        JsonObject parent = new JsonObject();
        parent.addProperty("id", f.parent);
        parents.add(parent);
        json.add("parents", parents);
        return json;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }
}
