/*
 * Lists friend groups, each row showing the group name and a delete icon. The icon is hidden for
 * the group whose isDefault value is "1". Row taps, delete taps and long presses go to an optional
 * listener along with the bound position and group bean.
 */
package top.norbetia.ptdx.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.xutils.view.annotation.ViewInject;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.base.RecyclerViewHolder;
import top.norbetia.ptdx.bean.GroupBean;

public class FriendGroupListAdapter extends RecyclerView.Adapter<FriendGroupListAdapter.ViewHolder> {

    private final ArrayList<GroupBean> arrayList;
    private OnItemClickListener onItemClickListener;

    public FriendGroupListAdapter(ArrayList<GroupBean> arrayList) {
        this.arrayList = arrayList;
        onItemClickListener = null;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        final GroupBean bean = arrayList.get(position);
        holder.nameTextView.setText(bean.getGroupName());
        // Calling equals on getIsDefault() throws if it is null, so every group needs a value. Any
        // value other than "1", such as "0", shows the delete icon.
        if (bean.getIsDefault().equals("1")) {
            holder.deleteImageView.setVisibility(View.GONE);
        } else {
            holder.deleteImageView.setVisibility(View.VISIBLE);
        }
        // The handler is attached even when the icon is GONE, but a view with GONE visibility is
        // not laid out and gets no taps.
        holder.deleteImageView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onClickDelete(position, bean);
            }
        });

        // The listener is read at tap time, and the position is the one captured at bind time.
        holder.mainRelativeLayout.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onClick(position, bean);
            }
        });
        // Returning true consumes the long press, so no ordinary click follows it.
        holder.mainRelativeLayout.setOnLongClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onLongClick(position, bean);
            }
            return true;
        });
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_friend_group, parent, false);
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
     * All three callbacks receive the bound position and the group bean.
     */
    public interface OnItemClickListener {
        void onClick(int position, GroupBean bean);

        void onClickDelete(int position, GroupBean bean);

        void onLongClick(int position, GroupBean bean);
    }

    class ViewHolder extends RecyclerViewHolder {

        @ViewInject(R.id.mainRelativeLayout)
        private RelativeLayout mainRelativeLayout;
        @ViewInject(R.id.moveImageView)
        private AppCompatImageView moveImageView;
        @ViewInject(R.id.nameTextView)
        private AppCompatTextView nameTextView;
        @ViewInject(R.id.deleteImageView)
        private AppCompatImageView deleteImageView;

        private ViewHolder(View view) {
            super(view);
        }

    }

}
