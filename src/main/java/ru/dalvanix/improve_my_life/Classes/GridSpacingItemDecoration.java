package ru.dalvanix.improve_my_life.Classes;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adds spacing between the cells of a grid RecyclerView.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int spacing;
    private boolean includeEdge;

    /***
     * Create custom decoration for RecyclerView
     * @param spanCount
     * @param spacing
     * @param includeEdge
     */
    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Returns NO_POSITION (-1) for a view that is being removed, which gives a negative
        // column.
        int position = parent.getChildAdapterPosition(view); // item position
        int column = position % spanCount; // item column

        if (includeEdge) {
            // With edges included, every item gets the full spacing on its left and right, so the
            // gap between neighbours is twice the spacing.
            outRect.left = (int)(spacing / 1.0f);
            outRect.right = (int)(spacing / 1.0f);

            if (position < spanCount) { // top edge
                // Vertical spacing is two thirds of the horizontal one, e.g. 12 px gives 8 px.
                outRect.top = (int)(spacing / 1.5f);
            }
            outRect.bottom = (int)(spacing / 1.5f); // item bottom
        } else {
            // Integer split so each row adds up to spacing per gap, e.g. spacing 12 with 3 columns
            // gives column 1 left 4 and right 4.
            outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
            outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
            // The first row gets no top offset, so the grid sits flush with the top.
            if (position >= spanCount) {
                outRect.top = (int)(spacing / 1.5f); // item top
            }
        }
    }
}
