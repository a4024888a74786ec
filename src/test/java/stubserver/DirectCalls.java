package stubserver;

import com.alibaba.fastjson.JSONObject;

/** Calls a stub server's registered handlers directly, without the network, as the API tests do. */
final class DirectCalls {

    private DirectCalls() {
    }

    /** The handler's reply to the given session cookie and parameter name/value pairs. */
    static JSONObject call(StubServer s, String path, String cookie, Object... kv) throws Exception {
        StubServer.Call c = new StubServer.Call(s);
        c.cookie = cookie;
        for (int i = 0; i < kv.length; i += 2) {
            c.params.put((String) kv[i], String.valueOf(kv[i + 1]));
        }
        try {
            return (JSONObject) s.routes.get(path).handle(c);
        } catch (StubServer.Reply r) {
            return (JSONObject) r.body;
        }
    }
}
