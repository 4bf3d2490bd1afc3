/*
 * FrameLayout stacking three children: a pull header at the top, the RecyclerView, and a state
 * text over the list for loading and failure. A scroll listener asks for more when the list
 * reaches its end. The two touch callbacks turn a downward drag at the top into a pull that moves
 * the list, and call onRefresh when it is released past the threshold. setLoading, setComplete and
 * setFailure move the state field, and load-more fires only in the complete state.
 */
package top.norbetia.ptdx.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView (LinearLayoutManager unless setLayoutManager is called) that refreshes when
 * pulled down at its top and asks for more when scrolled to its end. Callers change their list
 * and then call setComplete, which redraws the adapter. After setFailure a tap on the view
 * reaches the listener given to setOnClickListener.
 */
public class PullRefreshView extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * LOADING and FAILURE both block onLoadMore; the pull checks canRefresh, not the state.
     */
    private static final int STATE_COMPLETE = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_FAILURE = 2;

    private final RecyclerView recyclerView;
    private final AppCompatTextView headerTextView;
    private final AppCompatTextView stateTextView;
    /**
     * Minimum finger travel, in pixels, before a drag counts as a pull rather than a tap.
     */
    private final int touchSlop;
    /**
     * 56 dp in pixels, used both as the header height and as the pull distance that triggers a
     * refresh; for example, 168 px at density 3.
     */
    private final int threshold;

    private OnRefreshListener onRefreshListener;
    private boolean canRefresh = true;
    private boolean canLoadMore = true;
    private int state = STATE_COMPLETE;
    /**
     * downY is the y of the last DOWN, recorded by whichever touch callback saw it; offset is the
     * current pull distance, and 0 when not pulling.
     */
    private float downY;
    private float offset;

    public PullRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = (int) (56 * getResources().getDisplayMetrics().density);

        headerTextView = new AppCompatTextView(context);
        headerTextView.setGravity(Gravity.CENTER);
        headerTextView.setVisibility(GONE);
        // Added first, so it sits beneath the list and shows only when the list is moved down.
        addView(headerTextView, new LayoutParams(LayoutParams.MATCH_PARENT, threshold, Gravity.TOP));

        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        stateTextView = new AppCompatTextView(context);
        stateTextView.setGravity(Gravity.CENTER);
        stateTextView.setVisibility(GONE);
        // The state text passes its taps to this view's own click listener (the retry of callers).
        stateTextView.setOnClickListener(v -> performClick());
        // Added last, so it draws above the list and takes taps while visible.
        addView(stateTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                // Reaching the end while scrolling down asks for the next page, once per load.
                // Callers mark the load with setLoading, which stops further calls until it ends.
                if (dy > 0 && canLoadMore && state == STATE_COMPLETE && onRefreshListener != null
                        && !view.canScrollVertically(1)) {
                    onRefreshListener.onLoadMore();
                }
            }
        });
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        recyclerView.setAdapter(adapter);
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);
    }

    public void setItemDecoration(RecyclerView.ItemDecoration decoration) {
        recyclerView.addItemDecoration(decoration);
    }

    public void setCanRefresh(boolean canRefresh) {
        this.canRefresh = canRefresh;
    }

    public void setCanLoadMore(boolean canLoadMore) {
        this.canLoadMore = canLoadMore;
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    public boolean isFailure() {
        return state == STATE_FAILURE;
    }

    public void setLoading() {
        state = STATE_LOADING;
        recyclerView.setVisibility(VISIBLE);
        // The loading text shows only over an empty list; a filled list stays readable.
        if (isEmpty()) {
            stateTextView.setText("加载中...");
            stateTextView.setVisibility(VISIBLE);
        } else {
            stateTextView.setVisibility(GONE);
        }
    }

    public void setComplete() {
        state = STATE_COMPLETE;
        resetHeader();
        recyclerView.setVisibility(VISIBLE);
        stateTextView.setVisibility(GONE);
        if (recyclerView.getAdapter() != null) {
            // Rebinds every row without item animations; with no adapter there is nothing to
            // redraw.
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    public void setFailure() {
        state = STATE_FAILURE;
        resetHeader();
        // An invisible list receives no touches, so taps reach the state text, and INVISIBLE keeps
        // the list's layout, unlike GONE.
        recyclerView.setVisibility(INVISIBLE);
        stateTextView.setText("加载失败，点击重试");
        stateTextView.setVisibility(VISIBLE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only the DOWN position is recorded here, so taps and ordinary scrolls still reach the
        // list.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                offset = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // A downward drag with the list already at its top becomes a pull.
                if (canRefresh && ev.getY() - downY > touchSlop
                        && !recyclerView.canScrollVertically(-1)) {
                    // Once this returns true the list gets CANCEL, and the rest of the gesture
                    // goes to onTouchEvent, measured from the DOWN recorded here.
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            // Reached when no child took the DOWN; returning true keeps the gesture's later events
            // coming here.
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                offset = 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!canRefresh) {
                    break;
                }
                // The list follows the finger at half speed.
                offset = Math.max(0, (ev.getY() - downY) / 2);
                recyclerView.setTranslationY(offset);
                stateTextView.setTranslationY(offset);
                headerTextView.setVisibility(offset > 0 ? VISIBLE : GONE);
                // At a threshold of 168 px the finger must travel 336 px, since the list moves at
                // half speed, before the text switches.
                headerTextView.setText(offset >= threshold ? "释放刷新" : "下拉刷新");
                return true;
            case MotionEvent.ACTION_UP:
                if (offset >= threshold && onRefreshListener != null) {
                    // Callers show the reload themselves (setLoading, then setComplete or setFailure).
                    resetHeader();
                    onRefreshListener.onRefresh();
                } else if (offset == 0 && Math.abs(ev.getY() - downY) < touchSlop) {
                    resetHeader();
                    return performClick();
                } else {
                    resetHeader();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                resetHeader();
                return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Every gesture end and state change goes through here, so the list, the state text and the
     * header never stay offset.
     */
    private void resetHeader() {
        offset = 0;
        recyclerView.setTranslationY(0);
        stateTextView.setTranslationY(0);
        headerTextView.setVisibility(GONE);
    }

    private boolean isEmpty() {
        // No adapter counts as empty, so setLoading shows the loading text until an adapter with
        // items is set.
        return recyclerView.getAdapter() == null || recyclerView.getAdapter().getItemCount() == 0;
    }

}
