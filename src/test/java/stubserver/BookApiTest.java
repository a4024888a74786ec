/*
 * Runs one StubServer for the whole class over a temporary copy of stubs/server/data, so handlers
 * that write files, such as raising a pack's version, leave the seed as it is. The copy is deleted
 * afterwards. Because tests share the server, each logs in as a fresh guest with a random MAC to
 * keep collections, takes and friend requests apart. The static helpers post URL-encoded forms or
 * multipart takes with that guest's cookie. list requires state 0 and parses msg as an array, and
 * packTxt unzips a book's pack to read its text entry.
 */
package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of BookApi, over HTTP against a server on a free port with a copy of stubs/server/data. */
public class BookApiTest {
    /**
     * B1 and B12 are book ids from the seed; C1 and C2 are user ids used as creators and friend
     * targets.
     */
    static final String B1 = "10000000000000000001", B12 = "10000000000000000012";
    static final String C1 = "90000000000000000001", C2 = "90000000000000000002";
    static StubServer s;
    static Path data;
    static String base;

    @BeforeClass
    public static void start() throws Exception {
        // Files.walk yields a directory before its contents, so createDirectories always runs
        // before any copy into it.
        data = Files.createTempDirectory("bookapi");
        Path from = new File("stubs/server/data").toPath();
        try (Stream<Path> all = Files.walk(from)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                Path to = data.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to);
                }
            }
        }
        s = new StubServer(data.toFile());
        int port;
        // Borrows a free port from the system and closes the socket so the server can bind it;
        // base is then built from that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        s.listen(port);
        base = "http://127.0.0.1:" + port;
    }

    @AfterClass
    public static void stop() throws Exception {
        s.stop();
        try (Stream<Path> all = Files.walk(data)) {
            // Reverse order puts each path after the paths below it, so files and subdirectories
            // are deleted before the directory holding them.
            all.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
        }
    }

    @Test
    public void collectionTogglesAndPages() throws Exception {
        String u = login();
        // A new guest already holds 11 collected books: a page of 10 at offset 0, and one more,
        // ending in 11, at offset 10.
        assertEquals(10, list(u, "/data/moli/getUserMoliCollect", "offset", "0", "length", "10").size());
        JSONArray rest = list(u, "/data/moli/getUserMoliCollect", "offset", "10", "length", "10");
        assertEquals(1, rest.size());
        assertEquals("10000000000000000011", rest.getJSONObject(0).getString("id"));

        // Toggling adds the book on the first call (state 0) and puts it first in the list. The
        // second call removes it (state 1), and an unknown id answers 2.
        assertEquals(0, post(u, "/data/moli/addOrCancleUserMoliCollect", "moliID", B12).getIntValue("state"));
        JSONObject first = list(u, "/data/moli/getUserMoliCollect", "offset", "0", "length", "1").getJSONObject(0);
        assertEquals(B12, first.getString("id"));
        assertEquals("花花妈妈", first.getString("nickname"));
        assertEquals(1, post(u, "/data/moli/addOrCancleUserMoliCollect", "moliID", B12).getIntValue("state"));
        assertEquals(11, list(u, "/data/moli/getUserMoliCollect", "offset", "0", "length", "20").size());
        assertEquals(2, post(u, "/data/moli/addOrCancleUserMoliCollect", "moliID", "x").getIntValue("state"));
    }

    @Test
    public void friendRequestMakesCreatorPending() throws Exception {
        String u = login();
        String me = userId(u);
        // There are three creators, two per page. The first is already a friend (friendType 1)
        // with 4 books; the second is not (0).
        JSONArray page1 = list(u, "/data/moli/getCreatedUser", "offset", "0", "length", "2", "languageID", "00000000000000000001");
        assertEquals(2, page1.size());
        assertEquals(1, list(u, "/data/moli/getCreatedUser", "offset", "2", "length", "2").size());
        assertEquals(1, page1.getJSONObject(0).getIntValue("friendType"));
        assertEquals(4, page1.getJSONObject(0).getIntValue("bookSum"));
        assertEquals(0, page1.getJSONObject(1).getIntValue("friendType"));
        assertEquals(4, list(u, "/data/moli/getMoLiListByUser", "userID", C1, "offset", "0", "length", "10").size());

        // A request made in someone else's name is refused. After a valid one to C2, the creator
        // at offset 1 shows friendType 2, pending, and asking C1, already a friend, is refused.
        assertTrue(post(u, "/data/friend/askAddFriend", "askUserID", "other", "otherUserID", C2).getIntValue("state") != 0);
        assertEquals(0, post(u, "/data/friend/askAddFriend", "askUserID", me, "otherUserID", C2, "message", "hi").getIntValue("state"));
        assertEquals(2, list(u, "/data/moli/getCreatedUser", "offset", "1", "length", "1").getJSONObject(0).getIntValue("friendType"));
        assertTrue(post(u, "/data/friend/askAddFriend", "askUserID", me, "otherUserID", C1).getIntValue("state") != 0);
    }

    @Test
    public void entryNeedsEveryPageThenOnlyOnce() throws Exception {
        String u = login();
        // The pack lists three pages, and an entry is accepted only once there is a take for every
        // listed page.
        JSONArray pages = packTxt(B1).getJSONArray("contentJsonList");
        String p1 = pages.getJSONObject(0).getString("id"), p2 = pages.getJSONObject(1).getString("id");
        String p3 = pages.getJSONObject(2).getString("id");
        String all = p1 + "," + p2 + "," + p3;
        assertEquals(0, upload(u, B1, p1).getIntValue("state"));
        assertEquals(0, upload(u, B1, p2).getIntValue("state"));
        // With one page missing the entry is refused with state 2, and msg must still parse as
        // JSON; a page list given for another book is refused the same way.
        JSONObject refused = post(u, "/data/moli/addUserContentRecordForMatch", "moliID", B1, "allContentID", all);
        assertEquals(2, refused.getIntValue("state"));
        JSON.parseObject(refused.getString("msg"));
        assertEquals(2, post(u, "/data/moli/addUserContentRecordForMatch", "moliID", "10000000000000000002", "allContentID", p1).getIntValue("state"));

        assertEquals(0, upload(u, B1, p3).getIntValue("state"));
        // A trailing comma makes the list differ from the pages and is refused; the exact list is
        // accepted, and entering the same book again answers 5.
        assertEquals(2, post(u, "/data/moli/addUserContentRecordForMatch", "moliID", B1, "allContentID", all + ",").getIntValue("state"));
        JSONObject ok = post(u, "/data/moli/addUserContentRecordForMatch", "moliID", B1, "allContentID", all);
        assertEquals(0, ok.getIntValue("state"));
        JSONObject share = JSON.parseObject(ok.getString("msg"));
        // Every share field must be present, and recordPackageID opens a detail page that names
        // the book.
        for (String key : new String[] {"shareImg", "shareTitle", "shareContent", "shareContentWxCircle", "recordPackageID"}) {
            assertTrue(key, share.getString(key) != null);
        }
        assertTrue(get("/web/match/entryDetail/" + share.getString("recordPackageID")).contains("小猫钓鱼"));
        assertEquals(1, JSON.parseObject(post(u, "/data/moli/getMoLiBookByMoliID", "moliID", B1).getString("msg")).getIntValue("isRecordExsit"));
        JSONObject again = post(u, "/data/moli/addUserContentRecordForMatch", "moliID", B1, "allContentID", all);
        assertEquals(5, again.getIntValue("state"));
        JSON.parseObject(again.getString("msg"));
    }

    @Test
    public void deleteOnlyOwnTake() throws Exception {
        // Two separate guests, so the second can try to delete a take of the first.
        String a = login(), b = login();
        JSONArray pages = packTxt(B1).getJSONArray("contentJsonList");
        upload(a, B1, pages.getJSONObject(0).getString("id"));
        upload(a, B1, pages.getJSONObject(1).getString("id"));
        // History comes newest first, so the take for the second page heads it; offset 1 leaves
        // one record.
        JSONArray mine = list(a, "/data/moli/getUserHistoryRecord", "offset", "0", "length", "10");
        assertEquals(2, mine.size());
        JSONObject newest = mine.getJSONObject(0);
        assertEquals(pages.getJSONObject(1).getString("id"), newest.getString("sentenceID"));
        assertEquals("小猫钓鱼", newest.getString("bookName"));
        assertEquals(1, list(a, "/data/moli/getUserHistoryRecord", "offset", "1", "length", "10").size());
        assertTrue(get("/upload" + newest.getString("audio")).length() > 0);

        // Another user's take answers 2, an unknown record 1, and the owner's own take 0, leaving
        // one record.
        assertEquals(2, post(b, "/data/moli/deleteUserRecord", "recordID", newest.getString("id")).getIntValue("state"));
        assertEquals(1, post(a, "/data/moli/deleteUserRecord", "recordID", "nope").getIntValue("state"));
        assertEquals(0, post(a, "/data/moli/deleteUserRecord", "recordID", newest.getString("id")).getIntValue("state"));
        assertEquals(1, list(a, "/data/moli/getUserHistoryRecord", "offset", "0", "length", "10").size());
    }

    @Test
    public void packHoldsTxtAndRaisedVersion() throws Exception {
        // The seed version is 1. raiseVersion returns the new value 2, and both the pack text and
        // the book info then show it; the shared server keeps this for any test run afterwards.
        JSONObject txt = packTxt(B1);
        assertEquals(1, txt.getIntValue("version"));
        assertEquals(3, txt.getJSONArray("contentJsonList").size());
        assertEquals(2, BookApi.raiseVersion(s, B1));
        assertEquals(2, packTxt(B1).getIntValue("version"));
        String u = login();
        assertEquals(2, JSON.parseObject(post(u, "/data/moli/getMoLiBookByMoliID", "moliID", B1).getString("msg")).getIntValue("version"));
        // A common character gets an id (state 0); a rare one is unknown (state 1).
        assertEquals(0, post(u, "/data/voice/getIDByWord", "word", "人").getIntValue("state"));
        assertEquals(1, post(u, "/data/voice/getIDByWord", "word", "龘").getIntValue("state"));
    }

    /** The "<name>/<bookId>.txt" entry of the book's pack; every other entry is a file under "<name>/". */
    static JSONObject packTxt(String bookId) throws Exception {
        String pack = "/book/" + bookId + "/book.zip";
        String txt = null;
        // Every entry must lie under book/, and every entry other than the text entry must be
        // non-empty; the text is read as US-ASCII.
        try (ZipInputStream zip = new ZipInputStream(new URL(base + "/package" + pack).openStream())) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                assertTrue(e.getName(), e.getName().startsWith("book/"));
                byte[] bytes = read(zip);
                if (e.getName().equals("book/" + bookId + ".txt")) {
                    txt = new String(bytes, StandardCharsets.US_ASCII);
                } else {
                    assertTrue(e.getName(), bytes.length > 0);
                }
            }
        }
        return JSON.parseObject(txt);
    }

    static String login() throws Exception {
        // Only mac is sent. The body is read before the Set-Cookie header, and the name=value
        // before the first semicolon is kept.
        HttpURLConnection c = open("/data/visitorLogin", null, ("mac=" + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8), null);
        read(c.getInputStream());
        String cookie = c.getHeaderField("Set-Cookie");
        return cookie.substring(0, cookie.indexOf(';'));
    }

    static String userId(String cookie) {
        // Maps the session id after the equals sign to its user through the server's sessions map.
        return s.sessions.get(cookie.substring(cookie.indexOf('=') + 1));
    }

    static JSONObject post(String cookie, String path, String... kv) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            // Unlike AccountApiTest, values are URL-encoded, so characters such as 人 and the
            // commas in allContentID are sent encoded.
            form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = open(path, cookie, form.toString().getBytes(StandardCharsets.UTF_8), null);
        return JSON.parseObject(new String(read(c.getInputStream()), StandardCharsets.UTF_8));
    }

    static JSONArray list(String cookie, String path, String... kv) throws Exception {
        JSONObject reply = post(cookie, path, kv);
        assertEquals(0, reply.getIntValue("state"));
        return JSON.parseArray(reply.getString("msg"));
    }

    /** A take sent as the app's MainFileService sends it. */
    static JSONObject upload(String cookie, String moliID, String contentID) throws Exception {
        // The file part holds the bytes ID3take under the name t.mp3, followed by moliID and
        // contentID fields, with the boundary ******.
        String b = "******", body = "--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"t.mp3\"\r\n\r\nID3take\r\n"
            + "--" + b + "\r\nContent-Disposition: form-data; name=\"moliID\"\r\n\r\n" + moliID + "\r\n"
            + "--" + b + "\r\nContent-Disposition: form-data; name=\"contentID\"\r\n\r\n" + contentID + "\r\n--" + b + "--\r\n";
        HttpURLConnection c = open("/data/moli/addUserContentAudioUpload", cookie, body.getBytes(StandardCharsets.UTF_8), "multipart/form-data;boundary=" + b);
        return JSON.parseObject(new String(read(c.getInputStream()), StandardCharsets.UTF_8));
    }

    static String get(String path) throws Exception {
        // There is no status check; an error status makes openStream throw.
        return new String(read(new URL(base + path).openStream()), StandardCharsets.UTF_8);
    }

    /**
     * Writing the body here sends the request; callers then read the reply stream.
     */
    static HttpURLConnection open(String path, String cookie, byte[] body, String type) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        c.setRequestProperty("Content-Type", type == null ? "application/x-www-form-urlencoded" : type);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        return c;
    }

    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Unlike AccountApiTest's read, the stream is left open, which lets packTxt read one zip
        // entry at a time and go on to the next.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
