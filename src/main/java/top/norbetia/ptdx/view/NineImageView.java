/*
 * ViewGroup that turns a url list into a grid of image children. setUrlList rebuilds the children
 * and loads each url through ImageHelp. onMeasure sizes every child to one square cell and derives
 * the height from the row count, and onLayout places children by index. The column count follows
 * the child count, and setIsShowAll takes effect only at the next setUrlList.
 */
package top.norbetia.ptdx.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.List;

import top.norbetia.ptdx.help.ImageHelp;

/**
 * A grid of square thumbnails, three to a row (two for exactly four), that reports the tapped
 * index together with the whole url list. Unless setIsShowAll(true), at most nine are shown.
 */
public class NineImageView extends ViewGroup {

    public interface OnClickImageListener {
        void onClickImage(int position, List<String> urlList);
    }

    private List<String> urlList = new ArrayList<>();
    private boolean isShowAll = false;
    private int spacing = 0;
    private OnClickImageListener onClickImageListener;

    public NineImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsShowAll(boolean isShowAll) {
        this.isShowAll = isShowAll;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
        requestLayout();
    }

    public void setOnClickImageListener(OnClickImageListener onClickImageListener) {
        this.onClickImageListener = onClickImageListener;
    }

    public void setUrlList(List<String> urlList) {
        // Stored as given, with null becoming an empty list; this same list object is handed to
        // click listeners.
        this.urlList = urlList == null ? new ArrayList<>() : urlList;
        removeAllViews();
        int count = isShowAll ? this.urlList.size() : Math.min(9, this.urlList.size());
        for (int i = 0; i < count; i++) {
            AppCompatImageView imageView = new AppCompatImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Copied into a final local so each lambda keeps its own index; a tap on the third
            // image reports 2.
            final int index = i;
            imageView.setOnClickListener(v -> {
                if (onClickImageListener != null) {
                    onClickImageListener.onClickImage(index, this.urlList);
                }
            });
            addView(imageView);
            ImageHelp.get().display(this.urlList.get(i), imageView);
        }
        requestLayout();
    }

    private int getColumns() {
        // Exactly four images form a 2x2 grid; any other count uses three columns.
        return getChildCount() == 4 ? 2 : 3;
    }

    private int getCellSize(int width) {
        // Always divides by three, even with two columns, so a cell is a third of the inner width:
        // a width of 320 px with no padding and spacing 10 gives (320-20)/3 = 100. max keeps the
        // result from going negative when padding exceeds the width.
        return Math.max(0, (width - getPaddingLeft() - getPaddingRight() - 2 * spacing) / 3);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // UNSPECIFIED gives no usable width, so the screen width is used instead.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = getResources().getDisplayMetrics().widthPixels;
        }
        int count = getChildCount();
        int cell = getCellSize(width);
        // Ceiling division: 5 images in 3 columns give (5+2)/3 = 2 rows, and 4 images in 2 columns
        // also give 2.
        int rows = (count + getColumns() - 1) / getColumns();
        // Two rows of 100 px with spacing 10 give 210 plus the vertical padding, and no children
        // give zero height. The height spec is ignored.
        int height = count == 0 ? 0 : rows * cell + (rows - 1) * spacing + getPaddingTop() + getPaddingBottom();
        int cellSpec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(cellSpec, cellSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cell = getCellSize(r - l);
        int columns = getColumns();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // With three columns, a cell of 100 and spacing 10, index 4 lands in column 1, row 1,
            // at left = paddingLeft + 110.
            int left = getPaddingLeft() + (i % columns) * (cell + spacing);
            int top = getPaddingTop() + (i / columns) * (cell + spacing);
            child.layout(left, top, left + cell, top + cell);
        }
    }

}
