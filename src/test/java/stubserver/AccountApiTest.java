/*
 * Drives the account endpoints of a StubServer over real HTTP and checks the numeric state and
 * fields of each JSON reply. Each test starts a fresh server on the data directory named by the
 * stub.data property and talks to it through the post and multipart helpers. The send helper
 * stores the session cookie of any reply that sets one in a shared field, so later calls can pass
 * it on. Tests also read and edit the server's users map directly to arrange or inspect state.
 * Downloads go through get, which requires status 200.
 */
package stubserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** AccountApi's rules over HTTP, as the app's services send them (form posts, multipart, the session cookie). */
public class AccountApiTest {

    /**
     * Eleven bytes posted as a portrait or image file; tests compare each download with them byte
     * for byte to show the server keeps uploads unchanged.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
    /**
     * A new server is made in setUp and stopped in tearDown for every test, so users and sessions
     * from one test never reach another.
     */
    private StubServer s;
    /** The session cookie of the last reply that set one. */
    private String cookie;

    @Before
    public void setUp() throws Exception {
        // The data directory can be set with -Dstub.data; the relative default only resolves when
        // the working directory is the project root.
        s = new StubServer(new File(System.getProperty("stub.data", "stubs/server/data")));
        // Port 0 is passed here and every URL is built from s.port(), so no fixed port is assumed.
        s.listen(0);
    }

    @After
    public void tearDown() {
        s.stop();
    }

    @Test
    public void registerThenLogIn() throws Exception {
        assertEquals(0, register("a@b.com", "Ann", "pw1", PNG).getIntValue("state"));
        assertEquals(2, register("A@B.com", "Bob", "pw", null).getIntValue("state"));
        assertEquals(4, register("c@d.com", "Ann", "pw", null).getIntValue("state"));
        assertEquals(0, register("c@d.com", "Cid", "pw", null).getIntValue("state"));

        // Replies to the earlier registrations may also have set a cookie, so it is cleared first;
        // the null check then shows the failed login itself set none.
        cookie = null;
        assertEquals(1, post("/data/loginV_2", null, "accountName", "a@b.com", "password", "wrong").getIntValue("state"));
        assertNull(cookie);
        assertEquals(0, post("/data/loginV_2", null, "accountName", "a@b.com", "password", "pw1").getIntValue("state"));
        assertNotNull(cookie);

        // Gives Cid 150 coins directly in the server's user map, the records the handlers read, so
        // Ann's starting 100 ranks second.
        JSONObject cid = s.users.values().stream().filter(u -> u.getString("nickname").equals("Cid")).findFirst().get();
        cid.put("coinNum", 150);
        JSONObject me = post("/data/rank/getPersonInfoForMoli", cookie);
        assertEquals("Ann", me.getString("nickname"));
        assertNull(me.get("password"));
        assertEquals(2, me.getIntValue("type"));
        assertEquals(100, me.getIntValue("coinNum"));
        assertEquals(2, me.getIntValue("coinNumRank"));
        assertEquals(1, me.getIntValue("matchWordTotalScoreRank"));
        // A new account starts with three of this item, and the portrait sent at registration is
        // served back unchanged under /upload plus the stored path.
        assertEquals(3, me.getJSONObject("items").getIntValue("00000000000000000004"));
        assertArrayEquals(PNG, get("/upload" + me.getString("portraitUser")));
        // With appUserId the same endpoint returns another user's profile instead of the caller's.
        assertEquals("Cid", post("/data/rank/getPersonInfoForMoli", cookie, "appUserId", cid.getString("id")).getString("nickname"));
    }

    @Test
    public void sessions() throws Exception {
        register("a@b.com", "Ann", "pw", null);
        post("/data/loginV_2", null, "accountName", "a@b.com", "password", "pw");
        String first = cookie;
        post("/data/loginV_2", null, "accountName", "a@b.com", "password", "pw");
        // A second login for the same account makes the earlier cookie answer 405 while the newest
        // one keeps working. An unknown session id or no cookie gives 404, and after /data/exit
        // the current cookie gives 404 too.
        assertEquals(405, post("/data/user/checkLogin", first, "pushID", "null").getIntValue("state"));
        assertEquals(0, post("/data/user/checkLogin", cookie, "pushID", "null").getIntValue("state"));
        assertEquals(404, post("/data/user/checkLogin", "JSESSIONID=nobody").getIntValue("state"));
        assertEquals(404, post("/data/rank/getPersonInfoForMoli", null).getIntValue("state"));
        post("/data/exit", cookie);
        assertEquals(404, post("/data/user/checkLogin", cookie).getIntValue("state"));
    }

