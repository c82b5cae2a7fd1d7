/*
 * Runs a blocking HTTP GET on the calling thread and posts the body to a Handler, which delivers
 * it on its own looper; PollingTask uses it with MSG_VERSION.
 */
package network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * GETs a URL and replies with what (0 unless given) and the body as data "result". A failure
 * sends nothing.
 */
public class HttpFetchTask implements Runnable {
    public final String url;
    public final Handler handler;
    public final int what;

    public HttpFetchTask(String url, Handler handler) {
        this(url, handler, 0);
    }

    public HttpFetchTask(String url, Handler handler, int what) {
        this.url = url;
        this.handler = handler;
        this.what = what;
    }

    @Override
    public void run() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting may take up to 15 s and each read up to 30 s before an IOException ends
            // the task.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String body;
            // getInputStream throws for an error status, which is logged like any other failure,
            // so an error status sends no message.
            try (InputStream in = connection.getInputStream()) {
                // The body is decoded as UTF-8 whatever charset the response declares.
                body = new String(readAll(in), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
            Message message = handler.obtainMessage(what);
            Bundle data = new Bundle();
            data.putString("result", body);
            message.setData(data);
            handler.sendMessage(message);
        } catch (IOException e) {
            Log.e("HttpFetchTask", url, e);
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read answers -1 at the end, which ends the loop; the whole body is held in memory.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
