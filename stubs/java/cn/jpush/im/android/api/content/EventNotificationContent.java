// Stand-in for the JMessage SDK's cn.jpush.im.android.api.content.EventNotificationContent.
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

/** A group event line (created, members added, member left), written by the IM service itself. */
public class EventNotificationContent extends MessageContent {

    private final String eventText;

    public EventNotificationContent(String eventText) {
        super(ContentType.eventNotification);
        this.eventText = eventText;
    }

    public String getEventText() {
        return eventText;
    }
}
