/*
 * Runs one HTTP GET per request() call on the given executor, with optional headers, and posts the
 * outcome to the main thread. A 2xx status gives onRequestSuccess with the whole body; anything
 * else gives onRequestFailed with the code and a message. The cancelled flag is written by
 * cancel() and read when an answer is delivered, and it is never reset, so after a cancel no
 * answer reaches its callback.
 */
package web;

import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Executor;

import callback.LandingPageCallback;

/**
 * One HTTP GET, made off the main thread and answered on it.
 */
public class DownloadRequest {

    private final Executor executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;

    public DownloadRequest(Executor executor) {
        this.executor = executor;
    }

    public void request(final String url, final Map<String, String> headers, final LandingPageCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Stays -1 when the connection fails before any status is read, and then reaches
                // onRequestFailed with the exception text.
                int code = -1;
                String message;
                String body = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        if (headers != null) {
                            for (Map.Entry<String, String> header : headers.entrySet()) {
                                connection.setRequestProperty(header.getKey(), header.getValue());
                            }
                        }
                        code = connection.getResponseCode();
                        message = connection.getResponseMessage();
                        // Non-2xx responses leave body null, which answer() turns into a failure.
                        if (code >= 200 && code < 300) {
                            // The \A delimiter makes next() return the whole stream as one token;
                            // an empty body has no token, so it becomes an empty string and still
                            // counts as success.
                            Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
                            body = scanner.hasNext() ? scanner.next() : "";
                        }
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    // The code read earlier is kept, so an error while reading a 2xx body gives
                    // onRequestFailed with, for example, 200 and the exception text.
                    message = String.valueOf(e);
                }
                answer(callback, code, message, body);
            }
        });
    }

    public void cancel() {
        cancelled = true;
    }

    private void answer(final LandingPageCallback callback, final int code, final String message, final String body) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked on the main thread at delivery, so a cancel made while the request was
                // still running also suppresses its answer.
                if (cancelled) {
                    return;
                }
                if (body != null) {
                    callback.onRequestSuccess(body);
                } else {
                    callback.onRequestFailed(code, message);
                }
            }
        });
    }
}
