package stubserver;

/* Placeholder: its area fills in the routes. */
class MatchWordApi {
    static void register(StubServer s) {
    }
}
