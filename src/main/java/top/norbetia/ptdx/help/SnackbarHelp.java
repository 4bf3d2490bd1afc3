/*
 * Shows a short Snackbar on a given view and dismisses the previous one first, so only the latest
 * stays on screen. The helper methods only pass fixed messages to show.
 */
package top.norbetia.ptdx.help;

import com.google.android.material.snackbar.Snackbar;
import android.view.View;

/**
 * Description : 提示条
 */
public class SnackbarHelp {

    private static volatile SnackbarHelp instance = null;

    /**
     * The last Snackbar shown, kept only so the next show can dismiss it.
     */
    private Snackbar snackbar;

    public static SnackbarHelp get() {
        if (instance == null) {
            //同步锁
            synchronized (SnackbarHelp.class) {
                if (instance == null) {
                    instance = new SnackbarHelp();
                }
            }
        }
        return instance;


    }

    public void show(View view, String msg) {
        if (snackbar != null) {
            snackbar.dismiss();
        }
        // Snackbar.make finds a parent layout from view, so view must be attached to a window's
        // view hierarchy.
        snackbar = Snackbar.make(view, msg, Snackbar.LENGTH_SHORT);
        snackbar.show();
    }

    public void showHandler(View view) {
        show(view, "处理中...");
    }

    public void showSuccess(View view) {
        show(view, "成功...");
    }

    public void showFailure(View view) {
        show(view, "失败...");
    }

    public void showDataError(View view) {
        show(view, "数据错误！");
    }

    public void showNetworkTimeout(View view) {
        show(view, "网络链接超时...");
    }

}
