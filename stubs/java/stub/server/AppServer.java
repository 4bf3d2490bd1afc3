/*
 * Stands in for the app's own server (which this repository lacks): a small working replacement
 * started in-process on 127.0.0.1 at the port of the URL in system property "ptdx.url". It serves
 * POST /mobile/<act>/<method>/ with the client's protocol (form fields AES/ECB/PKCS5 + Base64 with
 * the server key, file parts raw; the reply AES + Base64 of {"data": ...} or {"error": "..."}),
 * keeps its data in memory (Store) and serves uploaded files under GET /files/<name>.
 * Settings: server.properties on the class path.
 */
package stub.server;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class AppServer {

    static final Store STORE = new Store();
    static final Properties SETTINGS = new Properties();
    static String base;
    static Path fileDir;
    private static HttpServer server;

    private AppServer() {
    }

    /** Starts the server once (later calls do nothing). */
    public static synchronized void start() {
        if (server != null) return;
        try (InputStream in = AppServer.class.getResourceAsStream("/server.properties")) {
            SETTINGS.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            String url = System.getProperty("ptdx.url", SETTINGS.getProperty("url"));
            base = url.endsWith("/") ? url : url + "/";
            int port = URI.create(base).getPort();
            fileDir = Files.createTempDirectory("ptdx-server");
            Files.write(fileDir.resolve("app.apk"), SETTINGS.getProperty("apk_bytes").getBytes(StandardCharsets.UTF_8));
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port == -1 ? 80 : port), 0);
            s.createContext("/mobile/", AppServer::api);
            s.createContext("/files/", AppServer::file);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "ptdx-server");
                t.setDaemon(true);
                return t;
            }));
            // Started from a daemon thread so its dispatcher thread is a daemon too and never keeps the JVM alive.
            Thread starter = new Thread(s::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
            log("listening on " + base);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("app server stand-in failed to start", e);
        }
    }

    /** The last captcha code sent to this mobile (null if none). */
    public static String captcha(String mobile) {
        synchronized (STORE) {
            Store.Captcha c = STORE.captchas.get(mobile);
            return c == null ? null : c.code;
        }
    }

    /** For tests: sets one config row of base/getConfig (e.g. "android_app_version"); null restores the settings file's value. */
    public static void setConfig(String name, String value) {
        start();
        if (value != null) {
            SETTINGS.setProperty("config." + name, value);
            return;
        }
        try (InputStream in = AppServer.class.getResourceAsStream("/server.properties")) {
            Properties file = new Properties();
            file.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            SETTINGS.setProperty("config." + name, file.getProperty("config." + name));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void log(String message) {
        System.out.println("[app server] " + message);
    }

    /** Keeps an uploaded file and returns the URL it is served at. */
    static String keep(Store.Upload upload) {
        String name = upload.name == null ? "" : upload.name;
        int dot = name.lastIndexOf('.');
        String stored = UUID.randomUUID().toString().replace("-", "") + (dot >= 0 ? name.substring(dot) : "");
        try {
            Files.write(fileDir.resolve(stored), upload.bytes);
        } catch (IOException e) {
            throw new Store.Fail("文件保存失败");
        }
        return base + "files/" + stored;
    }

    private static void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        Path path = fileDir.resolve(name).normalize();
        if (name.isEmpty() || !path.startsWith(fileDir) || !Files.isRegularFile(path)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String type = URLConnection.guessContentTypeFromName(name);
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        send(exchange, Files.readAllBytes(path));
    }

    private static void api(HttpExchange exchange) throws IOException {
        JsonObject envelope = new JsonObject();
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.substring("/mobile/".length()).split("/");
        Store.Call call = new Store.Call();
        try {
            if (parts.length < 2) throw new Store.Fail("接口不存在");
            call.method = parts[1];
            readBody(exchange, call);
            Object data;
            synchronized (STORE) {
                if (!parts[0].equals("base")) {
                    String mobile = STORE.tokens.get(call.p("token"));
                    call.me = mobile == null ? null : STORE.members.get(mobile);
                    if (call.me == null) throw new Store.Fail("令牌无效，请重新登录");
                }
                data = route(parts[0], call);
            }
            if (data instanceof JsonElement) envelope.add("data", (JsonElement) data);
            else envelope.addProperty("data", String.valueOf(data));
        } catch (Store.Fail fail) {
            envelope = new JsonObject();
            envelope.addProperty("error", fail.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            envelope = new JsonObject();
            envelope.addProperty("error", "服务器错误：" + e);
        }
        for (Runnable runnable : call.after) {
            try {
                runnable.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        String json = new GsonBuilder().disableHtmlEscaping().create().toJson(envelope);
        log(path + " " + call.fields.keySet() + " -> " + (json.length() > 300 ? json.substring(0, 300) + "…" : json));
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        send(exchange, encrypt(json).getBytes(StandardCharsets.UTF_8));
    }

    private static Object route(String act, Store.Call call) {
        switch (act) {
            case "base":
                return BaseAct.handle(call);
            case "member":
                return MemberAct.handle(call);
            case "friend":
                return FriendAct.handle(call);
            case "group":
                return GroupAct.handle(call);
            case "dynamic":
                return DynamicAct.handle(call);
            case "memberFavorite":
                return FavoriteAct.handle(call);
            case "memberFace":
                return FaceAct.handle(call);
            case "nearby":
                return NearbyAct.handle(call);
            default:
                throw new Store.Fail("接口不存在：" + act);
        }
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- request body: urlencoded or multipart, String values encrypted ----

    private static void readBody(HttpExchange exchange, Store.Call call) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/")) {
            readMultipart(body, boundary(type), call);
            return;
        }
        String text = new String(body, StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) text = query + "&" + text;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            call.fields.put(key, decrypt(value));
        }
    }

    private static String boundary(String contentType) {
        for (String piece : contentType.split(";")) {
            piece = piece.trim();
            if (piece.toLowerCase().startsWith("boundary=")) {
                String b = piece.substring("boundary=".length());
                return b.startsWith("\"") ? b.substring(1, b.length() - 1) : b;
            }
        }
        throw new Store.Fail("multipart 缺少 boundary");
    }

    private static void readMultipart(byte[] body, String boundary, Store.Call call) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int end = next - 2; // CRLF before the next delimiter
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd > 0 && headerEnd < end) {
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                String name = headerParam(headers, "name");
                String filename = headerParam(headers, "filename");
                byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, end));
                if (name != null && filename != null) {
                    Store.Upload upload = new Store.Upload();
                    upload.name = filename;
                    upload.bytes = content;
                    call.files.put(name, upload);
                } else if (name != null) {
                    call.fields.put(name, decrypt(new String(content, StandardCharsets.UTF_8)));
                }
            }
            at = next;
        }
    }

    private static String headerParam(String headers, String param) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition")) continue;
            for (String piece : line.split(";")) {
                piece = piece.trim();
                if (piece.startsWith(param + "=")) {
                    String value = piece.substring(param.length() + 1);
                    return value.startsWith("\"") ? value.substring(1, value.length() - 1) : value;
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---- AES/ECB/PKCS5Padding with the server key, Base64 with line breaks ----

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(SETTINGS.getProperty("server_key").getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher;
    }

    /** Decrypts one field; an empty value stays empty (the client sends "" unencrypted). */
    static String decrypt(String value) {
        if (value.isEmpty()) return "";
        try {
            byte[] raw = Base64.getMimeDecoder().decode(value.replaceAll("\\s", ""));
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(raw), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return value;
        }
    }

    static String encrypt(String text) {
        try {
            byte[] raw = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getMimeEncoder(76, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(raw) + "\n";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
