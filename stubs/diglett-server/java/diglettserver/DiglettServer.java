// Stand-in for the map server that DiglettAPI talks to (login, map data lists, routes, files),
// serving its own small data set from dataset.json. For local runs and the project's tests only.
// A plain HTTP/1.1 loop on a ServerSocket, one request per connection: the JDK's
// com.sun.net.httpserver rejects request targets starting with "//" (400 "Bad request URI"),
// and the SDK's file URLs (DiglettCache.file) have exactly that form.
package diglettserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DiglettServer {

    /** The one app id of the data set (the SDK's DiglettConfigs.appId, sent as "username"). */
    public static final String APP_ID;
    /** The plain app secret of the data set (sent as "password"). */
    public static final String APP_SECRET;

    static {
        System.setProperty("java.awt.headless", "true");
        DataSet data = DataSet.shared();
        APP_ID = data.appId;
        APP_SECRET = data.appSecret;
    }

    private static final Pattern FILE_PATH = Pattern.compile("/api/v1/file/([^/]+)(?:/([^/]+))?");
    private static final String TOKEN_TYPE = "Bearer";

    private record StoredFile(byte[] bytes, String contentType) {}

    /** One parsed request: path with "//" collapsed and percent-decoded, headers by lower-case name. */
    private record Request(String method, String path, Map<String, String> query,
                           Map<String, String> headers, byte[] body) {
        String header(String name) { return headers.get(name.toLowerCase()); }
    }

    private record Reply(int status, String contentType, byte[] body) {}

    private final DataSet data = DataSet.shared();
    private final Routing routing = new Routing(data);
    private final ServerSocket socket;
    private final Thread acceptor = new Thread(this::acceptLoop, "diglett-server-accept");
    private final ExecutorService pool = Executors.newCachedThreadPool(task -> {
        Thread t = new Thread(task, "diglett-server-request");
        t.setDaemon(true);
        return t;
    });
    /** Issued tokens and their expiry (epoch millis). */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Map<String, StoredFile> uploads = new ConcurrentHashMap<>();
    private final List<String> requestPaths = Collections.synchronizedList(new ArrayList<>());

    private DiglettServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts a server on 127.0.0.1 (port 0 picks a free port). */
    public static DiglettServer start(int port) {
        try {
            return new DiglettServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start on port " + port, e);
        }
    }

    /** "http://127.0.0.1:PORT/", given to the SDK as both server and auth server. */
    public String baseUrl() {
        return "http://127.0.0.1:" + socket.getLocalPort() + "/";
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
        try {
            // A thread blocked in accept() keeps the listening socket open until it wakes up.
            acceptor.join(5_000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        pool.shutdownNow();
    }

    /** Requests so far whose path (double slashes collapsed) starts with the prefix, e.g. "/api/v1/lbs/route". */
    public int requestCount(String pathPrefix) {
        synchronized (requestPaths) {
            return (int) requestPaths.stream().filter(p -> p.startsWith(pathPrefix)).count();
        }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        DiglettServer server = start(port);
        System.out.println("Diglett stand-in server at " + server.baseUrl());
        System.out.println("app id:     " + APP_ID);
        System.out.println("app secret: " + APP_SECRET);
        Thread.currentThread().join(); // runs until killed
    }

    // ---- HTTP/1.1, one request per connection ----

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                if (socket.isClosed()) {
                    client.close(); // accepted while stop() was closing the socket
                    return;
                }
                pool.execute(() -> serve(client));
            } catch (IOException e) {
                // socket closed by stop()
            }
        }
    }

    private void serve(Socket client) {
        try (client) {
            client.setSoTimeout(60_000);
            InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) return;
            String[] parts = requestLine.split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            Reply reply;
            if (parts.length != 3) {
                reply = json(400, error("BAD_REQUEST", "Bad request line"));
            } else if (headers.containsKey("transfer-encoding")) {
                reply = json(411, error("LENGTH_REQUIRED", "Send the body with Content-Length"));
            } else {
                if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
                int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
                byte[] body = in.readNBytes(length);
                String target = parts[1];
                if (target.startsWith("http://") || target.startsWith("https://")) {
                    int slash = target.indexOf('/', target.indexOf("//") + 2);
                    target = slash < 0 ? "/" : target.substring(slash);
                }
                int q = target.indexOf('?');
                String path = URLDecoder.decode((q < 0 ? target : target.substring(0, q)).replaceAll("/{2,}", "/"),
                        StandardCharsets.UTF_8);
                requestPaths.add(path);
                Request request = new Request(parts[0], path, query(q < 0 ? null : target.substring(q + 1)), headers, body);
                try {
                    reply = dispatch(request);
                } catch (RuntimeException e) {
                    reply = json(500, error("INTERNAL_ERROR", String.valueOf(e)));
                }
            }
            String head = "HTTP/1.1 " + reply.status() + " " + reason(reply.status()) + "\r\n"
                    + "Content-Type: " + reply.contentType() + "\r\n"
                    + "Content-Length: " + reply.body().length + "\r\n"
                    + "Connection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(reply.body());
            out.flush();
        } catch (IOException | RuntimeException e) {
            // client went away or sent garbage; nothing more to do for this connection
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') line.write(b);
        }
        return b == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
    }

    private static String reason(int status) {
        return switch (status) {
            case 200 -> "OK";
            case 400 -> "Bad Request";
            case 401 -> "Unauthorized";
            case 404 -> "Not Found";
            case 405 -> "Method Not Allowed";
            case 411 -> "Length Required";
            default -> "Internal Server Error";
        };
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }

    // ---- endpoints ----

    private Reply dispatch(Request r) {
        String method = r.method();
        String path = r.path();
        if (path.equals("/oauth/token")) {
            return method.equals("POST") ? login(r) : json(405, error("METHOD_NOT_ALLOWED", method + " " + path));
        }
        Matcher file = FILE_PATH.matcher(path);
        // Files are fetched by image loaders with the bare URL from DiglettCache.file, so GET needs no token.
        if (file.matches() && file.group(2) != null && method.equals("GET")) return getFile(file.group(1), file.group(2));
        if (!path.startsWith("/api/v1/")) return json(404, error("NOT_FOUND", "No endpoint " + path));
        if (!authorized(r)) return json(401, error("UNAUTHORIZED", "Missing, unknown or expired access token"));

        if (file.matches() && file.group(2) == null && method.equals("POST")) return upload(r, file.group(1));
        if (method.equals("GET")) {
            String buildingId = r.query().get("buildingId");
            return switch (path) {
                case "/api/v1/project/me" -> json(200, data.project());
                case "/api/v1/building/all" -> json(200, data.buildings());
                case "/api/v1/floor-plan/all" -> json(200, data.floorPlans(buildingId));
                case "/api/v1/node/allInBuilding" -> buildingId == null
                        ? json(400, error("BAD_REQUEST", "buildingId is required"))
                        : json(200, data.nodesInBuilding(buildingId));
                case "/api/v1/node/entity/all" -> json(200, data.entityNodes());
                case "/api/v1/path/allInBuilding" -> buildingId == null
                        ? json(400, error("BAD_REQUEST", "buildingId is required"))
                        : json(200, data.pathsInBuilding(buildingId));
                case "/api/v1/path/types" -> json(200, data.pathTypes());
                case "/api/v1/reaction/all" -> json(200, data.reactions());
                case "/api/v1/category/all" -> json(200, data.categories());
                case "/api/v1/miscellaneous/all" -> json(200, data.miscellaneous());
                default -> json(404, error("NOT_FOUND", "No endpoint " + path));
            };
        }
        if (method.equals("POST") && path.equals("/api/v1/lbs/route")) {
            JsonNode body = jsonBody(r);
            if (body == null || !body.path("fromNodeNumber").isInt() || !body.path("toNodeNumber").isInt()) {
                return json(400, error("BAD_REQUEST", "fromNodeNumber and toNodeNumber are required"));
            }
            int from = body.path("fromNodeNumber").asInt();
            int to = body.path("toNodeNumber").asInt();
            ObjectNode route = routing.route(from, to, ints(body.path("allowedPathTypes")));
            return route == null
                    ? json(404, error("ROUTE_NOT_FOUND", "No route from node " + from + " to node " + to))
                    : json(200, route);
        }
        if (method.equals("POST") && path.equals("/api/v1/lbs/multiRoutes")) {
            JsonNode body = jsonBody(r);
            if (body == null || !body.path("fromNodeNumber").isInt()) {
                return json(400, error("BAD_REQUEST", "fromNodeNumber is required"));
            }
            List<Integer> targets = new ArrayList<>();
            for (JsonNode n : body.path("toNodeNumbers")) targets.add(n.asInt());
            return json(200, routing.multipleRoutes(body.path("fromNodeNumber").asInt(), targets,
                    ints(body.path("allowedPathTypes"))));
        }
        return json(404, error("NOT_FOUND", "No endpoint " + method + " " + path));
    }

    private Reply login(Request r) {
        Map<String, String> form = query(new String(r.body(), StandardCharsets.UTF_8));
        if (!data.clientId.equals(form.get("client_id")) || !data.clientSecret.equals(form.get("client_secret"))) {
            return json(401, oauthError("invalid_client", "Bad client credentials"));
        }
        if (!data.grantType.equals(form.get("grant_type"))) {
            return json(400, oauthError("unsupported_grant_type", "Unsupported grant type: " + form.get("grant_type")));
        }
        if (!data.appId.equals(form.get("username")) || !data.appSecret.equals(form.get("password"))) {
            return json(401, oauthError("invalid_grant", "Bad credentials"));
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, System.currentTimeMillis() + data.tokenLifetimeSeconds * 1000);
        return json(200, DataSet.JSON.createObjectNode()
                .put("access_token", token)
                .put("token_type", TOKEN_TYPE)
                .put("expires_in", data.tokenLifetimeSeconds)
                .put("scope", form.getOrDefault("scope", ""))
                .put("tenantId", data.tenantId));
    }

    private boolean authorized(Request r) {
        String header = r.header("Authorization");
        if (header == null) return false;
        String[] parts = header.trim().split("\\s+", 2);
        if (parts.length != 2 || !parts[0].equalsIgnoreCase(TOKEN_TYPE)) return false;
        Long expiry = tokens.get(parts[1]);
        return expiry != null && expiry > System.currentTimeMillis();
    }

    /** Stores the first part of a multipart/form-data body in memory and answers its new id. */
    private Reply upload(Request r, String tenantId) {
        if (!tenantId.equals(data.tenantId)) return json(404, error("NOT_FOUND", "Unknown tenant " + tenantId));
        String contentType = r.header("Content-Type");
        Matcher m = contentType == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (m == null || !contentType.startsWith("multipart/") || !m.find()) {
            return json(400, error("BAD_REQUEST", "Expected a multipart/form-data body"));
        }
        byte[] body = r.body();
        int first = indexOf(body, ascii("--" + m.group(1)), 0);
        int headersStart = first < 0 ? -1 : indexOf(body, ascii("\r\n"), first) + 2;
        int headersEnd = headersStart < 2 ? -1 : indexOf(body, ascii("\r\n\r\n"), headersStart);
        int contentEnd = headersEnd < 0 ? -1 : indexOf(body, ascii("\r\n--" + m.group(1)), headersEnd + 4);
        if (contentEnd < 0) return json(400, error("BAD_REQUEST", "Malformed multipart body"));
        String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
        byte[] content = Arrays.copyOfRange(body, headersEnd + 4, contentEnd);

        String partType = null;
        String filename = null;
        for (String line : headers.split("\r\n")) {
            String lower = line.toLowerCase();
            if (lower.startsWith("content-type:")) partType = line.substring(13).trim();
            Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(line);
            if (lower.startsWith("content-disposition:") && fn.find()) filename = fn.group(1);
        }
        // The SDK labels the part itself "multipart/form-data", so the type is then guessed from the name or bytes.
        String type = partType != null && !partType.startsWith("multipart/") ? partType : null;
        if (type == null && filename != null) type = URLConnection.guessContentTypeFromName(filename);
        if (type == null) {
            try {
                type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(content));
            } catch (IOException e) {
                type = null;
            }
        }
        if (type == null) type = "application/octet-stream";

        String id = UUID.randomUUID().toString().replace("-", "");
        uploads.put(id, new StoredFile(content, type));
        return json(200, DataSet.JSON.createObjectNode().put("id", id));
    }

    private Reply getFile(String tenantId, String fileId) {
        StoredFile stored = uploads.get(fileId);
        if (stored == null && data.files.containsKey(fileId)) stored = new StoredFile(data.files.get(fileId), "image/png");
        if (!tenantId.equals(data.tenantId) || stored == null) {
            return json(404, error("NOT_FOUND", "No file " + fileId + " for tenant " + tenantId));
        }
        return new Reply(200, stored.contentType(), stored.bytes());
    }

    // ---- helpers ----

    private static JsonNode jsonBody(Request r) {
        try {
            JsonNode node = DataSet.JSON.readTree(r.body());
            return node == null || node.isMissingNode() ? null : node;
        } catch (IOException e) {
            return null;
        }
    }

    private static Set<Integer> ints(JsonNode array) {
        Set<Integer> out = new LinkedHashSet<>();
        for (JsonNode n : array) out.add(n.asInt());
        return out;
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static ObjectNode error(String code, String message) {
        return DataSet.JSON.createObjectNode().put("code", code).put("message", message);
    }

    private static ObjectNode oauthError(String error, String description) {
        return DataSet.JSON.createObjectNode().put("error", error).put("error_description", description);
    }

    private static Reply json(int status, JsonNode body) {
        try {
            return new Reply(status, "application/json;charset=UTF-8", DataSet.JSON.writeValueAsBytes(body));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
