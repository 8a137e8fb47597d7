package online.dralevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void launcherShowsTheCircleAndItsStatus() throws Exception {
        Activity activity = new Screen().activity;

        // Only the circle carries this description, so exactly one text comes back.
        assertEquals(List.of("↓"), shown(activity, "Paste copied link and start download",
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION));
        // Text matching is a case-insensitive substring search, so the check is on membership
        // rather than equality.
        assertTrue(shown(activity, "dash social", View.FIND_VIEWS_WITH_TEXT).contains("dash social"));
        assertTrue(shown(activity, "Tap the circle", View.FIND_VIEWS_WITH_TEXT)
                .contains("Tap the circle after copying a link"));
    }

    /** The texts of the views that show the given text, in any case, or carry it as description. */
    private static List<String> shown(Activity activity, String text, int flags) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, flags);
        List<String> texts = new ArrayList<>();
        for (View view : views) texts.add(((TextView) view).getText().toString());
        return texts;
    }
}