    @Test
    public void guestPerMacAndSocialPerTypeAndId() throws Exception {
        // Guest accounts are keyed by MAC: repeating aa:bb returns the same id and a new MAC makes
        // a new one, each starting with 100 coins.
        String guest = post("/data/visitorLogin", null, "mac", "aa:bb", "deviceType", "75").getString("id");
        assertNotNull(cookie);
        assertEquals(guest, post("/data/visitorLogin", null, "mac", "aa:bb", "deviceType", "75").getString("id"));
        assertNotEquals(guest, post("/data/visitorLogin", null, "mac", "cc:dd", "deviceType", "75").getString("id"));
        assertEquals(100, post("/data/rank/getPersonInfoForMoli", cookie).getIntValue("coinNum"));

        // Values go unencoded, so the portrait URL travels raw. The first social login for a type
        // and socialID pair answers 1 and logs in as the new account. The same pair again answers
        // 0 with the same msg, type 4 with the same socialID is a separate new account, and the
        // literal string null as socialID answers 2.
        JSONObject qq = post("/data/otherLoginForMoli", null, "type", "0", "socialID", "Q1", "deviceType", "73", "nickName", "Qi", "portrait", "http://x/p.png");
        assertEquals(1, qq.getIntValue("state"));
        assertEquals("Qi", post("/data/rank/getPersonInfoForMoli", cookie).getString("nickname"));
        JSONObject again = post("/data/otherLoginForMoli", null, "type", "0", "socialID", "Q1", "deviceType", "73", "nickName", "Qi", "portrait", "");
        assertEquals(0, again.getIntValue("state"));
        assertEquals(qq.getString("msg"), again.getString("msg"));
        assertEquals(1, post("/data/otherLoginForMoli", null, "type", "4", "socialID", "Q1", "nickName", "W").getIntValue("state"));
        assertEquals(2, post("/data/otherLoginForMoli", null, "type", "4", "socialID", "null").getIntValue("state"));
    }

    @Test
    public void forgottenPassword() throws Exception {
        register("a@b.com", "Ann", "old", null);
        // An unknown email answers 1, and setting a new password before any code has been checked
        // also answers 1.
        assertEquals(1, post("/data/forgot/forgotPasswordServlet", null, "email", "x@y.com", "languageParameter", "1").getIntValue("state"));
        assertEquals(1, post("/data/forgot/getNewPassword", null, "email", "a@b.com", "passwordNew", "n", "passwordNewAgain", "n").getIntValue("state"));
        assertEquals(0, post("/data/forgot/forgotPasswordServlet", null, "email", "a@b.com", "languageParameter", "1").getIntValue("state"));
        // Ann is the only user, so the first map value is hers; the stored code must be exactly
        // six digits.
        String code = s.users.values().iterator().next().getString("accountForgotCode");
        assertTrue(code.matches("\\d{6}"));
        // The wrong code is chosen to differ from the real one, so the check still holds when the
        // real code happens to be 000000.
        assertEquals(1, post("/data/forgot/getSecurityCode", null, "securityCode", code.equals("000000") ? "111111" : "000000").getIntValue("state"));
        assertEquals(0, post("/data/forgot/getSecurityCode", null, "securityCode", code).getIntValue("state"));
        // Unequal new passwords answer 2; after a matching pair the old password is refused and
        // the new one accepted.
        assertEquals(2, post("/data/forgot/getNewPassword", null, "email", "a@b.com", "passwordNew", "n1", "passwordNewAgain", "n2").getIntValue("state"));
        assertEquals(0, post("/data/forgot/getNewPassword", null, "email", "a@b.com", "passwordNew", "new", "passwordNewAgain", "new").getIntValue("state"));
        assertEquals(1, post("/data/loginV_2", null, "accountName", "a@b.com", "password", "old").getIntValue("state"));
        assertEquals(0, post("/data/loginV_2", null, "accountName", "a@b.com", "password", "new").getIntValue("state"));
    }

