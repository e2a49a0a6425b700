/*
 * Stand-in for the SDK's cloud and upload server, which cannot be reached from here: a small
 * working replacement written from the SDK's request classes, JDK only, listening on 127.0.0.1.
 * Users, tokens, profiles and paired devices are kept while it runs; uploaded bytes are kept in a
 * folder, one sub-folder per device id.
 *
 * Paths under /api/v1/: POST login, POST profile (register), GET profile, POST profile/save,
 * POST restore, GET or POST pair, POST data/gero. Every answer is {"data":{...}} or
 * {"error":{"error_code":N,"error_message":"..."}}, gzipped when the client accepts it. Codes:
 * 10 wrong email or password, 14 email already registered, 15 email not registered,
 * 16 unknown or missing access token, 17 missing parameter, 404 unknown path.
 *
 * Run by itself: java -cp target/classes cloudserver.CloudServer PORT UPLOAD_DIR
 */
package cloudserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

public final class CloudServer {
    public static final String API = "/api/v1/";
    private static final List<String> PROFILE_FIELDS = Arrays.asList("first_name", "date_of_birth",
            "gender", "weight", "height", "weight_unit", "height_unit");
    private static final List<String> NUMBER_FIELDS = Arrays.asList("weight", "height");

    private final HttpServer server;
    private final File uploadDir;
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Map<String, String>> profiles = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Set<String>> devices = new HashMap<>();

    /**
     * Starts listening at once; port 0 takes any free port.
     */
    public CloudServer(int port, File uploadDir) throws IOException {
        this.uploadDir = uploadDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(API, this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        CloudServer server = new CloudServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("cloud server at " + server.getUrl());
    }

    /**
     * The url to give AppEnvironment.setCloudUrl and setUploadUrl.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + API;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The devices paired with the user of this email.
     */
    public synchronized Set<String> getDevices(String email) {
        return devices.getOrDefault(email, new HashSet<>());
    }

    public synchronized Map<String, String> getProfile(String email) {
        return profiles.get(email);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath().substring(API.length());
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String answer;
        try {
            answer = "{\"data\":" + answer(exchange.getRequestMethod(), path, query, body) + "}";
        } catch (Failure failure) {
            answer = "{\"error\":{\"error_code\":" + failure.code + ",\"error_message\":" + quote(failure.getMessage()) + "}}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        String accepted = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accepted != null && accepted.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                out.write(bytes);
            }
            bytes = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String method, String path, Map<String, String> query, byte[] body) throws IOException {
        boolean post = "POST".equals(method);
        if (post && path.equals("data/gero")) {
            user(query);
            File deviceDir = new File(uploadDir, required(query, "device_id"));
            deviceDir.mkdirs();
            Files.write(new File(deviceDir, (deviceDir.list().length + 1) + ".bin").toPath(), body);
            return "{}";
        }
        Map<String, String> form = post ? parse(new String(body, StandardCharsets.UTF_8)) : new HashMap<>();
        switch (path) {
            case "login": {
                String email = required(form, "email");
                if (!required(form, "password").equals(passwords.get(email))) {
                    throw new Failure(10, "wrong email or password");
                }
                return token(email);
            }
            case "profile": {
                if (!post) {
                    String email = user(query);
                    StringBuilder sb = new StringBuilder("{\"email\":").append(quote(email));
                    for (Map.Entry<String, String> field : profiles.get(email).entrySet()) {
                        sb.append(',').append(quote(field.getKey())).append(':').append(NUMBER_FIELDS.contains(field.getKey())
                                ? field.getValue() : quote(field.getValue()));
                    }
                    return sb.append('}').toString();
                }
                String email = required(form, "email");
                if (passwords.containsKey(email)) {
                    throw new Failure(14, "email already registered");
                }
                passwords.put(email, required(form, "password"));
                profiles.put(email, new LinkedHashMap<>());
                saveProfile(email, form);
                return token(email);
            }
            case "profile/save":
                saveProfile(user(query), form);
                return "{}";
            case "restore":
                if (!passwords.containsKey(required(form, "email"))) {
                    throw new Failure(15, "email not registered");
                }
                return "{}";
            case "pair": {
                String email = user(query);
                String device = post ? required(form, "device_id") : required(query, "device_id");
                devices.computeIfAbsent(email, key -> new HashSet<>()).add(device);
                return "{}";
            }
            default:
                throw new Failure(404, "unknown path " + path);
        }
    }

    private void saveProfile(String email, Map<String, String> form) {
        for (String field : PROFILE_FIELDS) {
            if (form.containsKey(field)) {
                profiles.get(email).put(field, form.get(field));
            }
        }
    }

    private String token(String email) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, email);
        return "{\"access_token\":" + quote(token) + "}";
    }

    private String user(Map<String, String> query) {
        String email = tokens.get(query.get("access_token"));
        if (email == null) {
            throw new Failure(16, "unknown or missing access token");
        }
        return email;
    }

    private static String required(Map<String, String> params, String name) {
        String value = params.get(name);
        if (value == null || value.isEmpty()) {
            throw new Failure(17, "missing " + name);
        }
        return value;
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String quote(String text) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : text.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                sb.append('\\').append(ch);
            } else if (ch < 0x20) {
                sb.append(String.format("\\u%04x", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.append('"').toString();
    }

    private static final class Failure extends RuntimeException {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
