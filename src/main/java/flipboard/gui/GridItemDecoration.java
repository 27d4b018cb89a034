/*
 * Adds even spacing between the cells of a RecyclerView that uses a GridLayoutManager.
 * getItemOffsets finds each item's column and span width, then splits the horizontal spacing so
 * the outer edges get none and neighbouring cells share the gap. Rows after the first also get
 * vertical spacing on top.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import flipboard.toolbox.BuildDates;

public final class GridItemDecoration extends RecyclerView.ItemDecoration {
    private int spanCount = 3;
    private int spacing;
    private int verticalSpacing;

    public GridItemDecoration(Context context) {
        this(2, context);
    }

    private GridItemDecoration(int spacingDp, Context context) {
        // The span count is fixed at 2 here, so the column math below assumes a two-column grid.
        this.spanCount = 2;
        this.spacing = BuildDates.dpToPx(context, spacingDp);
        this.verticalSpacing = this.spacing;
    }

    @Override
    public final void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
        int layoutPosition = recyclerView.getChildLayoutPosition(view);

        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager != null) {
            // Asks the layout manager's span lookup for the item's column so that items wider than
            // one span still line up.
            int column = layoutManager.getSpanSizeLookup().getSpanIndex(layoutPosition, this.spanCount);
            int spanSize = layoutManager.getSpanSizeLookup().getSpanSize(layoutPosition);

            // Example with 2 spans and 10px spacing: column 0 gets left 0 and right 10 - 10/2 = 5,
            // and column 1 gets left 5 and right 0. The two halves add up to 10px between the
            // cells and nothing at the outer edges.
            rect.left = (column % spanCount) * spacing / spanCount;
            int lastColumn = (spanSize + column - 1) % spanCount;
            rect.right = spacing - (lastColumn + 1) * spacing / spanCount;
            // A position greater than its column index means the item is past the first row, when
            // every item spans one column, so it gets top spacing.
            if (layoutPosition > column) {
                rect.top = verticalSpacing;
            }
        }
    }
}
