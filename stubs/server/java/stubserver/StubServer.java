/*
 * Stand-in for the app's backend: a small HTTP server (JDK com.sun.net.httpserver + fastjson) that keeps
 * accounts, sessions and each area's data in memory, seeded from stubs/server/data/seed, and serves
 * upload files (/upload), book packs (/package) and plain web pages (/web). Tests start it in-process.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {

    /** Port of the loopback address that res/values (appIp, appIpUpload, appIpUploadPackage, website) names. */
    public static final int PORT = 18089;

    /** One request: its form or multipart fields, an uploaded "file" part, and the session's user. */
    public static class Call {
        public final StubServer server;
        public final Map<String, String> params = new HashMap<String, String>();
        public byte[] file;
        public String fileName;
        String cookie;

        Call(StubServer server) {
            this.server = server;
        }

        public String param(String name) {
            return params.get(name);
        }

        public int intParam(String name, int def) {
            try {
                return Integer.parseInt(params.get(name).trim());
            } catch (Exception e) {
                return def;
            }
        }

        /** The signed-in user; an unknown session answers 404, one replaced by a later login 405. */
        public JSONObject user() throws Reply {
            String id = cookie == null ? null : server.sessions.get(cookie);
            if (id == null) {
                throw new Reply(state(server.replaced.containsKey(String.valueOf(cookie)) ? 405 : 404, "session"));
            }
            return server.users.get(id);
        }
    }

    /** Thrown by a handler to answer at once with the given reply. */
    public static class Reply extends Exception {
        public final Object body;

        public Reply(Object body) {
            super(null, null, false, false);
            this.body = body;
        }
    }

    public interface Handler {
        /** Returns the reply: a JSONObject, or a String sent as it is. */
        Object handle(Call call) throws Exception;
    }

    public final File dataDir;
    /** user id -> user (id, email, password, nickname, ..., coinNum, items: {itemId: num}). */
    public final Map<String, JSONObject> users = new ConcurrentHashMap<String, JSONObject>();
    /** session cookie value -> user id. */
    public final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    /** cookies replaced by a later login of the same account -> user id. */
    public final Map<String, String> replaced = new ConcurrentHashMap<String, String>();
    /** the item catalog (seed/items.json) by id. */
    public final Map<String, JSONObject> items = new LinkedHashMap<String, JSONObject>();
    final Map<String, Handler> routes = new HashMap<String, Handler>();
    private HttpServer http;
    private int idSeq = 100;

    public StubServer(File dataDir) {
        this.dataDir = dataDir;
        for (Object o : seedArray("items.json")) {
            items.put(((JSONObject) o).getString("id"), (JSONObject) o);
        }
        AccountApi.register(this);
        BookApi.register(this);
        MatchWordApi.register(this);
        StoreApi.register(this);
    }

    /** Starts a server on the loopback port with the data under stubs/server/data. */
    public static StubServer start() throws IOException {
        StubServer s = new StubServer(new File(System.getProperty("stub.data", "stubs/server/data")));
        s.listen(PORT);
        return s;
    }

    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    public synchronized String newId() {
        return String.format("%020d", ++idSeq);
    }

    public JSONArray seedArray(String name) {
        return JSON.parseArray(readSeed(name));
    }

    public JSONObject seedObject(String name) {
        return JSON.parseObject(readSeed(name));
    }

    private String readSeed(String name) {
        try {
            return new String(Files.readAllBytes(new File(dataDir, "seed/" + name).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts a session for the user and returns its cookie value; an older session of the user answers 405 from now on. */
    public String login(String userId) {
        for (Map.Entry<String, String> e : sessions.entrySet()) {
            if (e.getValue().equals(userId)) {
                sessions.remove(e.getKey());
                replaced.put(e.getKey(), userId);
            }
        }
        String cookie = UUID.randomUUID().toString();
        sessions.put(cookie, userId);
        return cookie;
    }

    /** Adds num (may be negative) of an item to the user's store. */
    public synchronized void addItem(JSONObject user, String itemId, int num) {
        JSONObject owned = user.getJSONObject("items");
        if (owned == null) {
            owned = new JSONObject();
            user.put("items", owned);
        }
        owned.put(itemId, owned.getIntValue(itemId) + num);
    }

    public static JSONObject state(int state, Object msg) {
        JSONObject o = new JSONObject();
        o.put("state", state);
        o.put("msg", msg == null || msg instanceof String ? msg : JSON.toJSONString(msg));
        return o;
    }

    public static JSONObject ok(Object msg) {
        return state(0, msg);
    }

    /** The rows of a list from offset, at most length of them (the app's paging params). */
    public static <T> List<T> page(List<T> all, Call call) {
        int offset = Math.max(0, call.intParam("offset", 0));
        int length = call.intParam("length", all.size());
        return new ArrayList<T>(all.subList(Math.min(offset, all.size()), Math.min(all.size(), offset + Math.max(0, length))));
    }

    public void listen(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /** The port it listens on (listen(0) takes a free one). */
    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            Handler h = routes.get(path);
            if (h != null) {
                Call call = parse(ex);
                Object reply;
                try {
                    reply = h.handle(call);
                } catch (Reply r) {
                    reply = r.body;
                }
                String cookie = (String) call.params.get("\u0000cookie");
                if (cookie != null) {
                    ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + cookie + "; Path=/");
                }
                send(ex, 200, "application/json;charset=UTF-8", String.valueOf(reply).getBytes(StandardCharsets.UTF_8));
                return;
            }
            File f = staticFile(path);
            if (f != null && f.isFile()) {
                String type = f.getName().endsWith(".html") ? "text/html;charset=UTF-8" : "application/octet-stream";
                send(ex, 200, type, Files.readAllBytes(f.toPath()));
                return;
            }
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Files under data/upload, data/package and data/web; a web path may also name "<path>.html" or "<path>/index.html". */
    private File staticFile(String path) {
        if (path.contains("..")) {
            return null;
        }
        for (String root : new String[] {"upload", "package", "web"}) {
            if (path.startsWith("/" + root + "/")) {
                File f = new File(dataDir, path);
                if (root.equals("web") && !f.isFile()) {
                    f = f.isDirectory() ? new File(f, "index.html") : new File(dataDir, path + ".html");
                }
                return f;
            }
        }
        return null;
    }

    /** Makes handlers set the login cookie on the reply. */
    public static void setCookie(Call call, String cookie) {
        call.params.put("\u0000cookie", cookie);
    }

    private Call parse(HttpExchange ex) throws IOException {
        Call call = new Call(this);
        String cookieHeader = ex.getRequestHeaders().getFirst("Cookie");
        if (cookieHeader != null) {
            for (String part : cookieHeader.split(";")) {
                String p = part.trim();
                call.cookie = p.startsWith("JSESSIONID=") ? p.substring("JSESSIONID=".length()) : p;
            }
        }
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(call, body, type.substring(type.indexOf("boundary=") + 9));
        } else {
            String q = ex.getRequestURI().getRawQuery();
            String form = new String(body, StandardCharsets.UTF_8) + (q == null ? "" : "&" + q);
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    call.params.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
                }
            }
        }
        return call;
    }

    /** The app sends form values %-encoded, a space as %20; a value without a valid escape is kept as it is. */
    private static String decode(String v) {
        if (!v.contains("%")) {
            return v;
        }
        try {
            return URLDecoder.decode(v.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return v;
        }
    }

    private static void parseMultipart(Call call, byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) {
                continue;
            }
            String head = part.substring(0, headEnd);
            String value = part.substring(headEnd + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            String name = attr(head, "name");
            String fileName = attr(head, "filename");
            if (fileName != null) {
                call.fileName = fileName;
                call.file = value.getBytes(StandardCharsets.ISO_8859_1);
            } else if (name != null) {
                call.params.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static String attr(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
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

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
