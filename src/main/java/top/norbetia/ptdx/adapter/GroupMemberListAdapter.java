/*
 * Shows group members as cells with a square round avatar and a name, where a null list element
 * stands for an invite cell. onBindViewHolder sizes each avatar from BaseApp's width before
 * filling the cell. A member's name is chosen from a remark, the display name or the nickname, in
 * that order. Taps on any cell, the invite cell included, reach the single listener set through
 * setOnItemClickListener.
 */
package top.norbetia.ptdx.adapter;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.jpush.im.android.api.callback.GetAvatarBitmapCallback;
import cn.jpush.im.android.api.model.GroupMemberInfo;

import java.util.ArrayList;

import org.xutils.view.annotation.ViewInject;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.RecyclerViewHolder;
import top.norbetia.ptdx.help.ImageHelp;

public class GroupMemberListAdapter extends RecyclerView.Adapter<GroupMemberListAdapter.ViewHolder> {

    /**
     * May hold null elements; each null is drawn as the invite cell.
     */
    private final ArrayList<GroupMemberInfo> arrayList;
    private OnItemClickListener onItemClickListener;

    public GroupMemberListAdapter(ArrayList<GroupMemberInfo> arrayList) {
        this.arrayList = arrayList;
        this.onItemClickListener = null;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        GroupMemberInfo info = arrayList.get(position);
        // The cast requires the avatar's parent to give it LinearLayoutCompat params; other params
        // would throw ClassCastException.
        LinearLayoutCompat.LayoutParams params = (LinearLayoutCompat.LayoutParams) holder.avatarImageView.getLayoutParams();
        // The side is BaseApp's width minus dip2Px(96), divided by 5. For example, width 1080 and
        // dip2Px(96) = 288 give 792 / 5 = 158, with integer division dropping the .4.
        params.width = (BaseApp.get().getWidth() - BaseApp.get().dip2Px(96)) / 5;
        // Height uses the same formula as width, so the avatar is square.
        params.height = (BaseApp.get().getWidth() - BaseApp.get().dip2Px(96)) / 5;
        holder.avatarImageView.setLayoutParams(params);
        // A null element gets the add icon and the invite label; it has no user info to read.
        if (info == null) {
            holder.avatarImageView.setImageResource(R.mipmap.ic_dynamic_add);
            holder.nicknameTextView.setText("邀请");
        } else {
            info.getUserInfo().getAvatarBitmap(new GetAvatarBitmapCallback() {
                @Override
                public void gotResult(int i, String s, Bitmap bitmap) {
                    ImageHelp.get().displayCircle(bitmap, holder.avatarImageView);
                }
            });
            // The name falls back from the remark looked up by user name, to the display name, to
            // the nickname. TextUtils.isEmpty treats null and "" alike, so for example no remark
            // and an empty display name leave the nickname.
            String nickname = BaseApp.get().getMobileRemark(info.getUserInfo().getUserName());
            if (TextUtils.isEmpty(nickname)) {
                nickname = info.getUserInfo().getDisplayName();
                if (TextUtils.isEmpty(nickname)) {
                    nickname = info.getUserInfo().getNickname();
                }
            }
            holder.nicknameTextView.setText(nickname);
        }
        holder.mainLinearLayout.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                // The invite cell reaches this listener too, with info null, so the handler must
                // allow for null.
                onItemClickListener.onClick(position, info);
            }
        });
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_group_member, parent, false);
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
        void onClick(int position, GroupMemberInfo info);
    }

    class ViewHolder extends RecyclerViewHolder {

        @ViewInject(R.id.avatarImageView)
        private AppCompatImageView avatarImageView;

        @ViewInject(R.id.nicknameTextView)
        private AppCompatTextView nicknameTextView;

        @ViewInject(R.id.mainLinearLayout)
        private LinearLayoutCompat mainLinearLayout;

        private ViewHolder(View view) {
            super(view);
        }

    }

}
