/*
 * Runs ObjectAnimator float animations on a view, all with one shared duration set by init, and
 * can report to a listener. AnimListener is the listener meant for this. When an animation ends,
 * it takes the animated view from the ObjectAnimator's target and calls onEnd, which hides that
 * view by default.
 */
package top.norbetia.ptdx.help;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

public class AnimHelp {

    private static volatile AnimHelp instance = null;

    /**
     * Duration in milliseconds for every animation. It stays 0 until init is called, so animations
     * finish at their end values right away.
     */
    private int time;

    public static AnimHelp get() {
        if (instance == null) {
            //同步锁
            synchronized (AnimHelp.class) {
                if (instance == null) {
                    instance = new AnimHelp();
                }
            }
        }
        return instance;
    }

    public void init(final int time) {
        this.time = time;
    }

    public void objectAnimator(View view, String parameter, float... values) {
        ObjectAnimator.ofFloat(view, parameter, values).setDuration(time).start();
    }

    /**
     * Same as the three-argument form, but the listener is attached as well, so its end callback
     * fires when the animation finishes.
     */
    public void objectAnimator(View view, String parameter, Animator.AnimatorListener listener, float... values) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, parameter, values);
        objectAnimator.setDuration(time).start();
        objectAnimator.addListener(listener);
    }

    /**
     * Listener whose onEnd() runs when the animation ends. By default onEnd() hides the animated
     * view, as a fade-out wants; override it and call super.onEnd() to keep that.
     */
    public abstract static class AnimListener extends AnimatorListenerAdapter {

        private View view;

        @Override
        public void onAnimationEnd(Animator animator) {
            Object target = animator instanceof ObjectAnimator ? ((ObjectAnimator) animator).getTarget() : null;
            view = target instanceof View ? (View) target : null;
            onEnd();
        }

        public void onEnd() {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }

    }

}
