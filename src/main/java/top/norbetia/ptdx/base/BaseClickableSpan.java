/*
 * Clickable text span that forwards each click to an optional listener, passing the clicked view;
 * with a null listener, a click does nothing.
 */
package top.norbetia.ptdx.base;

import android.text.style.ClickableSpan;
import android.view.View;

public class BaseClickableSpan extends ClickableSpan {

    private String url;
    private OnLinkClickListener listener;

    public BaseClickableSpan(String url, OnLinkClickListener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    public void onClick(View widget) {
        if (listener != null) {
            listener.onLinkClick(widget);
        }
    }

    public interface OnLinkClickListener {

        void onLinkClick(View widget);

    }

}
