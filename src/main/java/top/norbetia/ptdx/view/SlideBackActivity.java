/*
 * Turns a rightward drag that starts at the left edge into a swipe-to-close gesture by seeing
 * every touch in dispatchTouchEvent before the views below do. A down event decides whether the
 * gesture is tracked. Move events decide once whether it has become a slide, and from then on
 * shift the content view with the finger. The up or cancel event either closes the screen through
 * ActivityManager or animates the content back. The tracking, sliding and down-position fields
 * carry that state from one event of a gesture to the next.
 */
package top.norbetia.ptdx.view;

import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import top.norbetia.ptdx.base.ActivityManager;

/**
 * An activity that closes when the user swipes right from the left edge, unless
 * setSlideable(false) was called (it may be called before onCreate).
 */
public class SlideBackActivity extends AppCompatActivity {

    /**
     * Read on every event; while false, every touch goes straight to the normal dispatch.
     */
    private boolean slideable = true;
    /**
     * True only while the current gesture began inside the edge strip; every down, up and cancel
     * resets it.
     */
    private boolean tracking = false;
    /**
     * Set at most once per gesture, when the drag passes the threshold; from then on the moves and
     * the release are consumed here.
     */
    private boolean sliding = false;
    private float downX;
    private float downY;

    public void setSlideable(boolean slideable) {
        this.slideable = slideable;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!slideable) {
            return super.dispatchTouchEvent(ev);
        }
        View content = findViewById(android.R.id.content);
        float density = getResources().getDisplayMetrics().density;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch that starts within 24dp of the left edge can become a slide.
                tracking = ev.getX() < 24 * density;
                sliding = false;
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!tracking) {
                    break;
                }
                float dx = ev.getX() - downX;
                // A slide starts when the drag is more than 16dp to the right and more horizontal
                // than vertical. At density 2, moving 40px right and 10px down qualifies; 20px
                // right and 30px down does not.
                if (!sliding && dx > 16 * density && dx > Math.abs(ev.getY() - downY)) {
                    sliding = true;
                    // The views below lose the gesture once it is a slide.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (sliding) {
                    if (content != null) {
                        // Clamped at zero, so dragging back past the start point never moves the
                        // content left.
                        content.setTranslationX(Math.max(0, dx));
                    }
                    // Returning true without calling super keeps later moves of the slide away
                    // from the child views.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                if (sliding) {
                    sliding = false;
                    // Released past a third of the width closes the screen, otherwise it springs back.
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && content != null
                            && ev.getX() - downX > content.getWidth() / 3f) {
                        ActivityManager.get().finish(this);
                    } else if (content != null) {
                        // A cancel always springs back, however far the content was dragged.
                        content.animate().translationX(0).setDuration(150).start();
                    }
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

}
