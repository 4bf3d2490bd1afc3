/*
 * Offsets each grid item of a RecyclerView so neighbouring columns are separated by space and
 * every column gives up the same total width, with optional outer margins chosen by edge.
 */
package top.norbetia.ptdx.base;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class GridDecoration extends RecyclerView.ItemDecoration {

    private int span;//几列
    private int space;//间距
    private boolean edge;//是否留边缘

    public GridDecoration(int span, int space, boolean edge) {
        this.span = span;
        this.space = space;
        this.edge = edge;
    }

    @Override
    public void getItemOffsets(@NonNull Rect rect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int index = parent.getChildAdapterPosition(view);//获取ItemView的位置
        int column = index % span; // 获取ItemView的列
        // Worked example for span 3 and space 30: columns 0, 1 and 2 get left/right offsets of
        // 30/10, 20/20 and 10/30, so each column gives up 40 and every inner gap is 30.
        if (edge) {
            // 如果要求设置边缘，根据列计算ItemView左右间距，底间距为间距大小
            rect.left = space - column * space / span;
            rect.right = (column + 1) * space / span;
            if (index < span) { // 根据ItemView位置判断是否是第一排，如果是给上部留空
                rect.top = space;
            }
            rect.bottom = space;
        } else {
            // 不设置边缘时，根据列计算左右间距，非第一排给上部留空
            rect.left = column * space / span;
            rect.right = space - (column + 1) * space / span;
            if (index >= span) {
                rect.top = space;
            }
        }
    }

}
