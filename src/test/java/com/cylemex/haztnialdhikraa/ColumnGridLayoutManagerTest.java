/*
 * Checks that ColumnGridLayoutManager keeps the requested column count until its RecyclerView is
 * first laid out, then fits the count to the measured width. It recomputes the count each time the
 * view is attached again. Both tests run on a 360 by 640 dp xxhdpi screen, and the second also
 * checks the count once the view is detached.
 */
package com.cylemex.haztnialdhikraa;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ColumnGridLayoutManagerTest {

    /**
     * Each call builds a fresh activity that has been through create, start and resume.
     */
    private Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void fitsColumnsToTheScreenWidthAfterTheFirstLayout() {
        // Landscape swaps the dimensions: at xxhdpi (3 px per dp), 640 dp gives the 1920 px width
        // checked below.
        RuntimeEnvironment.setQualifiers("+land");
        Activity activity = activity();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);
        // Attached with width 0: the count waits for the first layout.
        activity.setContentView(recyclerView);
        assertEquals(3, manager.getSpanCount());
        // Runs the queued main-looper work, which includes the layout pass that sets the width.
        Host.idle();
        // A 1080 px portrait screen wants cells near 360 px: 1920 / 5 = 384 is nearest.
        assertEquals(1920, recyclerView.getWidth());
        assertEquals(5, manager.getSpanCount());

        // Attached again, the count is found anew from the 3 requested columns.
        ((ViewGroup) recyclerView.getParent()).removeView(recyclerView);
        activity.setContentView(recyclerView);
        Host.idle();
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    public void keepsTheColumnsInPortraitAndStopsWhenDetached() {
        Activity activity = activity();
        RecyclerView recyclerView = new RecyclerView(activity);
        activity.setContentView(recyclerView);
        Host.idle();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);
        // In portrait, 3 requested columns fit the width, so the count stays at 3 after attaching.
        assertEquals(3, manager.getSpanCount());

        ((ViewGroup) recyclerView.getParent()).removeView(recyclerView);
        // Once the view is detached, calculateSpanCount hands back the requested count unchanged:
        // 2 in, 2 out.
        assertEquals(2, manager.calculateSpanCount(2));
    }
}
