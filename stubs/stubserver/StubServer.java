// Stand-in for the app's backend: a small HTTP server (com.sun.net.httpserver + Gson) that answers
// the endpoints the app calls from state it keeps in memory and changes with the requests.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StubServer {
    static class Shop { String id, title; int fans; boolean followed; }
    static class Live { String id, title, status; Shop shop; long start; }
    static class Remind { String id, status, time; List<String> week; }
    static class Order { String id, kefu, staffId, staffName; Shop shop; List<Map<String, Object>> msgs = new ArrayList<>(); }

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final List<Shop> shops = new ArrayList<>();
    private final List<Live> lives = new ArrayList<>();
    private final List<Remind> reminds = new ArrayList<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final List<Map<String, Object>> phrases = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private int nextId = 100;

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        long now = System.currentTimeMillis() / 1000;
        String[] names = {"老王烧烤", "川味小厨", "鲜果时光"};
        int[] colors = {0xE53935, 0x1E88E5, 0x43A047, 0xFF5000, 0x0075FF, 0x999999};
        for (int c = 0; c < 3; c++) files.put("cover" + c + ".png", png(colors[c + 3]));
        for (int s = 0; s < names.length; s++) {
            Shop shop = new Shop();
            shop.id = String.valueOf(s + 1);
            shop.title = names[s];
            shop.fans = 10 * (s + 1);
            shop.followed = s == 0;
            shops.add(shop);
            files.put("logo" + shop.id + ".png", png(colors[s]));
            for (int i = 0; i < 12; i++) { // statuses 0 living, 1 not started, 2 replay, in turn
                Live live = new Live();
                live.id = String.valueOf(lives.size() + 1);
                live.shop = shop;
                live.status = String.valueOf(i % 3);
                live.title = shop.title + "直播" + (i + 1);
                live.start = now + (i % 3 == 0 ? -3600 : i % 3 == 1 ? 86400 : -86400 * (i + 1));
                lives.add(live);
            }
        }
        addRemind("9:05", Arrays.asList("1", "3"), "1");
        addRemind("12:30", Arrays.asList("1", "2", "3", "4", "5"), "0");
        addOrder("10001", shops.get(0), "7", "配送员小王", 12, now);
        addOrder("10002", shops.get(1), "0", "", 3, now);
        for (String p : new String[]{"你好，请问多久送到？", "麻烦快一点，谢谢", "放门口就好"}) addPhrase(p);
    }

    public static StubServer start(int port) {
        try {
            StubServer s = new StubServer(port);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8123);
        System.out.println("stub server at " + s.baseUrl());
    }

    /** A plain square of one colour, the placeholder art behind the logo and cover URLs. */
    private static byte[] png(int rgb) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64 * 64; i++) img.setRGB(i % 64, i / 64, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private Remind addRemind(String time, List<String> week, String status) {
        Remind r = new Remind();
        r.id = String.valueOf(++nextId);
        r.time = time;
        r.week = week;
        r.status = status;
        reminds.add(r);
        return r;
    }

    private void addOrder(String id, Shop shop, String staffId, String staffName, int count, long now) {
        Order o = new Order();
        o.id = id;
        o.shop = shop;
        o.kefu = "4008" + id;
        o.staffId = staffId;
        o.staffName = staffName;
        orders.put(id, o);
        for (int i = 1; i <= count; i++) addMsg(o, i % 2 == 1 ? "member" : "shop", "text", "第" + i + "条消息", "", now - (count - i) * 60L);
    }

    private Map<String, Object> addMsg(Order o, String from, String type, String content, String voiceLength, long time) {
        Map<String, Object> m = map("msg_id", String.valueOf(++nextId), "order_id", o.id, "from_type", from,
                "msg_type", type, "content", content, "voice_length", voiceLength, "dateline", String.valueOf(time),
                "dateline_label", new SimpleDateFormat("MM-dd HH:mm").format(new Date(time * 1000)),
                "shop_title", o.shop.title, "shop_logo", logo(o.shop),
                "content_format", "text".equals(type) ? content : "image".equals(type) ? "[图片]" : "[语音]");
        o.msgs.add(m);
        return m;
    }

    private void addPhrase(String content) {
        phrases.add(map("phrase_id", String.valueOf(++nextId), "content", content));
    }

    static class Fail extends Exception {
        final String code;
        Fail(String code, String message) { super(message); this.code = code; }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("files/")) {
                byte[] b = files.get(path.substring(6));
                if (b == null) {
                    send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
                } else {
                    String type = URLConnection.guessContentTypeFromName(path);
                    send(ex, 200, b, type == null ? "application/octet-stream" : type);
                }
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, Object> data = new LinkedHashMap<>(), reply = map("error", "0", "message", "ok");
            try {
                String json = new String(body, StandardCharsets.UTF_8);
                String[] file = null; // {filename, bytes as ISO-8859-1}
                if (ct != null && ct.startsWith("multipart/form-data")) {
                    Map<String, String[]> parts = multipart(body, ct.substring(ct.indexOf("boundary=") + 9));
                    json = parts.containsKey("json") ? parts.get("json")[1] : "{}";
                    json = new String(json.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                    file = parts.get("file");
                }
                JsonObject req = gson.fromJson(json, JsonObject.class);
                if (!route(path, req == null ? new JsonObject() : req, file, reply, data)) {
                    send(ex, 404, gson.toJson(map("error", "404", "message", "no such api: " + path)).getBytes(StandardCharsets.UTF_8), "application/json");
                    return;
                }
            } catch (Fail f) {
                reply.put("error", f.code);
                reply.put("message", f.getMessage());
            } catch (RuntimeException e) { // unreadable JSON or values of the wrong type
                reply.put("error", "1000");
                reply.put("message", "参数格式错误");
            }
            reply.put("data", data);
            send(ex, 200, gson.toJson(reply).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        } finally {
            ex.close();
        }
    }

    private boolean route(String path, JsonObject req, String[] file, Map<String, Object> reply, Map<String, Object> data) throws Fail {
        switch (path) {
            case "client/live/index/index": {
                String status = str(req, "status");
                List<Object> items = new ArrayList<>();
                for (Live l : lives) if (l.status.equals(status)) items.add(liveItem(l));
                data.put("items", page(items, req));
                return true;
            }
            case "client/live/subscribe/index": {
                List<Object> items = new ArrayList<>();
                for (Live l : lives) if (l.shop.followed) items.add(liveItem(l));
                data.put("items", page(items, req));
                return true;
            }
            case "client/live/subscribe/subscribe": {
                Shop shop = shop(req);
                String status = str(req, "status");
                if (!"0".equals(status) && !"1".equals(status)) throw new Fail("1001", "关注状态无效");
                shop.followed = "1".equals(status);
                reply.put("message", shop.followed ? "关注成功" : "已取消关注");
                return true;
            }
            case "client/live/index/shop": {
                Shop shop = shop(req);
                data.put("shop", map("shop_id", shop.id, "logo", logo(shop), "title", shop.title,
                        "sub_count", String.valueOf(shop.fans + (shop.followed ? 1 : 0)), "is_subscribe", shop.followed ? "1" : "0"));
                boolean replays = "2".equals(str(req, "status"));
                List<Object> items = new ArrayList<>();
                for (Live l : lives) if (l.shop == shop && (!replays || "2".equals(l.status))) items.add(liveItem(l));
                data.put("items", page(items, req));
                return true;
            }
            case "client/waimai/remind/items": {
                List<Object> items = new ArrayList<>();
                for (Remind r : reminds) items.add(map("remind_id", r.id, "status", r.status, "remind_time", r.time, "remind_week", r.week));
                data.put("items", items);
                return true;
            }
            case "client/waimai/remind/create": {
                String time = str(req, "remind_time");
                if (time == null || !time.matches("\\d{1,2}:\\d{1,2}")) throw new Fail("1001", "请选择提醒时间");
                List<String> week = new ArrayList<>();
                if (req.has("remind_week") && req.get("remind_week").isJsonArray()) {
                    for (JsonElement e : req.getAsJsonArray("remind_week")) week.add(e.getAsString());
                }
                if (week.isEmpty()) throw new Fail("1001", "请选择提醒日期");
                data.put("remind_id", addRemind(time, week, "1").id);
                reply.put("message", "添加成功");
                return true;
            }
            case "client/waimai/remind/del":
                reminds.remove(remind(req));
                reply.put("message", "删除成功");
                return true;
            case "client/waimai/remind/changestatus": {
                Remind r = remind(req);
                String status = str(req, "status");
                if (!"0".equals(status) && !"1".equals(status)) throw new Fail("1001", "提醒状态无效");
                r.status = status;
                reply.put("message", "修改成功");
                return true;
            }
            case "client/waimai/msg/getmsgitems": {
                List<Object> items = new ArrayList<>(order(req).msgs);
                Collections.reverse(items);
                data.put("items", page(items, req));
                return true;
            }
            case "client/waimai/msg/getmsgdetail": {
                Order o = order(req);
                data.put("items", map("kefu_mobile", o.kefu,
                        "shop", map("shop_id", o.shop.id, "title", o.shop.title, "logo", logo(o.shop)),
                        "staff", map("staff_id", o.staffId, "name", o.staffName, "face", ""),
                        "member", map("uid", "1", "nickname", "我", "face", "")));
                return true;
            }
            case "client/waimai/msg/sendtextmsg": {
                Order o = order(req);
                String content = str(req, "content");
                if (content == null || content.trim().isEmpty()) throw new Fail("1001", "消息内容不能为空");
                data.put("msg_id", addMsg(o, "member", "text", content, "", now()).get("msg_id"));
                return true;
            }
            case "client/waimai/msg/sendimgmsg":
            case "client/waimai/msg/sendvoicemsg": {
                Order o = order(req);
                if (file == null || file[1].isEmpty()) throw new Fail("1001", "请选择文件");
                String name = (++nextId) + "_" + file[0].replaceAll("[^\\w.]", "_");
                files.put(name, file[1].getBytes(StandardCharsets.ISO_8859_1));
                boolean voice = path.endsWith("voicemsg");
                String length = voice ? str(req, "voice_length") : "";
                data.put("msg_id", addMsg(o, "member", voice ? "voice" : "image", baseUrl() + "files/" + name, length == null ? "" : length, now()).get("msg_id"));
                return true;
            }
            case "client/waimai/phrase/items":
                data.put("items", phrases);
                return true;
            case "client/waimai/phrase/create": {
                String content = str(req, "content");
                if (content == null || content.trim().isEmpty()) throw new Fail("1001", "快捷语不能为空");
                addPhrase(content);
                reply.put("message", "添加成功");
                return true;
            }
            default:
                return false;
        }
    }

    private Map<String, Object> liveItem(Live l) {
        return map("live_id", l.id, "title", l.title, "cover", baseUrl() + "files/cover" + l.status + ".png",
                "status", l.status, "shop_id", l.shop.id, "shop_title", l.shop.title, "shop_logo", logo(l.shop),
                "is_subscribe", l.shop.followed ? "1" : "0",
                "start_time_label", new SimpleDateFormat("MM月dd日 HH:mm").format(new Date(l.start * 1000)));
    }

    private String logo(Shop shop) {
        return baseUrl() + "files/logo" + shop.id + ".png";
    }

    private Shop shop(JsonObject req) throws Fail {
        String id = str(req, "shop_id");
        if (id == null || id.isEmpty()) throw new Fail("1001", "缺少店铺id");
        for (Shop s : shops) if (s.id.equals(id)) return s;
        throw new Fail("1002", "店铺不存在");
    }

    private Remind remind(JsonObject req) throws Fail {
        String id = str(req, "remind_id");
        if (id == null || id.isEmpty()) throw new Fail("1001", "缺少提醒id");
        for (Remind r : reminds) if (r.id.equals(id)) return r;
        throw new Fail("1002", "提醒不存在");
    }

    private Order order(JsonObject req) throws Fail {
        String id = str(req, "order_id");
        if (id == null || id.isEmpty()) throw new Fail("1001", "缺少订单id");
        Order o = orders.get(id);
        if (o == null) throw new Fail("1002", "订单不存在");
        return o;
    }

    private static List<Object> page(List<Object> all, JsonObject req) throws Fail {
        int page = req.has("page") ? req.get("page").getAsInt() : 1, limit = req.has("limit") ? req.get("limit").getAsInt() : 10;
        if (page < 1 || limit < 1) throw new Fail("1001", "分页参数无效");
        int from = (int) Math.min(all.size(), (long) (page - 1) * limit);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + limit)));
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Parts by name: {filename or "", content as ISO-8859-1 text (one char a byte)}. */
    private static Map<String, String[]> multipart(byte[] body, String boundary) {
        Map<String, String[]> parts = new HashMap<>();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + Pattern.quote(boundary.replace("\"", "")))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) continue;
            String head = part.substring(0, end);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            String content = part.substring(end + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            parts.put(name.group(1), new String[]{fn.find() ? fn.group(1) : "", content});
        }
        return parts;
    }

    private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
