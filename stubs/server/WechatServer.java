/*
 * Stand-in for WeChat's sign-in endpoints (https://api.weixin.qq.com), which a run cannot reach.
 * It answers the two calls of wxapi/WXEntryActivity: sns/oauth2/access_token gives an access
 * token and an openid for a code (the code names the WeChat user here), and sns/userinfo gives
 * that user's profile for a token it issued. It serves HTTPS with the key pair the build makes in
 * target/wechat-stub; a run reaches it by mapping api.weixin.qq.com to 127.0.0.1 in the file named
 * by -Djdk.net.hosts.file and trusting target/wechat-stub/truststore.p12 (see README). Start it in
 * its own JVM:
 *   java stubs/server/WechatServer.java 443 target/wechat-stub/server.p12 changeit
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WechatServer {
    private final Map<String, String> openIdsByToken = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        char[] password = args[2].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        WechatServer wechat = new WechatServer();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/sns/oauth2/access_token", exchange -> wechat.accessToken(exchange));
        https.createContext("/sns/userinfo", exchange -> wechat.userInfo(exchange));
        https.start();
        System.out.println("wechat stand-in on https://127.0.0.1:" + port);
    }

    /**
     * Ignores appid, secret and grant_type, and accepts the same code any number of times, while
     * WeChat checks the app's credentials and takes each code only once.
     */
    private void accessToken(HttpExchange exchange) throws java.io.IOException {
        String code = query(exchange).getOrDefault("code", "");
        if (code.isEmpty()) {
            send(exchange, "{\"errcode\":40029,\"errmsg\":\"invalid code\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        String openId = "wx_" + code;
        // Tokens stay in this map for as long as the process runs, so they never expire here
        // despite the advertised expires_in of 7200 seconds, unlike WeChat, which rejects them
        // after that.
        openIdsByToken.put(token, openId);
        send(exchange, "{\"access_token\":\"" + token + "\",\"expires_in\":7200,\"openid\":\"" + openId
                + "\",\"scope\":\"snsapi_userinfo\",\"unionid\":\"union_" + code + "\"}");
    }

    private void userInfo(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> query = query(exchange);
        String openId = openIdsByToken.get(query.getOrDefault("access_token", ""));
        if (openId == null || !openId.equals(query.get("openid"))) {
            send(exchange, "{\"errcode\":40001,\"errmsg\":\"invalid access_token\"}");
            return;
        }
        send(exchange, "{\"openid\":\"" + openId + "\",\"nickname\":\"微信用户" + openId.substring(3)
                + "\",\"headimgurl\":\"\",\"unionid\":\"union_" + openId.substring(3) + "\"}");
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, String json) throws java.io.IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