    @Test
    public void profilePasswordPortraitFeedback() throws Exception {
        // Bob is registered only so that his nickname is taken when Ann tries to change to it.
        register("b@b.com", "Bob", "pw", null);
        register("a@b.com", "Ann", "pw", null);
        post("/data/loginV_2", null, "accountName", "a@b.com", "password", "pw");
        String c = cookie;
        // Taking another user's nickname answers 1, while keeping one's own is accepted.
        assertEquals(1, post("/data/appuser/modifyUserInfo", c, "nickname", "Bob", "sex", "1", "age", "7", "address", "", "description", "").getIntValue("state"));
        assertEquals(0, post("/data/appuser/modifyUserInfo", c, "nickname", "Ann", "sex", "1", "age", "7", "address", "", "description", "hi").getIntValue("state"));
        // Empty strings and the literal null leave the stored field as it was, so only address
        // changes. The profile then reads Ann|1|7|Here|hi, combining values from the last two
        // calls.
        assertEquals(0, post("/data/appuser/modifyUserInfo", c, "nickname", "", "sex", "null", "age", "", "address", "Here", "description", "").getIntValue("state"));
        JSONObject me = post("/data/rank/getPersonInfoForMoli", c);
        assertEquals("Ann|1|7|Here|hi", me.getString("nickname") + "|" + me.getString("sex") + "|" + me.getIntValue("age")
                + "|" + me.getString("address") + "|" + me.getString("description"));

        // State 1 for a wrong old password, 2 for two new passwords that differ, 0 on success.
        assertEquals(1, post("/data/appuser/password", c, "oldPW", "bad", "newPW1", "n", "newPW2", "n").getIntValue("state"));
        assertEquals(2, post("/data/appuser/password", c, "oldPW", "pw", "newPW1", "n", "newPW2", "m").getIntValue("state"));
        assertEquals(0, post("/data/appuser/password", c, "oldPW", "pw", "newPW1", "n", "newPW2", "n").getIntValue("state"));
        assertEquals(0, post("/data/loginV_2", null, "accountName", "a@b.com", "password", "n").getIntValue("state"));
        // The new login replaces the session, and the sessions test shows an older cookie then
        // answers 405, so later calls must use the newest one.
        c = cookie;

        // Without a file part the upload answers 1. With one, msg holds the stored path, which
        // becomes portraitUser and serves the same bytes.
        assertEquals(1, multipart("/data/appuser/imageSave", c, null).getIntValue("state"));
        JSONObject saved = multipart("/data/appuser/imageSave", c, PNG);
        assertEquals(0, saved.getIntValue("state"));
        assertEquals(saved.getString("msg"), post("/data/rank/getPersonInfoForMoli", c).getString("portraitUser"));
        assertArrayEquals(PNG, get("/upload" + saved.getString("msg")));

        // An empty feedbackMsg answers 1. A non-empty one is stored in the user's accountFeedback
        // array, read here from the server map using the id from the earlier profile reply.
        assertEquals(1, post("/data/userRecord/addUserFeedback", c, "contactInfo", "q", "feedbackMsg", "").getIntValue("state"));
        assertEquals(0, post("/data/userRecord/addUserFeedback", c, "contactInfo", "q", "phoneModel", "X##Y", "feedbackMsg", "good").getIntValue("state"));
        JSONArray feedback = s.users.get(me.getString("id")).getJSONArray("accountFeedback");
        assertEquals("good", feedback.getJSONObject(0).getString("feedbackMsg"));
    }

