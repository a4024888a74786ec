package stubserver;

/* Placeholder: its area fills in the routes. */
class StoreApi {
    static void register(StubServer s) {
    }
}
