/*
 * Lists the friends of one group for selection. Each row shows an avatar loaded through JMessage,
 * the friend's remark or else nickname, and a checkbox tied to the bean's select flag. A bean can
 * disable the box or hide it, and checking the box writes the flag straight back into the shared
 * list. Row taps and long presses go to an optional listener with the position and bean.
 * FriendChooseListAdapter creates one of these for each group and passes it that group's friend
 * list.
 */
package top.norbetia.ptdx.adapter;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.GetAvatarBitmapCallback;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.model.UserInfo;

import java.util.ArrayList;

import org.xutils.view.annotation.ViewInject;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.base.RecyclerViewHolder;
import top.norbetia.ptdx.bean.FriendBean;
import top.norbetia.ptdx.help.ImageHelp;

public class FriendChooseItemListAdapter extends RecyclerView.Adapter<FriendChooseItemListAdapter.ViewHolder> {

    /**
     * Shared with the owning group bean, and select flags are written into it in place.
     */
    private final ArrayList<FriendBean.FriendDataBean> arrayList;
    private OnItemClickListener onItemClickListener;

    public FriendChooseItemListAdapter(ArrayList<FriendBean.FriendDataBean> arrayList) {
        this.arrayList = arrayList;
        onItemClickListener = null;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final FriendBean.FriendDataBean bean = arrayList.get(position);
        // The avatar is looked up by member mobile through JMessage and arrives through two nested
        // asynchronous callbacks. It is drawn into this holder only once both have returned, and
        // only while the holder still shows this friend. A recycled holder drops the earlier
        // friend's avatar first.
        holder.avatarImageView.setImageDrawable(null);
        // The tag marks which friend this holder currently shows. The avatar callback compares
        // against it once the network result arrives.
        holder.avatarImageView.setTag(bean);
        JMessageClient.getUserInfo(bean.getMemberMobile(), new GetUserInfoCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage, final UserInfo info) {
                // The lookup yields no user when it fails
                if (info == null) {
                    return;
                }
                info.getAvatarBitmap(new GetAvatarBitmapCallback() {
                    @Override
                    public void gotResult(int responseCode, String responseMessage, Bitmap avatarBitmap) {
                        // This is a reference comparison. If the holder was rebound to a different
                        // friend while the lookup ran, the late bitmap is dropped. If it was
                        // rebound to the same bean, the bitmap is still drawn.
                        if (holder.avatarImageView.getTag() != bean) {
                            return;
                        }
                        ImageHelp.get().displayCircle(avatarBitmap, holder.avatarImageView);
                    }
                });
            }
        });
        // TextUtils.isEmpty treats both null and "" as empty, so a missing remark falls back to
        // the nickname.
        String name = bean.getMemberRemark();
        if (TextUtils.isEmpty(name)) {
            name = bean.getMemberNickname();
        }
        holder.nicknameTextView.setText(name);
        // Detach the listener of a recycled view so restoring the state does not write into the previous item
        holder.selectCheckBox.setOnCheckedChangeListener(null);
        holder.selectCheckBox.setChecked(bean.isSelect());
        // A disabled box still shows the stored state but cannot be flipped by the user. Row taps
        // do not toggle it either, because they go to the listener.
        holder.selectCheckBox.setEnabled(!bean.isDisable());
        // Writes through the position captured at bind time.
        holder.selectCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> arrayList.get(position).setSelect(isChecked));
        // GONE removes the box from the layout entirely, while the name text and row click still
        // work.
        holder.selectCheckBox.setVisibility(bean.isShow() ? View.VISIBLE : View.GONE);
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
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_friend_choose_item, parent, false);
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
     * Both callbacks get the index within this group's list and the friend bean.
     */
    public interface OnItemClickListener {
        void onClick(int position, FriendBean.FriendDataBean bean);

        void onLongClick(int position, FriendBean.FriendDataBean bean);
    }

    class ViewHolder extends RecyclerViewHolder {

        @ViewInject(R.id.mainRelativeLayout)
        private RelativeLayout mainRelativeLayout;
        @ViewInject(R.id.avatarImageView)
        private AppCompatImageView avatarImageView;
        @ViewInject(R.id.nicknameTextView)
        private AppCompatTextView nicknameTextView;
        @ViewInject(R.id.selectCheckBox)
        private AppCompatCheckBox selectCheckBox;

        private ViewHolder(View view) {
            super(view);
        }

    }

}
