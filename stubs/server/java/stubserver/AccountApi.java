package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Area A: accounts and sessions (guest, social, e-mail), registration, forgotten password, profile,
 * password, portrait, feedback, logout, and the skin packs / switch read at start.
 * Per-user fields of this area: accountGuestMac, accountSocialKey, accountNew (until the first reply),
 * accountForgotCode, accountForgotVerified, accountFeedback.
 */
class AccountApi {
    static final int LOGIN_NORMAL = 2, LOGIN_GUEST = 3;

    static void register(StubServer s) {
        JSONArray skins = buildSkins(s);
        SecureRandom random = new SecureRandom();

        s.route("/data/yxb/getYxbImageList", call -> StubServer.ok(skins));
        s.route("/data/yxb/getYxbSwitch", call -> StubServer.ok(s.seedObject("yxbSwitch.json")));

        s.route("/data/visitorLogin", call -> {
            String mac = value(call, "mac");
            if (mac == null) {
                return StubServer.state(1, "没有设备号");
            }
            JSONObject user = findOrCreate(s, "accountGuestMac", mac, LOGIN_GUEST, "");
            user.remove("accountNew");
            StubServer.setCookie(call, s.login(user.getString("id")));
            JSONObject reply = new JSONObject();
            reply.put("id", user.getString("id"));
            reply.put("nickname", user.getString("nickname"));
            return reply;
        });

        s.route("/data/otherLoginForMoli", call -> {
            String socialID = value(call, "socialID");
            int type = call.intParam("type", -1);
            if (socialID == null || type < 0) {
                return StubServer.state(2, "没有第三方账号");
            }
            String nick = value(call, "nickName");
            JSONObject user = findOrCreate(s, "accountSocialKey", type + ":" + socialID, type, nick == null ? "" : nick);
            StubServer.setCookie(call, s.login(user.getString("id")));
            return StubServer.state(user.remove("accountNew") != null ? 1 : 0, user.getString("id"));
        });

        s.route("/data/appuser/registerNew", call -> {
            String email = value(call, "email"), nickname = value(call, "nickname"), password = value(call, "password");
            if (email == null || nickname == null || password == null) {
                return StubServer.state(1, "信息不全");
            }
            synchronized (s) {
                if (byField(s, "email", email) != null) {
                    return StubServer.state(2, "邮箱已被注册");
                }
                if (takenByOther(s, nickname, null)) {
                    return StubServer.state(4, "昵称已被使用");
                }
                JSONObject user = newUser(s, LOGIN_NORMAL, nickname);
                user.put("email", email);
                user.put("password", password);
                if (call.file != null && call.file.length > 0) {
                    user.put("portraitUser", savePortrait(s, user, call));
                }
                return StubServer.ok(user.getString("id"));
            }
        });

        s.route("/data/loginV_2", call -> {
            String account = value(call, "accountName"), password = value(call, "password");
            JSONObject user = account == null ? null : byField(s, "email", account);
            if (user == null || !user.getString("password").equals(password)) {
                return StubServer.state(1, "账号或密码错误");
            }
            StubServer.setCookie(call, s.login(user.getString("id")));
            return StubServer.ok(user.getString("id"));
        });

        s.route("/data/forgot/forgotPasswordServlet", call -> {
            String email = value(call, "email");
            JSONObject user = email == null ? null : byField(s, "email", email);
            if (user == null) {
                return StubServer.state(1, "邮箱未注册");
            }
            String code = String.format("%06d", random.nextInt(1000000));
            user.put("accountForgotCode", code);
            user.put("accountForgotVerified", false);
            System.out.println("[stubserver] security code for " + email + ": " + code);
            return StubServer.ok("验证码已发送");
        });

        s.route("/data/forgot/getSecurityCode", call -> {
            String code = value(call, "securityCode");
            JSONObject user = code == null ? null : byField(s, "accountForgotCode", code);
            if (user == null) {
                return StubServer.state(1, "验证码错误");
            }
            user.put("accountForgotVerified", true);
            return StubServer.ok("验证码正确");
        });

        s.route("/data/forgot/getNewPassword", call -> {
            String email = value(call, "email"), password = value(call, "passwordNew");
            JSONObject user = email == null ? null : byField(s, "email", email);
            if (user == null || !user.getBooleanValue("accountForgotVerified")) {
                return StubServer.state(1, "请先验证邮箱");
            }
            if (password == null || !password.equals(call.param("passwordNewAgain"))) {
                return StubServer.state(2, "两次密码不一致");
            }
            user.put("password", password);
            user.remove("accountForgotCode");
            user.remove("accountForgotVerified");
            return StubServer.ok("密码已修改");
        });

        s.route("/data/rank/getPersonInfoForMoli", call -> {
            JSONObject me = call.user();
            String other = value(call, "appUserId");
            JSONObject user = other == null ? me : s.users.get(other);
            if (user == null) {
                return StubServer.state(1, "没有这个用户");
            }
            JSONObject reply = new JSONObject(new LinkedHashMap<String, Object>(user));
            for (String secret : new String[] {"password", "accountForgotCode", "accountForgotVerified", "accountFeedback", "accountGuestMac", "accountSocialKey"}) {
                reply.remove(secret);
            }
            reply.put("matchWordTotalScoreRank", rank(s, user, "matchWordTotalScore"));
            reply.put("coinNumRank", rank(s, user, "coinNum"));
            return reply;
        });

        s.route("/data/user/checkLogin", call -> StubServer.ok(call.user().getString("id")));

        s.route("/data/appuser/modifyUserInfo", call -> {
            JSONObject user = call.user();
            synchronized (s) {
                String nickname = value(call, "nickname");
                if (nickname != null && takenByOther(s, nickname, user)) {
                    return StubServer.state(1, "昵称已被使用");
                }
                for (String field : new String[] {"nickname", "sex", "address", "description"}) {
                    if (value(call, field) != null) {
                        user.put(field, value(call, field));
                    }
                }
                if (value(call, "age") != null) {
                    user.put("age", call.intParam("age", user.getIntValue("age")));
                }
            }
            return StubServer.ok("修改成功");
        });

        s.route("/data/appuser/password", call -> {
            JSONObject user = call.user();
            if (!user.getString("password").equals(call.param("oldPW"))) {
                return StubServer.state(1, "原密码错误");
            }
            String password = value(call, "newPW1");
            if (password == null || !password.equals(call.param("newPW2"))) {
                return StubServer.state(2, "两次密码不一致");
            }
            user.put("password", password);
            return StubServer.ok("密码已修改");
        });

        s.route("/data/exit", call -> {
            if (call.cookie != null) {
                s.sessions.remove(call.cookie);
            }
            return StubServer.ok("已退出");
        });

        s.route("/data/appuser/imageSave", call -> {
            JSONObject user = call.user();
            if (call.file == null || call.file.length == 0) {
                return StubServer.state(1, "没有图片");
            }
            user.put("portraitUser", savePortrait(s, user, call));
            return StubServer.ok(user.getString("portraitUser"));
        });

        s.route("/data/userRecord/addUserFeedback", call -> {
            JSONObject user = call.user();
            if (value(call, "feedbackMsg") == null) {
                return StubServer.state(1, "反馈内容为空");
            }
            JSONObject feedback = new JSONObject();
            for (String field : new String[] {"contactInfo", "phoneModel", "systemVersion", "appVersion", "feedbackMsg"}) {
                feedback.put(field, call.param(field));
            }
            synchronized (s) {
                JSONArray list = user.getJSONArray("accountFeedback");
                if (list == null) {
                    list = new JSONArray();
                    user.put("accountFeedback", list);
                }
                list.add(feedback);
            }
            return StubServer.ok("感谢反馈");
        });
    }

