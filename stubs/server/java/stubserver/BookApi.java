package stubserver;

/* Placeholder: its area fills in the routes. */
class BookApi {
    static void register(StubServer s) {
    }
}
