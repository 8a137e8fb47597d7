package online.dralevia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Gallery;
import stubs.Web;

/** The app as a user drives it: the launcher activity, its circle, its dialog and its status. */
final class Screen {
    final Activity activity;
    /** Every text the status showed, in order. */
    final List<String> statuses = new ArrayList<>();
    private final TextView circle;
    private final TextView status;
    private final View progress;

    /** Starts the web stand-ins on the given files and registers the gallery stand-in. */
    static Gallery standIns(Path files, Path gallery) throws Exception {
        Web.start(files);
        Gallery.folder = gallery;
        return Robolectric.setupContentProvider(Gallery.class, "media");
    }

    /** Starts the activity that the manifest names as the launcher. */
    Screen() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0);
        if (found.size() != 1) throw new AssertionError("launcher activities: " + found);
        activity = Robolectric.buildActivity(
                Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), launch)
                .setup().get();
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views,
                "Paste copied link and start download", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        circle = (TextView) views.get(0);
        ViewGroup root = (ViewGroup) circle.getParent();
        status = (TextView) root.getChildAt(root.indexOfChild(circle) + 1);
        progress = root.getChildAt(root.indexOfChild(circle) + 2);
        statuses.add(status.getText().toString());
        status.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }

            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { }

            @Override public void afterTextChanged(Editable text) {
                statuses.add(text.toString());
            }
        });
    }

    /** Copies the link, or clears the clipboard for null, and taps the circle. */
    void tap(String link) {
        ClipboardManager clipboard =
                (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (link == null) clipboard.clearPrimaryClip();
        else clipboard.setPrimaryClip(ClipData.newPlainText("link", link));
        circle.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The consent dialog when it shows, else null. */
    AlertDialog dialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Taps the dialog's button that shows the given text. */
    void answer(String text) {
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            Button button = dialog().getButton(which);
            if (button.getText().toString().equals(text)) {
                button.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Waits up to a minute for the download to end, and returns the status it left. */
    String waitForDownload() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (progress.getVisibility() == View.VISIBLE && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return status.getText().toString();
    }
}
