/*
 * Stand-in for the app's own server, which api/ApiRequest posts JSON to at
 * <api_base_url><path> (http://<host>/randtone/api/<path>). It runs on loopback only and keeps its
 * users, payment records, online parameters and releases in memory. Start it with
 *   mvn -q exec:java -Dexec.mainClass=server.ApiServer -Dexec.args="8081 7"
 * (port, trial days) and point the app's setting "api_base_url" at the address it prints.
 *
 * A user's status is computed from what the server holds: "0" while the trial (set when the user is
 * created) lasts, "-1" past it, "1" while a payment record covers today ("9999" as expiredAt for
 * lifelong). Payment records are written only by recordPayment, which no request reaches.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServer {
    private static final String LIFELONG = "9999";

    private final HttpServer http;
    private final int trialDays;
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, String> onlineParams = new ConcurrentHashMap<>();
    private volatile Release latest;

    private static class User {
        String token = UUID.randomUUID().toString();
        LocalDate trialEnd;
        LocalDate paidUntil;
        boolean lifelong;
    }

    private static class Release {
        int versionCode;
        String log;
        boolean force;
        byte[] file;
    }

    public ApiServer(int port, int trialDays) throws IOException {
        this.trialDays = trialDays;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/randtone/api/", this::handleApi);
        http.createContext("/randtone/download/", this::handleDownload);
        onlineParams.put("wechat_text", "百变铃声公众号");
        onlineParams.put("trpay", "1");
        onlineParams.put("support_us", "1");
        onlineParams.put("app_main_page", "https://apps.example/randtone");
        onlineParams.put("pay_tips", "开通会员后可无限制使用铃声随机功能，如有问题请<b>联系我们</b>");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        int trialDays = args.length > 1 ? Integer.parseInt(args[1]) : 7;
        ApiServer server = new ApiServer(port, trialDays);
        server.start();
        System.out.println("api_base_url=" + server.baseUrl());
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/randtone/api/";
    }

    /** A payment received by the server's own side: days of VIP, or 9999 for lifelong. */
    public void recordPayment(String openId, int days) {
        User user = users.get(openId);
        if (String.valueOf(days).equals(LIFELONG)) {
            user.lifelong = true;
            return;
        }
        LocalDate from = user.paidUntil != null && user.paidUntil.isAfter(LocalDate.now()) ? user.paidUntil : LocalDate.now();
        user.paidUntil = from.plusDays(days);
    }

    public void publishRelease(int versionCode, String log, boolean force, byte[] file) {
        Release release = new Release();
        release.versionCode = versionCode;
        release.log = log;
        release.force = force;
        release.file = file;
        latest = release;
    }

    private void handleApi(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/randtone/api/".length());
        JsonObject request;
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            request = new Gson().fromJson(reader, JsonObject.class);
        }
        if (request == null) {
            request = new JsonObject();
        }
        JsonObject reply;
        switch (path) {
            case "createOrGetUser":
                reply = createOrGetUser(text(request, "openId"), text(request, "accessToken"));
                break;
            case "getUserInfo":
            case "": // the pay-status check of the main screen
                reply = userStatus(text(request, "openId"), text(request, "token"));
                break;
            case "getOnlineParams":
                reply = success(new Gson().toJsonTree(onlineParams).getAsJsonObject());
                break;
            case "upgrade":
                reply = upgrade(exchange, text(request, "versionCode"));
                break;
            default:
                reply = failure("404", "unknown request");
        }
        send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private JsonObject createOrGetUser(String openId, String accessToken) {
        if (openId.isEmpty() || accessToken.isEmpty()) {
            return failure("1001", "openId and accessToken are required");
        }
        User user = users.computeIfAbsent(openId, id -> {
            User created = new User();
            created.trialEnd = LocalDate.now().plusDays(trialDays);
            return created;
        });
        JsonObject message = status(user);
        message.addProperty("token", user.token);
        return success(message);
    }

    private JsonObject userStatus(String openId, String token) {
        User user = users.get(openId);
        if (user == null) {
            return failure("1002", "unknown user");
        }
        if (!user.token.equals(token)) {
            return failure("1003", "invalid token");
        }
        return success(status(user));
    }

    private JsonObject upgrade(HttpExchange exchange, String versionCode) {
        Release release = latest;
        int current;
        try {
            current = Integer.parseInt(versionCode);
        } catch (NumberFormatException e) {
            return failure("1004", "invalid versionCode");
        }
        if (release == null || release.versionCode <= current) {
            return failure("1005", "no newer version");
        }
        JsonObject message = new JsonObject();
        message.addProperty("upgradeLog", release.log);
        message.addProperty("upgradeUrl", "http://127.0.0.1:" + http.getAddress().getPort()
                + "/randtone/download/randtone_" + release.versionCode + ".apk");
        message.addProperty("upgradeForces", release.force);
        message.addProperty("versionCode", String.valueOf(release.versionCode));
        return success(message);
    }

    private void handleDownload(HttpExchange exchange) throws IOException {
        Release release = latest;
        String name = exchange.getRequestURI().getPath().substring("/randtone/download/".length());
        if (release == null || !name.equals("randtone_" + release.versionCode + ".apk")) {
            send(exchange, 404, new byte[0], "text/plain");
            return;
        }
        send(exchange, 200, release.file, "application/vnd.android.package-archive");
    }

    private JsonObject status(User user) {
        LocalDate today = LocalDate.now();
        String expiredAt;
        String expireStatus;
        if (user.lifelong) {
            expiredAt = LIFELONG;
            expireStatus = "1";
        } else if (user.paidUntil != null && !today.isAfter(user.paidUntil)) {
            expiredAt = user.paidUntil.toString();
            expireStatus = "1";
        } else if (!today.isAfter(user.trialEnd)) {
            expiredAt = user.trialEnd.toString();
            expireStatus = "0";
        } else {
            expiredAt = (user.paidUntil != null && user.paidUntil.isAfter(user.trialEnd) ? user.paidUntil : user.trialEnd).toString();
            expireStatus = "-1";
        }
        JsonObject message = new JsonObject();
        message.addProperty("expiredAt", expiredAt);
        message.addProperty("expireStatus", expireStatus);
        return message;
    }

    private static String text(JsonObject request, String key) {
        return request.has(key) && !request.get(key).isJsonNull() ? request.get(key).getAsString() : "";
    }

    private static JsonObject success(JsonObject message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.add("message", message);
        return reply;
    }

    private static JsonObject failure(String code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", false);
        reply.addProperty("code", code);
        reply.addProperty("message", message);
        return reply;
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
