/*
 * Exercises the stub server's store, scene-part, lucky-draw and ranking endpoints without a
 * network. Each test puts users straight into the server's user map and calls the handlers through
 * DirectCalls with the session cookie that login returned. Each test starts from a fresh
 * StubServer over the seed data directory (the stub.data system property, or stubs/server/data),
 * with its user map emptied. Replies carry their payload as JSON text in msg, which the tests
 * parse again. Coins and item counts are checked by reading that same map.
 */
package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

/** StoreApi's rules, called through the registered handlers without the network. */
public class StoreApiTest {

    private static final String APPLE = "00000000000000000001"; // sells for 0.5
    private static final String FLOWER = "00000000000000000004"; // sells for 2.0
    private static final String SCENE1 = "00000000000000010001";
    private static final String PART5 = "00000000000000010101"; // price 5
    private static final String PART10 = "00000000000000010102"; // price 10

    private StubServer s;

    @Before
    public void setUp() {
        s = new StubServer(new File(System.getProperty("stub.data", "stubs/server/data")));
        // Emptying the map means the ranks, list sizes and orders asserted below depend only on
        // the users each test adds.
        s.users.clear();
    }

    /**
     * Builds a user with the given coins and score, nickname "n" plus the id, age 6 and no items,
     * and stores it under its id. Returns the cookie from login, which every later call for that
     * user passes.
     */
    private String user(String id, int coins, int score) {
        JSONObject u = new JSONObject();
        u.put("id", id);
        u.put("userID", id);
        u.put("nickname", "n" + id);
        u.put("age", 6);
        u.put("coinNum", coins);
        u.put("matchWordTotalScore", score);
        u.put("items", new JSONObject());
        s.users.put(id, u);
        return s.login(id);
    }

    /**
     * kv alternates parameter names and values, as in "storeID", FLOWER, "num", 2.
     */
    private JSONObject call(String path, String cookie, Object... kv) throws Exception {
        return DirectCalls.call(s, path, cookie, kv);
    }

    private int coins(String id) {
        return s.users.get(id).getIntValue("coinNum");
    }

    /**
     * fastjson's getIntValue gives 0 for a missing key, so an item never held or sold off reads as
     * 0.
     */
    private int held(String id, String item) {
        return s.users.get(id).getJSONObject("items").getIntValue(item);
    }

    @Test
    public void sellingAndAddingItems() throws Exception {
        String c = user("u1", 100, 0);
        call("/data/itemStore/setStoreItem", c, "levelID", "L1", "storeID", FLOWER, "num", 3, "type", 6);
        call("/data/itemStore/setStoreItem", c, "levelID", "L1", "storeID", APPLE, "num", 4, "type", 6);
        assertEquals(3, held("u1", FLOWER));

        // Selling 2 flowers at 2.0 each adds 4 coins (100 to 104) and leaves 1 of the 3.
        assertEquals(0, call("/data/itemStore/sellStoreItem", c, "storeID", FLOWER, "num", 2).getIntValue("state"));
        assertEquals(104, coins("u1"));
        assertEquals(1, held("u1", FLOWER));
        // Selling 4 apples at 0.5 each adds 2 more coins (106) and uses up all the apples.
        assertEquals(0, call("/data/itemStore/sellStoreItem", c, "storeID", APPLE, "num", 4).getIntValue("state"));
        assertEquals(106, coins("u1"));
        // Asking to sell 2 flowers while holding 1 gives state 2 and changes neither the coins nor
        // the count.
        assertEquals(2, call("/data/itemStore/sellStoreItem", c, "storeID", FLOWER, "num", 2).getIntValue("state"));
        assertEquals(106, coins("u1"));
        assertEquals(1, held("u1", FLOWER));

        JSONObject pack = JSON.parseObject(call("/data/itemStore/getStoreItem", c).getString("msg"));
        assertEquals(106, pack.getIntValue("coinNum"));
        JSONArray list = pack.getJSONArray("storeItemList");
        // Only the flower is listed; the apple, now at 0, is absent. The entry's coinNum is the
        // sell price, 2.0.
        assertEquals(1, list.size());
        assertEquals(FLOWER, list.getJSONObject(0).getString("id"));
        assertEquals(1, list.getJSONObject(0).getIntValue("num"));
        assertEquals(2.0, list.getJSONObject(0).getDoubleValue("coinNum"), 0);

        // A cookie with no session behind it gives state 404.
        assertEquals(404, call("/data/itemStore/getStoreItem", "nobody").getIntValue("state"));
    }

    @Test
    public void buyingParts() throws Exception {
        String c = user("u1", 12, 0);
        // 12 coins minus the price of 5 leaves 7.
        assertEquals(0, call("/data/itemScene/buySceneItemPart", c, "partID", PART5).getIntValue("state"));
        assertEquals(7, coins("u1"));
        // Buying a part already owned gives state 2. The part costing 10 is refused with state 4
        // because only 7 coins are left, and the coins stay at 7.
        assertEquals(2, call("/data/itemScene/buySceneItemPart", c, "partID", PART5).getIntValue("state"));
        assertEquals(4, call("/data/itemScene/buySceneItemPart", c, "partID", PART10).getIntValue("state"));
        assertEquals(7, coins("u1"));

        JSONArray parts = JSON.parseArray(call("/data/itemScene/getSceneItemPart", c, "sceneID", SCENE1).getString("msg"));
        assertEquals(5, parts.size());
        // The first part of the scene is the one bought; the second is not, and its xPosition
        // comes from the seed data.
        assertEquals(1, parts.getJSONObject(0).getIntValue("isBuy"));
        assertEquals(0, parts.getJSONObject(1).getIntValue("isBuy"));
        assertEquals(128, parts.getJSONObject(1).getIntValue("xPosition"));

        String other = user("u2", 50, 0);
        parts = JSON.parseArray(call("/data/itemScene/getSceneItemPart", other, "sceneID", SCENE1).getString("msg"));
        // Purchases are per user, so a second user sees the same part as not bought.
        assertEquals(0, parts.getJSONObject(0).getIntValue("isBuy"));

        JSONArray scenes = JSON.parseArray(call("/data/itemScene/getSceneItem", c, "offset", 1, "length", 10).getString("msg"));
        assertEquals(1, scenes.size());
        // Entries of the scene list carry no parts field.
        assertNull(scenes.getJSONObject(0).get("parts"));
    }

