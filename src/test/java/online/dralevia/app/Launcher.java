package online.dralevia.app;

import android.content.ContentValues;
import android.provider.MediaStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Gallery;

/**
 * The start: runs the app under Robolectric as a user would, against the stand-ins in stubs/.
 * mvn -B test -Dtest=Launcher -Dlink=URL [-Danswer=Cancel] [-Dfiles=DIR] [-Dgallery=DIR]
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test public void run() throws Exception {
        Gallery gallery = Screen.standIns(Paths.get(System.getProperty("files", "stubs/data")),
                Gallery.folder);
        Screen screen = new Screen();
        screen.tap(System.getProperty("link"));
        if (screen.dialog() != null) screen.answer(System.getProperty("answer", "I agree"));
        screen.waitForDownload();
        for (String text : screen.statuses) System.out.println("status: " + text);
        for (ContentValues row : gallery.rows.values()) {
            Path file = Paths.get(row.getAsString(MediaStore.MediaColumns.DATA));
            System.out.println("gallery: " + file.toAbsolutePath() + " (" + Files.size(file) + " bytes)");
        }
    }
}
