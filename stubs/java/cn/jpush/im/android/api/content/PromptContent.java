// Stand-in for the JMessage SDK's cn.jpush.im.android.api.content.PromptContent.
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

/** What a retracted message carries from then on, in every copy of it. */
public class PromptContent extends MessageContent {

    private final String promptText;

    public PromptContent(String promptText) {
        super(ContentType.prompt);
        this.promptText = promptText;
    }

    public String getPromptText() {
        return promptText;
    }
}
