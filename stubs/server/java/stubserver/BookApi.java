package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Books (seed/books.json, creators.json, strokes.json): collections, creators and friend requests, book packs
 * under data/package built at start, reading counters, the user's recorded takes (data/upload/record) and
 * the recorded entries, and the stroke video ids. Per-user state lives in the user's "book..." fields.
 */
public class BookApi {
    private static final Map<StubServer, BookApi> APIS = Collections.synchronizedMap(new WeakHashMap<StubServer, BookApi>());

    private final StubServer s;
    private final Map<String, JSONObject> books = new LinkedHashMap<String, JSONObject>();
    /** contentID -> page, imageID -> page */
    private final Map<String, JSONObject> pages = new HashMap<String, JSONObject>();
    private final Map<String, JSONObject> images = new HashMap<String, JSONObject>();
    private final Map<String, JSONObject> creators = new LinkedHashMap<String, JSONObject>();
    private final Map<String, String> strokes = new HashMap<String, String>();
    /** every uploaded take, newest first */
    private final List<JSONObject> records = new ArrayList<JSONObject>();
    /** userID + "/" + moliID -> submitted entry */
    private final Map<String, JSONObject> entries = new HashMap<String, JSONObject>();
    private final List<JSONObject> friendRequests = new ArrayList<JSONObject>();
    private final List<JSONObject> toolsLog = new ArrayList<JSONObject>();

    private BookApi(StubServer s) {
        this.s = s;
        for (Object o : s.seedArray("creators.json")) {
            creators.put(((JSONObject) o).getString("id"), (JSONObject) o);
        }
        for (Object o : s.seedArray("strokes.json")) {
            strokes.put(((JSONObject) o).getString("word"), ((JSONObject) o).getString("id"));
        }
        for (Object o : s.seedArray("books.json")) {
            JSONObject book = (JSONObject) o;
            books.put(book.getString("id"), book);
            JSONArray list = book.getJSONArray("contentJsonList");
            for (int i = 0; i < list.size(); i++) {
                JSONObject page = list.getJSONObject(i);
                page.put("moliID", book.getString("id"));
                page.put("rank", i + 1);
                page.put("userID", book.getString("userID"));
                pages.put(page.getString("id"), page);
                images.put(page.getString("imageID"), page);
            }
            buildPack(book);
        }
    }

    static void register(StubServer s) {
        BookApi api = new BookApi(s);
        APIS.put(s, api);
        api.route("/data/moli/getUserMoliCollect", api::collect);
        api.route("/data/moli/addOrCancleUserMoliCollect", api::toggleCollect);
        api.route("/data/moli/getCreatedUser", api::creators);
        api.route("/data/moli/getMoLiListByUser", api::creatorBooks);
        api.route("/data/friend/askAddFriend", api::askFriend);
        api.route("/data/moli/getMoLiBookByMoliID", api::oneBook);
        api.route("/data/moli/addMoliReadNum", api::readNum);
        api.route("/data/moli/getUserContentTools", api::tools);
        api.route("/data/moli/getHotspotUserByImage", api::hotspotUsers);
        api.route("/data/moli/addUserListenDuration", api::listen);
        api.route("/data/moli/addMoliToolsLog", api::logTools);
        api.route("/data/moli/addUserContentAudioUpload", api::upload);
        api.route("/data/moli/addUserContentRecordForMatch", api::submitEntry);
        api.route("/data/moli/getUserHistoryRecord", api::history);
        api.route("/data/moli/deleteUserRecord", api::deleteRecord);
        api.route("/data/voice/getIDByWord", api::strokeVideo);
    }

    /** Raises a book's version and rebuilds its pack with it (for tests of the "update?" path); returns the new version. */
    public static int raiseVersion(StubServer s, String bookId) {
        BookApi api = APIS.get(s);
        synchronized (api) {
            JSONObject book = api.books.get(bookId);
            book.put("version", book.getIntValue("version") + 1);
            api.buildPack(book);
            return book.getIntValue("version");
        }
    }

