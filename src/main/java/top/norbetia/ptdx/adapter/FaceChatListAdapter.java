/*
 * Binds a list of faces to image cells that are all sized from the screen width. Entries whose
 * face id is "0" or "-1" show a built-in drawable, and every other entry loads its face URL
 * through ImageHelp. A tap on a cell goes to an optional listener, along with the position and
 * bean that were bound to that cell.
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
import top.norbetia.ptdx.bean.MemberFaceBean;
import top.norbetia.ptdx.help.ImageHelp;

public class FaceChatListAdapter extends RecyclerView.Adapter<FaceChatListAdapter.ViewHolder> {

    /**
     * Holds the caller's list by reference and never changes it, so any edit the caller makes to
     * it must be followed by a RecyclerView notify call.
     */
    private final ArrayList<MemberFaceBean> arrayList;
    private OnItemClickListener onItemClickListener;

    public FaceChatListAdapter(ArrayList<MemberFaceBean> arrayList) {
        this.arrayList = arrayList;
        onItemClickListener = null;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final MemberFaceBean bean = arrayList.get(position);
        ViewGroup.LayoutParams layoutParams = holder.mainImageView.getLayoutParams();
        // Only the height is set, and the width comes from the layout. For example, with a width
        // of 1080 and dip2Px(128) returning 384, the height is (1080 - 384) / 4 = 174, with
        // integer division dropping any remainder.
        layoutParams.height = (BaseApp.get().getWidth() - BaseApp.get().dip2Px(128)) / 4;
        holder.mainImageView.setLayoutParams(layoutParams);
        // A switch on a String throws if getFaceId() returns null, so every bean needs a face id.
        // The default branch is written first but still runs only when neither "0" nor "-1"
        // matches.
        switch (bean.getFaceId()) {
            default:
                ImageHelp.get().display(bean.getFaceUrl(), holder.mainImageView);
                break;
            case "0":
                holder.mainImageView.setImageResource(R.drawable.ic_input_face_setting);
                break;
            case "-1":
                holder.mainImageView.setImageResource(R.drawable.ic_input_face_add);
                break;
        }
        // The listener field is read when the tap happens, not at bind time, so a listener set
        // after binding still receives taps. The position passed is the one captured at bind time.
        holder.mainImageView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onClick(position, bean);
            }
        });
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_face_chat, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Receives the bound position and the tapped face bean.
     */
    public interface OnItemClickListener {
        void onClick(int position, MemberFaceBean memberFaceBean);
    }

    class ViewHolder extends RecyclerViewHolder {

        @ViewInject(R.id.mainImageView)
        private AppCompatImageView mainImageView;

        private ViewHolder(View view) {
            super(view);
        }

    }

}
