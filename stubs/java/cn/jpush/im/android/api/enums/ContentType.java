// Stand-in for the JMessage SDK's cn.jpush.im.android.api.enums.ContentType.
package cn.jpush.im.android.api.enums;

/** Kind of a message's content. prompt = a retracted message, eventNotification = a group event line. */
public enum ContentType {
    text, image, voice, video, file, location, prompt, eventNotification
}