    private void route(String path, StubServer.Handler h) {
        s.route(path, call -> {
            synchronized (this) {
                return h.handle(call);
            }
        });
    }

    // ---- book lists, collection, creators

    private Object collect(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (Object id : collection(user)) {
            list.add(view(books.get(id), user));
        }
        return StubServer.ok(StubServer.page(list, call));
    }

    /** The user's collected book ids, newest first; a new user starts with the seed books marked collectNew. */
    private JSONArray collection(JSONObject user) {
        JSONArray c = user.getJSONArray("bookCollect");
        if (c == null) {
            c = new JSONArray();
            for (JSONObject book : books.values()) {
                if (book.getIntValue("collectNew") == 1) {
                    c.add(book.getString("id"));
                }
            }
            user.put("bookCollect", c);
        }
        return c;
    }

    private Object toggleCollect(StubServer.Call call) throws Exception {
        JSONArray c = collection(call.user());
        String id = call.param("moliID");
        if (!books.containsKey(id)) {
            return StubServer.state(2, "无此书");
        }
        if (c.remove(id)) {
            return StubServer.state(1, "已取消收藏");
        }
        c.add(0, id);
        return StubServer.ok("已收藏");
    }

    private Object creators(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        String lang = call.param("languageID");
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject c : creators.values()) {
            if (lang != null && !lang.equals(c.getString("languageID"))) {
                continue;
            }
            JSONObject v = new JSONObject();
            for (String key : new String[] {"id", "nickname", "description", "portraitUser", "sex"}) {
                v.put(key, c.get(key));
            }
            v.put("bookSum", booksOf(c.getString("id"), lang).size());
            v.put("friendType", friends(user).getIntValue(c.getString("id")));
            v.put("isUser", c.getString("id").equals(user.getString("id")) ? 1 : 0);
            list.add(v);
        }
        return StubServer.ok(StubServer.page(list, call));
    }

    /** creator id -> 1 friend, 2 request sent; a new user starts as a friend of the creators marked friendNew. */
    private JSONObject friends(JSONObject user) {
        JSONObject f = user.getJSONObject("bookFriend");
        if (f == null) {
            f = new JSONObject();
            for (JSONObject c : creators.values()) {
                if (c.getIntValue("friendNew") == 1) {
                    f.put(c.getString("id"), 1);
                }
            }
            user.put("bookFriend", f);
        }
        return f;
    }

    private List<JSONObject> booksOf(String creatorId, String lang) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject book : books.values()) {
            if (book.getString("userID").equals(creatorId) && (lang == null || lang.equals(book.getString("languageID")))) {
                list.add(book);
            }
        }
        return list;
    }

    private Object creatorBooks(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject book : booksOf(String.valueOf(call.param("userID")), call.param("languageID"))) {
            list.add(view(book, user));
        }
        return StubServer.ok(StubServer.page(list, call));
    }

    private Object askFriend(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        String other = call.param("otherUserID");
        if (!user.getString("id").equals(call.param("askUserID")) || !creators.containsKey(other)) {
            return StubServer.state(1, "无法添加");
        }
        JSONObject f = friends(user);
        if (f.getIntValue(other) == 1) {
            return StubServer.state(2, "已是好友");
        }
        f.put(other, 2);
        JSONObject ask = new JSONObject();
        ask.put("askUserID", user.getString("id"));
        ask.put("otherUserID", other);
        ask.put("message", call.param("message"));
        ask.put("time", now());
        friendRequests.add(ask);
        return StubServer.ok("已发送");
    }

    private Object oneBook(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        JSONObject book = books.get(call.param("moliID"));
        return book == null ? StubServer.state(1, "无此书") : StubServer.ok(view(book, user));
    }

    /** The book as the app reads it: no pages, the author's name and avatar, the prize items, isRecordExsit for the user. */
    private JSONObject view(JSONObject book, JSONObject user) {
        JSONObject v = new JSONObject(new LinkedHashMap<String, Object>());
        for (Map.Entry<String, Object> e : book.entrySet()) {
            if (!e.getKey().equals("contentJsonList") && !e.getKey().startsWith("readingGame") && !e.getKey().equals("collectNew")) {
                v.put(e.getKey(), e.getValue());
            }
        }
        JSONObject creator = creators.get(book.getString("userID"));
        v.put("nickname", creator.getString("nickname"));
        v.put("portraitUser", creator.getString("portraitUser"));
        for (String game : new String[] {"readingGame001", "readingGame002", "readingGame003"}) {
            JSONArray ids = book.getJSONArray(game);
            if (ids != null) {
                JSONArray items = new JSONArray();
                for (Object id : ids) {
                    items.add(s.items.get(id));
                }
                v.put(game + "List", items);
            }
        }
        v.put("isRecordExsit", user != null && entries.containsKey(user.getString("id") + "/" + book.getString("id")) ? 1 : 0);
        return v;
    }

    /** Writes package + pack: "<name>/<bookId>.txt" (the book with its pages, ASCII-escaped) and every file the pages name. */
    private void buildPack(JSONObject book) {
        String pack = book.getString("pack");
        String name = pack.substring(pack.lastIndexOf('/') + 1, pack.lastIndexOf('.'));
        JSONObject txt = view(book, null);
        JSONArray list = new JSONArray();
        Set<String> files = new LinkedHashSet<String>();
        files.add(book.getString("audioPath"));
        for (Object o : book.getJSONArray("contentJsonList")) {
            JSONObject page = (JSONObject) ((JSONObject) o).clone();
            page.remove("hotspotUsers");
            list.add(page);
            String img = page.getString("imagePath");
            files.add(img);
            files.add(img.replace(".", "_thumb."));
            files.add(img.replace(".", "_270x270."));
            for (String key : new String[] {"separate", "listMore", "listImportant"}) {
                JSONArray a = page.getJSONArray(key);
                for (int i = 0; a != null && i < a.size(); i++) {
                    files.add(a.getJSONObject(i).getString("audio"));
                }
            }
        }
        txt.put("contentJsonList", list);
        File zip = new File(s.dataDir, "package" + pack);
        File tmp = new File(zip.getPath() + ".tmp");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp))) {
            out.putNextEntry(new ZipEntry(name + "/" + book.getString("id") + ".txt"));
            out.write(JSON.toJSONString(txt, SerializerFeature.BrowserCompatible).getBytes(StandardCharsets.UTF_8));
            for (String f : files) {
                out.putNextEntry(new ZipEntry(name + "/" + f.substring(f.lastIndexOf('/') + 1)));
                out.write(Files.readAllBytes(new File(s.dataDir, "upload" + f).toPath()));
            }
            out.close();
            Files.move(tmp.toPath(), zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- reading

    private Object readNum(StubServer.Call call) throws Exception {
        call.user();
        JSONObject book = books.get(call.param("moliID"));
        if (book == null) {
            return StubServer.state(1, "无此书");
        }
        book.put("readNum", book.getIntValue("readNum") + 1);
        return StubServer.ok(String.valueOf(book.getIntValue("readNum")));
    }

    /** The page's tools object: how many tools the user logged on it. */
    private Object tools(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        String id = call.param("contentID");
        if (!pages.containsKey(id)) {
            return StubServer.state(1, "无此页");
        }
        JSONObject t = new JSONObject();
        t.put("contentID", id);
        t.put("toolsNum", perUser(user, "bookTools").getIntValue(id));
        return StubServer.ok(t);
    }

    private Object logTools(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        String id = call.param("contentID");
        int num = call.intParam("toolsNum", 0);
        if (!pages.containsKey(id) || num <= 0 || call.param("toolsID") == null) {
            return StubServer.state(1, "参数错误");
        }
        JSONObject tools = perUser(user, "bookTools");
        tools.put(id, tools.getIntValue(id) + num);
        JSONObject log = new JSONObject();
        log.put("userID", user.getString("id"));
        log.put("contentID", id);
        log.put("toolsID", call.param("toolsID"));
        log.put("toolsNum", num);
        log.put("time", now());
        toolsLog.add(log);
        return StubServer.ok(String.valueOf(tools.getIntValue(id)));
    }

    private static JSONObject perUser(JSONObject user, String field) {
        JSONObject o = user.getJSONObject(field);
        if (o == null) {
            o = new JSONObject();
            user.put(field, o);
        }
        return o;
    }

    /** The creators who marked the page's image, paged. */
    private Object hotspotUsers(StubServer.Call call) throws Exception {
        call.user();
        JSONObject page = images.get(call.param("imageID"));
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray ids = page == null ? null : page.getJSONArray("hotspotUsers");
        for (int i = 0; ids != null && i < ids.size(); i++) {
            JSONObject c = creators.get(ids.getString(i));
            JSONObject u = new JSONObject();
            u.put("id", c.getString("id"));
            u.put("userID", c.getString("id"));
            u.put("nickname", c.getString("nickname"));
            u.put("portraitUser", c.getString("portraitUser"));
            list.add(u);
        }
        return StubServer.ok(StubServer.page(list, call));
    }

    /** Adds "seconds" (the app sends milliseconds) to the user's listening time. */
    private Object listen(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        int add = call.intParam("seconds", -1);
        if (add < 0) {
            return StubServer.state(1, "参数错误");
        }
        user.put("bookListenDuration", user.getLongValue("bookListenDuration") + add);
        return StubServer.ok(String.valueOf(user.getLongValue("bookListenDuration")));
    }

    // ---- recorded takes and entries

    /** Stores the take of one page (replacing the user's earlier take of it) under upload/record/<user>/<book>/. */
    private Object upload(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        String moliID = call.param("moliID");
        JSONObject page = pages.get(call.param("contentID"));
        if (page == null || !page.getString("moliID").equals(moliID) || call.file == null || call.file.length == 0) {
            return StubServer.state(1, "上传失败");
        }
        String uid = user.getString("id");
        JSONObject old = take(uid, page.getString("id"));
        if (old != null) {
            removeRecord(old);
        }
        JSONObject r = new JSONObject();
        r.put("id", s.newId());
        r.put("userID", uid);
        r.put("moliID", moliID);
        r.put("contentID", page.getString("id"));
        r.put("audio", "/record/" + uid + "/" + moliID + "/" + page.getString("id") + "_" + r.getString("id") + ".mp3");
        r.put("createTime", now());
        File f = new File(s.dataDir, "upload" + r.getString("audio"));
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), call.file);
        records.add(0, r);
        return StubServer.ok(r.getString("id"));
    }

    private JSONObject take(String userId, String contentId) {
        for (JSONObject r : records) {
            if (r.getString("userID").equals(userId) && r.getString("contentID").equals(contentId)) {
                return r;
            }
        }
        return null;
    }

    private void removeRecord(JSONObject r) {
        records.remove(r);
        new File(s.dataDir, "upload" + r.getString("audio")).delete();
    }

    /** 0 when every listed page of the book has the user's take (msg: the share fields), 5 when already submitted, else 2 (an empty id too). */
    private Object submitEntry(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        String uid = user.getString("id");
        JSONObject book = books.get(call.param("moliID"));
        if (book == null) {
            return StubServer.state(2, info("无此书"));
        }
        JSONObject done = entries.get(uid + "/" + book.getString("id"));
        if (done != null) {
            return StubServer.state(5, info("已经提交过了"));
        }
        List<String> ids = new ArrayList<String>();
        for (String id : String.valueOf(call.param("allContentID")).split(",", -1)) {
            JSONObject page = pages.get(id.trim());
            if (page == null || !page.getString("moliID").equals(book.getString("id"))) {
                return StubServer.state(2, info("页面不属于本书"));
            }
            if (take(uid, page.getString("id")) == null) {
                return StubServer.state(2, info("还有页面没有录音"));
            }
            ids.add(page.getString("id"));
        }
        JSONObject entry = new JSONObject();
        entry.put("recordPackageID", s.newId());
        entry.put("userID", uid);
        entry.put("moliID", book.getString("id"));
        entry.put("contentIDs", ids);
        entry.put("time", now());
        entries.put(uid + "/" + book.getString("id"), entry);
        s.route("/web/match/entryDetail/" + entry.getString("recordPackageID"), c -> entryPage(entry));
        String nick = user.getString("nickname") == null ? uid : user.getString("nickname");
        JSONObject share = new JSONObject();
        share.put("shareImg", "http://127.0.0.1:" + StubServer.PORT + "/upload" + cover(book));
        share.put("shareTitle", "我录好了《" + book.getString("name") + "》");
        share.put("shareContent", nick + "朗读了《" + book.getString("name") + "》，快来听听吧！");
        share.put("shareContentWxCircle", nick + "的朗读：《" + book.getString("name") + "》");
        share.put("recordPackageID", entry.getString("recordPackageID"));
        return StubServer.ok(share);
    }

    private static String cover(JSONObject book) {
        return book.getString("coverPath") != null ? book.getString("coverPath") : book.getString("cover");
    }

    private static JSONObject info(String text) {
        JSONObject o = new JSONObject();
        o.put("info", text);
        return o;
    }

    /** The shared entry page: the book and the takes it holds now. */
    private synchronized String entryPage(JSONObject entry) {
        JSONObject book = books.get(entry.getString("moliID"));
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><h1>")
            .append(book.getString("name")).append("</h1><img src=\"/upload").append(cover(book)).append("\"><ul>");
        for (Object id : entry.getJSONArray("contentIDs")) {
            JSONObject r = take(entry.getString("userID"), (String) id);
            if (r != null) {
                html.append("<li><audio controls src=\"/upload").append(r.getString("audio")).append("\"></audio></li>");
            }
        }
        return html.append("</ul></body></html>").toString();
    }

    /** The user's takes, newest first, paged, as MainRecordMyself rows. */
    private Object history(StubServer.Call call) throws Exception {
        String uid = call.user().getString("id");
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject r : records) {
            if (r.getString("userID").equals(uid)) {
                JSONObject page = pages.get(r.getString("contentID"));
                StringBuilder text = new StringBuilder();
                for (Object m : page.getJSONArray("listMore")) {
                    text.append(((JSONObject) m).getString("original"));
                }
                JSONObject row = new JSONObject();
                row.put("id", r.getString("id"));
                row.put("createTime", r.getString("createTime"));
                row.put("bookName", books.get(r.getString("moliID")).getString("name"));
                row.put("sentenceID", r.getString("contentID"));
                row.put("sentenceOriginal", text.length() == 0 ? null : text.toString());
                row.put("imagePath", page.getString("imagePath"));
                row.put("audio", r.getString("audio"));
                list.add(row);
            }
        }
        return StubServer.ok(StubServer.page(list, call));
    }

    private Object deleteRecord(StubServer.Call call) throws Exception {
        String uid = call.user().getString("id");
        for (JSONObject r : records) {
            if (r.getString("id").equals(call.param("recordID"))) {
                if (!r.getString("userID").equals(uid)) {
                    return StubServer.state(2, "不能删除别人的录音");
                }
                removeRecord(r);
                return StubServer.ok("已删除");
            }
        }
        return StubServer.state(1, "无此录音");
    }

    // ---- strokes

    /** The stroke video id of a character: the video is upload/voice/mp4/<id>.mp4. */
    private Object strokeVideo(StubServer.Call call) throws Exception {
        call.user();
        String id = strokes.get(String.valueOf(call.param("word")).trim());
        return id == null ? StubServer.state(1, "无此字") : StubServer.ok(id);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
