package com.ld.order;

import server.OrderServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Starts the server stand-in once per test JVM, on port 80 of the address that the hosts file of
 * the build (jdk.net.hosts.file) gives the app's hosts.
 */
public final class LocalServer {

    private static OrderServer server;

    private LocalServer() {
    }

    public static synchronized void start() throws Exception {
        // Each Robolectric sandbox (e.g. another graphics mode) loads this class anew, so the JVM
        // keeps the mark that the server runs.
        if (server == null && System.getProperty("order.server") == null) {
            server = OrderServer.start(new InetSocketAddress(InetAddress.getByName("www.server.example"), 80));
            System.setProperty("order.server", "started");
        }
    }
}
