// Stand-in for the app's server (the real one is not available): accounts, SMS codes, points, catalogue, images and media on loopback.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Serves the paths that the app's tasks call, relative to the client_url setting
 * (http://127.0.0.1:18090/). Every reply carries retcode ("0" is success) and msg. The catalogue
 * comes from stubs/server/catalog.txt; users, issued SMS codes, the points ledger and uploaded
 * avatars live in memory while the server runs.
 */
public class StandInServer {
    /** The port of client_url. */
    public static final int PORT = 18090;
    static final String CATALOG_FILE = "stubs/server/catalog.txt";

    private static StandInServer running;
    /** Seconds the server's clock runs ahead of this machine's: a test's way to another day of the points ledger. */
    public static volatile long clockShift;

    private final HttpServer http;
    private final Map<String, List<String[]>> catalog = new HashMap<String, List<String[]>>();
    private final Map<String, User> usersByPhone = new HashMap<String, User>();
    private final Map<String, User> usersById = new HashMap<String, User>();
    private final Map<String, String> codes = new HashMap<String, String>();
    private final List<Entry> ledger = new ArrayList<Entry>();
    private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    private final SecureRandom random = new SecureRandom();
    private int lastUserId;

    static class User {
        int id;
        String phone, password, nickname = "", birth = "", sex = "", avatar = "";
    }

    static class Entry {
        User user;
        String oper;
        int point;
        long time;
    }

    /** Starts the server on loopback at PORT, unless it is already running. */
    public static synchronized void start() throws IOException {
        if (running == null) {
            running = new StandInServer();
        }
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running = null;
        }
    }

    /** The last SMS code issued for this phone number (what the SMS would have said), or null. */
    public static synchronized String smsCode(String phone) {
        if (running == null) {
            return null;
        }
        synchronized (running) {
            return running.codes.get(phone);
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Stand-in server on http://127.0.0.1:" + PORT + "/");
    }

    private StandInServer() throws IOException {
        for (String line : Files.readAllLines(new File(CATALOG_FILE).toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().length() == 0 || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            if (!catalog.containsKey(f[0])) {
                catalog.put(f[0], new ArrayList<String[]>());
            }
            catalog.get(f[0]).add(f);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    send(exchange, 500, "text/plain", new byte[0]);
                } finally {
                    exchange.close();
                }
            }
        });
        http.start();
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        if (path.startsWith("files/")) {
            serveFile(ex, path.substring("files/".length()));
            return;
        }
        byte[] body = readAll(ex.getRequestBody());
        Map<String, String> p = parseForm(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod()) && !path.equals("user/avatar")) {
            p.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
        }
        Map<String, Object> reply;
        synchronized (this) {
            reply = answer(path, p, body, base);
        }
        if (reply == null) {
            send(ex, 404, "text/plain", new byte[0]);
        } else {
            send(ex, 200, "application/json; charset=utf-8", toJson(reply).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Map<String, Object> answer(String path, Map<String, String> p, byte[] body, String base) {
        String phone = p.get("phone");
        User user = usersByPhone.get(phone);
        if (path.equals("user/check")) {
            return user != null ? fail("1", "该手机号已注册") : ok("手机号可以使用");
        } else if (path.equals("user/code")) {
            String code = String.valueOf(100000 + random.nextInt(900000));
            codes.put(phone, code);
            return ok("验证码已发送");
        } else if (path.equals("user/register")) {
            if (user != null) {
                return fail("1", "该手机号已注册");
            }
            if (!codeMatches(phone, p.get("code"))) {
                return fail("2", "验证码错误");
            }
            user = new User();
            user.id = ++lastUserId;
            user.phone = phone;
            user.password = p.get("password");
            usersByPhone.put(phone, user);
            usersById.put(String.valueOf(user.id), user);
            return userReply(user, "注册成功");
        } else if (path.equals("user/reset")) {
            if (user == null) {
                return fail("1", "手机号不存在");
            }
            if (!codeMatches(phone, p.get("code"))) {
                return fail("2", "验证码错误");
            }
            user.password = p.get("password");
            return userReply(user, "密码已重置");
        } else if (path.equals("user/login")) {
            if (user == null || !user.password.equals(p.get("password"))) {
                return fail("1", "手机号或者密码错误");
            }
            return userReply(user, "登录成功");
        } else if (path.equals("app/list")) {
            return contentsReply(base, "app");
        } else if (path.equals("song/data")) {
            return contentsReply(base, "age");
        } else if (path.equals("music/catalog")) {
            return musicReply(base);
        }
        // The rest act for the user whose uid the request carries.
        user = usersById.get(p.get("uid"));
        if (user == null) {
            return path.startsWith("user/") || path.startsWith("points/") ? fail("9", "请先登录") : null;
        }
        if (path.equals("user/update")) {
            if (nonEmpty(p.get("nickname"))) {
                user.nickname = p.get("nickname");
            }
            if (nonEmpty(p.get("birth"))) {
                user.birth = p.get("birth");
            }
            if (nonEmpty(p.get("sex"))) {
                user.sex = p.get("sex");
            }
            return userReply(user, "修改成功");
        } else if (path.equals("user/avatar")) {
            if (body.length == 0) {
                return fail("3", "没有图片");
            }
            String name = "avatar/" + user.id + ".png";
            uploads.put(name, body);
            user.avatar = base + "files/" + name;
            return userReply(user, "上传成功");
        } else if (path.equals("points/list")) {
            List<Object> list = new ArrayList<Object>();
            for (int i = ledger.size() - 1; i >= 0; i--) {
                Entry e = ledger.get(i);
                if (e.user == user) {
                    list.add(map("oper", e.oper, "point", String.valueOf(e.point), "update_time", String.valueOf(e.time)));
                }
            }
            Map<String, Object> reply = ok("");
            reply.put("date", String.valueOf(now()));
            reply.put("data", list);
            return reply;
        } else if (path.equals("points/update")) {
            int point;
            try {
                point = Integer.parseInt(p.get("point"));
            } catch (NumberFormatException e) {
                return fail("3", "积分有误");
            }
            Entry e = new Entry();
            e.user = user;
            e.oper = p.get("oper");
            e.point = point;
            e.time = now();
            ledger.add(e);
            Map<String, Object> reply = ok("");
            reply.put("data", map("point", String.valueOf(total(user))));
            return reply;
        }
        return null;
    }

    private boolean codeMatches(String phone, String code) {
        String issued = codes.get(phone);
        if (issued == null || !issued.equals(code)) {
            return false;
        }
        codes.remove(phone);
        return true;
    }

    private int total(User user) {
        int sum = 0;
        for (Entry e : ledger) {
            if (e.user == user) {
                sum += e.point;
            }
        }
        return sum;
    }

    /** The user as the app stores it; no VIP time is given. */
    private Map<String, Object> userReply(User user, String msg) {
        Map<String, Object> u = map("uid", String.valueOf(user.id), "baby_nikename", user.nickname, "baby_birth", user.birth, "baby_sex", user.sex,
                "avater", user.avatar, "point", String.valueOf(total(user)), "vip_time", "0");
        Map<String, Object> reply = ok(msg);
        reply.put("data", map("user", u));
        return reply;
    }

    // catalog.txt rows: age|catid|catname|introduction, song|conid|catid|title|star, home|conid,
    // banner|catid|type|argument|title, ad|conid|title|page, app|conid|title|package|star
    private Map<String, Object> contentsReply(String base, String kind) {
        List<Object> contents = new ArrayList<Object>();
        if (kind.equals("app")) {
            List<Object> apps = new ArrayList<Object>();
            for (String[] a : rows("app")) {
                apps.add(map("conid", Integer.parseInt(a[1]), "catid", 0, "title", a[2], "pic_s", image(base, "app_" + a[1]),
                        "pic_b", a[3], "star", a[4], "states", 1));
            }
            contents.add(map("catid", 0, "catname", "应用推荐", "states", 1, "cat_contents", apps));
        } else {
            Map<String, String> catNames = new HashMap<String, String>();
            for (String[] a : rows("age")) {
                catNames.put(a[1], a[2]);
            }
            Map<String, Object> ages = new LinkedHashMap<String, Object>();
            Map<String, String[]> songs = new HashMap<String, String[]>();
            for (String[] a : rows("age")) {
                Map<String, Object> age = map("catid", Integer.parseInt(a[1]), "catname", a[2], "catpic", image(base, "age_" + a[1]),
                        "introduction", a[3], "states", 0, "cat_contents", new ArrayList<Object>());
                ages.put(a[1], age);
                contents.add(age);
            }
            for (String[] s : rows("song")) {
                songs.put(s[1], s);
                cat(ages.get(s[2])).add(song(base, s, catNames.get(s[2]), 0));
            }
            List<Object> home = new ArrayList<Object>();
            for (String[] h : rows("home")) {
                String[] s = songs.get(h[1]);
                home.add(song(base, s, catNames.get(s[2]), 3));
            }
            contents.add(map("catid", 0, "catname", "首页儿歌", "states", 3, "cat_contents", home));
            List<Object> banners = new ArrayList<Object>();
            for (String[] b : rows("banner")) {
                String argument = b[3].startsWith("files/") ? base + b[3] : b[3];
                banners.add(map("conid", 0, "catid", Integer.parseInt(b[1]), "title", b[4], "pic_s", image(base, "banner_" + b[1] + "_" + b[4].hashCode()),
                        "playurl", b[2], "playurl_h", argument, "star", "0", "states", 2));
            }
            contents.add(map("catid", 0, "catname", "轮播图", "states", 2, "cat_contents", banners));
            List<Object> ads = new ArrayList<Object>();
            for (String[] a : rows("ad")) {
                ads.add(map("conid", Integer.parseInt(a[1]), "catid", 0, "title", a[2], "pic_s", a[3].startsWith("files/") ? base + a[3] : a[3],
                        "playurl", base + "files/media/ad_" + a[1] + ".mp4", "star", "0", "states", 4));
            }
            contents.add(map("catid", 0, "catname", "广告", "states", 4, "cat_contents", ads));
        }
        Map<String, Object> reply = ok("");
        reply.put("ver", rows("ver").isEmpty() ? "0" : rows("ver").get(0)[1]);
        reply.put("contents", contents);
        return reply;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> cat(Object age) {
        return (List<Object>) ((Map<String, Object>) age).get("cat_contents");
    }

    private static Map<String, Object> song(String base, String[] s, String catName, int states) {
        return map("conid", Integer.parseInt(s[1]), "catid", Integer.parseInt(s[2]), "catName", catName, "title", s[3],
                "pic_s", image(base, "song_" + s[1] + "_s"), "pic_b", image(base, "song_" + s[1] + "_b"),
                "playurl", base + "files/media/song_" + s[1] + ".mp4", "playurl_h", base + "files/media/song_" + s[1] + "_h.mp4",
                "star", s[4], "states", states);
    }

    // catalog.txt rows: menu|catid|catname|orders|introduction, music|sid|catid|title
    private Map<String, Object> musicReply(String base) {
        List<Object> menus = new ArrayList<Object>();
        for (String[] m : rows("menu")) {
            menus.add(map("catid", m[1], "parentid", "0", "catname", m[2], "orders", Integer.parseInt(m[3]),
                    "catpic", image(base, "menu_" + m[1]), "introduction", m[4], "ads", ""));
        }
        List<Object> contents = new ArrayList<Object>();
        for (String[] s : rows("music")) {
            String pic = image(base, "music_" + s[1]);
            contents.add(map("conid", s[1], "sid", s[1], "catid", s[2], "title", s[3], "intro", s[3],
                    "playurl", base + "files/media/music_" + s[1] + ".mp3", "playurl_h", base + "files/media/music_" + s[1] + ".mp3",
                    "pic_s", pic, "pic_b", pic, "pic_sh", pic, "pic_bh", pic, "star", 5, "hits", "0",
                    "create_time", "0", "update_time", "0"));
        }
        Map<String, Object> reply = ok("");
        reply.put("list_ver", rows("ver").isEmpty() ? "0" : rows("ver").get(0)[1]);
        reply.put("menus", menus);
        reply.put("contents", contents);
        return reply;
    }

    private List<String[]> rows(String kind) {
        return catalog.containsKey(kind) ? catalog.get(kind) : new ArrayList<String[]>();
    }

    private static String image(String base, String name) {
        return base + "files/img/" + name + ".png";
    }

    // files/avatar/* are uploads, files/img/*.png are drawn here, files/media/* are generated bytes.
    private void serveFile(HttpExchange ex, String name) throws IOException {
        byte[] data;
        String type;
        synchronized (this) {
            data = uploads.get(name);
        }
        if (data != null) {
            type = "image/png";
        } else if (name.startsWith("img/") && name.endsWith(".png")) {
            data = drawImage(name);
            type = "image/png";
        } else if (name.startsWith("media/") && (name.endsWith(".mp4") || name.endsWith(".mp3"))) {
            data = new byte[48 * 1024];
            new java.util.Random(name.hashCode()).nextBytes(data);
            type = name.endsWith(".mp4") ? "video/mp4" : "audio/mpeg";
        } else {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", -1);
            int from = Integer.parseInt(r[0]);
            int to = r[1].length() > 0 ? Math.min(Integer.parseInt(r[1]), data.length - 1) : data.length - 1;
            if (from >= data.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                send(ex, 416, type, new byte[0]);
                return;
            }
            byte[] part = new byte[to - from + 1];
            System.arraycopy(data, from, part, 0, part.length);
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            send(ex, 206, type, part);
            return;
        }
        send(ex, 200, type, data);
    }

    /** One solid colour per name, with a darker frame. */
    private static byte[] drawImage(String name) throws IOException {
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.45f, 0.95f);
        Graphics2D g = image.createGraphics();
        g.setColor(color.darker());
        g.fillRect(0, 0, 160, 90);
        g.setColor(color);
        g.fillRect(6, 6, 148, 78);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(data);
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String s) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        if (s != null && s.length() > 0) {
            for (String pair : s.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    p.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            }
        }
        return p;
    }

    private static boolean nonEmpty(String s) {
        return s != null && s.length() > 0;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000 + clockShift;
    }

    private static Map<String, Object> ok(String msg) {
        return map("retcode", "0", "msg", msg);
    }

    private static Map<String, Object> fail(String code, String msg) {
        return map("retcode", code, "msg", msg);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static String toJson(Object o) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, o);
        return sb.toString();
    }

    private static void writeJson(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else if (o instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                writeJson(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            for (int i = 0; i < ((List<?>) o).size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                writeJson(sb, ((List<?>) o).get(i));
            }
            sb.append(']');
        } else {
            sb.append('"');
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        }
    }
}
