/*
 * Shows each face with a checkbox and writes every change to the box back into that bean's check
 * flag. A tap anywhere on the cell flips the box, so a box tap and a cell tap update the bean the
 * same way. Cells get the same height rule as the chat face grid.
 */
package top.norbetia.ptdx.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.xutils.view.annotation.ViewInject;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.RecyclerViewHolder;
import top.norbetia.ptdx.bean.MemberFaceBean;
import top.norbetia.ptdx.help.ImageHelp;

public class FaceManagerListAdapter extends RecyclerView.Adapter<FaceManagerListAdapter.ViewHolder> {

    /**
     * The beans' check flags are changed in place, so the caller reads this same list afterwards
     * to find which faces are checked.
     */
    private final ArrayList<MemberFaceBean> arrayList;

    public FaceManagerListAdapter(ArrayList<MemberFaceBean> arrayList) {
        this.arrayList = arrayList;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final MemberFaceBean bean = arrayList.get(position);
        ViewGroup.LayoutParams layoutParams = holder.mainImageView.getLayoutParams();
        // The result is a quarter of the screen width after 128dp is taken off, e.g. (1080 - 384)
        // / 4 = 174 when dip2Px(128) gives 384.
        layoutParams.height = (BaseApp.get().getWidth() - BaseApp.get().dip2Px(128)) / 4;
        holder.mainImageView.setLayoutParams(layoutParams);
        ImageHelp.get().display(bean.getFaceUrl(), holder.mainImageView);
        // A recycled cell shows this bean's state; its old listener is dropped first so that it
        // writes nothing into the bean it showed before.
        holder.mainCheckBox.setOnCheckedChangeListener(null);
        holder.mainCheckBox.setChecked(bean.isCheck());
        // Looks the bean up again through the position captured at bind time, rather than the
        // local bean, before setting its flag.
        holder.mainCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> arrayList.get(position).setCheck(isChecked));
        // Changing the box here fires the listener set just above, so the bean is updated by this
        // path as well.
        holder.mainRelativeLayout.setOnClickListener(v -> holder.mainCheckBox.setChecked(!holder.mainCheckBox.isChecked()));
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_face_chat_manager, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    class ViewHolder extends RecyclerViewHolder {

        @ViewInject(R.id.mainRelativeLayout)
        private RelativeLayout mainRelativeLayout;
        @ViewInject(R.id.mainImageView)
        private AppCompatImageView mainImageView;
        @ViewInject(R.id.mainCheckBox)
        private AppCompatCheckBox mainCheckBox;

        private ViewHolder(View view) {
            super(view);
        }

    }

}
