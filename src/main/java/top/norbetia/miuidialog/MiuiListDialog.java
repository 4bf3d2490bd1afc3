/*
 * Collects options in the Builder and turns them into a single-choice AlertDialog only in show().
 * The list is turned into a new array there, so later changes to the ArrayList do not reach a
 * dialog that is already shown. Both listeners get the selector value read when the callback runs
 * as their second argument.
 */
package top.norbetia.miuidialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

/**
 * A dialog with a title, a single-choice list (the item given to setSelector starts checked) and
 * one button. Tapping an item closes the dialog and calls the list listener with the tapped index;
 * the button calls its listener with the checked index. The second argument is the index given to
 * setSelector.
 */
public class MiuiListDialog {

    public interface OnClickListener {
        void onClick(int index, int position);
    }

    public static class Builder {

        private final Context context;
        /**
         * When false, back presses and taps outside do not close the dialog, so only an item tap
         * or the button can close it.
         */
        private boolean cancelable = true;
        private String title = "";
        /**
         * Must not be null when show() runs, because show() calls toArray on it.
         */
        private ArrayList<String> list = new ArrayList<>();
        /**
         * With -1, no item is checked when the dialog opens.
         */
        private int selector = -1;
        private OnClickListener listListener;
        private String positiveText;
        private OnClickListener positiveListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setList(ArrayList<String> list) {
            this.list = list;
            return this;
        }

        public Builder setSelector(int selector) {
            this.selector = selector;
            return this;
        }

        public Builder setListListener(OnClickListener listener) {
            this.listListener = listener;
            return this;
        }

        public Builder setPositiveButton(String text, OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public AlertDialog show() {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setCancelable(cancelable)
                    .setTitle(title)
                    .setSingleChoiceItems(list.toArray(new String[0]), selector, (dialog, which) -> {
                        // Any tap closes the dialog, even a tap on the item that is already
                        // checked. With a null listener the tap only closes it.
                        dialog.dismiss();
                        if (listListener != null) {
                            listListener.onClick(which, selector);
                        }
                    });
            if (positiveText != null) {
                builder.setPositiveButton(positiveText, (dialog, which) -> {
                    if (positiveListener != null) {
                        positiveListener.onClick(selector, selector);
                    }
                });
            }
            return builder.show();
        }

    }

}
