/*
 * One cross-thread slot for a WebView reply; volatile makes each write visible to other threads.
 */
package app.stat;

public final class WebViewResultHolder {
    public static volatile String result;
}
