/*
 * A singleton whose requests all get the same cached thread pool, so threads are reused from one
 * request to the next.
 */
package net;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import web.DownloadRequest;

public class RequestManager {

    private static final RequestManager INSTANCE = new RequestManager();

    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static RequestManager getInstance() {
        return INSTANCE;
    }

    public DownloadRequest createRequest() {
        return new DownloadRequest(executor);
    }
}
