/*
 * Tests the word-match endpoints by calling the server's handlers in-process through DirectCalls,
 * with no socket opened. setUp builds a server on the seed data and clears its users. Each test
 * then creates its own users and sessions with user and plays rounds with round. It inspects
 * stored scores, coins and held items through the server's users map.
 */
package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

/** MatchWordApi's rules, called through the registered handlers without the network. */
public class MatchWordApiTest {

    /**
     * Item ids: APPLE is the per-right prize of L1, and FLOWER, PENCIL and BALLOON are the three
     * prizes of L4.
     */
    private static final String APPLE = "00000000000000000001";
    private static final String FLOWER = "00000000000000000004";
    private static final String PENCIL = "00000000000000000005";
    private static final String BALLOON = "00000000000000000006";

    private File data;
    private StubServer s;

    @Before
    public void setUp() {
        data = new File(System.getProperty("stub.data", "stubs/server/data"));
        s = new StubServer(data);
        // The seed users are dropped so that only the users each test adds exist.
        s.users.clear();
    }

    /**
     * Seeds 100 coins, a zero total and an empty inventory, then opens a session and returns its
     * cookie.
     */
    private String user(String id, String nickname) {
        JSONObject u = new JSONObject();
        u.put("id", id);
        u.put("nickname", nickname);
        u.put("coinNum", 100);
        u.put("matchWordTotalScore", 0);
        u.put("items", new JSONObject());
        s.users.put(id, u);
        return s.login(id);
    }

    private JSONObject call(String path, String cookie, Object... kv) throws Exception {
        return DirectCalls.call(s, path, cookie, kv);
    }

    /**
     * Sends score and rightNum equal to right and rightRate at four times it. A non-zero state
     * fails the test; otherwise the parsed msg is returned.
     */
    private JSONObject round(String cookie, String level, int right, int ten, int useTime) throws Exception {
        JSONObject reply = call("/data/matchWord/setMaxByLevelID", cookie, "levelID", level, "score", right,
                "rightCount", right, "rightTenNum", ten, "useTime", useTime, "rightRate", right * 4, "rightNum", right);
        assertEquals(0, reply.getIntValue("state"));
        return JSON.parseObject(reply.getString("msg"));
    }

    private int held(String id, String item) {
        return s.users.get(id).getJSONObject("items").getIntValue(item);
    }

    @Test
    public void bestRoundIsKeptAndEveryScoreAddsToTheTotal() throws Exception {
        String a = user("a", "小明");
        String b = user("b", "");
        // The lower score keeps the earlier best even though it took half the time, yet both
        // scores add to the total: 10 + 8 = 18, over 2 rounds.
        round(a, "L2", 10, 1, 60000);
        JSONObject max = round(a, "L2", 8, 0, 30000).getJSONObject("maxModel");
        assertEquals("小明", max.getString("nickname"));
        assertEquals(60000, max.getIntValue("useTime"));
        assertEquals(18, s.users.get("a").getIntValue("matchWordTotalScore"));
        assertEquals(2, s.users.get("a").getJSONObject("matchWordRounds").getIntValue("L2"));
        // Same score in less time replaces the best; a guest without a nickname shows none.
        max = round(b, "L2", 10, 1, 50000).getJSONObject("maxModel");
        assertNull(max.getString("nickname"));
        assertEquals(50000, max.getIntValue("useTime"));
        round(a, "L2", 10, 1, 55000);
        assertEquals(55000, s.users.get("a").getJSONObject("matchWordBest").getJSONObject("L2").getIntValue("useTime"));
        assertEquals(28, s.users.get("a").getIntValue("matchWordTotalScore"));
        // The level list carries the level's best and the user's own best.
        JSONObject level2 = JSON.parseArray(call("/data/matchWord/getLevelList", a).getString("msg")).getJSONObject(1);
        assertEquals(50000, level2.getJSONObject("maxModel").getIntValue("useTime"));
        assertEquals(55000, level2.getJSONObject("scoreModel").getIntValue("useTime"));
        assertEquals(2, level2.getJSONObject("scoreModel").getIntValue("levelTotal"));
    }

    @Test
    public void prizesAndCoinsFollowTheLevelRules() throws Exception {
        String a = user("a", "小明");
        // L4: 2 coins a right answer; per right FLOWER, per ten in a row PENCIL, 25 right BALLOON.
        JSONObject msg = round(a, "L4", 25, 2, 90000);
        assertEquals(25, held("a", FLOWER));
        assertEquals(2, held("a", PENCIL));
        assertEquals(1, held("a", BALLOON));
        assertEquals(150, s.users.get("a").getIntValue("coinNum"));
        assertEquals(50, msg.getIntValue("coinNum"));
        assertEquals(3, msg.getJSONArray("prizeItemList").size());
        assertTrue(msg.getJSONObject("shareModel").getString("content").contains("25"));
        // L1 has 10 words and no 25-prize: counts above what a round allows are cut down.
        msg = round(a, "L1", 99, 5, 10000);
        assertEquals(10, held("a", APPLE));
        assertEquals(1, held("a", "00000000000000000002"));
        assertEquals(2, msg.getJSONArray("prizeItemList").size());
        assertEquals(35, s.users.get("a").getIntValue("matchWordTotalScore"));
        // No right answer, no prize.
        assertEquals(0, round(a, "L1", 0, 0, 10000).getJSONArray("prizeItemList").size());
        // An unknown level answers 2, and an unknown session 404.
        assertEquals(2, call("/data/matchWord/setMaxByLevelID", a, "levelID", "L9").getIntValue("state"));
        assertEquals(404, call("/data/matchWord/setMaxByLevelID", "nobody", "levelID", "L1").getIntValue("state"));
    }

    @Test
    public void listsComeFromTheSeed() throws Exception {
        JSONArray userLevels = JSON.parseArray(call("/data/matchWord/getUserLevelList", null).getString("msg"));
        for (int i = 1; i < userLevels.size(); i++) {
            // User levels must rise strictly in minScore, starting from 0.
            assertTrue(userLevels.getJSONObject(i - 1).getIntValue("minScore") < userLevels.getJSONObject(i).getIntValue("minScore"));
        }
        assertEquals(0, userLevels.getJSONObject(0).getIntValue("minScore"));
        JSONArray levels = JSON.parseArray(call("/data/matchWord/getLevelList", null).getString("msg"));
        assertEquals(5, levels.size());
        for (Object o : levels) {
            JSONObject level = (JSONObject) o;
            assertTrue(level.getIntValue("waterTime") > 0);
            assertEquals(1, level.getJSONArray("prizeItemList").size());
            String image = level.getJSONArray("prizeItemList").getJSONObject(0).getString("imagePath");
            // Each prize image must exist as a thumbnail with _30x30 before the dot under upload
            // in the data directory; for example, a.png becomes a_30x30.png.
            assertTrue(new File(data, "upload" + image.replace(".", "_30x30.")).isFile());
            JSONArray words = JSON.parseArray(call("/data/matchWord/getWordListByLevelID", null, "levelID", level.getString("id")).getString("msg"));
            // A level needs at least 4 words and no fewer than its passCoin, and each word must
            // have its audio file.
            assertTrue(words.size() >= Math.max(4, level.getIntValue("passCoin")));
            for (Object w : words) {
                assertTrue(new File(data, "upload" + ((JSONObject) w).getString("audioPath")).isFile());
            }
        }
        assertFalse(levels.getJSONObject(0).getJSONArray("prizeItem25List").size() > 0);
        assertEquals(2, call("/data/matchWord/getWordListByLevelID", null, "levelID", "L9").getIntValue("state"));
    }
}
