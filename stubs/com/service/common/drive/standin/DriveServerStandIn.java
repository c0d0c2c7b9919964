/*
 * A STAND-IN for Google's Drive v3 server, for tests and local runs. It is not Google's server
 * and holds no Google code: it was written for this project from the requests that the Drive v3
 * client (google-api-services-drive, google-api-client) sends for DriveBackup, and answers them in
 * the JSON form that client reads. It listens on 127.0.0.1 only, on a free port, and keeps each
 * account's files in its own folder under the folder it is given.
 */
package com.service.common.drive.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * Serves, for the account named by the token "Bearer standin.&lt;account&gt;" (the token that
 * PlayServicesStandIn issues):
 * <ul>
 * <li>GET /drive/v3/files: list, with q (and, or, parentheses; trashed, mimeType and modifiedTime
 * compared with = != &lt; &lt;= &gt; &gt;=; 'id' in parents), spaces, fields, orderBy (folder,
 * name, modifiedTime, each with desc), pageSize and pageToken;</li>
 * <li>/upload/drive/v3/files?uploadType=resumable, and the same on /upload/drive/v3/files/ID:
 * starts an upload session (metadata as JSON, gzip or plain) and answers its URL in Location; PUT
 * on that URL takes the bytes, answers 308 with the Range held until all have come, then creates
 * or updates the file;</li>
 * <li>GET /drive/v3/files/ID?alt=media by Range (206 with Content-Range);</li>
 * <li>DELETE /drive/v3/files/ID (204).</li>
 * </ul>
 * Errors come in Google's JSON error form, among them storageQuotaExceeded once an account's
 * quota (setQuota) would be passed. The folder ids "root" and "appDataFolder" are the roots of the
 * two spaces. Tests can put files in directly and read what the server holds.
 */
public class DriveServerStandIn implements Closeable {
    public static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    private static final String ROOT = "root";
    private static final String APP_DATA = "appDataFolder";
    private static final String FILES_PATH = "/drive/v3/files";
    private static final String UPLOAD_PATH = "/upload/drive/v3/files";

    /** A file as the server holds it. */
    public static class StoredFile {
        public final String id, name, description, mimeType;
        public final long modifiedTime;
        /** -1 for a folder. */
        public final long size;

        StoredFile(JsonObject meta) {
            id = meta.get("id").getAsString();
            name = string(meta, "name");
            description = string(meta, "description");
            mimeType = string(meta, "mimeType");
            modifiedTime = parseTime(meta.get("modifiedTime").getAsString());
            size = meta.has("size") ? meta.get("size").getAsLong() : -1;
        }
    }

    /** A request answered with an error. */
    private static class DriveError extends Exception {
        final int code;
        final String reason;

        DriveError(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }
    }

    /** An upload that has started and not yet received all its bytes. */
    private static class Session {
        String account, fileId;
        JsonObject metadata;
        String contentType;
        long total = -1;
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
    }

    private final File folder;
    private final HttpServer server;
    private final Gson gson = new Gson();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Long> quotas = new HashMap<>();
    private final List<String> requests = new ArrayList<>();

