/*
 * Turns a public TikTok video link into an open MP4 download stream. open checks the link, fetches
 * the canonical video page and reads its embedded rehydration JSON, then checks the item and
 * builds size-limited download candidates from its bitrate list. It tries the candidate URLs in
 * turn through request, which follows redirects by hand and checks every hop with allowed, and
 * keeps the first response whose leading bytes look like MP4. The connection and stream it keeps
 * are handed to a Result, which the caller must close.
 */
package online.dralevia.app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class TikTokDirect {
    /**
     * 100 MiB, which is 104,857,600 bytes; the same cap applies to the declared candidate size and
     * the response Content-Length.
     */
    private static final long MAX_BYTES = 100L * 1024 * 1024;
    private static final int MAX_REQUESTS = 15;
    /**
     * Wall-clock budget for the whole media loop, measured from the moment the loop starts.
     */
    private static final long MAX_ACQUIRE_NANOS = TimeUnit.SECONDS.toNanos(85);
    private static final String MEDIA_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/150.0.0.0 Safari/537.36";
    private static final String PAGE_AGENT = "Mozilla/5.0 (compatible; DraleVia/1.0)";
    private static final Pattern VIDEO_PATH =
            Pattern.compile("^/@[\\w.-]+/video/(\\d+)/?$");
        /**
         * Lazily captures the body of the first script tag with that id, accepting either quote
         * style and any letter case.
         */
        private static final Pattern PAGE_DATA =
            Pattern.compile("<script\\b[^>]*id=[\"']__UNIVERSAL_DATA_FOR_REHYDRATION__[\"'][^>]*>([\\s\\S]*?)</script>", Pattern.CASE_INSENSITIVE);

    /**
     * Host matching is exact, so a link on any other subdomain, or one using http, returns false.
     * A malformed URL is caught and also returns false.
     */
    static boolean supports(String url) {
        try {
            URL parsed = new URL(url);
            return "https".equals(parsed.getProtocol()) &&
                    (parsed.getHost().equals("www.tiktok.com") || parsed.getHost().equals("tiktok.com")) &&
                    VIDEO_PATH.matcher(parsed.getPath()).matches();
        } catch (Exception ignored) {
            return false;
        }
    }

    static Result open(String postUrl) throws Exception {
        if (!supports(postUrl)) throw new Exception("Use a full public TikTok video link.");
        URL parsed = new URL(postUrl);
        Matcher path = VIDEO_PATH.matcher(parsed.getPath());
        if (!path.matches()) throw new Exception("Use a full public TikTok video link.");
        // The page is always fetched from the www host, even when the link used the bare domain.
        String canonical = "https://www.tiktok.com" + parsed.getPath();

        HttpURLConnection pageConnection = request(new URL(canonical), PAGE_AGENT, null, 0);
        String html;
        try {
            // String.valueOf turns a missing content type into the text "null", so that case fails
            // the text/html check instead of throwing.
            if (pageConnection.getResponseCode() != 200 ||
                    !String.valueOf(pageConnection.getContentType()).toLowerCase(Locale.ROOT).contains("text/html")) {
                throw new Exception("TikTok did not provide a public video page.");
            }
            // Caps the page at 2 MiB (2,097,152 bytes); readLimited also closes the stream.
            html = readLimited(pageConnection.getInputStream(), 2 * 1024 * 1024);
        } finally {
            pageConnection.disconnect();
        }
        Matcher data = PAGE_DATA.matcher(html);
        if (!data.find()) {
            throw new Exception("TikTok did not provide public video details to this phone.");
        }
        // getJSONObject throws if a key is absent, and that error propagates out of open.
        JSONObject scope = new JSONObject(data.group(1)).getJSONObject("__DEFAULT_SCOPE__");
        JSONObject detail = scope.getJSONObject("webapp.video-detail");
        // A missing statusCode defaults to -1 and is rejected just like any other nonzero value.
        if (detail.optInt("statusCode", -1) != 0) {
            throw new Exception("This TikTok video is unavailable publicly.");
        }
        JSONObject item = detail.getJSONObject("itemInfo").getJSONObject("itemStruct");
        // The id from the link must equal the page item's id, so a page that describes a different
        // video is refused.
        if (!path.group(1).equals(item.optString("id")) || item.optBoolean("privateItem") || !item.has("video")) {
            throw new Exception("This TikTok video is unavailable publicly.");
        }
        JSONObject video = item.getJSONObject("video");
        int duration = video.optInt("duration", 0);
        if (duration <= 0 || duration > 1800) throw new Exception("This TikTok video exceeds the duration limit.");
        JSONArray bitrates = video.optJSONArray("bitrateInfo");
        List<Candidate> candidates = new ArrayList<>();
        if (bitrates != null) {
            for (int index = 0; index < bitrates.length(); index++) {
                JSONObject option = bitrates.optJSONObject(index);
                JSONObject address = option == null ? null : option.optJSONObject("PlayAddr");
                if (address == null) continue;
                int width = address.optInt("Width", 0);
                int height = address.optInt("Height", 0);
                long size = address.optLong("DataSize", 0);
                JSONArray urls = address.optJSONArray("UrlList");
                // Only encodings whose shorter side is at most 1080 and whose declared size lies
                // in 1..MAX_BYTES become candidates; a 1080x1920 entry qualifies with shortSide
                // 1080.
                if (width > 0 && height > 0 && Math.min(width, height) <= 1080 &&
                        size > 0 && size <= MAX_BYTES && urls != null) {
                    candidates.add(new Candidate(Math.min(width, height),
                            option.optInt("Bitrate", 0), urls));
                }
            }
        }
                // reversed applies to the whole chained comparator, so the order is descending by
                // short side, then descending by bitrate: (1080, 2000) comes before (1080, 1500),
                // which comes before (720, 3000).
                candidates.sort(Comparator.comparingInt((Candidate candidate) -> candidate.shortSide)
                        .thenComparingInt(candidate -> candidate.bitrate).reversed());
                int attempts = 0;
                long started = System.nanoTime();
                // retry is the index into each candidate's UrlList. The first pass tries every
                // candidate's first URL in sorted order, the next pass every second URL, and so on
                // up to three passes.
                for (int retry = 0; retry < 3; retry++) {
                        for (Candidate candidate : candidates) {
                                if (retry >= candidate.urls.length()) continue;
                                // break only leaves the inner loop, but each later pass hits the
                                // same check on its first eligible candidate. Once either limit is
                                // reached, the method therefore ends with the exception below.
                                if (attempts >= MAX_REQUESTS || System.nanoTime() - started >= MAX_ACQUIRE_NANOS) break;
                                String link = candidate.urls.optString(retry, "");
                                if (link.isEmpty()) continue;
                                attempts++;
                                HttpURLConnection connection = null;
                                try {
                                        connection = request(new URL(link), MEDIA_AGENT, canonical, 0);
                                        // Parameters are dropped before comparing, so "video/mp4;
                                        // codecs=x" becomes "video/mp4".
                                        String type = String.valueOf(connection.getContentType())
                                                        .split(";", 2)[0].toLowerCase(Locale.ROOT);
                                        // An unknown length is -1 and passes the size check; only
                                        // a declared length above the cap is rejected.
                                        long length = connection.getContentLengthLong();
                                        if (connection.getResponseCode() != 200 || length > MAX_BYTES ||
                                                        (!"video/mp4".equals(type) &&
                                                                        !"application/octet-stream".equals(type))) {
                                                // The finally block still runs here and disconnects
                                                // before the next candidate.
                                                continue;
                                        }
                                        // The pushback capacity of 12 equals the header size, so
                                        // all the bytes read here can be pushed back.
                                        PushbackInputStream input = new PushbackInputStream(connection.getInputStream(), 12);
                                        byte[] header = new byte[12];
                                        int read = 0;
                                        while (read < header.length) {
                                                int count = input.read(header, read, header.length - read);
                                                if (count < 0) break;
                                                read += count;
                                        }
                                        // MP4 files carry an "ftyp" box type at offset 4
                                        if (read == header.length && header[4] == 'f' && header[5] == 't' &&
                                                        header[6] == 'y' && header[7] == 'p') {
                                                // Pushing the header back lets the consumer read the
                                                // file from its first byte.
                                                input.unread(header);
                                                Result result = new Result(connection, input);
                                                // the result now owns the connection
                                                connection = null;
                                                return result;
                                        }
                                        // Bytes 4 to 7 were not "ftyp", so this stream is dropped
                                        // and the loop moves on.
                                        input.close();
                                } catch (Exception ignored) {
                                } finally {
                                        if (connection != null) connection.disconnect();
                                }
                        }
                }
                throw new Exception("TikTok did not allow this phone to fetch a public MP4. Try the video's Save option in TikTok.");
    }

        /**
         * depth counts the redirects followed so far. Calls at depths 0 to 3 proceed, so at most
         * three redirects are followed before the exception.
         */
        private static HttpURLConnection request(URL url, String agent, String referer, int depth) throws Exception {
                // Every hop, including redirect targets, must pass allowed before any connection
                // is opened.
                if (depth > 3 || !allowed(url)) throw new Exception("The TikTok video used an unsafe destination.");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Redirects are followed by hand so that each Location can be checked and counted.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);
                connection.setRequestProperty("User-Agent", agent);
        connection.setRequestProperty("Accept", referer == null ? "*/*" :
                        "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
                if (referer != null) {
            connection.setRequestProperty("Referer", referer);
            connection.setRequestProperty("Accept-Language", "en-us,en;q=0.5");
            connection.setRequestProperty("Sec-Fetch-Mode", "navigate");
        }
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_MOVED_PERM &&
                                code != HttpURLConnection.HTTP_MOVED_TEMP &&
                                code != HttpURLConnection.HTTP_SEE_OTHER &&
                                code != 307 && code != 308) return connection;
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (location == null) throw new Exception("The TikTok video returned an invalid redirect.");
                // A relative Location is resolved against the current URL, so "/v/1.mp4" keeps the
                // current host.
                return request(new URL(url, location), agent, referer, depth + 1);
        }

    private static boolean allowed(URL url) {
        // Only https on the default port or an explicit 443 is accepted, with no user info in the
        // URL.
        if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null ||
                (url.getPort() != -1 && url.getPort() != 443)) return false;
        String host = url.getHost().toLowerCase(Locale.ROOT);
        for (String suffix : new String[]{"tiktok.com", "tiktokcdn.com", "tiktokcdn-us.com",
                "tiktokcdn-eu.com", "byteoversea.com", "ibytedtos.com", "muscdn.com",
                "byteimg.com", "tiktokv.com"}) {
            // The dot prefix makes "v16.tiktokcdn.com" match while a look-alike host such as
            // "eviltiktok.com" does not.
            if (host.equals(suffix) || host.endsWith("." + suffix)) return true;
        }
        return false;
    }

        private static String readLimited(InputStream stream, int limit) throws Exception {
                try (InputStream source = stream;
                                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        byte[] chunk = new byte[8192];
                        int read;
                        while ((read = source.read(chunk)) != -1) {
                                // Checked before writing, so the output never holds more than
                                // limit bytes; the first chunk that would cross the limit throws.
                                if (output.size() + read > limit) throw new Exception("The TikTok page is too large.");
                                output.write(chunk, 0, read);
                        }
                        return output.toString(StandardCharsets.UTF_8.name());
                }
        }

    /**
     * One usable encoding: its shorter side and bitrate drive the sort order, and urls holds its
     * alternative download addresses.
     */
    private static final class Candidate {
        final int shortSide;
        final int bitrate;
        final JSONArray urls;

        Candidate(int side, int bitrate, JSONArray urls) {
            this.shortSide = side;
            this.bitrate = bitrate;
            this.urls = urls;
        }
    }

    /**
     * Owns the connection and the stream returned from open. input still starts with the
     * pushed-back MP4 header.
     */
    static final class Result implements AutoCloseable {
        final HttpURLConnection connection;
        final InputStream input;
        final long length;

        Result(HttpURLConnection connection, InputStream input) {
            this.connection = connection;
            this.input = input;
            // getContentLengthLong gives -1 when the server sends no length.
            this.length = connection.getContentLengthLong();
        }

        @Override
        public void close() throws Exception {
            // The stream is closed before the connection is disconnected.
            input.close();
            connection.disconnect();
        }
    }
}