    /** A form value, or null when it is missing, blank or "null" (the app sends null values as "null"). */
    static String value(StubServer.Call call, String name) {
        String v = call.param(name);
        return v == null || v.trim().isEmpty() || v.equals("null") ? null : v;
    }

    /** Whether a user other than the given one has the nickname. */
    static boolean takenByOther(StubServer s, String nickname, JSONObject user) {
        for (JSONObject u : s.users.values()) {
            if (u != user && nickname.equals(u.getString("nickname"))) {
                return true;
            }
        }
        return false;
    }

    /** The user whose field equals the value (e-mails ignore case). */
    static JSONObject byField(StubServer s, String field, String value) {
        for (JSONObject u : s.users.values()) {
            String v = u.getString(field);
            if (v != null && (field.equals("email") ? v.equalsIgnoreCase(value) : v.equals(value))) {
                return u;
            }
        }
        return null;
    }

    /** The account stored under the key field (guest mac, social type:id); a new one is made and marked accountNew. */
    static JSONObject findOrCreate(StubServer s, String keyField, String key, int type, String nickname) {
        synchronized (s) {
            JSONObject user = byField(s, keyField, key);
            if (user == null) {
                user = newUser(s, type, nickname);
                user.put(keyField, key);
                user.put("accountNew", true);
            }
            return user;
        }
    }

