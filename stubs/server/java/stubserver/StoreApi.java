package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Home banners, the user's package (items and coins, selling), scenes and their parts, the lucky wheel and
 * the two ranking lists. Coins ("coinNum") and items ("items") change only through these rules. Per-user
 * fields of this area: storeBoughtParts (part ids), storeLuckDay / storeLuckNum (draws on that day),
 * storeLuckPrize (the prize drawn for the next spin).
 */
class StoreApi {

    private static final Random RANDOM = new Random();

    static void register(final StubServer s) {
        final JSONArray banners = s.seedArray("banners.json");
        final JSONArray scenes = s.seedArray("scenes.json");
        final JSONObject lucky = s.seedObject("lucky.json");
        final Map<String, JSONObject> sceneById = new HashMap<String, JSONObject>();
        final Map<String, JSONObject> partById = new HashMap<String, JSONObject>();
        for (Object o : scenes) {
            JSONObject scene = (JSONObject) o;
            sceneById.put(scene.getString("id"), scene);
            for (Object p : scene.getJSONArray("parts")) {
                partById.put(((JSONObject) p).getString("id"), (JSONObject) p);
            }
        }

        s.route("/data/app/book/banner/getAppBanner", call -> StubServer.ok(banners));

        s.route("/data/itemStore/getStoreItem", call -> {
            JSONObject user = call.user();
            synchronized (user) {
                JSONArray list = new JSONArray();
                for (JSONObject item : s.items.values()) {
                    int num = held(user, item.getString("id"));
                    if (num > 0) {
                        JSONObject row = itemRow(item);
                        row.put("num", num);
                        list.add(row);
                    }
                }
                JSONObject msg = new JSONObject();
                msg.put("coinNum", coins(user));
                msg.put("storeItemList", list);
                return StubServer.ok(msg);
            }
        });

        s.route("/data/itemStore/sellStoreItem", call -> {
            JSONObject user = call.user();
            JSONObject item = s.items.get(call.param("storeID"));
            int num = call.intParam("num", 0);
            if (item == null || num < 1) {
                return StubServer.state(3, "params");
            }
            synchronized (user) {
                String id = item.getString("id");
                if (held(user, id) < num) {
                    return StubServer.state(2, "num");
                }
                s.addItem(user, id, -num);
                user.put("coinNum", coins(user) + (int) Math.floor(num * item.getDoubleValue("coinNum") + 1e-6));
                return StubServer.ok(balance(user, id));
            }
        });

        s.route("/data/itemStore/setStoreItem", call -> {
            JSONObject user = call.user();
            JSONObject item = s.items.get(call.param("storeID"));
            int num = call.intParam("num", 0);
            if (item == null || num < 1) {
                return StubServer.state(2, "params");
            }
            synchronized (user) {
                s.addItem(user, item.getString("id"), num);
                return StubServer.ok(balance(user, item.getString("id")));
            }
        });

        s.route("/data/itemScene/getSceneItem", call -> {
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (Object o : scenes) {
                JSONObject scene = (JSONObject) ((JSONObject) o).clone();
                scene.remove("parts");
                list.add(scene);
            }
            return StubServer.ok(StubServer.page(list, call));
        });

        s.route("/data/itemScene/getSceneItemPart", call -> {
            JSONObject user = call.user();
            JSONObject scene = sceneById.get(call.param("sceneID"));
            JSONArray list = new JSONArray();
            if (scene == null) {
                return StubServer.state(2, list);
            }
            synchronized (user) {
                for (Object o : scene.getJSONArray("parts")) {
                    JSONObject part = (JSONObject) ((JSONObject) o).clone();
                    part.put("isBuy", bought(user).contains(part.getString("id")) ? 1 : 0);
                    list.add(part);
                }
            }
            return StubServer.ok(list);
        });

        s.route("/data/itemScene/buySceneItemPart", call -> {
            JSONObject user = call.user();
            JSONObject part = partById.get(call.param("partID"));
            if (part == null) {
                return StubServer.state(3, "params");
            }
            synchronized (user) {
                String id = part.getString("id");
                if (bought(user).contains(id)) {
                    return StubServer.state(2, "bought");
                }
                int price = part.getIntValue("price");
                if (coins(user) < price) {
                    return StubServer.state(4, "coins");
                }
                user.put("coinNum", coins(user) - price);
                bought(user).add(id);
                return StubServer.ok(balance(user, null));
            }
        });

        s.route("/data/itemStore/getLuckDrawStoreItemAndPrice", call -> {
            JSONObject user = call.user();
            List<String> pool = new ArrayList<String>();
            for (Object id : lucky.getJSONArray("prizeItems")) {
                if (s.items.containsKey(id)) {
                    pool.add((String) id);
                }
            }
            Collections.shuffle(pool, RANDOM);
            int n = Math.max(1, Math.min(pool.size(), call.intParam("prizesNumber", 6)));
            JSONArray prizes = new JSONArray();
            for (String id : pool.subList(0, n)) {
                prizes.add(itemRow(s.items.get(id)));
            }
            int resultIndex = RANDOM.nextInt(n);
            synchronized (user) {
                user.put("storeLuckPrize", pool.get(resultIndex));
                JSONObject msg = new JSONObject();
                msg.put("luckyNum", drawsToday(user));
                msg.put("luckyNumMax", lucky.getIntValue("luckyNumMax"));
                msg.put("coinNum", coins(user));
                msg.put("luckDrawPrice", lucky.getIntValue("luckDrawPrice"));
                msg.put("resultIndex", resultIndex);
                msg.put("backgroundSound", lucky.getString("backgroundSound"));
                msg.put("drawnSound", lucky.getString("drawnSound"));
                msg.put("randomStoreItemList", prizes);
                return StubServer.ok(msg);
            }
        });

        s.route("/data/itemStore/saveLuck", call -> {
            JSONObject user = call.user();
            synchronized (user) {
                String prize = user.getString("storeLuckPrize");
                if (prize == null || !prize.equals(call.param("storeID"))) {
                    return StubServer.state(3, "prize");
                }
                if (drawsToday(user) >= lucky.getIntValue("luckyNumMax")) {
                    return StubServer.state(2, "draws");
                }
                int price = lucky.getIntValue("luckDrawPrice");
                if (coins(user) < price) {
                    return StubServer.state(4, "coins");
                }
                user.put("coinNum", coins(user) - price);
                s.addItem(user, prize, 1);
                user.put("storeLuckNum", drawsToday(user) + 1);
                user.remove("storeLuckPrize");
                JSONObject msg = balance(user, prize);
                msg.put("luckyNum", drawsToday(user));
                return StubServer.ok(msg);
            }
        });

        s.route("/data/matchWord/getAllRankingList", call -> ranking(s, call, "matchWordTotalScore"));
        s.route("/data/matchWord/getAllCoinNumList", call -> ranking(s, call, "coinNum"));
    }

