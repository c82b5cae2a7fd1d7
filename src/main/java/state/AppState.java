package state;

/**
 * What the app's screens share.
 */
public final class AppState {
    /**
     * The server's root, no trailing "/": the stand-in server on this machine, set with the system
     * property magictools.server (tests point it at the port they start it on).
     */
    public static String BASE_URL = System.getProperty("magictools.server", "http://127.0.0.1:8080");

    private AppState() {
    }
}
