/*
 * Stand-in for the identity server (https://rz.weijing.gov.cn/v2/api/...), which cannot be had
 * here. A small HTTP server on 127.0.0.1 (ephemeral port) that answers the endpoints AuthRequests
 * posts to, computing each reply from the request; its licence endpoint always refuses. client()
 * is the setting that points the SDK at it: hand it to OkHttpUtils.initClient.
 */
package cn.zaltalor.stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class IdentityServer {
    public static final String HOST = "rz.weijing.gov.cn";
    /** Reply codes of this server besides 0 (passed). */
    public static final int BAD_REQUEST = 4001;
    public static final int UNKNOWN_TOKEN = 4002;
    public static final int LICENSE_REFUSED = 4003;
    public static final int NOT_PASSED = 5001;

    private final HttpServer server;
    /** Applications by cert token: the auth mode each was opened for. */
    private final Map<String, Integer> applications = new ConcurrentHashMap<>();

    public IdentityServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v2/api/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * A client that sends the identity host's requests to this server, by plain HTTP.
     */
    public OkHttpClient client() {
        final int port = port();
        return new OkHttpClient.Builder().addInterceptor(chain -> {
            Request request = chain.request();
            if (HOST.equals(request.url().host())) {
                // Only the scheme, host and port are rewritten, so handle still gets the /v2/api/
                // endpoint path the SDK posted to, but over plain HTTP on loopback instead of the
                // identity host's HTTPS.
                HttpUrl url = request.url().newBuilder().scheme("http").host("127.0.0.1").port(port).build();
                request = request.newBuilder().url(url).build();
            }
            return chain.proceed(request);
        }).build();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring("/v2/api/".length());
        JsonObject reply;
        int status = 200;
        try {
            JsonObject request = JsonParser.parseString(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            reply = answer(endpoint, request);
        } catch (RuntimeException e) {
            reply = result(BAD_REQUEST, "请求格式错误");
        }
        if (reply == null) {
            status = 404;
            reply = result(BAD_REQUEST, "未知接口: " + endpoint);
        }
        byte[] body = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject answer(String endpoint, JsonObject request) {
        switch (endpoint) {
            case "idauthappl":
            case "niaidauthappl":
                return apply(request, endpoint.startsWith("nia"));
            case "getlicense":
                return result(LICENSE_REFUSED, "应用未获授权: " + str(request, "appId"));
            case "idauthdata":
            case "idauthbadge":
                return check(request, true);
            case "niaidauthdata":
                return check(request, false);
            case "idactivelive":
                return liveness(request);
            default:
                return null;
        }
    }

    /** An application needs a cert token and its signature; it is remembered by token. */
    private JsonObject apply(JsonObject request, boolean nia) {
        String token = str(obj(request, "authorizInfo"), "certToken");
        String signature = str(obj(request, "authorizInfo"), "certTokenSignature");
        if (token.isEmpty() || signature.isEmpty() || str(obj(request, "sdkVerifInfo"), "appId").isEmpty()) {
            return result(BAD_REQUEST, "缺少 certToken、签名或应用标识");
        }
        int mode = obj(request, "authData").has("authMode") ? obj(request, "authData").get("authMode").getAsInt() : 0;
        applications.put(token, mode);
        JsonObject reply = result(0, "成功");
        JsonObject authorizInfo = new JsonObject();
        authorizInfo.addProperty("certToken", token);
        reply.add("authorizInfo", authorizInfo);
        JsonObject authData = new JsonObject();
        authData.addProperty(nia ? "authMode" : "mode", mode);
        reply.add("authData", authData);
        return reply;
    }

    /**
     * One '0' (passed) or '1' per check in resStr. With identity data: the real-name check (a name
     * and a valid 18-digit resident ID), then the portrait, then the card's own image if sent.
     * Without (NIA): whether the token's application was opened for an NIA mode, then the portrait
     * if sent.
     */
    private JsonObject check(JsonObject request, boolean withIdInfo) {
        String token = str(obj(request, "authorizInfo"), "certToken");
        if (!applications.containsKey(token)) {
            return result(UNKNOWN_TOKEN, "certToken 无效或未申请");
        }
        JsonObject authData = obj(request, "authData");
        StringBuilder resStr = new StringBuilder();
        if (withIdInfo) {
            JsonObject idInfo = obj(authData, "idInfo");
            resStr.append(!str(idInfo, "fullName").isEmpty() && isResidentId(str(idInfo, "idNum")) ? '0' : '1');
            resStr.append(isImage(str(authData, "portrait")) ? '0' : '1');
            if (authData.has("readImg")) {
                resStr.append(isImage(str(authData, "readImg")) ? '0' : '1');
            }
        } else {
            resStr.append(isNiaMode(applications.get(token)) ? '0' : '1');
            if (authData.has("portrait")) {
                resStr.append(isImage(str(authData, "portrait")) ? '0' : '1');
            }
        }
        boolean passed = resStr.indexOf("1") < 0;
        JsonObject reply = passed ? result(0, "认证通过") : result(NOT_PASSED, "认证未通过");
        reply.addProperty("resStr", resStr.toString());
        return reply;
    }

    private JsonObject liveness(JsonObject request) {
        if (!applications.containsKey(str(obj(request, "authorizInfo"), "certToken"))) {
            return result(UNKNOWN_TOKEN, "certToken 无效或未申请");
        }
        return isImage(str(obj(request, "authData"), "portrait")) ? result(0, "活体检测通过") : result(NOT_PASSED, "活体检测未通过");
    }

    private static boolean isNiaMode(int mode) {
        return mode == 144 || mode == 146 || mode == 160 || mode == 162 || mode == 192 || mode == 194;
    }

    /** 18 characters: 17 digits and the GB 11643 check character. */
    private static boolean isResidentId(String id) {
        if (id.length() != 18 || !id.substring(0, 17).chars().allMatch(Character::isDigit)) {
            return false;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * weights[i];
        }
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
    }

    private static boolean isImage(String base64) {
        try {
            return !base64.isEmpty() && ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64))) != null;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    private static JsonObject result(int code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("retCode", code);
        reply.addProperty("retMessage", message);
        return reply;
    }

    private static JsonObject obj(JsonObject parent, String name) {
        JsonElement e = parent == null ? null : parent.get(name);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static String str(JsonObject parent, String name) {
        JsonElement e = parent.get(name);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }
}
