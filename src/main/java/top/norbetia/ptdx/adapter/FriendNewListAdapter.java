/*
 * Shows friend requests, each with a member's avatar, nickname, source and either an agree button
 * or a state label. onBindViewHolder first hides both status views. It then shows exactly one of
 * them, depending on whether the request's mobile number matches the current member's and on the
 * friend state. The avatar comes from two chained asynchronous messaging lookups, and the view tag
 * keeps a late result out of a recycled row. Row taps and agree taps go to the single
 * OnItemClickListener, together with the bound position and request bean.
 */
package top.norbetia.ptdx.adapter;

import android.graphics.Bitmap;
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
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.RecyclerViewHolder;
import top.norbetia.ptdx.bean.FriendNewBean;
import top.norbetia.ptdx.help.ImageHelp;

public class FriendNewListAdapter extends RecyclerView.Adapter<FriendNewListAdapter.ViewHolder> {

    /**
     * The caller's list is stored by reference, so changes to it show after a notify call.
     */
    private final ArrayList<FriendNewBean> arrayList;
    private OnItemClickListener onItemClickListener;

    public FriendNewListAdapter(ArrayList<FriendNewBean> arrayList) {
        this.arrayList = arrayList;
        this.onItemClickListener = null;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        FriendNewBean bean = arrayList.get(position);
        // Both status views start hidden so a recycled row never keeps the one it showed for its
        // previous request; the branches below make exactly one visible again.
        holder.stateTextView.setVisibility(View.GONE);
        holder.agreeTextView.setVisibility(View.GONE);
        // The messaging user is looked up by the member's mobile number. The avatar appears only
        // after both nested lookups return, and only while the row still shows this request; a
        // recycled row drops the earlier request's avatar.
        holder.avatarImageView.setImageDrawable(null);
        // The tag holds the bean this row is bound to now. The avatar callback compares it with !=
        // so only that same object matches, not an equal copy.
        holder.avatarImageView.setTag(bean);
        JMessageClient.getUserInfo(bean.getMemberData().getMemberMobile(), new GetUserInfoCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage, UserInfo userInfo) {
                // The lookup yields no user when it fails
                if (userInfo == null) {
                    return;
                }
                userInfo.getAvatarBitmap(new GetAvatarBitmapCallback() {
                    @Override
                    public void gotResult(int i, String s, Bitmap bitmap) {
                        if (holder.avatarImageView.getTag() != bean) {
                            return;
                        }
                        ImageHelp.get().displayCircle(bitmap, holder.avatarImageView);
                    }
                });
            }
        });
        holder.nicknameTextView.setText(bean.getMemberData().getMemberNickname());
        // setText clears any text left from an earlier bind, and append then adds the source name
        // after the fixed label.
        holder.infoTextView.setText("来源：");
        holder.infoTextView.append(bean.getFromName());
        // If the request's mobile equals the current member's, only the state name shows.
        // Otherwise a friend state of "1" shows the agree button, and any other state shows the
        // state name. For example, another member's request with state "1" shows agree and no
        // label.
        if (bean.getMemberMobile().equals(BaseApp.get().getMemberBean().getMemberMobile())) {
            holder.stateTextView.setVisibility(View.VISIBLE);
            holder.stateTextView.setText(bean.getStateName());
        } else {
            if (bean.getFriendState().equals("1")) {
                holder.agreeTextView.setVisibility(View.VISIBLE);
            } else {
                holder.stateTextView.setVisibility(View.VISIBLE);
                holder.stateTextView.setText(bean.getStateName());
            }
        }
        // This listener is set on every bind even while the button is hidden; a GONE view receives
        // no taps.
        holder.agreeTextView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onClickAgree(position, bean);
            }
        });
        holder.mainRelativeLayout.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onClick(position, bean);
            }
        });
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_friend_new, parent, false);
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
     * onClick reports a tap on the whole row; onClickAgree reports a tap on the agree button. Both
     * carry the bound position and bean.
     */
    public interface OnItemClickListener {
        void onClick(int position, FriendNewBean bean);

        void onClickAgree(int position, FriendNewBean bean);
    }

    class ViewHolder extends RecyclerViewHolder {

        @ViewInject(R.id.avatarImageView)
        private AppCompatImageView avatarImageView;

        @ViewInject(R.id.nicknameTextView)
        private AppCompatTextView nicknameTextView;

        @ViewInject(R.id.infoTextView)
        private AppCompatTextView infoTextView;

        @ViewInject(R.id.mainRelativeLayout)
        private RelativeLayout mainRelativeLayout;

        @ViewInject(R.id.agreeTextView)
        private AppCompatTextView agreeTextView;

        @ViewInject(R.id.stateTextView)
        private AppCompatTextView stateTextView;

        private ViewHolder(View view) {
            super(view);
        }

    }

}
