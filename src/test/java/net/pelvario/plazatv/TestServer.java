/*
 * Serves every request path with whatever status and body the tests registered through serve,
 * falling back to 404. The first call to routes() starts both servers: a plain one on a free
 * loopback port and an HTTPS one on 443, sharing one handler. That call also records the plain
 * port under the "port" key that http reads. Later calls find the finished map under the
 * plaza.routes system property and start nothing.
 */
package net.pelvario.plazatv;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Answers the app's requests on this machine: plain HTTP on 127.0.0.1 for the addresses a test
 * types, and HTTPS on port 443 for the names that the hosts file maps here, with the test's own
 * certificate, which the JVM is told to trust. The route table lives in the system properties, so
 * that every Robolectric sandbox shares the one server.
 */
final class TestServer {
    private TestServer() {
    }

    /** Serves body with status at path (on both servers) until another test replaces it. */
    static void serve(String path, int status, byte[] body) {
        // The handler casts element 0 to Integer and element 1 to byte[], so every route must keep
        // that two-element shape.
        routes().put(path, new Object[] {status, body});
    }

    static void serve(String path, int status, String body) {
        serve(path, status, body.getBytes(StandardCharsets.UTF_8));
    }

    static String http(String path) {
        // Calling this before any serve is enough to start both servers, since it goes through
        // routes().
        return "http://127.0.0.1:" + routes().get("port")[0] + path;
    }

    @SuppressWarnings("unchecked")
    private static synchronized Map<String, Object[]> routes() {
        Object shared = System.getProperties().get("plaza.routes");
        if (shared != null) return (Map<String, Object[]>) shared;
        try {
            Map<String, Object[]> routes = new ConcurrentHashMap<>();
            HttpHandler handler = exchange -> {
                Object[] answer = routes.getOrDefault(exchange.getRequestURI().getPath(),
                        new Object[] {404, new byte[0]});
                byte[] body = (byte[]) answer[1];
                // A length of -1 tells HttpExchange that no body follows, which is how an empty
                // body is answered.
                exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            };
            // Port 0 lets the system choose a free port, read back from the server address once it
            // has started.
            HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            plain.createContext("/", handler);
            plain.start();
            char[] password = "plazatv".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            // The same key store gives both the server's key and the trust material, so clients
            // using this context accept the certificate the server presents.
            keys.load(TestServer.class.getResourceAsStream("/test-server.p12"), password);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keys);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
            HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            secure.setHttpsConfigurator(new HttpsConfigurator(context));
            secure.createContext("/", handler);
            secure.start();
            // Setting the JVM-wide default lets the app's HttpsURLConnection requests complete the
            // handshake with the local server.
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            routes.put("port", new Object[] {plain.getAddress().getPort()});
            // Published only after both servers have started and the port is recorded, so an
            // exception leaves no map and a later call tries again.
            System.getProperties().put("plaza.routes", routes);
            return routes;
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }
}
