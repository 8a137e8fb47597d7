package online.dralevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Web;

@RunWith(RobolectricTestRunner.class)
public class TikTokDirectTest {
    @Rule public TemporaryFolder temporary = new TemporaryFolder();
    private Path files;

    @Before public void start() throws Exception {
        files = temporary.newFolder().toPath();
        Web.start(files);
    }

    @Test public void supportsOnlyHttpsVideoLinksOnTikTok() {
        assertTrue(TikTokDirect.supports("https://tiktok.com/@some.one/video/42"));
        assertFalse(TikTokDirect.supports("http://www.tiktok.com/@someone/video/42"));
        assertFalse(TikTokDirect.supports("https://www.tiktok.com.example/@someone/video/42"));
        assertFalse(TikTokDirect.supports("https://www.tiktok.com/@someone/photo/42"));
        assertEquals("Use a full public TikTok video link.", failure("https://www.tiktok.com/@someone"));
    }

    @Test public void videoWithoutAPublicItemIsUnavailable() {
        assertEquals("This TikTok video is unavailable publicly.",
                failure("https://www.tiktok.com/@someone/video/42"));
    }

    @Test public void refusedEncodingsLeaveNoMp4() throws Exception {
        String tooWide = address(2560, 1440, 1000, "https://v16-webapp.tiktokcdn.com/42.mp4");
        String tooLarge = address(720, 1280, 100L * 1024 * 1024 + 1, "https://v16-webapp.tiktokcdn.com/42.mp4");
        String elsewhere = address(720, 1280, 1000, "https://files.example/42.mp4");
        Files.writeString(files.resolve("42.html"), "<script id='__UNIVERSAL_DATA_FOR_REHYDRATION__'>" +
                "{\"__DEFAULT_SCOPE__\":{\"webapp.video-detail\":{\"statusCode\":0,\"itemInfo\":" +
                "{\"itemStruct\":{\"id\":\"42\",\"video\":{\"duration\":5,\"bitrateInfo\":[" +
                tooWide + "," + tooLarge + "," + elsewhere + "]}}}}}}</script>");
        // The file exists, so the refusal comes from the described encodings rather than from a
        // missing download.
        Files.copy(Path.of("stubs/data/7300000000000000001.mp4"), files.resolve("42.mp4"));
        assertEquals("TikTok did not allow this phone to fetch a public MP4. Try the video's Save option in TikTok.",
                failure("https://www.tiktok.com/@someone/video/42"));
    }

    private static String address(int width, int height, long size, String url) {
        return "{\"Bitrate\":1000,\"PlayAddr\":{\"Width\":" + width + ",\"Height\":" + height +
                ",\"DataSize\":" + size + ",\"UrlList\":[\"" + url + "\"]}}";
    }

    private static String failure(String link) {
        try (TikTokDirect.Result ignored = TikTokDirect.open(link)) {
            // fail throws an AssertionError, which catch (Exception) does not take, so a link that
            // opens fails the test; the Result is closed before it propagates.
            fail("opened " + link);
            return null;
        } catch (Exception error) {
            return error.getMessage();
        }
    }
}
