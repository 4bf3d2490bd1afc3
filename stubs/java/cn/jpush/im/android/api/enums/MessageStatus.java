// Stand-in for the JMessage SDK's cn.jpush.im.android.api.enums.MessageStatus.
package cn.jpush.im.android.api.enums;

/** Sending state of a message: going until the send completes, then success or fail; received copies are receive_success. */
public enum MessageStatus {
    send_going, send_success, send_fail, receive_success
}
