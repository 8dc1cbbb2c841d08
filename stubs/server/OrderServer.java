/*
 * Stand-in for the app's own backend, which is not available: the account calls of
 * com.ld.order.data.UserApi (/reg, /login, /findpwd, /modify, /delete_payinfo) and the sync and
 * avatar upload calls of com.ld.order.data.ApiClient (/sync_customer, /sync_product, /sync_order,
 * /imageUpload) at www.server.example, plus the image host the app loads avatars from
 * (www.orderbook.example and www.shop.example, GET /images/...). Everything is kept in memory per
 * server instance. Replies are the JSON of com.ld.order.data.model.Result.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves each request on a cached thread pool through handle. Paths under /images/ are looked up
 * directly. For every other request, parameters are gathered into one map from comma-split path
 * segments, then the query string, then a url-encoded body, with later sources overwriting earlier
 * keys. The first path segment picks the handler in dispatch, which returns a code and msg JSON
 * object, or null for an unknown name, which is sent as an empty 404. dispatch and findImage are
 * synchronized on the server, so the user map and each user's rows, pay accounts and images are
 * never handled by two requests at once. Any exception becomes an empty 500 reply.
 */
public class OrderServer {
    private static final Gson gson = new Gson();
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    // users by _id
    private final Map<String, User> users = new LinkedHashMap<String, User>();

    /** Fields as in data/model/User; the transient maps are the user's synced rows and images. */
    static class User {
        @SerializedName("_id") String id;
        String phone;
        String password;
        String nickname;
        String weixin;
        String qq;
        long provinceId;
        long cityId;
        long areaId;
        String detailAddr;
        @SerializedName("pay_infos") List<PayInfo> payInfos = new ArrayList<PayInfo>();
        String avatarUrl;
        // synced rows by uid, as JSON of data/model/Customer, Product and Order
        transient Map<String, JsonObject> customers = new LinkedHashMap<String, JsonObject>();
        transient Map<String, JsonObject> products = new LinkedHashMap<String, JsonObject>();
        transient Map<String, JsonObject> orders = new LinkedHashMap<String, JsonObject>();
        // uploaded images by path
        transient Map<String, byte[]> images = new HashMap<String, byte[]>();
    }

    /** Fields as in data/model/PayInfo. */
    static class PayInfo {
        @SerializedName("pay_type") int payType;
        @SerializedName("_id") String accountId;
        @SerializedName("account_name") String accountName;
        @SerializedName("account_no") String accountNo;
        @SerializedName("bank_name") String bankName;
        @SerializedName("bank_addr") String bankAddr;
        long id;
    }