    @Test
    public void skinsSwitchAndPages() throws Exception {
        // Each skin's Android pack is downloaded and unzipped, and each item's pathAndroid must
        // match one of its entries prefixed with /yxb/, so no item points outside its pack.
        JSONArray skins = JSON.parseArray(post("/data/yxb/getYxbImageList", null).getString("msg"));
        List<String> codes = new ArrayList<String>();
        for (Object o : skins) {
            JSONObject skin = (JSONObject) o;
            String code = skin.getString("code");
            List<String> entries = new ArrayList<String>();
            try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(get("/upload" + skin.getString("packAndroid"))))) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    entries.add("/yxb/" + e.getName());
                }
            }
            for (Object i : skin.getJSONArray("itemList")) {
                codes.add(code + ":" + ((JSONObject) i).getString("code"));
                assertTrue(entries.contains(((JSONObject) i).getString("pathAndroid")));
            }
        }
        // Fixes both the order of the skins and the order of the items within each skin, as the
        // seed data lists them.
        assertEquals("[index:btn1, index:btn2, index:btn3, index:btn4, index:pop, lucky:bg, lucky:light, lucky:point, lucky:wheel]",
                codes.toString());
        // The switch reply's msg is itself a JSON string; the lucky skin must be on and carry a
        // non-empty description.
        JSONObject sw = JSON.parseObject(post("/data/yxb/getYxbSwitch", null).getString("msg"));
        assertEquals(1, sw.getIntValue("lucky"));
        assertFalse(sw.getString("lucky_description").isEmpty());
        // Help and match pages must come back as complete HTML documents.
        assertTrue(new String(get("/web/help/YiXiaoBuMatchWord"), StandardCharsets.UTF_8).contains("</html>"));
        assertTrue(new String(get("/web/match"), StandardCharsets.UTF_8).contains("</html>"));
    }

    private JSONObject register(String email, String nick, String password, byte[] portrait) throws Exception {
        // Registers through multipart as the app does, with the portrait as the optional file part
        // and the other fields fixed.
        return multipart("/data/appuser/registerNew", null, portrait, "type", "1", "nickname", nick, "email", email,
                "password", password, "languageID", "00000000000000000001", "deviceType", "73", "deviceMac", "m");
    }

    /** A form post with the values unencoded, as MainLoginService/MainService send them. */
    private JSONObject post(String path, String withCookie, String... kv) throws Exception {
        // Joins the pairs as name=value separated by &, with no encoding, so values must not
        // contain & or =.
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(kv[i + 1]);
        }
        HttpURLConnection c = open(path, withCookie);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        return send(c, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A multipart post with an optional "file" part, as MainFileService sends it. */
    private JSONObject multipart(String path, String withCookie, byte[] file, String... kv) throws Exception {
        // Builds the body by hand with the boundary ******: the file part first, named p.png, then
        // one part per pair, then the closing boundary.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (file != null) {
            out.write("--******\r\nContent-Disposition: form-data; name=\"file\"; filename=\"p.png\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            out.write(file);
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        for (int i = 0; i < kv.length; i += 2) {
            out.write(("--******\r\nContent-Disposition: form-data; name=\"" + kv[i] + "\"\r\n\r\n" + kv[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        out.write("--******--\r\n".getBytes(StandardCharsets.UTF_8));
        HttpURLConnection c = open(path, withCookie);
        c.setRequestProperty("Content-Type", "multipart/form-data;boundary=******");
        return send(c, out.toByteArray());
    }

    /**
     * Every request is a POST with a body, carrying the given cookie when there is one.
     */
    private HttpURLConnection open(String path, String withCookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + s.port() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        if (withCookie != null) {
            c.setRequestProperty("Cookie", withCookie);
        }
        return c;
    }

    private JSONObject send(HttpURLConnection c, byte[] body) throws Exception {
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        // Asking for a header sends the request. The cookie kept is the name=value before the
        // first semicolon, and it replaces the field only when this reply sets one.
        String set = c.getHeaderField("Set-Cookie");
        if (set != null) {
            cookie = set.substring(0, set.indexOf(';'));
        }
        return JSON.parseObject(new String(read(c.getInputStream()), StandardCharsets.UTF_8));
    }

    /**
     * Plain GET for downloads and pages; any status other than 200 fails the test before the body
     * is read.
     */
    private byte[] get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + s.port() + path).openConnection();
        assertEquals(200, c.getResponseCode());
        return read(c.getInputStream());
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Copies until read reports end of stream, then closes the stream.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
