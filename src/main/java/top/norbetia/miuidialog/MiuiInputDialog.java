/*
 * Builds and shows a dialog whose body is a single-line text field inside a padded frame, with up
 * to two buttons. The Builder only stores values, and show() reads them all at once, so setters
 * called after show() do not change that dialog. Each button's listener gets the field's text at
 * the moment of the click. A button whose text was never set is left out of the dialog.
 */
package top.norbetia.miuidialog;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

/**
 * A dialog with a title, one line of input and two buttons; each button hands the typed text to
 * its listener and closes the dialog.
 */
public class MiuiInputDialog {

    public interface OnClickListener {
        void onClick(String content);
    }

    public static class Builder {

        private final Context context;
        private String title = "";
        private String content = "";
        private String positiveText;
        private OnClickListener positiveListener;
        private String negativeText;
        private OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * The text the input starts with.
         */
        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        public Builder setPositiveButton(String text, OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public AlertDialog show() {
            AppCompatEditText editText = new AppCompatEditText(context);
            editText.setSingleLine(true);
            if (content != null) {
                editText.setText(content);
                // Puts the cursor after the preset text, so typing adds to it instead of replacing
                // it.
                editText.setSelection(content.length());
            }
            // Twenty density-independent pixels in pixels: at density 3.0 this is 60, which gives
            // 60 px at each side, 30 px on top and none below.
            int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
            FrameLayout frameLayout = new FrameLayout(context);
            frameLayout.setPadding(padding, padding / 2, padding, 0);
            frameLayout.addView(editText);
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setView(frameLayout);
            if (positiveText != null) {
                // The lambda holds the field itself, so it reads whatever is typed when the button
                // is pressed. With a null listener the button still shows and only closes the
                // dialog.
                builder.setPositiveButton(positiveText, (dialog, which) -> {
                    if (positiveListener != null) {
                        positiveListener.onClick(String.valueOf(editText.getText()));
                    }
                });
            }
            if (negativeText != null) {
                builder.setNegativeButton(negativeText, (dialog, which) -> {
                    if (negativeListener != null) {
                        negativeListener.onClick(String.valueOf(editText.getText()));
                    }
                });
            }
            return builder.show();
        }

    }

}
