/*
 * Stand-in for the web that the app reaches: one HTTPS server on port 443 of this machine, which
 * stubs/hosts names for every host and whose certificate, stubs/tls.p12, the JVM trusts. It routes
 * by host to the media service, the TikTok site, the TikTok CDN and a plain file host, which serve
 * the files of one folder.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Web {
    private static final Map<String, String> TYPES = Map.of("jpg", "image/jpeg", "jpeg",
            "image/jpeg", "png", "image/png", "webp", "image/webp", "gif", "image/gif", "mp4",
            "video/mp4", "webm", "video/webm", "txt", "text/plain", "html", "text/html");
    private static HttpsServer server;
    /** The folder whose files the file host, the TikTok site and the CDN serve. */
    static volatile Path folder;

    private Web() { }

    /** Starts the server once, and serves the given folder from now on. */
    public static synchronized void start(Path files) throws Exception {
        folder = files;
        if (server != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(input, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "web stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", Web::route);
        server.start();
    }

    private static void route(HttpExchange exchange) {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).split(":")[0];
        String path = exchange.getRequestURI().getPath();
        try {
            if (host.equals("media-service.example")) {
                MediaService.handle(exchange);
            } else if (host.equals("www.tiktok.com") || host.equals("tiktok.com")) {
                TikTokSite.handle(exchange, path);
            } else if (host.endsWith(".tiktokcdn.com")) {
                sendFile(exchange, folder.resolve(path.substring(1)), "video/mp4");
            } else {
                Path file = folder.resolve(path.substring(1));
                String name = file.getFileName().toString();
                String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
                sendFile(exchange, file, TYPES.getOrDefault(extension, "application/octet-stream"));
            }
        } catch (Exception ignored) {
            // The app hung up early, as it does on a file over its limit.
        } finally {
            exchange.close();
        }
    }

    /** Sends the file with its length, or 404 when the folder has no such file. */
    static void sendFile(HttpExchange exchange, Path file, String type) throws Exception {
        if (!Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        long size = Files.size(file);
        // 0 asks HttpServer for a chunked body, -1 for none.
        exchange.sendResponseHeaders(200, size == 0 ? -1 : size);
        if (size > 0) Files.copy(file, exchange.getResponseBody());
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