    private OrderServer(InetSocketAddress address) throws IOException {
        http = HttpServer.create(address, 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
    }

    public static OrderServer start(InetSocketAddress address) throws IOException {
        OrderServer server = new OrderServer(address);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        start(new InetSocketAddress(port));
        System.out.println("OrderServer listening on port " + port);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            // Raw path and query, so absolute-form request URIs work as well.
            String path = ex.getRequestURI().getRawPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/images/")) {
                byte[] image = findImage(URLDecoder.decode(path.substring(1), "UTF-8"));
                if (image == null) {
                    send(ex, 404, "text/plain", new byte[0]);
                } else {
                    String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(image));
                    send(ex, 200, type != null ? type : "application/octet-stream", image);
                }
                return;
            }
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> params = new HashMap<String, String>();
            // UrlBuilder mode 1: "key,value/" path segments after the endpoint
            String[] segments = path.substring(1).split("/");
            for (int i = 1; i < segments.length; i++) {
                int comma = segments[i].indexOf(',');
                if (comma > 0) {
                    params.put(URLDecoder.decode(segments[i].substring(0, comma), "UTF-8"),
                            URLDecoder.decode(segments[i].substring(comma + 1), "UTF-8"));
                }
            }
            // UrlBuilder mode 0: query string
            parseForm(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, params);
            // ApiClient.postForm: url-encoded form body, in the charset its Content-Type names
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.ISO_8859_1), charsetOf(contentType), params);
            }
            JsonObject reply = dispatch(segments[0], params, contentType, body);
            if (reply == null) {
                send(ex, 404, "text/plain", new byte[0]);
            } else {
                send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", new byte[0]);
        }
    }

    private synchronized JsonObject dispatch(String name, Map<String, String> p, String contentType, byte[] body) {
        switch (name) {
            case "reg": return register(p);
            case "login": return login(p);
            case "findpwd": return resetPassword(p);
            case "modify": return modify(p);
            case "delete_payinfo": return deletePayInfo(p);
            case "sync_customer": return sync(p, "customers");
            case "sync_product": return sync(p, "products");
            case "sync_order": return sync(p, "orders");
            case "imageUpload": return uploadImage(contentType, body);
            default: return null;
        }
    }

    private JsonObject register(Map<String, String> p) {
        String phone = p.get("phone");
        if (isEmpty(phone) || isEmpty(p.get("password"))) {
            return result(400, "手机号和密码不能为空");
        }
        if (findByPhone(phone) != null) {
            return result(409, "该手机号已注册");
        }
        User user = new User();
        user.id = newId();
        user.phone = phone;
        user.password = p.get("password");
        user.nickname = p.get("nickname");
        users.put(user.id, user);
        return withUser(result(200, "注册成功"), user);
    }

    private JsonObject login(Map<String, String> p) {
        User user = findByPhone(p.get("phone"));
        if (user == null) {
            return result(404, "用户不存在");
        }
        if (!user.password.equals(p.get("password"))) {
            return result(401, "密码错误");
        }
        return withUser(result(200, "登录成功"), user);
    }

    /** The SMS code is checked by the app itself; any code is accepted here. */
    private JsonObject resetPassword(Map<String, String> p) {
        User user = findByPhone(p.get("phone"));
        if (user == null) {
            return result(404, "用户不存在");
        }
        if (isEmpty(p.get("password"))) {
            return result(400, "密码不能为空");
        }
        user.password = p.get("password");
        return result(200, "密码已重置");
    }

    private JsonObject modify(Map<String, String> p) {
        User user = users.get(p.get("user_id"));
        if (user == null) {
            return result(404, "用户不存在");
        }
        if (p.containsKey("new_password")) {
            if (!user.password.equals(p.get("password"))) {
                return result(401, "原密码错误");
            }
            user.password = p.get("new_password");
        }
        if (p.containsKey("nickname")) user.nickname = p.get("nickname");
        if (p.containsKey("weixin")) user.weixin = p.get("weixin");
        if (p.containsKey("qq")) user.qq = p.get("qq");
        if (p.containsKey("province_id")) user.provinceId = Long.parseLong(p.get("province_id"));
        if (p.containsKey("city_id")) user.cityId = Long.parseLong(p.get("city_id"));
        if (p.containsKey("area_id")) user.areaId = Long.parseLong(p.get("area_id"));
        if (p.containsKey("detail_addr")) user.detailAddr = p.get("detail_addr");
        JsonObject result = result(200, "修改成功");
        if (p.containsKey("pay_type")) {
            // With account_id an existing account is edited, without it a new one is added.
            PayInfo info = null;
            if (p.containsKey("account_id")) {
                info = findPayInfo(user, p.get("account_id"));
                if (info == null) {
                    return result(404, "账户不存在");
                }
            } else {
                info = new PayInfo();
                info.accountId = newId();
                info.id = user.payInfos.size() + 1;
                user.payInfos.add(info);
            }
            info.payType = Integer.parseInt(p.get("pay_type"));
            info.accountName = p.get("account_name");
            info.accountNo = p.get("account_no");
            info.bankName = p.get("bank_name");
            info.bankAddr = p.get("bank_addr");
            result.add("pay_info", gson.toJsonTree(info));
        }
        return withUser(result, user);
    }

    private JsonObject deletePayInfo(Map<String, String> p) {
        User user = users.get(p.get("user_id"));
        if (user == null) {
            return result(404, "用户不存在");
        }
        PayInfo info = findPayInfo(user, p.get("account_id"));
        if (info == null) {
            return result(404, "账户不存在");
        }
        user.payInfos.remove(info);
        return result(200, "删除成功");
    }

    /**
     * Merges the posted rows (form fields userId and json, a JSON array or empty) into the user's
     * rows by uid: a new uid is added, a known one replaced. Rows come back with their del flag
     * as posted, so deletions (del 2) reach other installs. Replies with all of the user's rows.
     */
    private JsonObject sync(Map<String, String> p, String key) {
        User user = users.get(p.get("userId"));
        if (user == null) {
            return result(404, "用户不存在");
        }
        Map<String, JsonObject> rows = key.equals("customers") ? user.customers
                : key.equals("products") ? user.products : user.orders;
        String json = p.get("json");
        if (!isEmpty(json) && !json.trim().isEmpty()) {
            for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
                JsonObject row = element.getAsJsonObject();
                String uid = ensureUid(row);
                JsonObject old = rows.get(uid);
                if (key.equals("customers")) {
                    ensureIds(row.get("payInfos"), "_id");
                } else if (key.equals("orders")) {
                    // An order posted without its lines keeps the stored ones.
                    if (old != null && isNull(row.get("orderProductList"))) {
                        row.add("orderProductList", old.get("orderProductList"));
                    }
                    ensureIds(row.get("orderProductList"), "uid");
                }
                rows.put(uid, row);
            }
        }
        JsonArray list = new JsonArray();
        for (JsonObject row : rows.values()) {
            list.add(row);
        }
        JsonObject result = result(200, "同步成功");
        result.add(key, list);
        return result;
    }

    /**
     * Multipart body from ApiClient.postImageMultipart: part "img", file name "userId-md5". The
     * image is stored for that user, becomes the user's avatar, and its path is the reply's
     * avatarUrl.
     */
    private JsonObject uploadImage(String contentType, byte[] body) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return result(400, "没有图片");
        }
        String boundary = contentType.substring(b + 9).split(";")[0].replace("\"", "").trim();
        // ISO-8859-1 maps bytes to chars one to one, so indexes match the byte array.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("name=\"img\"");
        int start = text.indexOf("\r\n\r\n", Math.max(part, 0));
        int end = text.indexOf("\r\n--" + boundary, start);
        if (part < 0 || start < 0 || end < 0) {
            return result(400, "没有图片");
        }
        int f = text.indexOf("filename=\"", part);
        String fileName = f < 0 || f > start ? "" : text.substring(f + 10, text.indexOf('"', f + 10));
        int dash = fileName.indexOf('-');
        User user = users.get(dash < 0 ? fileName : fileName.substring(0, dash));
        if (user == null) {
            return result(404, "用户不存在");
        }
        String path = "images/" + user.id + "/" + (dash < 0 ? newId() : fileName.substring(dash + 1)) + ".jpg";
        user.images.put(path, Arrays.copyOfRange(body, start + 4, end));
        user.avatarUrl = path;
        JsonObject result = result(200, "上传成功");
        result.addProperty("avatarUrl", path);
        return result;
    }

    /** Paths are "images/userId/name". */
    private synchronized byte[] findImage(String path) {
        String[] parts = path.split("/");
        User user = parts.length > 1 ? users.get(parts[1]) : null;
        return user == null ? null : user.images.get(path);
    }

    private User findByPhone(String phone) {
        for (User user : users.values()) {
            if (user.phone.equals(phone)) {
                return user;
            }
        }
        return null;
    }

    private PayInfo findPayInfo(User user, String accountId) {
        for (PayInfo info : user.payInfos) {
            if (info.accountId.equals(accountId)) {
                return info;
            }
        }
        return null;
    }

    private static String ensureUid(JsonObject row) {
        if (isNull(row.get("uid")) || row.get("uid").getAsString().isEmpty()) {
            row.addProperty("uid", newId());
        }
        return row.get("uid").getAsString();
    }

    private static void ensureIds(JsonElement list, String idField) {
        if (list != null && list.isJsonArray()) {
            for (JsonElement element : list.getAsJsonArray()) {
                JsonObject row = element.getAsJsonObject();
                if (isNull(row.get(idField))) {
                    row.addProperty(idField, newId());
                }
            }
        }
    }

    private static JsonObject result(int code, String msg) {
        JsonObject result = new JsonObject();
        result.addProperty("code", code);
        result.addProperty("msg", msg);
        return result;
    }

    private static JsonObject withUser(JsonObject result, User user) {
        result.add("user", gson.toJsonTree(user));
        return result;
    }

    private static void parseForm(String form, Charset charset, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, charset), URLDecoder.decode(value, charset));
        }
    }

    private static Charset charsetOf(String contentType) {
        int i = contentType.toLowerCase().indexOf("charset=");
        return i < 0 ? StandardCharsets.UTF_8 : Charset.forName(contentType.substring(i + 8).split(";")[0].trim());
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream os = ex.getResponseBody();
        os.write(data);
        os.close();
    }

    private static boolean isNull(JsonElement element) {
        return element == null || element.isJsonNull();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
