/*
 * Stand-in for the app's backend (the real one is not available): the endpoints of the app's
 * http.Api on a JDK HTTP server, state in memory (fresh on each start), and UdpLogger stand-ins for
 * the UDP relay (port+1: 8096) and position server (port+2: 8097). Run from the project root:
 * mvn -q compile exec:java [-Dexec.args=PORT] (default 8095); tests: start(8095) / stop().
 * Data here: version.json, cartypes.json, app.apk. Replies {code, msg, data}; logins add "user"
 * and msg = the token. Calls of a user need header "token" (else code 401); a bad field: code 1.
 * oneLogin takes "verify-<phone>"; wxLogin gives msg "unionid", data = unionid until that account
 * is bound to a phone; sendCode prints "[sms] <phone> code <code>". New user n gets one car with
 * a G9 HUD: sn 100000+n, mac C8:47:8C:00:00:0n (hex).
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BackendServer {
    /** The last SMS code sent to each phone (tests read it here). */
    public static final Map<String, String> CODES = new ConcurrentHashMap<>();
    static final Gson G = new Gson();
    static final File DIR = new File(System.getProperty("server.dir", "stubs/server"));
    static final List<User> users = new ArrayList<>();
    static HttpServer http;
    static UdpLogger relay, position;
    static int seq;

    static class User {
        int id;
        String mobile, unionid, nickname, token = "t-" + UUID.randomUUID();
        JsonArray cars = new JsonArray();
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8095);
    }

    public static synchronized void start(int port) throws IOException {
        users.clear();
        seq = 0;
        CODES.clear();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", BackendServer::handle);
        http.start();
        relay = new UdpLogger(port + 1);
        position = new UdpLogger(port + 2);
        System.out.println("[backend] http://127.0.0.1:" + port + "/ data " + DIR.getAbsolutePath());
    }

    public static synchronized void stop() {
        http.stop(0);
        relay.close();
        position.close();
    }

    static void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath().substring(1), type = "application/json; charset=utf-8";
        byte[] out;
        int status = 200;
        if (path.startsWith("app/file/")) { // a file of this folder: the apk, the avatar, the privacy pages
            File f = new File(DIR, path.substring(9));
            status = !f.getName().equals(path.substring(9)) || !f.isFile() ? 404 : 200;
            out = status == 404 ? new byte[0] : Files.readAllBytes(f.toPath());
            type = f.getName().endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
        } else {
            JsonObject r;
            try {
                r = api(path, params(x), x.getRequestHeaders().getFirst("token"),
                        "http://" + x.getRequestHeaders().getFirst("Host") + "/app/file/");
            } catch (SecurityException e) {
                r = reply(401, "登录已失效，请重新登录", null);
            } catch (Exception e) {
                r = reply(1, e instanceof IllegalArgumentException ? e.getMessage() : "请求有误: " + e, null);
            }
            System.out.println("[backend] " + x.getRequestMethod() + " " + x.getRequestURI() + " -> " + r);
            out = r.toString().getBytes(StandardCharsets.UTF_8);
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, status == 404 ? -1 : out.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(out);
        }
    }

    /** The JSON body's fields and the query parameters. */
    static JsonObject params(HttpExchange x) throws IOException {
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), q = x.getRequestURI().getRawQuery();
        JsonObject in = body.trim().startsWith("{") ? G.fromJson(body, JsonObject.class) : new JsonObject();
        for (String kv : q == null ? new String[0] : q.split("&")) {
            String[] p = URLDecoder.decode(kv, StandardCharsets.UTF_8).split("=", 2);
            in.addProperty(p[0], p.length > 1 ? p[1] : "");
        }
        return in;
    }

    static synchronized JsonObject api(String path, JsonObject in, String token, String files) throws IOException {
        switch (path) {
            case "user/oneLogin": {
                String t = need(in, "loginToken");
                if (!t.startsWith("verify-")) throw bad("一键登录令牌无效");
                return login(find(mobile(t.substring(7).replaceAll("^\\+?86", "")), true), files);
            }
            case "user/wxLogin": {
                String union = "wx-" + need(in, "openid");
                User u = byUnion(union);
                return u != null ? login(u, files) : reply(0, "unionid", union);
            }
            case "user/sendCode": {
                String m = mobile(need(in, "mobile")), code = String.format("%06d", new Random().nextInt(1000000));
                CODES.put(m, code);
                System.out.println("[sms] " + m + " code " + code);
                return ok("验证码已发送");
            }
            case "user/phoneLogin": {
                User u = find(checkCode(in), true);
                String union = str(in, "unionid");
                if (union != null) bind(u, union);
                return login(u, files);
            }
            case "app/version": {
                JsonObject v = G.fromJson(read("version.json"), JsonObject.class), r = new JsonObject();
                v.addProperty("url", files + v.remove("apk").getAsString());
                r.add("apkVersion", v);
                return ok(r);
            }
            case "car/types": {
                JsonArray res = new JsonArray();
                for (JsonElement e : types(in.get("parentId").getAsInt())) {
                    JsonObject t = e.getAsJsonObject().deepCopy();
                    t.remove("children");
                    res.add(t);
                }
                return ok(res);
            }
        }
        User u = null;
        for (User o : users) if (o.token.equals(token)) u = o;
        if (u == null) throw new SecurityException();
        switch (path) {
            case "user/bindWx":
                bind(u, "wx-" + need(in, "openid"));
                return login(u, files);
            case "user/unbindWx":
                u.unionid = u.nickname = null;
                return login(u, files);
            case "user/changePhone": {
                String m = checkCode(in);
                if (find(m, false) != null) throw bad("该手机号已注册");
                u.mobile = m;
                return login(u, files);
            }
            case "user/delete":
                users.remove(u);
                return ok("账号已注销");
            case "user/feedback":
                System.out.println("[feedback] " + u.mobile + ": " + need(in, "content"));
                return ok("反馈成功");
            case "car/list":
                return ok(u.cars);
            case "car/modify": {
                JsonObject t = car(u, in).getAsJsonObject("carInfo").getAsJsonObject("typeInfo");
                String h = need(in, "licensePlateHeader"), e = need(in, "licensePlateEnd");
                if (h.length() != 1 || e.length() < 6) throw bad("车牌号不正确");
                types(in.get("typeId").getAsInt()); // fails on an unknown type
                t.addProperty("licensePlateHeader", h);
                t.addProperty("licensePlateEnd", e);
                t.add("id", in.get("typeId"));
                t.addProperty("name2", need(in, "name2"));
                return ok("修改成功");
            }
            case "car/delete":
                u.cars.remove(car(u, in));
                return ok("删除成功");
        }
        throw bad("未知接口 " + path);
    }

    /** A bad request: answered with code 1 and this msg. */
    static RuntimeException bad(String msg) {
        return new IllegalArgumentException(msg);
    }

    static JsonObject ok(Object data) {
        return reply(0, "ok", data);
    }

    static JsonObject reply(int code, String msg, Object data) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("msg", msg);
        if (data != null) r.add("data", G.toJsonTree(data));
        return r;
    }

    static JsonObject login(User u, String files) {
        JsonObject r = reply(0, u.token, u.mobile), user = new JsonObject();
        user.addProperty("mobile", u.mobile);
        user.addProperty("unionid", u.unionid);
        user.addProperty("nickname", u.nickname);
        if (u.unionid != null) user.addProperty("avatar", files + "avatar.png");
        r.add("user", user);
        return r;
    }

    static String read(String name) throws IOException {
        return Files.readString(new File(DIR, name).toPath());
    }

    static String str(JsonObject in, String k) {
        JsonElement e = in.get(k);
        return e == null || e.isJsonNull() || e.getAsString().isEmpty() ? null : e.getAsString();
    }

    static String need(JsonObject in, String k) {
        String v = str(in, k);
        if (v == null) throw bad("缺少参数 " + k);
        return v;
    }

    static String mobile(String m) {
        if (!m.matches("1\\d{10}")) throw bad("手机号不正确");
        return m;
    }

    /** The request's mobile after checking (and using up) its SMS code. */
    static String checkCode(JsonObject in) {
        String m = mobile(need(in, "mobile"));
        if (!need(in, "code").equals(CODES.get(m))) throw bad("验证码错误");
        CODES.remove(m);
        return m;
    }

    static User byUnion(String union) {
        for (User u : users) if (union.equals(u.unionid)) return u;
        return null;
    }

    static void bind(User u, String union) {
        User o = byUnion(union);
        if (o != null && o != u) throw bad("该微信已绑定其他账号");
        u.unionid = union;
        u.nickname = "微信用户" + union.substring(Math.max(3, union.length() - 4));
    }

    /** The user with this phone; create = a new one (with a car and a HUD) when there is none. */
    static User find(String mobile, boolean create) throws IOException {
        for (User u : users) if (mobile.equals(u.mobile)) return u;
        if (!create) return null;
        User u = new User();
        u.id = ++seq;
        u.mobile = mobile;
        JsonObject b = types(0).get(0).getAsJsonObject(), s = b.getAsJsonArray("children").get(0).getAsJsonObject(),
                m = s.getAsJsonArray("children").get(0).getAsJsonObject();
        u.cars.add(G.fromJson(String.format("{carInfo:{carid:%d,typeInfo:{licensePlateHeader:'粤',licensePlateEnd:'B%05d',"
                        + "name2:'%s/%s/%s',id:%s}},deviceInfo:{sn:%d,mac:'C8:47:8C:00:%02X:%02X',model:1}}", u.id, 10000 + u.id,
                b.get("name").getAsString(), s.get("name").getAsString(), m.get("name").getAsString(), m.get("id"),
                100000 + u.id, u.id >> 8 & 255, u.id & 255), JsonObject.class));
        users.add(u);
        return u;
    }

    static JsonObject car(User u, JsonObject in) {
        for (JsonElement e : u.cars)
            if (e.getAsJsonObject().getAsJsonObject("carInfo").get("carid").getAsInt() == in.get("carid").getAsInt())
                return e.getAsJsonObject();
        throw bad("车辆不存在");
    }

    /** The children of the car type with this id (0 = the brands) in cartypes.json. */
    static JsonArray types(int id) throws IOException {
        JsonArray r = id == 0 ? G.fromJson(read("cartypes.json"), JsonArray.class) : find(types(0), id);
        if (r == null) throw bad("未知车型");
        return r;
    }

    static JsonArray find(JsonArray level, int id) {
        for (JsonElement e : level) {
            JsonObject t = e.getAsJsonObject();
            JsonArray c = t.has("children") ? t.getAsJsonArray("children") : new JsonArray();
            JsonArray r = t.get("id").getAsInt() == id ? c : find(c, id);
            if (r != null) return r;
        }
        return null;
    }
}
