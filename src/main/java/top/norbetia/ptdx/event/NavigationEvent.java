/*
 * Immutable: the flag is set once in the constructor and only read afterwards.
 */
package top.norbetia.ptdx.event;

/**
 * 底部导航显示/隐藏事件。
 */
public class NavigationEvent {

    private boolean hide;

    public NavigationEvent(boolean hide) {
        this.hide = hide;
    }

    public boolean isHide() {
        return hide;
    }

}
