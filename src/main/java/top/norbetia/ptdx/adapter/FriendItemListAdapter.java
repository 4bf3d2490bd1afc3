/*
 * Shows a read-only list of friends, each row with an avatar fetched through JMessage and the
 * friend's remark or else nickname. Row taps and long presses go to an optional listener with the
 * bound position and bean. Unlike the choose list, rows here have no selection state.
 */
package top.norbetia.ptdx.adapter;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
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

public class FriendItemListAdapter extends RecyclerView.Adapter<FriendItemListAdapter.ViewHolder> {

    /**
     * Read only, so the caller must notify the adapter after editing this list.
     */
    private final ArrayList<FriendBean.FriendDataBean> arrayList;
    private OnItemClickListener onItemClickListener;

    public FriendItemListAdapter(ArrayList<FriendBean.FriendDataBean> arrayList) {
        this.arrayList = arrayList;
        onItemClickListener = null;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final FriendBean.FriendDataBean bean = arrayList.get(position);
        // The member mobile is used as the JMessage user name to fetch the profile. The avatar
        // bitmap is then fetched asynchronously and drawn into this holder when it returns, if the
        // holder still shows this friend. A recycled holder drops the earlier avatar first.
        holder.avatarImageView.setImageDrawable(null);
        // The bean is tagged onto the image view so the avatar callback can tell whether the
        // holder still shows this friend.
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
                        // This is a reference comparison. A bitmap that arrives after the holder
                        // was rebound to a different friend is dropped, so it never appears on the
                        // wrong row.
                        if (holder.avatarImageView.getTag() != bean) {
                            return;
                        }
                        ImageHelp.get().displayCircle(avatarBitmap, holder.avatarImageView);
                    }
                });
            }
        });
        // Both a null remark and an empty remark fall back to the nickname, since
        // TextUtils.isEmpty covers both.
        String name = bean.getMemberRemark();
        if (TextUtils.isEmpty(name)) {
            name = bean.getMemberNickname();
        }
        holder.nicknameTextView.setText(name);
        // The listener is read at tap time, so one set after binding is still used.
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
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_friend_item, parent, false);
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
     * Both callbacks get the bound position and the friend bean.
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

        private ViewHolder(View view) {
            super(view);
        }

    }

}
