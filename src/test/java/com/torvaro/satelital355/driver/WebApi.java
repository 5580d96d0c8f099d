package com.torvaro.satelital355.driver;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The central's web API for the tests: an HTTP server on the loopback address that the app's report URLs point at.
 * It answers each path with the body set in replies (HTTP 500 when none) and records "METHOD path?query body".
 */
class WebApi {
    final Map<String, String> replies = new ConcurrentHashMap<>();
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    WebApi() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(ex.getRequestMethod() + " " + URLDecoder.decode(ex.getRequestURI().getRawPath() + "?"
                    + ex.getRequestURI().getRawQuery() + " " + body, StandardCharsets.UTF_8));
            String r = replies.get(ex.getRequestURI().getPath());
            byte[] out = (r == null ? "Error interno" : r).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(r == null ? 500 : 200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
        EnvironmentDataClass.strURLReporteServicios = base + "/ReporteServicios";
        EnvironmentDataClass.strURLReporteServiciosAjax = base + "/ajax/";
    }

    void stop() {
        server.stop(0);
    }
}
