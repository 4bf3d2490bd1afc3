/*
 * Shows Toasty-styled toasts with the Context set by init, and cancels the previous toast before
 * each new one so only the latest is visible. Neutral messages use the info style and failures use
 * the error style. The final argument true asks Toasty to draw its icon.
 */
package top.norbetia.ptdx.help;

import android.content.Context;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

/**
 * Description : 提示
 */
public class ToastHelp {

    private static volatile ToastHelp instance = null;

    private Toast toast;
    /**
     * Set by init and used for every toast. init also drops the previous toast, so that toast is
     * no longer cancelled.
     */
    private Context context;

    public static ToastHelp get() {
        if (instance == null) {
            //同步锁
            synchronized (ToastHelp.class) {
                if (instance == null) {
                    instance = new ToastHelp();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        toast = null;
        this.context = context;
    }

    /**
     * Shows any text in the info style. The fixed-message methods below follow the same
     * cancel-then-show steps with their chosen style.
     */
    public void show(final String msg) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toasty.info(context, msg, Toast.LENGTH_SHORT, true);
        toast.show();
    }

    public void showHandler() {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toasty.info(context, "处理中...", Toast.LENGTH_SHORT, true);
        toast.show();
    }

    public void showSuccess() {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toasty.success(context, "成功...", Toast.LENGTH_SHORT, true);
        toast.show();
    }

    public void showFailure() {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toasty.error(context, "失败...", Toast.LENGTH_SHORT, true);
        toast.show();
    }

    public void showDataError() {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toasty.error(context, "数据错误！", Toast.LENGTH_SHORT, true);
        toast.show();
    }

    public void showNetworkTimeout() {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toasty.error(context, "网络链接超时...", Toast.LENGTH_SHORT, true);
        toast.show();
    }

}
