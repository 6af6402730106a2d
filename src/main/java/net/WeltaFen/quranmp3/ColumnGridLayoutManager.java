/*
 * Grid layout manager that, on large screens, derives the column count from the RecyclerView's
 * actual width so that columns land near a target width; on other screens it keeps the requested
 * count. setSpanCount records the requested count in spanCount. The computed count is applied
 * through super.setSpanCount, on attach or by a one-shot global layout listener once the width is
 * known, so the recorded request is never overwritten.
 */
package net.WeltaFen.quranmp3;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * The last count requested through setSpanCount; every recalculation starts from this rather
     * than from the count last applied.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int requestedSpanCount) {
        super(context, requestedSpanCount);
    }

    /**
     * targetColumnWidth is the reference width split into the requested number of columns. For
     * example, with a reference of 1200, 3 requested and a view 1700 wide, the target is 400: 3
     * columns give 566 (diff 166), 4 give 425 (diff 25), and 5 give 340 (diff 60, above 25), so
     * the loop stops and returns 4.
     */
    protected final int computeSpanCount(final int requestedSpanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return requestedSpanCount;
        }
        if (recyclerView.getWidth() == 0)                                                                                                       // The width isn't known until the view has been laid out
        {
            // A new listener is added each time this runs at zero width; each one removes itself
            // after firing.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanRecalcLayoutListener(recyclerView));
            return requestedSpanCount;                                                                                                          // The span count is recalculated once the width is known
        }
        final Context context = recyclerView.getContext();
        if (DisplayUtils.isLargeScreen(context)) {
            final int recyclerViewWidth = recyclerView.getWidth();
            final int targetColumnWidth = DisplayUtils.getReferenceWidth(context) / requestedSpanCount;
            int bestDiff = Integer.MAX_VALUE;
            int bestSpanCount = requestedSpanCount;
            int lastDiff = Integer.MAX_VALUE;
            for (int candidateSpanCount = requestedSpanCount, offset = 0; offset < 9; ++candidateSpanCount, ++offset)                       // Try up to nine span counts, stopping once the column width moves away from the target
            {
                // Integer division, so column widths are rounded down before they are compared.
                final int diff = Math.abs(recyclerViewWidth / candidateSpanCount - targetColumnWidth);
                if (diff < bestDiff) {
                    bestDiff = diff;
                    bestSpanCount = candidateSpanCount;
                } else if (diff > lastDiff) {
                    break;
                }
                lastDiff = diff;
            }
            return bestSpanCount;
        }
        recyclerView.getWidth();
        return requestedSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        recyclerViewRef = new WeakReference<>(recyclerView);

        // Calls super so that spanCount keeps the requested value; going through the override
        // would store the computed count as the new request.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);

        // With no view, computeSpanCount returns the requested count unchanged.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int newSpanCount) {

        super.setSpanCount(newSpanCount);

        spanCount = newSpanCount;
    }

    /**
     * Holds a strong reference to the view until the first global layout, then unregisters itself
     * and recalculates with the measured width.
     */
    protected final class SpanRecalcLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanRecalcLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            //noinspection deprecation
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Workaround for versions older than Build.VERSION_CODES.JELLY_BEAN (16)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                // Replacement for deprecated method (deprecated in API 16)
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
