/*
 * A Runnable that hands a script string to a WebView; post it to the view's own thread.
 */
package app.stat;

import android.webkit.WebView;

/**
 * Asks a page for its view tree; the answer arrives in WebViewResultHolder.
 */
public final class WebViewTreeLoader implements Runnable {
    public final WebView webView;
    public final String js;

    public WebViewTreeLoader(WebView webView, String js) {
        this.webView = webView;
        this.js = js;
    }

    @Override
    public void run() {
        // js is passed to loadUrl unchanged.
        webView.loadUrl(js);
    }
}
