/*
 * CountDownTimer whose tick and finish callbacks do nothing, so a timer built from it only counts
 * down unless a subclass overrides them.
 */
package top.norbetia.ptdx.base;

import android.os.CountDownTimer;

public class CountDown extends CountDownTimer {

    public CountDown(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    @Override
    public void onTick(long l) {

    }

    @Override
    public void onFinish() {

    }

}
