package com.dalvevio.LovePics.utils;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;
    private final boolean threeColumnGrid;

    public SpacingItemDecoration(int spacing, boolean threeColumnGrid) {
        this.spacing = spacing;
        this.threeColumnGrid = threeColumnGrid;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Half the spacing on each side, so neighbouring items are spaced a full amount apart. For
        // example, spacing 16 gives 8 + 8 between columns.
        outRect.left = spacing / 2;
        outRect.right = spacing / 2;
        outRect.bottom = spacing;

        // In a three-column grid, the first three positions (0 to 2) get top spacing, so the
        // first row lines up. Otherwise only position 0 does.
        if (threeColumnGrid && parent.getChildAdapterPosition(view) <= 2) {
            outRect.top = spacing;
        } else {
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.top = spacing;
            }
        }
    }
}
