/*
 * Answers the app's HTTP calls from one in-process server bound to 127.0.0.1. handle takes every
 * request under the instance lock and records the Host header that abs uses for absolute URLs.
 * route passes /api.php to api, which merges query and form fields and dispatches on action. API
 * replies are a JSON envelope with errorcode "0" or "-1" and data; when data.json sets encrypt,
 * success data is DESede-encrypted and Base64-encoded. Sessions map a random 16-character scode to
 * a uid, and auth checks the request's uid against that map. The public test hooks take the same
 * lock, so none of them runs in the middle of a request.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Working replacement for the app's backend, written from what the app sends and reads.
 * Content and accounts come from data/data.json; sessions, SMS codes,
 * message delivery, uploads and feedback are kept in memory for the server's lifetime.
 */
public class ReplacementServer {

    private static final String JSON = "application/json; charset=utf-8";
    private static final String HTML = "text/html; charset=utf-8";
    private static final String BAD_SESSION = "用户校验失败";
    private static final int PAGE_SIZE = 10;

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final int port;
    private final File dataDir;
    private final File outbox;
    private final JSONObject data;
    private final JSONObject main;
    private final JSONArray articles;
    private final JSONArray users;
    private final JSONObject messages;
    private final JSONObject update;
    private final Map<String, String> sessions = new HashMap<>();   // scode -> uid
    private final Map<String, String> smsCodes = new HashMap<>();   // phone -> last code sent
    private final Map<String, Long> smsSentAt = new HashMap<>();    // phone -> time of last send
    private final Set<String> delivered = new HashSet<>();          // "uid:msgid"
    private final Map<String, byte[]> faces = new HashMap<>();      // uploaded avatars by file name
    private final List<String[]> feedbackList = new ArrayList<>();  // {uid, content}
    private final SecureRandom random = new SecureRandom();
    private int uploadCount;
    private String host;