    private JSONObject wheel(String cookie) throws Exception {
        return JSON.parseObject(call("/data/itemStore/getLuckDrawStoreItemAndPrice", cookie, "prizesNumber", 6).getString("msg"));
    }

    /**
     * The prize is the entry of randomStoreItemList at resultIndex, read by its itemStoreId.
     */
    private String prize(JSONObject w) {
        return w.getJSONArray("randomStoreItemList").getJSONObject(w.getIntValue("resultIndex")).getString("itemStoreId");
    }

    @Test
    public void luckyDrawCountsPriceAndRefusals() throws Exception {
        String c = user("u1", 25, 0);
        JSONObject w = wheel(c);
        // The 6 prizes asked for are all distinct. The first draw starts at luckyNum 0 of at most
        // 5 and costs 10.
        assertEquals(6, new HashSet<Object>(w.getJSONArray("randomStoreItemList")).size());
        assertEquals(0, w.getIntValue("luckyNum"));
        assertEquals(5, w.getIntValue("luckyNumMax"));
        assertEquals(10, w.getIntValue("luckDrawPrice"));
        assertEquals(25, w.getIntValue("coinNum"));
        // Picks whichever of APPLE and FLOWER is not the drawn prize, so the claim is sure to name
        // a wrong item and get state 3.
        String other = APPLE.equals(prize(w)) ? FLOWER : APPLE;
        assertEquals(3, call("/data/itemStore/saveLuck", c, "storeID", other).getIntValue("state"));

        // The claim costs the draw price: 25 to 15, and 1 of the prize is added.
        assertEquals(0, call("/data/itemStore/saveLuck", c, "storeID", prize(w)).getIntValue("state"));
        assertEquals(15, coins("u1"));
        assertEquals(1, held("u1", prize(w)));
        // Claiming the same drawn prize a second time gives state 3; a new wheel is needed first.
        assertEquals(3, call("/data/itemStore/saveLuck", c, "storeID", prize(w)).getIntValue("state"));
        w = wheel(c);
        assertEquals(1, w.getIntValue("luckyNum"));
        assertEquals(0, call("/data/itemStore/saveLuck", c, "storeID", prize(w)).getIntValue("state"));
        w = wheel(c);
        // The third claim needs 10 coins but only 5 are left, so it gives state 4 and the coins
        // stay at 5.
        assertEquals(4, call("/data/itemStore/saveLuck", c, "storeID", prize(w)).getIntValue("state"));
        assertEquals(5, coins("u1"));

        // With 100 coins, three more claims raise luckyNum from 2 to 5 and cost 30.
        s.users.get("u1").put("coinNum", 100);
        for (int i = 0; i < 3; i++) {
            assertEquals(0, call("/data/itemStore/saveLuck", c, "storeID", prize(wheel(c))).getIntValue("state"));
        }
        w = wheel(c);
        assertEquals(5, w.getIntValue("luckyNum"));
        // At luckyNum 5, which equals luckyNumMax, the claim gives state 2 and charges nothing, so
        // the coins stay 100 − 30 = 70.
        assertEquals(2, call("/data/itemStore/saveLuck", c, "storeID", prize(w)).getIntValue("state"));
        assertEquals(70, coins("u1"));
    }

    @Test
    public void rankingOrderAndPaging() throws Exception {
        user("a", 30, 200);
        user("b", 90, 50);
        user("c", 60, 500);
        JSONArray rows = JSON.parseArray(call("/data/matchWord/getAllRankingList", null, "offset", 0, "length", 10).getString("msg"));
        // Ordered by descending score: c (500), then a (200), then b (50). Each row keeps the
        // nickname and age that user() set.
        assertEquals("c", rows.getJSONObject(0).getString("id"));
        assertEquals("a", rows.getJSONObject(1).getString("id"));
        assertEquals("b", rows.getJSONObject(2).getString("id"));
        assertEquals(500, rows.getJSONObject(0).getIntValue("matchWordTotalScore"));
        assertEquals("nc", rows.getJSONObject(0).getString("nickname"));
        assertEquals(6, rows.getJSONObject(0).getIntValue("age"));

        rows = JSON.parseArray(call("/data/matchWord/getAllCoinNumList", null, "offset", 1, "length", 1).getString("msg"));
        assertEquals(1, rows.size());
        // By coins the order is b (90), c (60), a (30). Offset 1 with length 1 therefore returns
        // only c.
        assertEquals("c", rows.getJSONObject(0).getString("id"));
        assertEquals(60, rows.getJSONObject(0).getIntValue("coinNum"));
        // An offset of 3 with only three users gives an empty list.
        rows = JSON.parseArray(call("/data/matchWord/getAllCoinNumList", null, "offset", 3, "length", 10).getString("msg"));
        assertEquals(0, rows.size());
    }
}