    /** Starts the server on 127.0.0.1 with a free port, keeping the files under folder. */
    public DriveServerStandIn(File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The root URL for Drive.Builder#setRootUrl (the setting prefDriveRootUrl or drive.rootUrl). */
    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    // ---------------------------------------------------------------- what tests put in and read

    /**
     * Puts a file (content non-null) or a folder (content null) in the account's Drive under
     * parent ("root", "appDataFolder" or a folder's id) and returns its id.
     */
    public synchronized String putFile(String account, String parent, String name, String description,
                                       String mimeType, long modifiedTime, byte[] content) throws IOException {
        JsonObject meta = new JsonObject();
        meta.addProperty("name", name);
        if (description != null)
            meta.addProperty("description", description);
        meta.addProperty("mimeType", content == null ? FOLDER_MIME_TYPE : mimeType);
        meta.addProperty("modifiedTime", Instant.ofEpochMilli(modifiedTime).toString());
        JsonArray parents = new JsonArray();
        parents.add(parent);
        meta.add("parents", parents);
        try {
            return create(account, meta, content, null).get("id").getAsString();
        } catch (DriveError e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** The files of the account in a space ("drive" or "appDataFolder"), oldest first. */
    public synchronized List<StoredFile> getFiles(String account, String space) throws IOException {
        List<StoredFile> result = new ArrayList<>();
        for (JsonObject meta : all(account))
            if (space.equals(meta.getAsJsonArray("spaces").get(0).getAsString()))
                result.add(new StoredFile(meta));
        result.sort(Comparator.comparingLong((StoredFile f) -> f.modifiedTime));
        return result;
    }

    public synchronized byte[] getContent(String account, String id) throws IOException {
        return Files.readAllBytes(contentFile(account, id).toPath());
    }

    /** Uploads that would make the account hold more than bytes fail with storageQuotaExceeded. */
    public synchronized void setQuota(String account, long bytes) {
        quotas.put(account, bytes);
    }

    /** The requests answered so far: method, path and query, and the Range header if any. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    // ---------------------------------------------------------------- HTTP

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String range = exchange.getRequestHeaders().getFirst("Range");
            String target = path + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery());
            requests.add(method + " " + target + (range == null ? "" : " Range: " + range));

            byte[] body = readBody(exchange);
            if (query.containsKey("upload_id")) {
                upload(exchange, query.get("upload_id"), body);
                return;
            }
            String account = authorize(exchange);
            if (path.equals(FILES_PATH) && method.equals("GET")) {
                // Without a fields parameter this fails with backendError (500), and names that
                // are not in the result are dropped without error; Drive answers its default
                // fields without one and refuses an unknown field with 400.
                sendJson(exchange, 200, project(list(account, query), query.get("fields")));
            } else if (path.startsWith(FILES_PATH + "/")) {
                String id = path.substring(FILES_PATH.length() + 1);
                // The alt parameter is not read, so a GET here always sends content; in Drive a
                // GET without alt=media returns the file's metadata.
                if (method.equals("GET"))
                    download(exchange, account, id, range);
                else {
                    // Every method but GET deletes, PATCH included, which in Drive updates the
                    // file's metadata instead.
                    delete(account, id);
                    exchange.sendResponseHeaders(204, -1);
                }
            } else if (path.startsWith(UPLOAD_PATH)) {
                // Any method under the upload path starts a resumable session here, without
                // reading uploadType; Drive also takes media and multipart uploads there.
                startUpload(exchange, account, path, body);
            } else {
                throw new DriveError(404, "notFound", "Not Found: " + method + " " + path);
            }
        } catch (DriveError e) {
            sendError(exchange, e);
        } catch (Exception e) {
            sendError(exchange, new DriveError(500, "backendError", String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private String authorize(HttpExchange exchange) throws DriveError {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String prefix = "Bearer standin.";
        if (auth == null || !auth.startsWith(prefix))
            throw new DriveError(401, "authError", "Invalid Credentials");
        // The account is whatever follows the prefix, so any name is accepted; Drive checks the
        // token itself.
        return auth.substring(prefix.length());
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        byte[] bytes = in.readAllBytes();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding")))
            bytes = new GZIPInputStream(new ByteArrayInputStream(bytes)).readAllBytes();
        return bytes;
    }

    /** Percent-decodes the query; '+' stays '+', as the client escapes spaces as %20. */
    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> result = new LinkedHashMap<>();
        if (raw == null)
            return result;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            result.put(decode(key), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return result;
    }

    private static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private void sendJson(HttpExchange exchange, int code, JsonObject json) throws IOException {
        byte[] bytes = gson.toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void sendError(HttpExchange exchange, DriveError e) throws IOException {
        JsonObject item = new JsonObject();
        item.addProperty("domain", e.code == 403 && e.reason.equals("storageQuotaExceeded") ? "usageLimits" : "global");
        item.addProperty("reason", e.reason);
        item.addProperty("message", e.getMessage());
        JsonArray errors = new JsonArray();
        errors.add(item);
        JsonObject error = new JsonObject();
        error.add("errors", errors);
        error.addProperty("code", e.code);
        error.addProperty("message", e.getMessage());
        JsonObject json = new JsonObject();
        json.add("error", error);
        sendJson(exchange, e.code, json);
    }

    // ---------------------------------------------------------------- storage

    private File accountDir(String account) {
        File dir = new File(folder, account);
        dir.mkdirs();
        return dir;
    }

    private File metaFile(String account, String id) {
        return new File(accountDir(account), id + ".json");
    }

    private File contentFile(String account, String id) {
        return new File(accountDir(account), id + ".bin");
    }

    private List<JsonObject> all(String account) throws IOException {
        List<JsonObject> result = new ArrayList<>();
        File[] files = accountDir(account).listFiles((dir, name) -> name.endsWith(".json"));
        if (files != null)
            for (File f : files)
                result.add(JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject());
        // the order they were made in
        result.sort(Comparator.comparing((JsonObject m) -> m.get("createdTime").getAsString())
                .thenComparing(m -> m.get("id").getAsString()));
        return result;
    }

    private JsonObject find(String account, String id) throws IOException, DriveError {
        File f = metaFile(account, id);
        if (!f.exists())
            throw new DriveError(404, "notFound", "File not found: " + id + ".");
        return JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private void save(String account, JsonObject meta, byte[] content) throws IOException {
        String id = meta.get("id").getAsString();
        if (content != null) {
            Files.write(contentFile(account, id).toPath(), content);
            meta.addProperty("size", String.valueOf(content.length));
        }
        Files.write(metaFile(account, id).toPath(), gson.toJson(meta).getBytes(StandardCharsets.UTF_8));
    }

    private long usage(String account) throws IOException {
        long total = 0;
        for (JsonObject meta : all(account))
            if (meta.has("size"))
                total += meta.get("size").getAsLong();
        return total;
    }

    private void checkQuota(String account, long adding, long replacing) throws IOException, DriveError {
        Long quota = quotas.get(account);
        if (quota != null && usage(account) - replacing + adding > quota)
            throw new DriveError(403, "storageQuotaExceeded", "The user's Drive storage quota has been exceeded.");
    }

    /** The space of a new file under these parents: that of its first parent. */
    private String spaceOf(String account, String parent) throws IOException, DriveError {
        if (parent.equals(ROOT))
            return "drive";
        if (parent.equals(APP_DATA))
            return APP_DATA;
        return find(account, parent).getAsJsonArray("spaces").get(0).getAsString();
    }

    private JsonObject create(String account, JsonObject request, byte[] content, String contentType)
            throws IOException, DriveError {
        JsonObject meta = new JsonObject();
        String now = Instant.now().toString();
        meta.addProperty("kind", "drive#file");
        meta.addProperty("id", UUID.randomUUID().toString().replace("-", ""));
        meta.add("name", request.get("name"));
        if (request.has("description"))
            meta.add("description", request.get("description"));
        meta.addProperty("mimeType", request.has("mimeType") ? request.get("mimeType").getAsString() : contentType);
        // parents is required here, and a request without it fails with backendError (500); Drive
        // puts such a file in the root of My Drive.
        JsonArray parents = request.getAsJsonArray("parents");
        JsonArray spaces = new JsonArray();
        spaces.add(spaceOf(account, parents.get(0).getAsString()));
        meta.add("parents", parents);
        meta.add("spaces", spaces);
        meta.addProperty("trashed", false);
        meta.addProperty("createdTime", now);
        meta.addProperty("modifiedTime", request.has("modifiedTime")
                ? Instant.ofEpochMilli(parseTime(request.get("modifiedTime").getAsString())).toString() : now);
        if (content != null)
            checkQuota(account, content.length, 0);
        save(account, meta, content);
        return meta;
    }

    private JsonObject update(String account, String id, JsonObject request, byte[] content)
            throws IOException, DriveError {
        JsonObject meta = find(account, id);
        checkQuota(account, content.length, meta.get("size").getAsLong());
        // Only modifiedTime and the content change on update; name and description in the metadata
        // are ignored, and a request without modifiedTime fails with backendError (500), where
        // Drive applies whatever fields are sent.
        meta.addProperty("modifiedTime", Instant.ofEpochMilli(parseTime(request.get("modifiedTime").getAsString())).toString());
        save(account, meta, content);
        return meta;
    }

    private void delete(String account, String id) throws IOException, DriveError {
        // Only this file goes; deleting a folder leaves its children, which Drive deletes with it
        // when the user owns them.
        find(account, id);
        metaFile(account, id).delete();
        contentFile(account, id).delete();
    }

    // ---------------------------------------------------------------- list

    private JsonObject list(String account, Map<String, String> query) throws IOException, DriveError {
        // spaces must be given and must name exactly one space, or the request fails with
        // backendError (500); Drive defaults to drive and also takes a comma-separated list such
        // as drive,appDataFolder.
        String space = query.get("spaces");
        Query q = query.containsKey("q") ? new Query(query.get("q")) : null;
        List<JsonObject> matches = new ArrayList<>();
        for (JsonObject meta : all(account))
            if (space.equals(meta.getAsJsonArray("spaces").get(0).getAsString()) && (q == null || q.matches(meta)))
                matches.add(meta);
        if (query.containsKey("orderBy"))
            matches.sort(order(query.get("orderBy")));

        int pageSize = Integer.parseInt(query.getOrDefault("pageSize", "100"));
        int offset = Integer.parseInt(query.getOrDefault("pageToken", "0"));

        JsonObject result = new JsonObject();
        int end = Math.min(matches.size(), offset + pageSize);
        if (end < matches.size())
            result.addProperty("nextPageToken", String.valueOf(end));
        JsonArray files = new JsonArray();
        for (JsonObject meta : matches.subList(offset, end))
            files.add(meta);
        result.add("files", files);
        return result;
    }

    private static DriveError invalid(String parameter, String message) {
        return new DriveError(400, "invalid", message + " (" + parameter + ")");
    }

    private static Comparator<JsonObject> order(String orderBy) throws DriveError {
        Comparator<JsonObject> result = null;
        for (String part : orderBy.trim().split("\\s*,\\s*")) {
            String[] words = part.split("\\s+");
            Comparator<JsonObject> key;
            switch (words[0]) {
                case "folder":
                    key = Comparator.comparingInt(m -> FOLDER_MIME_TYPE.equals(string(m, "mimeType")) ? 0 : 1);
                    break;
                case "name":
                    key = Comparator.comparing(m -> string(m, "name"));
                    break;
                case "modifiedTime":
                    key = Comparator.comparingLong(m -> parseTime(m.get("modifiedTime").getAsString()));
                    break;
                default:
                    // Only folder, name and modifiedTime are known; Drive also orders by
                    // createdTime, name_natural, quotaBytesUsed, recency, starred and others,
                    // which fail here with 400 invalid.
                    throw invalid("orderBy", "Invalid Value");
            }
            if (words.length == 2 && words[1].equalsIgnoreCase("desc"))
                key = key.reversed();
            result = result == null ? key : result.thenComparing(key);
        }
        return result;
    }

    /** A search query of the form Drive's q takes, parsed once and then matched against files. */
    private static class Query {
        private interface Term {
            boolean matches(JsonObject meta);
        }

        private final List<String> tokens = new ArrayList<>();
        private int pos;
        private final Term term;

        Query(String q) throws DriveError {
            tokenize(q);
            term = or();
            if (pos != tokens.size())
                throw invalid("q", "Invalid Value");
        }

        boolean matches(JsonObject meta) {
            return term.matches(meta);
        }

        private void tokenize(String q) throws DriveError {
            int i = 0;
            while (i < q.length()) {
                char c = q.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    StringBuilder s = new StringBuilder("'");
                    i++;
                    while (true) {
                        if (i >= q.length())
                            throw invalid("q", "Invalid Value");
                        char d = q.charAt(i++);
                        if (d == '\\' && i < q.length())
                            s.append(q.charAt(i++));
                        else if (d == '\'')
                            break;
                        else
                            s.append(d);
                    }
                    tokens.add(s.toString());
                } else if (c == '(' || c == ')') {
                    tokens.add(String.valueOf(c));
                    i++;
                } else if (c == '=' || c == '!' || c == '<' || c == '>') {
                    int j = i + 1;
                    if (j < q.length() && q.charAt(j) == '=')
                        j++;
                    tokens.add(q.substring(i, j));
                    i = j;
                } else {
                    int j = i;
                    while (j < q.length() && (Character.isLetterOrDigit(q.charAt(j)) || q.charAt(j) == '_'))
                        j++;
                    if (j == i)
                        throw invalid("q", "Invalid Value");
                    tokens.add(q.substring(i, j));
                    i = j;
                }
            }
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : "";
        }

        private String next() throws DriveError {
            if (pos >= tokens.size())
                throw invalid("q", "Invalid Value");
            return tokens.get(pos++);
        }

        private Term or() throws DriveError {
            Term left = and();
            while (peek().equalsIgnoreCase("or")) {
                pos++;
                Term a = left, b = and();
                left = m -> a.matches(m) || b.matches(m);
            }
            return left;
        }

        private Term and() throws DriveError {
            Term left = unary();
            while (peek().equalsIgnoreCase("and")) {
                pos++;
                Term a = left, b = unary();
                left = m -> a.matches(m) && b.matches(m);
            }
            return left;
        }

        private Term unary() throws DriveError {
            String token = next();
            if (token.equals("(")) {
                Term t = or();
                if (!next().equals(")"))
                    throw invalid("q", "Invalid Value");
                return t;
            }
            if (token.startsWith("'")) {
                // 'id' in parents
                String id = token.substring(1);
                if (!next().equalsIgnoreCase("in") || !next().equals("parents"))
                    throw invalid("q", "Invalid Value");
                return m -> {
                    for (JsonElement parent : m.getAsJsonArray("parents"))
                        if (parent.getAsString().equals(id))
                            return true;
                    return false;
                };
            }
            String field = token;
            String op = next();
            String value = next();
            if (!Arrays.asList("=", "!=", "<", "<=", ">", ">=").contains(op))
                throw invalid("q", "Invalid Value");
            switch (field) {
                case "trashed":
                    if (!(value.equals("true") || value.equals("false")) || !(op.equals("=") || op.equals("!=")))
                        throw invalid("q", "Invalid Value");
                    boolean wanted = Boolean.parseBoolean(value);
                    return m -> (m.get("trashed").getAsBoolean() == wanted) == op.equals("=");
                // Ordered comparisons are accepted here too, while Drive takes only =, != and
                // contains for mimeType.
                case "mimeType":
                    if (!value.startsWith("'"))
                        throw invalid("q", "Invalid Value");
                    String text = value.substring(1);
                    return m -> compare(string(m, field).compareTo(text), op);
                case "modifiedTime":
                    if (!value.startsWith("'"))
                        throw invalid("q", "Invalid Value");
                    long time;
                    try {
                        time = parseTime(value.substring(1));
                    } catch (RuntimeException e) {
                        throw invalid("q", "Invalid Value");
                    }
                    return m -> compare(Long.compare(parseTime(m.get(field).getAsString()), time), op);
                // Only trashed, mimeType and modifiedTime are known, with no contains or not;
                // Drive queries on name and other fields too, which fail here with 400 invalid.
                default:
                    throw invalid("q", "Invalid Value");
            }
        }

        private static boolean compare(int c, String op) {
            switch (op) {
                case "=": return c == 0;
                case "!=": return c != 0;
                case "<": return c < 0;
                case "<=": return c <= 0;
                case ">": return c > 0;
                default: return c >= 0;
            }
        }
    }

    // ---------------------------------------------------------------- fields

    /** Keeps only the fields asked for, as in "nextPageToken, files(id, name)". */
    private static JsonObject project(JsonObject json, String fields) {
        JsonObject result = new JsonObject();
        for (Map.Entry<String, String> field : parseFields(fields).entrySet()) {
            JsonElement value = json.get(field.getKey());
            if (value == null)
                continue;
            if (field.getValue() != null) {
                JsonArray items = new JsonArray();
                for (JsonElement item : value.getAsJsonArray())
                    items.add(project(item.getAsJsonObject(), field.getValue()));
                value = items;
            }
            result.add(field.getKey(), value);
        }
        return result;
    }

    /** Each top-level name with what its parentheses hold, null for the whole. */
    private static Map<String, String> parseFields(String fields) {
        Map<String, String> result = new LinkedHashMap<>();
        int depth = 0, start = 0;
        for (int i = 0; i <= fields.length(); i++) {
            char c = i < fields.length() ? fields.charAt(i) : ',';
            if (c == '(')
                depth++;
            else if (c == ')')
                depth--;
            else if (c == ',' && depth == 0) {
                String part = fields.substring(start, i).trim();
                start = i + 1;
                int open = part.indexOf('(');
                if (open >= 0)
                    result.put(part.substring(0, open).trim(), part.substring(open + 1, part.length() - 1));
                else
                    result.put(part, null);
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- media

    private void startUpload(HttpExchange exchange, String account, String path, byte[] body) throws IOException {
        Session session = new Session();
        session.account = account;
        session.metadata = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        session.contentType = exchange.getRequestHeaders().getFirst("X-Upload-Content-Type");
        String length = exchange.getRequestHeaders().getFirst("X-Upload-Content-Length");
        if (length != null)
            session.total = Long.parseLong(length);
        if (path.startsWith(UPLOAD_PATH + "/"))
            session.fileId = path.substring(UPLOAD_PATH.length() + 1);
        String uploadId = UUID.randomUUID().toString().replace("-", "");
        sessions.put(uploadId, session);
        exchange.getResponseHeaders().set("Location", getRootUrl().substring(0, getRootUrl().length() - 1) + path
                + "?uploadType=resumable&upload_id=" + uploadId);
        exchange.sendResponseHeaders(200, -1);
    }

    /** A PUT of the next bytes into an upload session. */
    private void upload(HttpExchange exchange, String uploadId, byte[] body) throws IOException, DriveError {
        Session session = sessions.get(uploadId);
        if (session == null)
            throw new DriveError(404, "notFound", "No upload session " + uploadId + ".");
        // The chunk is appended without reading its Content-Range, and a session with no
        // X-Upload-Content-Length finishes at its first PUT; Drive places each chunk by that
        // header and finishes when it gives the total.
        session.received.write(body);
        if (session.received.size() < session.total) {
            exchange.getResponseHeaders().set("Range", "bytes=0-" + (session.received.size() - 1));
            exchange.sendResponseHeaders(308, -1);
            return;
        }
        sessions.remove(uploadId);
        byte[] content = session.received.toByteArray();
        JsonObject meta = session.fileId == null
                ? create(session.account, session.metadata, content, session.contentType)
                : update(session.account, session.fileId, session.metadata, content);
        // Answers these four fields whatever the request's fields parameter asks; Drive returns
        // the fields it names.
        sendJson(exchange, 200, project(meta, "kind,id,name,mimeType"));
    }

    /** Sends the bytes of "Range: bytes=first-last", last cut to the file's end. */
    private void download(HttpExchange exchange, String account, String id, String range) throws IOException, DriveError {
        JsonObject meta = find(account, id);
        byte[] content = getContent(account, id);
        exchange.getResponseHeaders().set("Content-Type", string(meta, "mimeType"));
        // A request without Range fails with backendError (500); Drive sends the whole file with
        // 200 then.
        String spec = range.substring("bytes=".length());
        int dash = spec.indexOf('-');
        int first = Integer.parseInt(spec.substring(0, dash));
        int last = (int) Math.min(Long.parseLong(spec.substring(dash + 1)), content.length - 1);
        exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + content.length);
        exchange.sendResponseHeaders(206, last - first + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content, first, last - first + 1);
        }
    }

    // ---------------------------------------------------------------- helpers

    private static String string(JsonObject meta, String key) {
        JsonElement value = meta.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** RFC 3339, with Z or an offset. */
    private static long parseTime(String text) {
        return OffsetDateTime.parse(text).toInstant().toEpochMilli();
    }
}
