/*
 * Shows modal dialogs on a given Activity. It keeps one progress dialog so a later call can
 * replace or cancel it. Its confirm/cancel alert dialogs are built, shown and then forgotten. The
 * alert variants differ only in their title, and button clicks go straight to the caller's
 * listeners.
 */
package top.norbetia.ptdx.help;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Description : 对话框
 */
public class DialogHelp {

    private static volatile DialogHelp instance = null;

    /**
     * The one progress dialog currently held. Each progress call cancels it before making a new
     * one, so two never stack.
     */
    private ProgressDialog progressDialog;

    private Context context;

    public static DialogHelp get() {
        if (instance == null) {
            //同步锁
            synchronized (DialogHelp.class) {
                if (instance == null) {
                    instance = new DialogHelp();
                }
            }
        }
        return instance;
    }

    /**
     * Does nothing if no progress dialog was ever shown. The reference is kept after cancelling,
     * so a repeat call cancels a dialog that is already closed.
     */
    public void cancel() {
        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }

    public void progress(Activity activity) {
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        progressDialog = new ProgressDialog(activity);
        // Not cancelable, so the back key does not close it. Only cancel() or a later progress
        // call removes it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("处理中...");
        progressDialog.show();
    }

    public void progress(Activity activity, String message) {
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        // This form puts the caller's text in the title and sets no message.
        progressDialog.setTitle(message);
        progressDialog.show();
    }

    /**
     * The positive button runs ok and the negative button runs no. The title and message both come
     * from the caller.
     */
    public void query(Activity activity, String title, String message, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener no) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确认", ok)
                .setNegativeButton("取消", no)
                .show();
    }

    public void queryDataLoadError(Activity activity, String message, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener no) {
        new AlertDialog.Builder(activity)
                .setTitle("数据加载失败，是否重试")
                .setMessage(message)
                .setPositiveButton("确认", ok)
                .setNegativeButton("取消", no)
                .show();
    }

    public void confrimYourChoice(Activity activity, String content, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener no) {
        new AlertDialog.Builder(activity)
                .setTitle("确认您的选择")
                .setMessage(content)
                .setPositiveButton("确认", ok)
                .setNegativeButton("取消", no)
                .show();
    }

}
