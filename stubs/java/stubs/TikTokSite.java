/*
 * Stand-in for TikTok's video pages on www.tiktok.com and tiktok.com. GET /@<user>/video/<id>
 * answers a page whose rehydration JSON describes <id>.mp4 of the served folder: its size, and the
 * duration, width and height read from its MP4 header, with one address on the CDN stand-in. An id
 * with no file gives a nonzero statusCode; an <id>.html in the folder is served in place of the page.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class TikTokSite {
    private static final Pattern VIDEO = Pattern.compile("^/@[\\w.-]+/video/(\\d+)/?$");

    private TikTokSite() { }

    static void handle(HttpExchange exchange, String path) throws Exception {
        Matcher video = VIDEO.matcher(path);
        if (!video.matches()) {
            Web.send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String id = video.group(1);
        Path page = Web.folder.resolve(id + ".html");
        if (Files.isRegularFile(page)) {
            Web.sendFile(exchange, page, "text/html; charset=utf-8");
            return;
        }
        JSONObject detail = new JSONObject();
        Path file = Web.folder.resolve(id + ".mp4");
        if (Files.isRegularFile(file)) {
            long[] header = header(file);
            long size = Files.size(file);
            JSONObject address = new JSONObject().put("Width", header[1]).put("Height", header[2])
                    .put("DataSize", size)
                    .put("UrlList", new JSONArray().put("https://v16-webapp.tiktokcdn.com/" + id + ".mp4"));
            JSONObject bitrate = new JSONObject()
                    .put("Bitrate", header[0] > 0 ? size * 8 / header[0] : 0).put("PlayAddr", address);
            JSONObject item = new JSONObject().put("id", id).put("video", new JSONObject()
                    .put("duration", header[0]).put("bitrateInfo", new JSONArray().put(bitrate)));
            detail.put("statusCode", 0).put("itemInfo", new JSONObject().put("itemStruct", item));
        } else {
            detail.put("statusCode", 10204);
        }
        String json = new JSONObject().put("__DEFAULT_SCOPE__",
                new JSONObject().put("webapp.video-detail", detail)).toString();
        Web.send(exchange, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head>" +
                "<script id=\"__UNIVERSAL_DATA_FOR_REHYDRATION__\" type=\"application/json\">" +
                json + "</script></head><body></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** The duration in seconds, the width and the height that the mvhd and tkhd boxes give. */
    private static long[] header(Path file) throws IOException {
        long[] found = new long[3];
        try (RandomAccessFile input = new RandomAccessFile(file.toFile(), "r")) {
            boxes(input, 0, input.length(), found);
        }
        return found;
    }

    private static void boxes(RandomAccessFile input, long start, long end, long[] found) throws IOException {
        while (start + 8 <= end) {
            input.seek(start);
            long size = input.readInt() & 0xffffffffL;
            byte[] name = new byte[4];
            input.readFully(name);
            String type = new String(name, StandardCharsets.ISO_8859_1);
            int head = 8;
            if (size == 1) {
                size = input.readLong();
                head = 16;
            } else if (size == 0) {
                size = end - start;
            }
            if (size < head) return;
            if (type.equals("moov") || type.equals("trak")) {
                boxes(input, start + head, start + size, found);
            } else if (type.equals("mvhd") || type.equals("tkhd")) {
                int version = input.readInt() >>> 24;
                // Creation and modification times take 8 bytes each in version 1, 4 in version 0.
                int time = version == 1 ? 8 : 4;
                input.skipBytes(2 * time);
                if (type.equals("mvhd")) {
                    long scale = input.readInt() & 0xffffffffL;
                    long duration = version == 1 ? input.readLong() : input.readInt() & 0xffffffffL;
                    found[0] = scale == 0 ? 0 : Math.round((double) duration / scale);
                } else {
                    // Track id, reserved, duration, reserved, layer to volume, matrix.
                    input.skipBytes(4 + 4 + time + 8 + 8 + 36);
                    long width = input.readInt() >>> 16;
                    long height = input.readInt() >>> 16;
                    // Only a video track has a size; the first one is the one described.
                    if (width > 0 && found[1] == 0) {
                        found[1] = width;
                        found[2] = height;
                    }
                }
            }
            start += size;
        }
    }
}
