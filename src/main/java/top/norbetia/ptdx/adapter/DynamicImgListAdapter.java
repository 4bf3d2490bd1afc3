/*
 * RecyclerView adapter for a grid of image paths, where the exact string "add" marks the add tile.
 * Each bind sets the image height to a quarter of the app width minus 80dp. It then shows either
 * the add icon or the image loaded through ImageHelp. Taps and long presses go to an optional
 * listener with the bound position.
 */
package top.norbetia.ptdx.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.xutils.view.annotation.ViewInject;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.RecyclerViewHolder;
import top.norbetia.ptdx.help.ImageHelp;

@SuppressWarnings("ALL")
public class DynamicImgListAdapter extends RecyclerView.Adapter<DynamicImgListAdapter.ViewHolder> {

    private final ArrayList<String> arrayList;
    /**
     * Null until setOnItemClickListener is called, and gestures are ignored while it is null.
     */
    private OnItemClickListener onItemClickListener;

    public DynamicImgListAdapter(ArrayList<String> arrayList) {
        this.arrayList = arrayList;
        onItemClickListener = null;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {

        final String path = arrayList.get(position);

        ViewGroup.LayoutParams layoutParams = holder.mainImageView.getLayoutParams();
        // Example: if getWidth() returns 1080 and dip2Px(80) returns 240, the height is (1080 -
        // 240) / 4 = 210. Integer division drops any remainder. Only the height changes, and the
        // width comes from the layout.
        layoutParams.height = (BaseApp.get().getWidth() - BaseApp.get().dip2Px(80)) / 4;
        holder.mainImageView.setLayoutParams(layoutParams);

        // The comparison is exact, so any other string is passed to ImageHelp as a path. A null
        // entry would throw here.
        if (path.equals("add")) {
            holder.mainImageView.setImageResource(R.mipmap.ic_dynamic_add);
        } else {
            ImageHelp.get().display(path, holder.mainImageView);
        }
        holder.mainImageView.setOnClickListener((view) -> {
            if (onItemClickListener != null) {
                onItemClickListener.onClick(position, path);
            }
        });
        holder.mainImageView.setOnLongClickListener((view) -> {
            if (onItemClickListener != null) {
                // The holder is passed along too, so the listener can act on this row's view as
                // well as its path.
                onItemClickListener.onLongClick(position, holder, path);
            }
            // Returning true consumes the long press, so onClick is not triggered as well.
            return true;
        });
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_dynamic_img, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onClick(int position, String image);

        void onLongClick(int position, ViewHolder holder, String image);
    }

    public class ViewHolder extends RecyclerViewHolder {

        @ViewInject(R.id.mainImageView)
        private AppCompatImageView mainImageView;

        private ViewHolder(View itemView) {
            super(itemView);
        }

    }

}
