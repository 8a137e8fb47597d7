/*
 * Stand-in for the phone's MediaStore under the "media" authority, doing what saveToGallery calls:
 * insert makes an empty file at <folder>/<RELATIVE_PATH>/<DISPLAY_NAME> and keeps its row, with the
 * file's path under _data; openFile opens that file, update merges values into the row and delete
 * removes row and file. The folder is the gallery property, target/gallery when it is not set.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class Gallery extends ContentProvider {
    public static Path folder = Paths.get(System.getProperty("gallery", "target/gallery"));
    /** Each row by id, as inserted and updated. */
    public final Map<Long, ContentValues> rows = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();

    @Override public boolean onCreate() {
        return true;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        Path file = folder.resolve(values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
                .resolve(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        try {
            Files.createDirectories(file.getParent());
            Files.createFile(file);
        } catch (IOException error) {
            return null;
        }
        long id = ids.incrementAndGet();
        ContentValues row = new ContentValues(values);
        row.put(MediaStore.MediaColumns.DATA, file.toString());
        rows.put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(row.getAsString(MediaStore.MediaColumns.DATA)),
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    @Override public int delete(Uri uri, String selection, String[] arguments) {
        ContentValues row = rows.remove(ContentUris.parseId(uri));
        if (row == null) return 0;
        new File(row.getAsString(MediaStore.MediaColumns.DATA)).delete();
        return 1;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                  String[] arguments, String order) {
        return null;
    }

    @Override public String getType(Uri uri) {
        return null;
    }
}
