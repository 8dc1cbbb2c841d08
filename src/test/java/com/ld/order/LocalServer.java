package com.ld.order;

import server.OrderServer;

/**
 * Starts the server stand-in once per test JVM, on port 80, where the hosts file of the build
 * (jdk.net.hosts.file) points the app's hosts.
 */
public final class LocalServer {

    private static OrderServer server;

    private LocalServer() {
    }

    public static synchronized void start() throws Exception {
        if (server == null) {
            server = OrderServer.start(80);
        }
    }
}
