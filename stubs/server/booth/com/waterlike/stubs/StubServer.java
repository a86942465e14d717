// Stand-in for the app's own server (POST serverMethod_native.php: getAppData, login, wxLogin) and for
// WeChat's OAuth code exchange (GET sns/oauth2/access_token), neither of which can be had here.
// An in-process HTTP server on 127.0.0.1 (HTTPS with a key store from stubs/), for tests and the start command.
package booth.com.waterlike.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {
    public static class User {
        final String mobile, password, openId, unionId;
        final String id;
        public final JSONArray pkgs = new JSONArray();

        User(String id, String mobile, String password, String openId, String unionId) {
            this.id = id;
            this.mobile = mobile;
            this.password = password;
            this.openId = openId;
            this.unionId = unionId;
        }
    }

    // what getAppData hands out; a test may add bds and qqgrp
    public final JSONObject appData = new JSONObject();
    // method and Cookie header of every request, in order
    public final List<String> methods = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> cookies = Collections.synchronizedList(new ArrayList<String>());

    private final List<User> users = Collections.synchronizedList(new ArrayList<User>());
    private final Map<String, String[]> codes = Collections.synchronizedMap(new HashMap<String, String[]>());
    private final HttpServer server;
    private final String scheme;

    // keyStore: null for http, else a PKCS12 file (password "changeit") for https
    public StubServer(String keyStore) throws Exception {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
        if (keyStore == null) {
            server = HttpServer.create(address, 0);
            scheme = "http";
        } else {
            KeyStore store = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(keyStore);
            store.load(in, "changeit".toCharArray());
            in.close();
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, "changeit".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            server = https;
            scheme = "https";
        }
        appData.put("apd", "wx" + Long.toHexString(System.nanoTime()))
                .put("aps", UUID.randomUUID().toString())
                .put("csk", "SERVERID=").put("cpk", "PHPSESSID=")
                .put("se", 30 * 60 * 1000L)
                .put("amp", "main.php").put("arpp", "retrievePasswd.php")
                .put("sap", "booth.com.waterlike.plugin");
        server.createContext("/serverMethod_native.php", this::serveMethod);
        server.createContext("/sns/oauth2/access_token", this::serveOAuth);
        server.start();
    }

    public String url() {
        return scheme + "://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public User addUser(String mobile, String password, String openId, String unionId) {
        User user = new User(String.valueOf(10000 + users.size()), mobile, password, openId, unionId);
        users.add(user);
        return user;
    }

    // the code that WeChat would hand the app after the WeChat user with these ids allowed the login
    public String issueCode(String openId, String unionId) {
        String code = UUID.randomUUID().toString().replace("-", "");
        codes.put(code, new String[] { openId, unionId });
        return code;
    }

    private static Map<String, String> form(String text) throws Exception {
        Map<String, String> values = new HashMap<String, String>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return values;
    }

    private void serveMethod(HttpExchange exchange) {
        try {
            Map<String, String> fields = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String method = String.valueOf(fields.get("method"));
            JSONObject params = new JSONObject(fields.containsKey("params") ? fields.get("params") : "{}");
            methods.add(method);
            cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));

            JSONObject data;
            if (method.equals("getAppData")) {
                data = appData;
            } else if (method.equals("login") || method.equals("wxLogin")) {
                data = login(exchange, method, params);
            } else {
                data = new JSONObject().put("error", "未知的接口").put("comment", method);
            }
            reply(exchange, new JSONObject().put("data", data.toString()));
        } catch (Exception e) {
            e.printStackTrace();
            exchange.close();
        }
    }

    private JSONObject login(HttpExchange exchange, String method, JSONObject params) throws Exception {
        boolean byWx = method.equals("wxLogin");
        String key = byWx ? params.optString("openid", null) : params.optString("mobile", null);
        String secret = byWx ? params.optString("unionid", null) : params.optString("pass", null);
        if (key == null || secret == null || (byWx && params.optInt("actionlogin") != 1))
            return new JSONObject().put("error", "参数错误");

        synchronized (users) {
            for (User user : users) {
                boolean match = byWx ? key.equals(user.openId) && secret.equals(user.unionId)
                        : key.equals(user.mobile) && secret.equals(user.password);
                if (match) {
                    String session = UUID.randomUUID().toString().replace("-", "");
                    exchange.getResponseHeaders().add("Set-Cookie-PhpId", appData.getString("cpk") + session);
                    exchange.getResponseHeaders().add("Set-Cookie-SrvId", appData.getString("csk") + "stub" + server.getAddress().getPort());
                    return new JSONObject().put("sId", session).put("userId", user.id).put("pkgs", user.pkgs.length() > 0 ? user.pkgs : null); // no list for a user without packages
                }
            }
        }
        return new JSONObject().put("error", "登录失败")
                .put("comment", byWx ? "该微信尚未绑定账号" : "手机号或密码错误");
    }

    private void serveOAuth(HttpExchange exchange) {
        try {
            Map<String, String> query = form(String.valueOf(exchange.getRequestURI().getRawQuery()));
            // A code is dropped on its first use, as WeChat's are, but it never lapses, whereas
            // WeChat's lapse after five minutes.
            String[] ids = codes.remove(String.valueOf(query.get("code")));
            JSONObject answer;
            // The success answer carries no refresh_token, which WeChat's real reply includes.
            if (!appData.getString("apd").equals(query.get("appid")) || !appData.getString("aps").equals(query.get("secret")))
                answer = new JSONObject().put("errcode", 40125).put("errmsg", "invalid appid or secret");
            else if (ids == null || !"authorization_code".equals(query.get("grant_type")))
                answer = new JSONObject().put("errcode", 40029).put("errmsg", "invalid code");
            else
                answer = new JSONObject().put("access_token", UUID.randomUUID().toString()).put("expires_in", 7200)
                        .put("openid", ids[0]).put("unionid", ids[1]).put("scope", "snsapi_userinfo");
            reply(exchange, answer);
        } catch (Exception e) {
            e.printStackTrace();
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, JSONObject answer) throws Exception {
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
