/*
 * Shows friend groups as rows with a name, a member count and a nested list of that group's
 * friends. onBindViewHolder fills the header from the group bean and shows or hides the nested
 * list by the bean's open flag. It also builds a fresh FriendItemListAdapter for the group's
 * friends on every bind. Taps and long taps on the header and on nested friend rows all reach the
 * single OnItemClickListener. Events from nested rows carry both the group position and the friend
 * position. This adapter only reads the open flag and never changes it.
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

public class FriendListAdapter extends RecyclerView.Adapter<FriendListAdapter.ViewHolder> {

    /**
     * The caller's list is stored by reference; each element is one group with its own friend
     * list.
     */
    private final ArrayList<FriendBean> arrayList;
    private OnItemClickListener onItemClickListener;

    public FriendListAdapter(ArrayList<FriendBean> arrayList) {
        this.arrayList = arrayList;
        this.onItemClickListener = null;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        FriendBean bean = arrayList.get(position);
        holder.nameTextView.setText(bean.getGroupName());
        // Concatenating with an empty string turns the count into text, so 3 friends show "3".
        // Passing the int alone to setText would be taken as a string resource id.
        holder.numberTextView.setText("" + bean.getFriendData().size());
        // An open group shows the divider line, the nested list and a down arrow left of the name.
        // A closed group hides both with GONE and shows a right arrow instead.
        if (bean.isOpen()) {
            holder.lineView.setVisibility(View.VISIBLE);
            holder.mainRecyclerView.setVisibility(View.VISIBLE);
            holder.nameTextView.setCompoundDrawablesWithIntrinsicBounds(BaseApp.get().getDrawable(R.drawable.ic_arrow_down), null, null, null);
        } else {
            holder.lineView.setVisibility(View.GONE);
            holder.mainRecyclerView.setVisibility(View.GONE);
            holder.nameTextView.setCompoundDrawablesWithIntrinsicBounds(BaseApp.get().getDrawable(R.drawable.ic_arrow_right), null, null, null);
        }
        // A new inner adapter is built on each bind from this group's friend data, so a recycled
        // row never keeps the friends of its earlier group.
        FriendItemListAdapter adapter = new FriendItemListAdapter(bean.getFriendData());
        BaseApp.get().setRecyclerView(BaseApp.get(), holder.mainRecyclerView, adapter);
        // Nested events are forwarded with the outer group position first and the friend's
        // position inside the group second. For example, the third friend of the second group
        // arrives as 1, 2.
        adapter.setOnItemClickListener(new FriendItemListAdapter.OnItemClickListener() {
            @Override
            public void onClick(int positions, FriendBean.FriendDataBean bean) {
                if (onItemClickListener != null) {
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
        // Returning true consumes the long press, so no click event follows it.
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
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_friend, parent, false);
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
     * Group events carry the group bean. Item events carry the group position, the friend position
     * inside that group and that friend's data.
     */
    public interface OnItemClickListener {
        void onClick(int position, FriendBean bean);

        void onLongClick(int position, FriendBean bean);

        void onClickItem(int position, int positions, FriendBean.FriendDataBean bean);

        void onLongClickItem(int position, int positions, FriendBean.FriendDataBean bean);
    }

    class ViewHolder extends RecyclerViewHolder {

        @ViewInject(R.id.nameTextView)
        private AppCompatTextView nameTextView;

        @ViewInject(R.id.numberTextView)
        private AppCompatTextView numberTextView;

        @ViewInject(R.id.mainRelativeLayout)
        private RelativeLayout mainRelativeLayout;

        @ViewInject(R.id.lineView)
        private View lineView;

        @ViewInject(R.id.mainRecyclerView)
        private RecyclerView mainRecyclerView;

        private ViewHolder(View view) {
            super(view);
        }

    }

}
