package com.cylemex.haztnialdhikraa;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that, on attach, raises the span count so each cell's width comes close to the
 * screen width divided by the requested column count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference keeps the RecyclerView collectable after detach. It starts empty, so
     * calculateSpanCount() returns its input unchanged until the manager is attached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * The requested column count: the last value passed to setSpanCount() from outside. The
     * calculated counts leave it as it is.
     */
    protected int columns;

    /**
     * Creates a by-column RecyclerView layout manager. The span count may be
     * adjusted upward to fit the width of the RecyclerView.
     * @param context Context.
     * @param spanCount Span count (number of columns in layout).
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Chooses the column count whose cell width comes closest to the desired width,
     * trying up to MAX_EXTRA_COLUMNS columns more than the given span count.
     * @param spanCount span count.
     * @return span count, possibly increased.
     */
    protected final int calculateSpanCount(int spanCount) {
        // calculate number of columns that best uses space
        RecyclerView recyclerView;
        final int MAX_EXTRA_COLUMNS = 8;

        recyclerView = recyclerViewRef.get();
        // No recycler view available!
        if (recyclerView == null) return spanCount;
        // Before the first layout the width is 0. The calculation is retried from a one-shot
        // global layout listener instead of dividing a zero width.
        if (recyclerView.getWidth() == 0) {
            // Space is not calculated (most likely called before first layout)
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();
        if (ScreenUtils.isAdaptiveLayout(context)) {
            int totalSpace = recyclerView.getWidth();
            // Example: a 1080 px screen and spanCount 3 give a desired width of 360. A 1600 px
            // RecyclerView tries 3→533 (off by 173), 4→400 (40), 5→320 (40, a tie so 4 is kept),
            // 6→266 (94, worse than 40) and stops, returning 4.
            int desiredWidth = ScreenUtils.getScreenWidth(context) / spanCount;
            int preferredSpanCount = spanCount;
            int bestDifference = Integer.MAX_VALUE;
            int previousDifference = Integer.MAX_VALUE;
            int i = 0;
            // At most MAX_EXTRA_COLUMNS + 1 candidates are tried, from spanCount to spanCount + 8.
            while (i <= MAX_EXTRA_COLUMNS) {
                int candidateColumns = spanCount + i;
                int difference = Math.abs(totalSpace / candidateColumns - desiredWidth);  // how far have we deviated from ideal cell width?
                // The strict comparison means a tie keeps the smaller column count.
                if (difference < bestDifference) {  /* this width is closer to ideal */
                    preferredSpanCount = candidateColumns;
                    bestDifference = difference;
                }
                else if (difference > previousDifference) {
                    /* moving away from ideal, so stop searching right away */
                    return preferredSpanCount;
                }
                i++;
                // This comparison is against the previous candidate, not the best one. After a
                // flat step the search continues until the difference actually grows.
                previousDifference = difference;
            }
            return preferredSpanCount;
        }
        else {
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // The reference must be set before calculateSpanCount() runs, because that method reads
        // it.
        recyclerViewRef = new WeakReference<>(recyclerView);
        // The search starts at the requested count, and super's setter leaves columns at it, so
        // repeated attaches give the same span count.
        super.setSpanCount(calculateSpanCount(this.columns));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Clearing the reference makes later calculations return the count unchanged until the
        // next attach.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Records the requested count, which onAttachedToWindow() and the layout listener use as
        // the base for recalculation.
        this.columns = spanCount;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener is removed before recalculating so it runs only once.
            // removeGlobalOnLayoutListener() is the name available before API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // If the width is still 0, calculateSpanCount() registers a new listener, so the retry
            // repeats on the next layout pass.
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // try again (this time, width will not be zero), keeping the requested count in columns
            int requestedColumns = columns;
            layoutManager.setSpanCount(calculateSpanCount(requestedColumns));
            columns = requestedColumns;
        }
    }
}
