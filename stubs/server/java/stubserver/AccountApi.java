package stubserver;

/* Placeholder: its area fills in the routes. */
class AccountApi {
    static void register(StubServer s) {
    }
}
