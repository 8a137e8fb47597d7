/*
 * Builds a one-screen interface in code. The screen reads a link from the clipboard, asks a remote
 * API for the media behind it, and streams the returned image or video into the device's
 * MediaStore gallery. A tap on the circle runs onDownloadTap, which checks the clipboard text and
 * asks once for consent, stored in preferences. startDownload then hands the work to a single
 * background thread. download sends a JSON request, turns error responses into user messages (with
 * a TikTokDirect fallback for some 400 errors) and passes a successful stream to saveToGallery.
 * The busy flag is only touched on the UI thread and blocks overlapping downloads, while
 * showStatus posts every text update back to that thread.
 */
package online.dralevia.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final String API = "https://media-service.example/api/trial-download";
    private static final String ORIGIN = "https://media-service.example";
    /**
     * 100 MiB, that is 104,857,600 bytes, which still fits in int arithmetic; it is checked
     * against the declared Content-Length and again against the running byte count while copying,
     * because the header can be -1 when unknown.
     */
    private static final long MAX_BYTES = 100 * 1024 * 1024;

    /**
     * One worker thread, so download work never runs concurrently; onDestroy shuts it down with
     * shutdownNow.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private TextView button;
    private TextView status;
    private ProgressBar progress;
    /**
     * Set in startDownload and cleared by the worker's finally block through runOnUiThread, so it
     * is read and written on the UI thread only.
     */
    private boolean busy;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.rgb(248, 249, 245));
        getWindow().setNavigationBarColor(Color.rgb(248, 249, 245));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(26), dp(45), dp(26), dp(30));
        root.setBackgroundColor(Color.rgb(248, 249, 245));

        TextView title = label("dash social", 28, Color.rgb(25, 46, 43), true);
        root.addView(title);
        TextView subtitle = label("YOUR LINKS. YOUR MOMENTS.", 11, Color.rgb(72, 117, 84), true);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        subtitleParams.topMargin = dp(8);
        root.addView(subtitle, subtitleParams);

        View spacer = new View(this);
        // Zero height with weight 1 lets this spacer and the bottom one split the leftover height,
        // which keeps the middle block vertically centred.
        root.addView(spacer, new LinearLayout.LayoutParams(1, 0, 1));

        TextView headline = label("Copy a link.\nTap to save.", 34, Color.rgb(25, 46, 43), true);
        headline.setGravity(Gravity.CENTER);
        root.addView(headline);
        TextView help = label(
                "Copy a permitted public image or video link, then tap the red circle.",
                15,
                Color.rgb(96, 110, 101),
                false);
        help.setGravity(Gravity.CENTER);
        help.setLineSpacing(dp(4), 1);
        LinearLayout.LayoutParams helpParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        helpParams.topMargin = dp(14);
        helpParams.bottomMargin = dp(38);
        root.addView(help, helpParams);

        button = label("↓", 87, Color.WHITE, false);
        button.setGravity(Gravity.CENTER);
        button.setContentDescription("Paste copied link and start download");
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.rgb(201, 33, 47));
        button.setBackground(circle);
        button.setElevation(dp(12));
        // A 190dp square holding an OVAL drawable renders as a circle.
        root.addView(button, new LinearLayout.LayoutParams(dp(190), dp(190)));
        button.setOnClickListener(view -> onDownloadTap());

        status = label("Tap the circle after copying a link", 14, Color.rgb(41, 92, 67), true);
        status.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        statusParams.topMargin = dp(34);
        root.addView(status, statusParams);

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        // INVISIBLE rather than GONE keeps the bar's space reserved, so the layout does not shift
        // when a download starts.
        progress.setVisibility(View.INVISIBLE);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(5));
        progressParams.topMargin = dp(16);
        root.addView(progress, progressParams);

        View bottomSpacer = new View(this);
        root.addView(bottomSpacer, new LinearLayout.LayoutParams(1, 0, 1));

        TextView policy = label(
                "Best available quality up to 1080p · 100 MB limit\n" +
                        "Saved to Pictures or Movies / Dash Social",
                12,
                Color.rgb(109, 120, 114),
                false);
        policy.setGravity(Gravity.CENTER);
        policy.setLineSpacing(dp(4), 1);
        root.addView(policy);

        setContentView(root);
    }

    private void onDownloadTap() {
        // Ignores taps while a download is in flight.
        if (busy) return;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
        // coerceToText turns non-text clip items into text; an empty or missing clip gives null,
        // which becomes "" and then fails the https check.
        CharSequence value = clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0)
                .coerceToText(this);
        String url = value == null ? "" : value.toString().trim();
        if (!url.startsWith("https://") || url.length() > 2048) {
            showStatus("Copy a public https link, then tap again.");
            return;
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // Once accepted, later taps skip the dialog; Cancel leaves the flag false, so the dialog
        // appears again on the next tap.
        if (!preferences.getBoolean("rightsAccepted", false)) {
            new AlertDialog.Builder(this)
                    .setTitle("Download responsibly")
                    .setMessage("Only download media you own or have permission to keep, " +
                            "where its source allows it. Files are sent to your Gallery. " +
                            "No download history is saved by Dash Social.")
                    .setNegativeButton("Cancel", (dialog, item) -> { })
                    .setPositiveButton("I agree", (dialog, item) -> {
                        // The flag is saved before the download starts, and apply writes it to
                        // disk asynchronously.
                        preferences.edit().putBoolean("rightsAccepted", true).apply();
                        startDownload(url);
                    })
                    .show();
        } else {
            startDownload(url);
        }
    }

    private void startDownload(String url) {
        // UI state changes here on the UI thread before the task is queued, so a second tap sees
        // busy at once.
        busy = true;
        button.setAlpha(0.55f);
        progress.setVisibility(View.VISIBLE);
        showStatus("Getting the best available file…");
        executor.execute(() -> {
            try {
                download(url);
            } catch (Exception error) {
                // download and saveToGallery throw with messages meant for the user, and these are
                // shown as-is; an exception with no message falls back to the generic text.
                String message = error.getMessage();
                showStatus(message == null || message.isBlank()
                        ? "Download failed. Try another public link."
                        : message);
            } finally {
                // Runs on success and on failure alike, re-enabling the button and hiding the bar.
                runOnUiThread(() -> {
                    busy = false;
                    button.setAlpha(1);
                    progress.setVisibility(View.INVISIBLE);
                });
            }
        });
    }

    private void download(String url) throws Exception {
        String path = new URL(url).getPath().toLowerCase(Locale.ROOT);
        // Direct image files and "/p/<id>" post links are requested as images, everything else as video.
        boolean image = path.matches(".*\\.(jpe?g|png|webp|gif)$") ||
                path.matches(".*/p/[^/]+/?$");
        JSONObject request = new JSONObject();
        request.put("url", url);
        request.put("mode", image ? "image" : "video");
        request.put("quality", "1080");
        request.put("rights", true);

        HttpURLConnection connection =
                (HttpURLConnection) new URL(API).openConnection();
        connection.setRequestMethod("POST");
        // 15 s to connect; the 120 s read timeout applies to each wait for data, not to the whole
        // transfer.
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(120_000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Origin", ORIGIN);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Accept", "image/*, video/*, application/json");
        try {
            byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
            // Declares the exact body length up front, so the request goes out with a
            // Content-Length header instead of being buffered or chunked.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            // Sends the request and blocks until the status line arrives.
            int code = connection.getResponseCode();
            if (code != 200) {
                // A missing error stream gives "", which fails JSON parsing, so a 502 with no body
                // reports "This link is unavailable (502).".
                String text = readError(connection.getErrorStream());
                String message;
                try {
                    // JSON without an "error" field falls back to the generic message without a
                    // status code.
                    message = new JSONObject(text).optString(
                            "error", "This link is unavailable.");
                } catch (Exception ignored) {
                    message = "This link is unavailable (" + code + ").";
                }
                // The device-side fallback is tried only for a 400 on a URL TikTokDirect accepts,
                // and only when the server message matches one of these two texts.
                if (code == 400 && TikTokDirect.supports(url) &&
                        (message.contains("public video is unavailable") ||
                                message.startsWith("TikTok"))) {
                    showStatus("Checking TikTok directly from your phone…");
                    // try-with-resources closes the Result even if saving fails; a failure from
                    // open or from saving propagates to startDownload's catch, and the outer
                    // finally still disconnects.
                    try (TikTokDirect.Result result = TikTokDirect.open(url)) {
                        saveToGallery(result.input, "video/mp4", "mp4", result.length);
                        return;
                    }
                }
                throw new Exception(message);
            }
            String contentType = connection.getContentType();
            if (contentType == null) {
                throw new Exception("The source returned an unknown file.");
            }
            // Drops parameters, so "video/mp4; charset=binary" becomes "video/mp4".
            String mime = contentType.split(";", 2)[0].toLowerCase(Locale.ROOT);
            String extension = extensionFor(mime);
            if (extension == null) {
                throw new Exception("The source returned an unsupported file.");
            }
            // -1 when the length is unknown, which passes this check and leaves the limit to the
            // copy loop.
            long contentLength = connection.getContentLengthLong();
            if (contentLength > MAX_BYTES) {
                throw new Exception("File exceeds the 100 MB limit.");
            }
            // saveToGallery closes this stream; the disconnect in finally runs after that.
            saveToGallery(connection.getInputStream(), mime, extension, contentLength);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Inserts a pending MediaStore entry, copies the stream into it under the size limit, then
     * publishes it; on any failure during the copy the entry is deleted and the error rethrown.
     */
    private void saveToGallery(InputStream stream,
                               String mime,
                               String extension,
                               long contentLength) throws Exception {
        boolean image = mime.startsWith("image/");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME,
                "dash-social-" + System.currentTimeMillis() + "." + extension);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        // Gives, for example, "Pictures/Dash Social" or "Movies/Dash Social".
        values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                (image ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES) +
                        "/Dash Social");
        // The entry stays pending, hidden from other apps, until IS_PENDING is cleared after a
        // complete copy.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri collection = image
                ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Uri item = getContentResolver().insert(collection, values);
        if (item == null) {
            throw new Exception("Gallery could not create the file.");
        }
        // Tells the catch block whether the copy finished, so a fully written file is not deleted.
        boolean complete = false;
        // Both the network stream and the gallery stream are closed here, whatever the outcome.
        try (InputStream input = stream;
             OutputStream output = getContentResolver().openOutputStream(item)) {
            if (output == null) {
                throw new Exception("Gallery could not save the file.");
            }
            byte[] buffer = new byte[64 * 1024];
            long written = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                written += read;
                // The total is checked before the chunk is written, so no bytes past the limit
                // reach the file.
                if (written > MAX_BYTES) {
                    throw new Exception("File exceeds the 100 MB limit.");
                }
                output.write(buffer, 0, read);
                // Report progress about once per MiB written.
                if (written % (1024 * 1024) < buffer.length) {
                    if (contentLength > 0) {
                        // For example 5 MiB written of a 20 MiB length gives 25%; long arithmetic
                        // keeps written * 100 from overflowing.
                        showStatus("Downloading " + (written * 100 / contentLength) + "%…");
                    } else {
                        showStatus("Downloading " + (written / 1024 / 1024) + " MB…");
                    }
                }
            }
            // An empty body is rejected, and the catch removes the pending entry.
            if (written == 0) throw new Exception("The source returned an empty file.");
            output.flush();
            complete = true;
        } catch (Throwable error) {
            // Catching Throwable also cleans up after Errors; the original error is rethrown
            // unchanged.
            if (!complete) getContentResolver().delete(item, null, null);
            throw error;
        }
        ContentValues done = new ContentValues();
        // Clearing IS_PENDING makes the finished file visible in the gallery.
        done.put(MediaStore.MediaColumns.IS_PENDING, 0);
        getContentResolver().update(item, done, null, null);
        showStatus("Saved to Gallery · " +
                (image ? "Pictures" : "Movies") + " / Dash Social");
    }

    /**
     * Only these nine MIME types are accepted; any other type returns null, and download then
     * rejects the file.
     */
    private static String extensionFor(String mime) {
        switch (mime) {
            case "video/mp4":
                return "mp4";
            case "video/webm":
                return "webm";
            case "video/quicktime":
                return "mov";
            case "video/x-m4v":
                return "m4v";
            case "video/x-matroska":
                return "mkv";
            case "image/jpeg":
                return "jpg";
            case "image/png":
                return "png";
            case "image/webp":
                return "webp";
            case "image/gif":
                return "gif";
            default:
                return null;
        }
    }

    /**
     * Reads at most 8192 bytes of an error body and returns "" for a null stream.
     */
    private static String readError(InputStream stream) throws Exception {
        if (stream == null) return "";
        try (InputStream input = stream;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while (output.size() < 8192 &&
                    (read = input.read(buffer)) != -1) {
                // Trims the last chunk to the cap: after 7000 bytes, a 4096-byte read writes only
                // 1192.
                output.write(buffer, 0, Math.min(read, 8192 - output.size()));
            }
            return output.toString("UTF-8");
        }
    }

    private void showStatus(String message) {
        // Lets the worker thread update the text, since view changes must happen on the UI thread.
        runOnUiThread(() -> status.setText(message));
    }

    private TextView label(String text, int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        // The size is taken in sp, TextView's default unit.
        view.setTextSize(size);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel: 26dp at density 2.75 gives 71.5 + 0.5, which is
        // 72 px.
        return (int) (value * density + 0.5f);
    }

    @Override public void onDestroy() {
        // shutdownNow drops any queued task and interrupts a running download.
        executor.shutdownNow();
        super.onDestroy();
    }
}