    /** All users by the given field, highest first (ties by id), one page of MainRank rows. */
    private static JSONObject ranking(StubServer s, StubServer.Call call, final String key) {
        List<JSONObject> all = new ArrayList<JSONObject>(s.users.values());
        Collections.sort(all, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                int c = Integer.compare(intOf(b, key), intOf(a, key));
                return c != 0 ? c : String.valueOf(a.getString("id")).compareTo(String.valueOf(b.getString("id")));
            }
        });
        JSONArray rows = new JSONArray();
        for (JSONObject u : StubServer.page(all, call)) {
            JSONObject row = new JSONObject();
            row.put("id", u.getString("id"));
            row.put("nickname", u.getString("nickname"));
            row.put("portraitUser", u.getString("portraitUser"));
            row.put("age", intOf(u, "age"));
            row.put("matchWordTotalScore", intOf(u, "matchWordTotalScore"));
            row.put("coinNum", intOf(u, "coinNum"));
            rows.add(row);
        }
        return StubServer.ok(rows);
    }

    /** A catalog item as MainPackageItem: id and itemStoreId both the catalog id, coinNum its sell value. */
    private static JSONObject itemRow(JSONObject item) {
        JSONObject row = new JSONObject();
        row.put("id", item.getString("id"));
        row.put("itemStoreId", item.getString("id"));
        row.put("itemName", item.getString("itemName"));
        row.put("imagePath", item.getString("imagePath"));
        row.put("coinNum", item.getDoubleValue("coinNum"));
        return row;
    }

    private static JSONObject balance(JSONObject user, String itemId) {
        JSONObject msg = new JSONObject();
        msg.put("coinNum", coins(user));
        if (itemId != null) {
            msg.put("storeID", itemId);
            msg.put("num", held(user, itemId));
        }
        return msg;
    }

    private static int held(JSONObject user, String itemId) {
        JSONObject owned = user.getJSONObject("items");
        return owned == null ? 0 : owned.getIntValue(itemId);
    }

    private static int coins(JSONObject user) {
        return intOf(user, "coinNum");
    }

    private static int intOf(JSONObject o, String key) {
        try {
            return o.getIntValue(key);
        } catch (Exception e) {
            return 0;
        }
    }

    private static JSONArray bought(JSONObject user) {
        JSONArray list = user.getJSONArray("storeBoughtParts");
        if (list == null) {
            list = new JSONArray();
            user.put("storeBoughtParts", list);
        }
        return list;
    }

    /** Draws made today; the count starts again each day. */
    private static int drawsToday(JSONObject user) {
        String today = LocalDate.now().toString();
        if (!today.equals(user.getString("storeLuckDay"))) {
            user.put("storeLuckDay", today);
            user.put("storeLuckNum", 0);
        }
        return user.getIntValue("storeLuckNum");
    }
}
