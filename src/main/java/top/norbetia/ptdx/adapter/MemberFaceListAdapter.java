/*
 * Shows member face images in a list whose image height is a quarter of the screen width less 128
 * dp. An entry whose face id is "0" is drawn as an add button instead of a loaded image. Taps go
 * to the one listener set through setOnItemClickListener, with the row position and its
 * MemberFaceBean.
 */
package top.norbetia.ptdx.adapter;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.xutils.view.annotation.ViewInject;

import top.norbetia.ptdx.bean.MemberFaceBean;
import top.norbetia.ptdx.help.ImageHelp;
import top.norbetia.ptdx.R;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.RecyclerViewHolder;

public class MemberFaceListAdapter extends RecyclerView.Adapter<MemberFaceListAdapter.ViewHolder> {

    /**
     * The constructor keeps the caller's list itself, not a copy, and every bind reads from it.
     */
    private final ArrayList<MemberFaceBean> arrayList;
    private OnItemClickListener onItemClickListener;

    public MemberFaceListAdapter(ArrayList<MemberFaceBean> arrayList) {
        this.arrayList = arrayList;
        this.onItemClickListener = null;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final MemberFaceBean item = arrayList.get(position);
        ViewGroup.LayoutParams layoutParams = holder.mainImageView.getLayoutParams();
        // The height is recomputed on each bind. For example, if getWidth returns 1080 and
        // dip2Px(128) returns 384, the height is (1080 - 384) / 4 = 174 pixels, and integer
        // division drops any remainder.
        layoutParams.height = (BaseApp.get().getWidth() - BaseApp.get().dip2Px(128)) / 4;
        holder.mainImageView.setLayoutParams(layoutParams);
        // A face id of "0" marks the add entry, which shows a local drawable rather than loading
        // getFaceUrl.
        if (item.getFaceId().equals("0")) {
            holder.mainImageView.setImageResource(R.drawable.ic_input_face_add);
        } else {
            ImageHelp.get().display(item.getFaceUrl(), holder.mainImageView);
        }
        // With no listener set, a tap does nothing; otherwise the listener gets the position and
        // item captured at bind time.
        holder.mainImageView.setOnClickListener(v -> {
            if (onItemClickListener != null)
                onItemClickListener.onClick(position, item);
        });
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_member_face, parent, false);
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
        void onClick(int position, MemberFaceBean item);
    }

    class ViewHolder extends RecyclerViewHolder {

        @ViewInject(R.id.mainImageView)
        private AppCompatImageView mainImageView;

        private ViewHolder(View view) {
            super(view);
        }

    }

}
