/*
 * Adds height pixels of empty space below each RecyclerView item except the adapter's last one, so
 * gaps appear only between items.
 */
package top.norbetia.ptdx.base;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class LineDecoration extends RecyclerView.ItemDecoration {

    private int height;

    public LineDecoration(int height) {
        this.height = height;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // The super call zeroes outRect first, so the sides not set below stay zero.
        super.getItemOffsets(outRect, view, parent, state);
        outRect.bottom = height;//需要的间隔
        //除去最后一项
        if (parent.getChildAdapterPosition(view) == (parent.getAdapter().getItemCount() - 1)) {
            outRect.bottom = 0;
        }
    }

}
