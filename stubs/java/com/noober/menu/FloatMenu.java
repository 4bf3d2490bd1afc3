// Stand-in for the FloatMenu library's com.noober.menu.FloatMenu: a popup list of items shown at a screen point
// (kept inside the screen); a tap on an item closes it and tells the listener the item's position.
package com.noober.menu;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class FloatMenu {

    public interface OnItemClickListener {
        void onClick(View v, int position);
    }

    private final Activity activity;
    private final LinearLayout menuLayout;
    private final PopupWindow popupWindow;
    private OnItemClickListener onItemClickListener;

    public FloatMenu(Activity activity) {
        this.activity = activity;
        menuLayout = new LinearLayout(activity);
        menuLayout.setOrientation(LinearLayout.VERTICAL);
        menuLayout.setBackgroundColor(Color.WHITE);
        popupWindow = new PopupWindow(menuLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void items(int itemWidth, String... items) {
        menuLayout.removeAllViews();
        int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
        for (int i = 0; i < items.length; i++) {
            final int position = i;
            TextView itemView = new TextView(activity);
            itemView.setText(items[i]);
            itemView.setTextColor(Color.BLACK);
            itemView.setPadding(pad, pad, pad, pad);
            itemView.setOnClickListener(v -> {
                popupWindow.dismiss();
                if (onItemClickListener != null) {
                    onItemClickListener.onClick(v, position);
                }
            });
            menuLayout.addView(itemView, new LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void show(Point point) {
        menuLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int x = point.x;
        int y = point.y;
        if (x + menuLayout.getMeasuredWidth() > metrics.widthPixels) {
            x -= menuLayout.getMeasuredWidth();
        }
        if (y + menuLayout.getMeasuredHeight() > metrics.heightPixels) {
            y -= menuLayout.getMeasuredHeight();
        }
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, Math.max(x, 0), Math.max(y, 0));
    }

}
