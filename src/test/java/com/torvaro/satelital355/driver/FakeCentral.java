package com.torvaro.satelital355.driver;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The central for the tests: one ServerSocket on the loopback address for the whole JVM, which the
 * app's settings point at. The service's threads live as long as the JVM, so every test shares it.
 * Frames are read and written with the app's own encrypt2/decrypt2.
 */
class FakeCentral {
    static final String KEY = "ENCRYPTION_KEY_PLACEHOLDER";
    private static FakeCentral instance;
    final List<String> frames = new ArrayList<>();
    final List<Socket> sockets = new CopyOnWriteArrayList<>();
    final ServerSocket server;
    private int mark;

    static synchronized FakeCentral get() throws Exception {
        if (instance == null) instance = new FakeCentral();
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        EnvironmentDataClass.strServer1 = EnvironmentDataClass.strServer2 = host;
        EnvironmentDataClass.strTestServer1 = EnvironmentDataClass.strTestServer2 = host;
        EnvironmentDataClass.idPortServer1 = EnvironmentDataClass.idPortServer2 = instance.server.getLocalPort();
        EnvironmentDataClass.idPortTestServer1 = EnvironmentDataClass.idPortTestServer2 = instance.server.getLocalPort();
        return instance;
    }

    private FakeCentral() throws Exception {
        server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        daemon(() -> { while (true) { Socket s = server.accept(); sockets.add(s); daemon(() -> read(s)); } });
    }

    interface Body { void run() throws Exception; }

    static void daemon(Body b) {
        Thread t = new Thread(() -> { try { b.run(); } catch (Exception ignored) { } });
        t.setDaemon(true);
        t.start();
    }

    private void read(Socket s) throws Exception {
        InputStream in = s.getInputStream();
        StringBuilder buf = new StringBuilder();
        byte[] b = new byte[4096];
        try {
            for (int n; (n = in.read(b)) > 0; ) {
                buf.append(new String(b, 0, n, StandardCharsets.UTF_8));
                for (int i; (i = buf.indexOf("\r\n\r\n")) >= 0; buf.delete(0, i + 4)) {
                    String f = buf.substring(0, i);
                    if (f.isEmpty()) continue;
                    synchronized (frames) {
                        frames.add(f.contains("tp=") ? f : TorvaRoBkgService.decrypt2(f, KEY));
                        frames.notifyAll();
                    }
                }
            }
        } finally {
            sockets.remove(s);
        }
    }

    /** Frames received from now on are the ones that await looks at. */
    void mark() { synchronized (frames) { mark = frames.size(); } }

    /** Waits for a frame of type tp, holding every part given, received since the last mark; null after timeoutMs. */
    String await(String tp, long timeoutMs, String... parts) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (frames) {
            while (true) {
                for (int i = mark; i < frames.size(); i++)
                    if (("\n" + frames.get(i) + "\r").contains("\ntp=" + tp + "\r")
                            && java.util.Arrays.stream(parts).allMatch(frames.get(i)::contains)) return frames.get(i);
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                frames.wait(left);
            }
        }
    }

    /** Waits until the app is connected, then sends one frame (key=value lines) to it, encrypted. */
    void send(String body) throws Exception {
        for (int i = 0; i < 200 && sockets.isEmpty(); i++) Thread.sleep(50);
        for (Socket s : sockets)
            s.getOutputStream().write((TorvaRoBkgService.encrypt2(body, KEY) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
    }
}