    /** A new user with the fields every area reads: 100 coins and 3 each of items 01..04. */
    static JSONObject newUser(StubServer s, int type, String nickname) {
        JSONObject user = new JSONObject();
        String id = s.newId();
        user.put("id", id);
        user.put("userID", id);
        user.put("email", "");
        user.put("password", "");
        user.put("nickname", nickname);
        user.put("sex", "2");
        user.put("age", 0);
        user.put("address", "");
        user.put("description", "");
        user.put("portraitUser", "");
        user.put("type", type);
        user.put("matchWordTotalScore", 0);
        user.put("coinNum", 100);
        user.put("items", new JSONObject());
        for (int i = 1; i <= 4; i++) {
            s.addItem(user, String.format("%020d", i), 3);
        }
        s.users.put(id, user);
        return user;
    }

    /** 1 + the number of users with more of the field. */
    static int rank(StubServer s, JSONObject user, String field) {
        int rank = 1;
        for (JSONObject u : s.users.values()) {
            if (u.getIntValue(field) > user.getIntValue(field)) {
                rank++;
            }
        }
        return rank;
    }

    /** Stores the uploaded file under data/upload/portrait/ and returns its path below appIpUpload. */
    static String savePortrait(StubServer s, JSONObject user, StubServer.Call call) throws IOException {
        String path = "/portrait/" + user.getString("id") + "_" + s.newId() + ".png";
        File f = new File(s.dataDir, "upload" + path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), call.file);
        return path;
    }

    /**
     * The skins of seed/yxb.json, each packed from the PNGs in data/upload/yxb/<code>/ into
     * data/upload/yxb/<code>.zip (entries "<code>/<file>"), with one item per PNG (code = file name).
     */
    static JSONArray buildSkins(StubServer s) {
        JSONArray skins = s.seedArray("yxb.json");
        for (Object o : skins) {
            JSONObject skin = (JSONObject) o;
            String code = skin.getString("code");
            File dir = new File(s.dataDir, "upload/yxb/" + code);
            File[] files = dir.listFiles((d, name) -> name.endsWith(".png"));
            if (files == null) {
                throw new IllegalStateException("no skin images in " + dir);
            }
            Arrays.sort(files);
            JSONArray itemList = new JSONArray();
            File zip = new File(dir.getParentFile(), code + ".zip");
            try {
                File tmp = File.createTempFile(code, ".zip", dir.getParentFile());
                try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp))) {
                    for (File f : files) {
                        out.putNextEntry(new ZipEntry(code + "/" + f.getName()));
                        out.write(Files.readAllBytes(f.toPath()));
                        out.closeEntry();
                        JSONObject item = new JSONObject();
                        item.put("code", f.getName().substring(0, f.getName().length() - 4));
                        item.put("pathAndroid", "/yxb/" + code + "/" + f.getName());
                        itemList.add(item);
                    }
                }
                Files.move(tmp.toPath(), zip.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            skin.put("packAndroid", "/yxb/" + code + ".zip");
            skin.put("itemList", itemList);
        }
        return skins;
    }
}
