/*
 * Binds each like entry to a text cell. The name is the remark stored for the member's mobile
 * number, or the nickname if no remark is stored. The list is held by reference, so the caller
 * must call a notify method after changing it. Cells are inflated from item_list_dynamic_like and
 * their fields are bound through @ViewInject.
 */
package top.norbetia.ptdx.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.xutils.view.annotation.ViewInject;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.RecyclerViewHolder;
import top.norbetia.ptdx.bean.DynamicBean;

/**
 * The names of the members who liked a dynamic, one 24dp cell each, laid out in rows by the
 * caller's flow layout manager. A saved remark wins over the nickname.
 */
public class DynamicLikeListAdapter extends RecyclerView.Adapter<DynamicLikeListAdapter.ViewHolder> {

    private final ArrayList<DynamicBean.LikeDataBean> arrayList;

    public DynamicLikeListAdapter(ArrayList<DynamicBean.LikeDataBean> arrayList) {
        this.arrayList = arrayList;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DynamicBean.LikeDataBean bean = arrayList.get(position);
        String name = BaseApp.get().getMobileRemark(bean.getMemberMobile());
        if (TextUtils.isEmpty(name)) {
            name = bean.getMemberNickname();
        }
        // Every name but the last is followed by a separator.
        if (position < arrayList.size() - 1) {
            // Example: with three likes the cells read "A，", "B，" and "C". Adding an item changes
            // which item is last, so the old last item must be bound again to get its separator.
            name = name + "，";
        }
        holder.mainTextView.setText(name);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_dynamic_like, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    public class ViewHolder extends RecyclerViewHolder {

        /**
         * Bound through the xUtils annotation instead of findViewById.
         */
        @ViewInject(R.id.mainTextView)
        private AppCompatTextView mainTextView;

        private ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
