/*
 * Immutable push-message event: the type and the optional log bean are fixed in the constructor,
 * so subscribers must null-check getBean.
 */
package top.norbetia.ptdx.event;

import top.norbetia.ptdx.bean.MemberLogBean;

/**
 * 推送消息事件：type 为 BaseConstant.MESSAGE_TYPE_* 之一，bean 可为 null。
 */
public class MessageEvent {

    private String type;
    private MemberLogBean bean;

    public MessageEvent(String type, MemberLogBean bean) {
        this.type = type;
        this.bean = bean;
    }

    public String getType() {
        return type;
    }

    public MemberLogBean getBean() {
        return bean;
    }

}
