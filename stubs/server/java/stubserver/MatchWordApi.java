package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Area C: the word-catching game. Seed: matchword_levels.json (levels: passCoin words per round, waterTime ms
 * per word, coinPerRight, prize item ids per right answer / per 10 in a row / for 25 right),
 * matchword_words.json (level id -> words; audio at upload/matchword/audio/WORD.wav) and
 * matchword_user_levels.json (titles by total score). Per-user fields of this area: matchWordBest
 * {levelId: best round}, matchWordRounds {levelId: rounds played}.
 */
class MatchWordApi {
    private static final String SITE = "http://127.0.0.1:" + StubServer.PORT;

    static void register(final StubServer s) {
        final Map<String, JSONObject> levels = new LinkedHashMap<String, JSONObject>();
        for (Object o : s.seedArray("matchword_levels.json")) {
            levels.put(((JSONObject) o).getString("id"), (JSONObject) o);
        }
        final JSONObject words = s.seedObject("matchword_words.json");
        final List<Object> userLevels = new ArrayList<Object>(s.seedArray("matchword_user_levels.json"));
        Collections.sort(userLevels, new Comparator<Object>() {
            public int compare(Object a, Object b) {
                return Integer.compare(((JSONObject) a).getIntValue("minScore"), ((JSONObject) b).getIntValue("minScore"));
            }
        });

        s.route("/data/matchWord/getUserLevelList", call -> StubServer.ok(userLevels));

        s.route("/data/matchWord/getLevelList", call -> {
            JSONObject user;
            try {
                user = call.user();
            } catch (StubServer.Reply r) {
                user = null;
            }
            JSONArray list = new JSONArray();
            for (JSONObject level : levels.values()) {
                JSONObject row = new JSONObject(true);
                for (String key : new String[] {"id", "level", "levelName", "passCoin", "waterTime"}) {
                    row.put(key, level.get(key));
                }
                row.put("prizeItemList", items(s, level, "prizeItems"));
                row.put("prizeItem10List", items(s, level, "prizeItems10"));
                row.put("prizeItem25List", items(s, level, "prizeItems25"));
                row.put("maxModel", maxModel(s, level.getString("id")));
                if (user != null) {
                    row.put("scoreModel", scoreModel(s, user, level.getString("id")));
                }
                list.add(row);
            }
            return StubServer.ok(list);
        });

        s.route("/data/matchWord/getWordListByLevelID", call -> {
            String levelID = call.param("levelID");
            JSONArray levelWords = levelID == null ? null : words.getJSONArray(levelID);
            if (levelWords == null) {
                return StubServer.state(2, "level");
            }
            JSONArray list = new JSONArray();
            for (int i = 0; i < levelWords.size(); i++) {
                JSONObject word = new JSONObject(true);
                word.put("id", levelID + "W" + String.format("%02d", i + 1));
                word.put("levelID", levelID);
                word.put("word", levelWords.getString(i));
                word.put("audioPath", "/matchword/audio/" + levelWords.getString(i) + ".wav");
                list.add(word);
            }
            return StubServer.ok(list);
        });

        s.route("/data/matchWord/setMaxByLevelID", call -> {
            JSONObject user = call.user();
            JSONObject level = call.param("levelID") == null ? null : levels.get(call.param("levelID"));
            if (level == null) {
                return StubServer.state(2, "level");
            }
            String levelID = level.getString("id");
            int passCoin = level.getIntValue("passCoin");
            // The client's counts, kept within what a round of this level allows.
            int rightCount = clamp(call.intParam("rightCount", 0), passCoin);
            int rightTenNum = clamp(call.intParam("rightTenNum", 0), rightCount / 10);
            JSONObject round = new JSONObject(true);
            round.put("score", clamp(call.intParam("score", 0), passCoin));
            round.put("rightCount", rightCount);
            round.put("rightTenNum", rightTenNum);
            round.put("rightNum", clamp(call.intParam("rightNum", 0), rightCount));
            round.put("rightRate", clamp(call.intParam("rightRate", 0), 100));
            round.put("useTime", clamp(call.intParam("useTime", 0), Integer.MAX_VALUE));
            round.put("passTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            JSONArray prizes = new JSONArray();
            int coins = rightCount * level.getIntValue("coinPerRight");
            synchronized (user) {
                JSONObject best = field(user, "matchWordBest");
                if (better(round, best.getJSONObject(levelID))) {
                    best.put(levelID, round);
                }
                JSONObject rounds = field(user, "matchWordRounds");
                rounds.put(levelID, rounds.getIntValue(levelID) + 1);
                user.put("matchWordTotalScore", user.getIntValue("matchWordTotalScore") + round.getIntValue("score"));
                // The finish screen's rule: x rightCount, x rightTenNum, and x1 for 25 right.
                give(s, user, level, "prizeItems", rightCount, prizes);
                give(s, user, level, "prizeItems10", rightTenNum, prizes);
                give(s, user, level, "prizeItems25", rightCount == 25 ? 1 : 0, prizes);
                user.put("coinNum", user.getIntValue("coinNum") + coins);
            }
            JSONObject msg = new JSONObject(true);
            msg.put("maxModel", maxModel(s, levelID));
            msg.put("prizeItemList", prizes);
            msg.put("coinNum", coins);
            msg.put("shareModel", share(level, round));
            return StubServer.ok(msg);
        });
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }

    /** A higher score wins; the same score in less time wins. */
    static boolean better(JSONObject round, JSONObject than) {
        return than == null || round.getIntValue("score") > than.getIntValue("score")
                || round.getIntValue("score") == than.getIntValue("score") && round.getIntValue("useTime") < than.getIntValue("useTime");
    }

    private static JSONObject field(JSONObject user, String name) {
        JSONObject o = user.getJSONObject(name);
        if (o == null) {
            o = new JSONObject();
            user.put(name, o);
        }
        return o;
    }

    private static JSONArray items(StubServer s, JSONObject level, String key) {
        JSONArray list = new JSONArray();
        for (Object id : level.getJSONArray(key)) {
            list.add(s.items.get(id).clone());
        }
        return list;
    }

    private static void give(StubServer s, JSONObject user, JSONObject level, String key, int num, JSONArray prizes) {
        if (num <= 0) {
            return;
        }
        for (Object o : items(s, level, key)) {
            JSONObject item = (JSONObject) o;
            s.addItem(user, item.getString("id"), num);
            item.put("num", num);
            prizes.add(item);
        }
    }

    /** The level's best round of all users: its player's nickname (none for a guest), streak, rate and time. */
    static JSONObject maxModel(StubServer s, String levelID) {
        JSONObject top = null;
        JSONObject holder = null;
        for (JSONObject user : s.users.values()) {
            JSONObject best = user.getJSONObject("matchWordBest");
            JSONObject round = best == null ? null : best.getJSONObject(levelID);
            if (round != null && (top == null || better(round, top))) {
                top = round;
                holder = user;
            }
        }
        JSONObject max = new JSONObject(true);
        if (top != null) {
            String nickname = holder.getString("nickname");
            if (nickname != null && !nickname.isEmpty()) {
                max.put("nickname", nickname);
            }
            max.put("rightNum", top.getIntValue("rightNum"));
            max.put("rightRate", top.getIntValue("rightRate"));
            max.put("useTime", top.getIntValue("useTime"));
        }
        return max;
    }

    /** The user's best round at the level, with the number of players who have one. */
    private static JSONObject scoreModel(StubServer s, JSONObject user, String levelID) {
        JSONObject score = new JSONObject(true);
        JSONObject best = user.getJSONObject("matchWordBest");
        JSONObject round = best == null ? null : best.getJSONObject(levelID);
        if (round != null) {
            for (String key : new String[] {"score", "rightNum", "rightRate", "useTime", "passTime"}) {
                score.put(key, round.get(key));
            }
        }
        int players = 0;
        for (JSONObject u : s.users.values()) {
            JSONObject b = u.getJSONObject("matchWordBest");
            if (b != null && b.containsKey(levelID)) {
                players++;
            }
        }
        score.put("levelTotal", players);
        return score;
    }

    private static JSONObject share(JSONObject level, JSONObject round) {
        int useTime = round.getIntValue("useTime");
        String time = String.format("%02d'%02d", useTime / 60000, useTime / 1000 % 60);
        JSONObject share = new JSONObject(true);
        share.put("img", SITE + "/upload/matchword/share.png");
        share.put("title", "单词捕鱼" + level.getString("levelName"));
        share.put("content", String.format("我在单词捕鱼%s答对了%d个单词，正确率%d%%，用时%s，快来挑战吧！",
                level.getString("levelName"), round.getIntValue("rightCount"), round.getIntValue("rightRate"), time));
        share.put("contentWxCircle", String.format("我在单词捕鱼%s答对了%d个单词！", level.getString("levelName"), round.getIntValue("rightCount")));
        share.put("url", SITE + "/upload/matchword/share.html");
        return share;
    }
}
