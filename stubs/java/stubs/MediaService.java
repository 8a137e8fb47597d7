/*
 * Stand-in for the media service behind https://media-service.example/api/trial-download. It
 * fetches the link in the JSON request itself and relays what the source answered: its status,
 * Content-Type, Content-Length and body. A source that can't be reached, or that returns a web
 * page instead of media, gets 400 with a JSON error.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

final class MediaService {
    private MediaService() { }

    static void handle(HttpExchange exchange) throws Exception {
        if (!exchange.getRequestMethod().equals("POST") ||
                !exchange.getRequestURI().getPath().equals("/api/trial-download")) {
            Web.send(exchange, 404, "application/json", error("No such API."));
            return;
        }
        JSONObject request;
        try (InputStream body = exchange.getRequestBody()) {
            request = new JSONObject(new String(body.readAllBytes(), StandardCharsets.UTF_8));
        }
        URL url = new URL(request.getString("url"));
        HttpURLConnection source = (HttpURLConnection) url.openConnection();
        try {
            int code;
            try {
                code = source.getResponseCode();
            } catch (Exception unreachable) {
                Web.send(exchange, 400, "application/json", error("The source could not be reached."));
                return;
            }
            String type = source.getContentType();
            if (String.valueOf(type).toLowerCase(Locale.ROOT).startsWith("text/html")) {
                boolean tiktok = url.getHost().equals("www.tiktok.com") || url.getHost().equals("tiktok.com");
                Web.send(exchange, 400, "application/json", error(tiktok
                        ? "This public video is unavailable to the media service."
                        : "The link leads to a web page, not to a media file."));
                return;
            }
            if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
            long length = source.getContentLengthLong();
            // HttpServer takes 0 for a body of unknown length and -1 for none.
            exchange.sendResponseHeaders(code, length == 0 ? -1 : Math.max(length, 0));
            InputStream stream = code < 400 ? source.getInputStream() : source.getErrorStream();
            try (InputStream input = stream; OutputStream output = exchange.getResponseBody()) {
                if (input != null && length != 0) input.transferTo(output);
            }
        } finally {
            source.disconnect();
        }
    }

    private static byte[] error(String text) throws Exception {
        return new JSONObject().put("error", text).toString().getBytes(StandardCharsets.UTF_8);
    }
}
