/*
 * Gives the reward tests a loopback HTTP endpoint and polling helpers. The request handler runs on
 * the server's own thread and appends to requests, while the test thread reads that list inside
 * await and drives the main looper there; that is why both shared collections are concurrent
 * types. Build URLs only after construction, because the port is known once the server has bound,
 * and call stop when done.
 */
package com.calrizo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A web server on loopback: records each request's path and query, and answers a path with its body, or 404. */
public class TestServer {

    /**
     * Each entry is the path plus the raw query, for example /close?t=123. The raw form keeps
     * percent-escapes exactly as sent.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Keyed by path only, so every query on a path gets the same body.
     */
    public final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final HttpServer server;

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(exchange.getRequestURI().getPath() + (query == null ? "" : "?" + query));
            byte[] body = bodies.get(exchange.getRequestURI().getPath());
            // A length of -1 tells HttpServer that no body follows, so 404 answers are sent empty.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    /** Runs the main looper until the condition holds, for work that other threads post to it. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks up to 1000 times, with a 10 ms sleep and a main looper idle between checks, so a
        // condition that never holds fails after at least ten seconds. If it already holds at the
        // first check, the looper is not idled.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Fails the test if the condition never became true.
        assertTrue(condition.getAsBoolean());
    }

    /** Installs an app whose activity opens links of the scheme. */
    public static void installSchemeApp(Context context, String scheme) throws Exception {
        // For the scheme foo, this registers activity com.foo.Main in package com.foo.
        ComponentName app = new ComponentName("com." + scheme, "com." + scheme + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    public void awaitRequest(String prefix) throws InterruptedException {
        // This is a prefix match, so /close also matches /close?t=5.
        await(() -> requests.stream().anyMatch(r -> r.startsWith(prefix)));
    }
}
