/*
 * Shows a two-level list where each group row has its name, its friend count and an arrow. An open
 * group also shows a divider and a nested list built from FriendChooseItemListAdapter over that
 * group's friends. Taps and long presses from group rows and from nested friend rows all go to one
 * listener, and the friend callbacks carry both the group position and the friend position.
 * Whether a group is open is read from bean.isOpen() and never changed here, so the caller flips
 * it and notifies the adapter.
 */
package top.norbetia.ptdx.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.xutils.view.annotation.ViewInject;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.RecyclerViewHolder;
import top.norbetia.ptdx.bean.FriendBean;

public class FriendChooseListAdapter extends RecyclerView.Adapter<FriendChooseListAdapter.ViewHolder> {

    /**
     * Each group bean owns the friend list that its nested adapter reads and writes.
     */
    private final ArrayList<FriendBean> arrayList;
    private OnItemClickListener onItemClickListener;

    public FriendChooseListAdapter(ArrayList<FriendBean> arrayList) {
        this.arrayList = arrayList;
        onItemClickListener = null;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        final FriendBean bean = arrayList.get(position);
        holder.nameTextView.setText(bean.getGroupName());
        // Concatenating with "" turns the count into text, because setText(int) would treat the
        // number as a string resource id. For example, 3 friends shows "3".
        holder.numberTextView.setText("" + bean.getFriendData().size());
        // Open groups show the divider and nested list with a down arrow. Closed groups hide both
        // with GONE and show a right arrow.
        if (bean.isOpen()) {
            holder.lineView.setVisibility(View.VISIBLE);
            holder.mainRecyclerView.setVisibility(View.VISIBLE);
            holder.nameTextView.setCompoundDrawablesWithIntrinsicBounds(BaseApp.get().getDrawable(R.drawable.ic_arrow_down), null, null, null);
        } else {
            holder.lineView.setVisibility(View.GONE);
            holder.mainRecyclerView.setVisibility(View.GONE);
            holder.nameTextView.setCompoundDrawablesWithIntrinsicBounds(BaseApp.get().getDrawable(R.drawable.ic_arrow_right), null, null, null);
        }
        // A new nested adapter is built on every bind, even for closed groups. It holds the
        // group's own friend list, so selections made inside it land in this group bean.
        FriendChooseItemListAdapter friendChooseItemListAdapter = new FriendChooseItemListAdapter(bean.getFriendData());
        BaseApp.get().setRecyclerView(BaseApp.get(), holder.mainRecyclerView, friendChooseItemListAdapter);
        // Setting the listener after attaching still works, because the nested adapter reads its
        // listener field only when a tap happens.
        friendChooseItemListAdapter.setOnItemClickListener(new FriendChooseItemListAdapter.OnItemClickListener() {
            @Override
            public void onClick(int positions, FriendBean.FriendDataBean bean) {
                if (onItemClickListener != null) {
                    // Here position is the group index captured by this bind, and positions is the
                    // friend index inside that group.
                    onItemClickListener.onClickItem(position, positions, bean);
                }
            }

            @Override
            public void onLongClick(int positions, FriendBean.FriendDataBean bean) {
                if (onItemClickListener != null) {
                    onItemClickListener.onLongClickItem(position, positions, bean);
                }
            }

        });
        holder.mainRelativeLayout.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onClick(position, bean);
            }
        });
        // Returning true consumes the long press, so the group row's click does not also fire.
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
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_friend_choose, parent, false);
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
     * Group callbacks take the group index. The item callbacks take the group index, then the
     * friend index within the group.
     */
    public interface OnItemClickListener {
        void onClick(int position, FriendBean bean);

        void onClickItem(int position, int positions, FriendBean.FriendDataBean bean);

        void onLongClick(int position, FriendBean bean);

        void onLongClickItem(int position, int positions, FriendBean.FriendDataBean bean);
    }

    class ViewHolder extends RecyclerViewHolder {

        @ViewInject(R.id.mainRelativeLayout)
        private RelativeLayout mainRelativeLayout;
        @ViewInject(R.id.nameTextView)
        private AppCompatTextView nameTextView;
        @ViewInject(R.id.lineView)
        private View lineView;
        @ViewInject(R.id.mainRecyclerView)
        private RecyclerView mainRecyclerView;
        @ViewInject(R.id.numberTextView)
        private AppCompatTextView numberTextView;

        private ViewHolder(View view) {
            super(view);
        }

    }

}
