/*
 * Opens the launcher activity with no preferences prepared and checks its main parts: a four-page
 * pager whose first page is titled "White pages", and a drawer of 17 rows. The laid-out decor view
 * is then drawn into a bitmap and written as a PNG; native graphics mode is what makes the drawing
 * produce real pixels. The test collects the visible text of the view tree, the tab titles and the
 * messages of every shown dialog into one block. It prints that block, and the EULA text must
 * appear in it.
 */
package com.prirolor.greekcallerid.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/** The start: the launcher activity as a user opens it; prints its text and draws it to target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void mainScreenShowsTabsDrawerAndEula() throws Exception {
        // No preferences are written before building, which is how the EULA dialog comes to be
        // among the shown dialogs checked at the end.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> true);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // The same count of four bounds the tab-title loop below.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("White pages", pager.getAdapter().getPageTitle(0).toString());
        ListView drawer = activity.findViewById(R.id.left_drawer);
        assertEquals(17, drawer.getAdapter().getCount());

        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out: a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder text = new StringBuilder();
        collect(root, text);
        // Tab titles are read from the adapter, not from views, so all four appear whichever page
        // is showing.
        for (int i = 0; i < 4; i++) text.append("[tab] ").append(pager.getAdapter().getPageTitle(i)).append('\n');
        // getShownDialogs lists every dialog shown during this test. Each one must have a message
        // view, or the cast and getText throw.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            text.append("[dialog] ").append(((TextView) dialog.findViewById(android.R.id.message)).getText()).append('\n');
        }
        System.out.println(text);
        assertTrue(text.toString().contains(activity.getString(R.string.eula_text)));
    }

    /**
     * Walks the tree depth-first in pre-order and appends each non-empty TextView's text on its
     * own line. A view that is not VISIBLE returns at once, so its whole subtree is skipped even
     * if its children are marked visible.
     */
    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
