/*
 * Shows rows that each pair a messaging user or group with a name and a selection checkbox.
 * onCreateViewHolder inflates one row, whose views the ViewHolder names through @ViewInject ids.
 * onBindViewHolder then copies one bean into those views, loading the avatar asynchronously. The
 * checkbox writes its checked state back into the bean in the list passed to the constructor, so
 * the caller reads the selection from that same list. Row taps reach the single listener set
 * through setOnItemClickListener, if one is set.
 */
package top.norbetia.ptdx.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import cn.jpush.im.android.api.callback.GetAvatarBitmapCallback;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.UserInfo;

import java.util.ArrayList;

import org.xutils.view.annotation.ViewInject;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.base.RecyclerViewHolder;
import top.norbetia.ptdx.bean.FriendLatelyBean;
import top.norbetia.ptdx.help.ImageHelp;

public class FriendLatelyAdapter extends RecyclerView.Adapter<FriendLatelyAdapter.ViewHolder> {

    /**
     * The caller's list is stored by reference, so changes to it show here after a notify call,
     * and selection changes made here show in the caller's list.
     */
    private final ArrayList<FriendLatelyBean> arrayList;
    /**
     * Stays null until setOnItemClickListener is called; taps are ignored while it is null.
     */
    private OnItemClickListener onItemClickListener;

    public FriendLatelyAdapter(ArrayList<FriendLatelyBean> arrayList) {
        this.arrayList = arrayList;
        this.onItemClickListener = null;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        FriendLatelyBean bean = arrayList.get(position);
        // A bean holding a UserInfo loads that user's avatar; any other bean is cast to GroupInfo.
        // Either way the bitmap arrives in a callback and is drawn as a circle.
        if (bean.getInfo() instanceof UserInfo) {
            ((UserInfo) bean.getInfo()).getAvatarBitmap(new GetAvatarBitmapCallback() {
                @Override
                public void gotResult(int i, String s, Bitmap bitmap) {
                    ImageHelp.get().displayCircle(bitmap, holder.avatarImageView);
                }
            });
        } else {
            ((GroupInfo) bean.getInfo()).getAvatarBitmap(new GetAvatarBitmapCallback() {
                @Override
                public void gotResult(int i, String s, Bitmap bitmap) {
                    ImageHelp.get().displayCircle(bitmap, holder.avatarImageView);
                }
            });
        }
        holder.nicknameTextView.setText(bean.getName());
        // Detach the listener of a recycled view so it does not write into another item
        holder.selectCheckBox.setOnCheckedChangeListener(null);
        // The bean's state is restored while no listener is attached, so this call does not write
        // anything back; the new listener is attached only after it.
        holder.selectCheckBox.setChecked(bean.isSelect());
        // GONE hides the checkbox and also frees its space when the bean's show flag is off.
        holder.selectCheckBox.setVisibility(bean.isShow() ? View.VISIBLE : View.GONE);
        // Writes the checked state into the list element at the position bound here, which is the
        // same object that bean refers to.
        holder.selectCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> arrayList.get(position).setSelect(isChecked));
        holder.mainRelativeLayout.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onClick(position, bean);
            }
        });
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false gives the row the parent's layout
        // params without adding it; RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_friend_lately, parent, false);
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
     * Receives the bound position and bean when a whole row is tapped.
     */
    public interface OnItemClickListener {
        void onClick(int position, FriendLatelyBean bean);
    }

    class ViewHolder extends RecyclerViewHolder {

        @ViewInject(R.id.avatarImageView)
        private AppCompatImageView avatarImageView;

        @ViewInject(R.id.nicknameTextView)
        private AppCompatTextView nicknameTextView;

        @ViewInject(R.id.mainRelativeLayout)
        private RelativeLayout mainRelativeLayout;

        @ViewInject(R.id.selectCheckBox)
        private AppCompatCheckBox selectCheckBox;

        private ViewHolder(View view) {
            super(view);
        }

    }

}
