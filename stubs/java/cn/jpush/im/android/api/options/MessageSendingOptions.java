// Stand-in for the JMessage SDK's cn.jpush.im.android.api.options.MessageSendingOptions.
package cn.jpush.im.android.api.options;

/** Options of one send. The stand-in keeps no read receipts, so the flag is only recorded. */
public class MessageSendingOptions {

    private boolean needReadReceipt;

    public void setNeedReadReceipt(boolean needReadReceipt) {
        this.needReadReceipt = needReadReceipt;
    }
}
