package online.dralevia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.provider.MediaStore;

import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Gallery;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final String VIDEO = "7300000000000000001.mp4";

    @Rule public TemporaryFolder temporary = new TemporaryFolder();
    private Path files;
    private Gallery gallery;
    private Screen screen;

    @Before public void start() throws Exception {
        files = temporary.newFolder("files").toPath();
        for (String name : new String[]{"photo.png", VIDEO}) {
            Files.copy(Paths.get("stubs/data", name), files.resolve(name));
        }
        // Web keeps one server for the whole run and only switches its folder, and Gallery.folder
        // is static, so both are reset for every test.
        gallery = Screen.standIns(files, temporary.newFolder("gallery").toPath());
        screen = new Screen();
    }

    @Test public void clipboardWithoutAnHttpsLinkAsksForOne() {
        // Null clears the clipboard and the http link is not https; neither may open the dialog.
        for (String link : new String[]{null, "http://files.example/photo.png"}) {
            screen.tap(link);
            assertEquals("Copy a public https link, then tap again.", screen.statuses.get(screen.statuses.size() - 1));
            assertNull(screen.dialog());
        }
    }

    @Test public void cancelStartsNothingAndAgreementIsKept() throws Exception {
        screen.tap("https://files.example/photo.png");
        // Cancelling changes no status, so only the initial text is listed.
        screen.answer("Cancel");
        assertEquals(List.of("Tap the circle after copying a link"), screen.statuses);
        screen.tap("https://files.example/photo.png");
        screen.answer("I agree");
        assertEquals("Saved to Gallery · Pictures / Dash Social", screen.waitForDownload());
        screen.tap("https://files.example/photo.png");
        // The earlier agreement holds, so no dialog asks again.
        assertNull(screen.dialog());
        assertEquals("Saved to Gallery · Pictures / Dash Social", screen.waitForDownload());
        assertEquals(2, gallery.rows.size());
    }

    @Test public void imageIsSavedUnderPictures() throws Exception {
        assertEquals("Saved to Gallery · Pictures / Dash Social",
                download("https://files.example/photo.png"));
        assertSaved("Pictures/Dash Social", "photo.png");
    }

    @Test public void videoIsSavedUnderMovies() throws Exception {
        assertEquals("Saved to Gallery · Movies / Dash Social",
                download("https://files.example/" + VIDEO));
        assertSaved("Movies/Dash Social", VIDEO);
    }

    @Test public void serviceErrorsAreShown() throws Exception {
        Files.writeString(files.resolve("page.html"), "<html><body>A page</body></html>");
        assertEquals("The link leads to a web page, not to a media file.",
                download("https://files.example/page.html"));
        // No gone.png exists in the folder, so the file host answers 404.
        assertEquals("This link is unavailable (404).", download("https://files.example/gone.png"));
        assertTrue(gallery.rows.isEmpty());
    }

    @Test public void refusedFilesLeaveNothingInTheGallery() throws Exception {
        Files.writeString(files.resolve("notes.txt"), "not media");
        Files.createFile(files.resolve("empty.jpg"));
        try (RandomAccessFile big = new RandomAccessFile(files.resolve("big.mp4").toFile(), "rw")) {
            // 100 × 1024 × 1024 + 1 = 104857601 bytes, one byte past the limit.
            big.setLength(100L * 1024 * 1024 + 1);
        }
        assertEquals("The source returned an unsupported file.", download("https://files.example/notes.txt"));
        assertEquals("The source returned an empty file.", download("https://files.example/empty.jpg"));
        assertEquals("File exceeds the 100 MB limit.", download("https://files.example/big.mp4"));
        assertTrue(gallery.rows.isEmpty());
        // Only regular files count, so directories made for a refused save still pass.
        try (Stream<Path> left = Files.walk(Gallery.folder)) {
            assertTrue(left.noneMatch(Files::isRegularFile));
        }
    }

    @Test public void tiktokLinkFallsBackToTheDirectDownload() throws Exception {
        assertEquals("Saved to Gallery · Movies / Dash Social",
                download("https://www.tiktok.com/@someone/video/7300000000000000001"));
        assertTrue(screen.statuses.contains("Checking TikTok directly from your phone…"));
        assertSaved("Movies/Dash Social", VIDEO);
    }

    /** Taps with the link copied, agrees when asked and returns the status the download ends on. */
    private String download(String link) throws Exception {
        screen.tap(link);
        // The dialog shows only before the first agreement, so it is answered only when present.
        if (screen.dialog() != null) screen.answer("I agree");
        return screen.waitForDownload();
    }

    /** The gallery holds one finished file in the directory, with the bytes of the source. */
    private void assertSaved(String directory, String source) throws Exception {
        assertEquals(1, gallery.rows.size());
        ContentValues row = gallery.rows.values().iterator().next();
        // Zero means Gallery.update marked the inserted row finished.
        assertEquals(Integer.valueOf(0), row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        Path file = Paths.get(row.getAsString(MediaStore.MediaColumns.DATA));
        // Gallery.insert put the file at folder/RELATIVE_PATH/DISPLAY_NAME, for example
        // gallery/Movies/Dash Social/<name> for the video.
        assertEquals(Gallery.folder.resolve(directory), file.getParent());
        assertArrayEquals(Files.readAllBytes(files.resolve(source)), Files.readAllBytes(file));
    }
}
