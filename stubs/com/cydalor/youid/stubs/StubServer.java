/*
 * Stand-in for every server the app talks to: one HTTP server on 127.0.0.1:80 and one HTTPS
 * server on 127.0.0.1:443 that pass each request to the handler registered for its Host. The
 * hosts file in this folder points the app's host names here, and the build's keystore (its
 * certificate names each host) is both this server's key and the JVM's trust store.
 */
package com.cydalor.youid.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    // host -> path prefix -> handler; the longest matching prefix wins
    static final Map<String, Map<String, HttpHandler>> hosts = new ConcurrentHashMap<String, Map<String, HttpHandler>>();
    /** access tokens handed out by the sign-in stand-in; the storage stand-ins accept only these */
    public static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    static boolean started = false;

    public static synchronized void start() {
        if (started)
            return;
        started = true;
        CertService.register();
        SocialStub.register();
        StorageStub.register();
        AccountStub.register();
        try {
            InetAddress lo = InetAddress.getByName("127.0.0.1");
            HttpServer http = null;
            // another build on this machine may hold the ports for a while: wait for it
            for (int i = 0; http == null; i++) {
                try {
                    http = HttpServer.create(new InetSocketAddress(lo, 80), 50);
                } catch (java.net.BindException e) {
                    if (i == 300)
                        throw e;
                    Thread.sleep(1000);
                }
            }
            http.createContext("/", StubServer::dispatch);
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();

            char[] pwd = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
                ks.load(in, pwd);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pwd);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            // sets the JDK's TLS up now, before Robolectric puts Conscrypt first
            ssl.createSSLEngine();
            HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", StubServer::dispatch);
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
        } catch (Exception e) {
            throw new IllegalStateException("stand-in servers could not start", e);
        }
    }

    /** Passes the requests for host whose path starts with prefix to handler. */
    public static void route(String host, String prefix, HttpHandler handler) {
        hosts.computeIfAbsent(host, k -> new ConcurrentHashMap<String, HttpHandler>()).put(prefix, handler);
    }

    static void dispatch(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host != null && host.indexOf(':') > 0)
                host = host.substring(0, host.indexOf(':'));
            Map<String, HttpHandler> routes = (host == null) ? null : hosts.get(host);
            String path = ex.getRequestURI().getRawPath();
            HttpHandler h = null;
            int best = -1;
            if (routes != null)
                for (Map.Entry<String, HttpHandler> r : routes.entrySet())
                    if (path.startsWith(r.getKey()) && r.getKey().length() > best) {
                        best = r.getKey().length();
                        h = r.getValue();
                    }
            if (h == null)
                send(ex, 404, "text/plain", "not found");
            else
                h.handle(ex);
        } catch (Exception e) {
            send(ex, 500, "text/plain", e.toString());
        } finally {
            ex.close();
        }
    }

    // ---- helpers for the handlers

    public static byte[] body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(out);
        return out.toByteArray();
    }

    /** the request body as UTF-8 text */
    public static String text(HttpExchange ex) throws IOException {
        return new String(body(ex), StandardCharsets.UTF_8);
    }

    /** the pairs of a form body, decoded */
    public static Map<String, String> form(HttpExchange ex) throws IOException {
        return params(text(ex));
    }

    /** URL-encoded, a space as %20 */
    public static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** name=value pairs of a query string or form body, decoded */
    public static Map<String, String> params(String s) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (s == null)
            return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty())
                continue;
            int i = pair.indexOf('=');
            String k = (i < 0) ? pair : pair.substring(0, i);
            String v = (i < 0) ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    public static Map<String, String> query(HttpExchange ex) {
        return params(ex.getRequestURI().getRawQuery());
    }

    public static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(data);
            os.close();
        }
    }
}
