/*
 * Computes one pixel offset at construction and applies it to every side of every cell.
 */
package id.ralsalin.aestheticcollagewallpapers;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Spaces grid cells by the given dp: half of it on each side of every cell. */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final int halfSpace;

    public SpaceItemDecoration(Context context, float spaceDp) {
        // For 8 dp at density 2.0: 8 × 2 / 2 = 8 px per side, so neighbouring cells sit 16 px
        // apart while the grid's outer edge gets only 8 px.
        halfSpace
            = Math.round(spaceDp * context.getResources().getDisplayMetrics().density / 2);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(halfSpace, halfSpace, halfSpace, halfSpace);
    }
}