    private ReplacementServer(int port) throws IOException, JSONException {
        dataDir = new File(System.getProperty("stub.data", "stubs/server/data"));
        outbox = new File(System.getProperty("stub.outbox", "target/sms-outbox.txt"));
        data = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "data.json").toPath()),
                StandardCharsets.UTF_8));
        main = data.getJSONObject("main");
        articles = data.getJSONArray("articles");
        users = data.getJSONArray("users");
        messages = data.getJSONObject("messages");
        update = data.getJSONObject("update");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // The bound port is read back, so a requested port of 0 yields whichever free port the
        // system picked, and that is the one main prints.
        this.port = http.getAddress().getPort();
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public static ReplacementServer start(int port) throws IOException {
        try {
            return new ReplacementServer(port);
        } catch (JSONException e) {
            throw new IOException("bad data.json", e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static int configuredPort() {
        return Integer.getInteger("stub.port", 18080);
    }

    public static void main(String[] args) throws Exception {
        ReplacementServer server = start(configuredPort());
        System.out.println("replacement server on http://127.0.0.1:" + server.port);
        Thread.currentThread().join();
    }

    // ---- test hooks ----

    /** The code last sent to phone, read from the SMS outbox file; null if none. */
    public String lastSmsCode(String phone) {
        String code = null;
        try {
            // Every line is checked and a later match overwrites an earlier one, so the newest
            // code for the phone wins. Lines are "phone code time", as sendSms writes them. A
            // missing outbox file gives null.
            for (String line : Files.readAllLines(outbox.toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.split(" ");
                if (f.length > 1 && f[0].equals(phone)) {
                    code = f[1];
                }
            }
        } catch (IOException e) {
            return null;
        }
        return code;
    }

    /** Queues a message for the user; id (next free) and createtime (now) are filled when missing. */
    public synchronized void addMessage(String uid, JSONObject msg) {
        try {
            if (!messages.has(uid)) {
                messages.put(uid, new JSONArray());
            }
            if (!msg.has("id")) {
                long max = 0;
                // A new id is one above the largest id in any user's list, so ids stay unique
                // across users; with ids 3 and 7 already queued, the message gets 8.
                for (JSONArray list : allMessageLists()) {
                    for (int i = 0; i < list.length(); i++) {
                        max = Math.max(max, list.getJSONObject(i).optLong("id"));
                    }
                }
                msg.put("id", max + 1);
            }
            if (!msg.has("createtime")) {
                msg.put("createtime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
            }
            messages.getJSONArray(uid).put(msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Publishes an article (id, typeid, title, body, createtime, visit, image as in data.json). */
    public synchronized void addArticle(JSONObject article) {
        articles.put(article);
    }

    public synchronized void setUpdateVersion(int versionCode) {
        try {
            update.put("versionCode", versionCode);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A copy of the stored user with that phone or id, null if none. */
    public synchronized JSONObject user(String phoneOrId) {
        try {
            JSONObject u = userBy("phone", phoneOrId);
            u = u != null ? u : userBy("id", phoneOrId);
            return u == null ? null : new JSONObject(u.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Feedback texts received, oldest first. */
    public synchronized List<String> feedback() {
        List<String> list = new ArrayList<>();
        for (String[] f : feedbackList) {
            list.add(f[1]);
        }
        return list;
    }

    // ---- routing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            // One lock serialises all requests and the test hooks. host is set here for abs, which
            // builds the reply's absolute URLs from the Host the client used.
            synchronized (this) {
                String h = ex.getRequestHeaders().getFirst("Host");
                host = h != null && !h.isEmpty() ? h : "127.0.0.1:" + port;
                route(ex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getRawPath();
        if (path.equals("/api.php")) {
            api(ex);
        } else if (path.startsWith("/img/")) {
            sendFile(ex, new File(dataDir, "img"), path.substring(5));
        } else if (path.startsWith("/files/")) {
            sendFile(ex, new File(dataDir, "files"), path.substring(7));
        } else if (path.startsWith("/face/") && faces.containsKey(path.substring(6))) {
            sendBytes(ex, faces.get(path.substring(6)), contentType(path));
        } else if (path.startsWith("/update/")) {
            Map<String, String> q = query(ex);
            JSONObject r = new JSONObject();
            if (update.getInt("versionCode") > toInt(q.get("vnumber"))) {
                r.put("ret", "ok");
                r.put("downloadurl", abs("/files/" + update.getString("apk")));
                r.put("update_log", update.getString("update_log"));
            } else {
                r.put("ret", "false");
            }
            send(ex, 200, JSON, r.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/cms/m/globalparameter.php")) {
            send(ex, 200, JSON, data.getJSONObject("globalparameter").toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals(data.getJSONObject("web_page").getString("path"))) {
            sendHtml(ex, 200, webPage(ex));
        } else {
            JSONObject app = appByUrl(path);
            if (app != null) {
                sendHtml(ex, 200, page(app.getString("name"), userLine(ex, path), ""));
            } else {
                sendHtml(ex, 404, page("页面不存在", "", ""));
            }
        }
    }

    private void api(HttpExchange ex) throws Exception {
        Map<String, String> p = query(ex);
        byte[] body = ex.getRequestBody().readAllBytes();
        String ctype = ex.getRequestHeaders().getFirst("Content-Type");
        boolean multipart = ctype != null && ctype.toLowerCase().startsWith("multipart/");
        if (!multipart) {
            p.putAll(parseForm(body));
        }
        String action = p.getOrDefault("action", "");
        if (action.equals("articleinfo")) {
            articleInfo(ex, p);
            return;
        }
        Object reply;
        switch (action) {
            case "getapplist": reply = appList(); break;
            case "get_articles": reply = getArticles(p); break;
            case "login": reply = login(p); break;
            case "extend_login": reply = extendLogin(p); break;
            case "getuserinfo": reply = getUserInfo(p); break;
            case "edituser": reply = editUser(p); break;
            case "uploadavatar": reply = uploadAvatar(p, multipart ? multipartPart(body, ctype, "upfile") : null); break;
            case "sendsms": reply = sendSms(p); break;
            case "checksms": reply = checkSms(p); break;
            case "get_msg_list": reply = getMsgList(p); break;
            case "feedback": reply = feedback(p); break;
            case "getcount": reply = getCount(p); break;
            default: reply = err("不支持的请求");
        }
        send(ex, 200, JSON, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- actions ----

    private JSONObject appList() throws JSONException {
        JSONObject r = new JSONObject();
        JSONArray img = new JSONArray();
        JSONArray src = main.getJSONArray("img");
        for (int i = 0; i < src.length(); i++) {
            JSONObject s = src.getJSONObject(i);
            img.put(new JSONObject().put("id", s.getInt("id")).put("title", s.getString("title"))
                    .put("img", abs(s.getString("image"))));
        }
        r.put("img", img);
        r.put("type", main.getJSONArray("type"));
        JSONArray question = new JSONArray();
        JSONArray ids = main.getJSONArray("question");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject a = article(ids.getInt(i));
            if (a != null) {
                question.put(new JSONObject().put("id", a.getInt("id")).put("title", a.getString("title")));
            }
        }
        r.put("question", question);
        r.put("web", main.getJSONArray("web"));
        JSONArray app = new JSONArray();
        JSONArray apps = main.getJSONArray("app");
        for (int i = 0; i < apps.length(); i++) {
            JSONObject s = apps.getJSONObject(i);
            app.put(new JSONObject().put("name", s.getString("name")).put("icon", abs(s.optString("icon")))
                    .put("url", abs(s.getString("url"))).put("login", s.optString("login", "0"))
                    .put("phone", s.optString("phone", "0")));
        }
        r.put("app", app);
        return r;
    }

    private JSONObject getArticles(Map<String, String> p) throws Exception {
        String typeid = p.getOrDefault("typeid", "");
        String word = p.getOrDefault("word", "").trim();
        int lastid = toInt(p.get("lastid"));
        JSONArray list = new JSONArray();
        for (JSONObject a : newest(a -> (typeid.isEmpty() || a.optString("typeid").equals(typeid))
                && (lastid <= 0 || a.optInt("id") < lastid)
                && (word.isEmpty() || a.optString("title").contains(word) || a.optString("body").contains(word)))) {
            list.put(new JSONObject().put("id", a.getInt("id")).put("title", a.getString("title"))
                    .put("createtime", a.getString("createtime")).put("visit", String.valueOf(a.optInt("visit")))
                    .put("img", abs(a.optString("image"))));
        }
        return ok(list);
    }

    /** One page of the articles that keep holds for, newest first. */
    private List<JSONObject> newest(Predicate<JSONObject> keep) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < articles.length(); i++) {
            if (keep.test(articles.getJSONObject(i))) {
                found.add(articles.getJSONObject(i));
            }
        }
        found.sort((x, y) -> Integer.compare(y.optInt("id"), x.optInt("id")));
        return found.subList(0, Math.min(PAGE_SIZE, found.size()));
    }

    private void articleInfo(HttpExchange ex, Map<String, String> p) throws Exception {
        JSONObject a = article(toInt(p.get("id")));
        if (a == null) {
            sendHtml(ex, 404, page("文章不存在", "", ""));
            return;
        }
        a.put("visit", a.optInt("visit") + 1);
        String body = a.optString("body");
        String summary = body.replace('\n', ' ');
        String image = abs(a.optString("image"));
        StringBuilder sb = new StringBuilder();
        sb.append("<p class=\"info\">").append(esc(a.optString("createtime"))).append("　阅读 ")
                .append(a.optInt("visit")).append("</p>\n");
        if (!image.isEmpty()) {
            sb.append("<p><img src=\"").append(esc(image)).append("\" style=\"max-width:100%\" ")
                    .append("onclick=\"window.listner&&listner.getImg(this.src)\"></p>\n");
        }
        for (String para : body.split("\n")) {
            sb.append("<p>").append(esc(para)).append("</p>\n");
        }
        sb.append(userLine(ex, null));
        String meta = "<meta name=\"description\" content=\"" + esc(summary.length() > 60 ? summary.substring(0, 60) : summary)
                + "\">\n<meta name=\"img\" content=\"" + esc(image.isEmpty() ? abs(data.getString("share_image")) : image)
                + "\">\n";
        sendHtml(ex, 200, page(a.getString("title"), sb.toString(), meta));
    }

    private JSONObject login(Map<String, String> p) throws JSONException {
        String phone = p.getOrDefault("name", "");
        String pwd = p.getOrDefault("pwd", "");
        JSONObject u = phone.isEmpty() ? null : userBy("phone", phone);
        boolean isNew = false;
        if ("1".equals(p.get("dynamic"))) {
            if (!codeMatches(phone, pwd)) {
                return err("验证码错误");
            }
            smsCodes.remove(phone);
            if (u == null) {
                u = newUser();
                u.put("phone", phone);
                isNew = true;
            }
        } else if (u == null || u.optString("password").isEmpty() || !u.optString("password").equals(pwd)) {
            return err("手机号或密码错误");
        }
        u.put("apnscode", p.getOrDefault("apnscode", ""));
        return ok(loginData(u, isNew));
    }

    private JSONObject extendLogin(Map<String, String> p) throws JSONException {
        String type = p.getOrDefault("logintype", "");
        String openid = p.getOrDefault("openid", "");
        if (!type.equals("qq") && !type.equals("wx")) {
            return err("不支持的登录方式");
        }
        if (openid.isEmpty()) {
            return err("缺少openid");
        }
        JSONObject u = userBy(type, openid);
        boolean isNew = false;
        if (u == null) {
            u = newUser();
            u.put(type, openid);
            u.put("loginname", p.getOrDefault("nickname", ""));
            u.put("face", p.getOrDefault("headimg", ""));
            String sex = p.getOrDefault("sex", "");
            u.put("sex", sex.equals("1") ? "0" : sex.equals("2") ? "1" : "");
            isNew = true;
        }
        u.put("apnscode", p.getOrDefault("apnscode", ""));
        return ok(loginData(u, isNew));
    }

    private JSONObject getUserInfo(Map<String, String> p) throws JSONException {
        JSONObject u = auth(p);
        return u == null ? err(BAD_SESSION) : ok(userInfo(u));
    }

    private JSONObject editUser(Map<String, String> p) throws JSONException {
        JSONObject u = auth(p);
        if (u == null) {
            return err(BAD_SESSION);
        }
        String phone = p.get("phone");
        if (phone != null) {
            if (!phone.matches("\\d{11}")) {
                return err("手机号码格式不正确");
            }
            JSONObject other = userBy("phone", phone);
            if (other != null && other != u) {
                return err("该手机号码已被其他账号绑定");
            }
            if (!codeMatches(phone, p.getOrDefault("code", ""))) {
                return err("验证码错误");
            }
            smsCodes.remove(phone);
        }
        String sex = p.get("sex");
        if (sex != null && !sex.equals("0") && !sex.equals("1")) {
            return err("性别参数不正确");
        }
        if ("".equals(p.get("loginname")) || "".equals(p.get("password"))) {
            return err("内容不能为空");
        }
        for (String key : new String[]{"loginname", "sex", "description", "address", "password", "phone"}) {
            if (p.containsKey(key)) {
                u.put(key, p.get(key));
            }
        }
        if (p.containsKey("email")) {
            u.put("mail", p.get("email"));
        }
        JSONObject r = ok("修改成功");
        JSONObject info = userInfo(u);
        for (Iterator<String> it = info.keys(); it.hasNext(); ) {
            String key = it.next();
            r.put(key, info.get(key));
        }
        return r;
    }

    private JSONObject uploadAvatar(Map<String, String> p, byte[] file) throws JSONException {
        JSONObject u = auth(p);
        if (u == null) {
            return err(BAD_SESSION);
        }
        if (file == null || file.length == 0) {
            return err("没有收到图片");
        }
        String ext;
        if (file.length > 8 && (file[0] & 0xff) == 0x89 && file[1] == 'P' && file[2] == 'N' && file[3] == 'G') {
            ext = "png";
        } else if (file.length > 3 && (file[0] & 0xff) == 0xff && (file[1] & 0xff) == 0xd8) {
            ext = "jpg";
        } else {
            return err("图片格式不支持");
        }
        String name = u.getString("id") + "_" + (++uploadCount) + "." + ext;
        faces.put(name, file);
        u.put("face", "/face/" + name);
        return ok(abs("/face/" + name));
    }

    private JSONObject sendSms(Map<String, String> p) throws Exception {
        String phone = p.getOrDefault("telephone", "");
        if (!phone.matches("\\d{11}")) {
            return err("手机号码格式不正确");
        }
        long now = System.currentTimeMillis();
        Long last = smsSentAt.get(phone);
        // With the default 30 seconds, a second request 10 s after the first is refused, and the
        // code already sent stays valid.
        if (last != null && now - last < data.optInt("sms_interval_seconds", 30) * 1000L) {
            return err("验证码已发送，请稍后再试！");
        }
        String code;
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < data.optInt("sms_code_length", 4); i++) {
                sb.append(random.nextInt(10));
            }
            code = sb.toString();
        } while (code.equals(smsCodes.get(phone)));
        smsCodes.put(phone, code);
        smsSentAt.put(phone, now);
        // No text message goes out: the code is only appended as a line to the outbox file, which
        // lastSmsCode reads. The parent folder is created first so that the append does not fail
        // when the folder is missing.
        if (outbox.getAbsoluteFile().getParentFile() != null) {
            outbox.getAbsoluteFile().getParentFile().mkdirs();
        }
        String line = phone + " " + code + " " + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(now)) + "\n";
        Files.write(outbox.toPath(), line.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return ok("验证码已发送");
    }

    private JSONObject checkSms(Map<String, String> p) throws JSONException {
        String phone = p.getOrDefault("telephone", "");
        if (!smsCodes.containsKey(phone)) {
            return err("请先获取验证码");
        }
        return codeMatches(phone, p.getOrDefault("code", "")) ? ok("验证成功") : err("验证码错误");
    }

    private JSONObject getMsgList(Map<String, String> p) throws JSONException {
        JSONObject u = auth(p);
        if (u == null) {
            return err(BAD_SESSION);
        }
        String uid = u.getString("id");
        JSONArray list = new JSONArray();
        JSONArray all = messages.optJSONArray(uid);
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject m = all.getJSONObject(i);
            // delivered.add returns false once a message has gone out, so each message is returned
            // by only one get_msg_list call; getCount counts as new the messages not yet in
            // delivered.
            if (delivered.add(uid + ":" + m.optLong("id"))) {
                list.put(new JSONObject().put("id", m.optLong("id")).put("title", m.optString("title"))
                        .put("createtime", m.optString("createtime")).put("prize", m.optString("prize", "0"))
                        .put("url", abs(m.optString("url"))).put("content", m.optString("content")));
            }
        }
        return ok(list);
    }

    private JSONObject feedback(Map<String, String> p) throws JSONException {
        JSONObject u = auth(p);
        if (u == null) {
            return err(BAD_SESSION);
        }
        String content = p.getOrDefault("content", "").trim();
        if (content.isEmpty()) {
            return err("请填写反馈内容");
        }
        feedbackList.add(new String[]{u.getString("id"), content});
        return ok("提交成功，感谢您的反馈！");
    }

    private JSONObject getCount(Map<String, String> p) throws JSONException {
        JSONObject u = auth(p);
        if (u == null) {
            return err(BAD_SESSION);
        }
        String uid = u.getString("id");
        JSONArray all = messages.optJSONArray(uid);
        int msg = all == null ? 0 : all.length();
        int newMsg = 0;
        for (int i = 0; i < msg; i++) {
            if (!delivered.contains(uid + ":" + all.getJSONObject(i).optLong("id"))) {
                newMsg++;
            }
        }
        int fb = 0;
        for (String[] f : feedbackList) {
            if (f[0].equals(uid)) {
                fb++;
            }
        }
        return ok(new JSONObject().put("msg", msg).put("newmsg", newMsg).put("feedback", fb));
    }

    // ---- users, sessions, codes ----

    private JSONObject auth(Map<String, String> p) throws JSONException {
        String uid = p.get("uid");
        return uid != null && uid.equals(sessions.get(p.get("scode"))) ? userBy("id", uid) : null;
    }

    private JSONObject userBy(String key, String value) throws JSONException {
        return find(users, key, value);
    }

    /** The first object in array whose key reads as value; null when none. */
    private static JSONObject find(JSONArray array, String key, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).optString(key).equals(value)) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject newUser() throws JSONException {
        int max = 10000;
        for (int i = 0; i < users.length(); i++) {
            max = Math.max(max, toInt(users.getJSONObject(i).optString("id")));
        }
        JSONObject u = new JSONObject();
        u.put("id", String.valueOf(max + 1));
        for (String key : new String[]{"phone", "password", "loginname", "face", "sex", "description", "mail", "address", "qq", "wx"}) {
            u.put(key, "");
        }
        users.put(u);
        return u;
    }

    private JSONObject loginData(JSONObject u, boolean isNew) throws JSONException {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder scode = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            scode.append(chars.charAt(random.nextInt(chars.length())));
        }
        sessions.put(scode.toString(), u.getString("id"));
        return new JSONObject().put("id", u.getString("id")).put("scode", scode.toString())
                .put("loginname", u.optString("loginname")).put("avatar", abs(u.optString("face")))
                .put("phone", u.optString("phone")).put("gender", u.optString("sex"))
                .put("newpeople", isNew ? "1" : "0");
    }

    private JSONObject userInfo(JSONObject u) throws JSONException {
        return new JSONObject().put("loginname", u.optString("loginname")).put("face", abs(u.optString("face")))
                .put("phone", u.optString("phone")).put("description", u.optString("description"))
                .put("mail", u.optString("mail")).put("address", u.optString("address"))
                .put("sex", u.optString("sex"));
    }

    private boolean codeMatches(String phone, String code) {
        return code != null && !code.isEmpty() && code.equals(smsCodes.get(phone));
    }

    // ---- envelope ----

    private JSONObject ok(Object value) throws JSONException {
        JSONObject r = new JSONObject().put("errorcode", "0");
        // Only success replies are encrypted; err replies stay plain. Key and IV come from
        // data.json, and an unusable one throws, which handle turns into a 500.
        if (data.optBoolean("encrypt", false)) {
            try {
                Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
                c.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DESede").generateSecret(
                        new DESedeKeySpec(data.getString("des3_key").getBytes(StandardCharsets.UTF_8))),
                        new IvParameterSpec(data.getString("des3_iv").getBytes(StandardCharsets.UTF_8)));
                byte[] enc = c.doFinal(value.toString().getBytes(StandardCharsets.UTF_8));
                return r.put("data", Base64.getEncoder().encodeToString(enc)).put("encrypt", "1");
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("des3_key/des3_iv unusable", e);
            }
        }
        return r.put("data", value);
    }

    /** Errors stay plain text: the app reads them raw (logout on 失败, sendsms repeat text). */
    private static JSONObject err(String message) throws JSONException {
        return new JSONObject().put("errorcode", "-1").put("data", message);
    }

    // ---- pages ----

    private String webPage(HttpExchange ex) throws JSONException {
        StringBuilder sb = new StringBuilder(userLine(ex, null));
        sb.append("<ul>\n");
        for (JSONObject a : newest(a -> true)) {
            sb.append("<li><a href=\"").append(esc(abs("/api.php?action=articleinfo&id=" + a.getInt("id"))))
                    .append("\">").append(esc(a.getString("title"))).append("</a> ")
                    .append(esc(a.optString("createtime"))).append("</li>\n");
        }
        sb.append("</ul>\n");
        return page(data.getJSONObject("web_page").getString("title"), sb.toString(), "");
    }

    /** Who the page's cookies name; a login.php link when nobody (loginBack = page to return to). */
    private String userLine(HttpExchange ex, String loginBack) throws JSONException {
        Map<String, String> c = new HashMap<>();
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        for (String h : headers == null ? List.<String>of() : headers) {
            for (String part : h.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    c.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
                }
            }
        }
        JSONObject u = auth(c);
        if (u != null) {
            String name = u.optString("loginname").isEmpty() ? "未设置昵称" : u.optString("loginname");
            return "<p class=\"user\">当前用户：" + esc(name) + "（ID " + esc(u.getString("id")) + "）</p>\n";
        }
        if (loginBack == null) {
            return "";
        }
        return "<p class=\"user\">您还没有登录，<a id=\"login\" href=\"" + esc(abs(data.getString("login_page")) + "?from="
                + loginBack) + "\">请先登录</a></p>\n";
    }

    private static String page(String title, String body, String meta) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">\n"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n" + meta
                + "<title>" + esc(title) + "</title></head>\n<body>\n<h1>" + esc(title) + "</h1>\n" + body
                + "</body></html>\n";
    }

    private JSONObject appByUrl(String path) throws JSONException {
        return find(main.getJSONArray("app"), "url", path);
    }

    private JSONObject article(int id) throws JSONException {
        return find(articles, "id", String.valueOf(id));
    }

    // ---- HTTP helpers ----

    private String abs(String path) {
        if (path == null || path.isEmpty() || path.startsWith("http")) {
            return path == null ? "" : path;
        }
        return "http://" + host + (path.startsWith("/") ? "" : "/") + path;
    }

    private void sendFile(HttpExchange ex, File dir, String name) throws IOException {
        File f = new File(dir, name);
        if (!name.matches("[A-Za-z0-9_.-]+") || !f.isFile()) {
            sendHtml(ex, 404, page("文件不存在", "", ""));
            return;
        }
        sendBytes(ex, Files.readAllBytes(f.toPath()), contentType(name));
    }

    /** Whole file, or from a "Range: bytes=N-" / "bytes=N-M" offset. */
    private void sendBytes(HttpExchange ex, byte[] all, String type) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            String[] se = range.substring(6).split("-", -1);
            long start = Long.parseLong(se[0]);
            // For a 100-byte file, "bytes=90-" sends bytes 90 to 99 with status 206,
            // "bytes=50-500" is cut to 50-99, and "bytes=100-" gets 416 with no body.
            long end = se[1].isEmpty() ? all.length - 1 : Math.min(Long.parseLong(se[1]), all.length - 1);
            if (start >= all.length || start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
                send(ex, 416, type, new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + all.length);
            byte[] part = new byte[(int) (end - start + 1)];
            System.arraycopy(all, (int) start, part, 0, part.length);
            send(ex, 206, type, part);
            return;
        }
        send(ex, 200, type, all);
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) {
            return "image/png";
        }
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        return n.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
    }

    private void sendHtml(HttpExchange ex, int status, String html) throws IOException {
        send(ex, status, HTML, html.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, body.length == 0 || head ? -1 : body.length);
        if (body.length > 0 && !head) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        String q = ex.getRequestURI().getRawQuery();
        return q == null ? new HashMap<>() : parseForm(q.getBytes(StandardCharsets.UTF_8));
    }

    /** a=b&c=d with raw (unencoded) values allowed: split on &, then on the first =, decode leniently. */
    private static Map<String, String> parseForm(byte[] body) {
        Map<String, String> map = new HashMap<>();
        int start = 0;
        for (int i = 0; i <= body.length; i++) {
            if (i == body.length || body[i] == '&') {
                int eq = start;
                while (eq < i && body[eq] != '=') {
                    eq++;
                }
                if (eq > start) {
                    // A field with no = gets an empty value, and one with an empty name is
                    // dropped. Only the first = splits, so "a&=b&c=d=e" gives a="" and c="d=e".
                    map.put(decode(body, start, eq), eq < i ? decode(body, eq + 1, i) : "");
                }
                start = i + 1;
            }
        }
        return map;
    }

    /** PHP-like: + is a space, %XX a byte, a % not followed by two hex digits stays as is; then UTF-8. */
    private static String decode(byte[] b, int from, int to) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = from; i < to; i++) {
            if (b[i] == '+') {
                out.write(' ');
            } else if (b[i] == '%' && i + 2 < to && Character.digit(b[i + 1], 16) >= 0 && Character.digit(b[i + 2], 16) >= 0) {
                out.write(Character.digit(b[i + 1], 16) * 16 + Character.digit(b[i + 2], 16));
                i += 2;
            } else {
                out.write(b[i]);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Content of the multipart part with that name, or null. */
    private static byte[] multipartPart(byte[] body, String ctype, String name) {
        int b = ctype.indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        String boundary = ctype.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // A CRLF is put in front so that the first boundary, which has none before it in the body,
        // matches the same delimiter as the later ones.
        byte[] all = new byte[body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(all, delim, 0);
        while (pos >= 0) {
            int partStart = pos + delim.length + 2;
            int next = indexOf(all, delim, partStart);
            int he = indexOf(all, headEnd, partStart);
            if (next < 0 || he < 0 || he > next) {
                return null;
            }
            String headers = new String(all, partStart, he - partStart, StandardCharsets.UTF_8);
            if (headers.contains("name=\"" + name + "\"")) {
                byte[] content = new byte[next - he - 4];
                System.arraycopy(all, he + 4, content, 0, content.length);
                return content;
            }
            pos = next;
        }
        return null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private List<JSONArray> allMessageLists() throws JSONException {
        List<JSONArray> lists = new ArrayList<>();
        JSONArray names = messages.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            lists.add(messages.getJSONArray(names.getString(i)));
        }
        return lists;
    }
}
