/*
 * Binds nearby members to RecyclerView rows showing a gender-tinted nickname, a distance, a
 * signature and a round avatar. The text fields are set at once. The avatar is fetched in two
 * asynchronous JMessage steps: first the user info for the member's mobile number, then that
 * user's avatar bitmap. Because holders are reused, the avatar view's tag carries the mobile
 * number bound last, and the final callback checks it before drawing. Row taps go to an optional
 * listener set through setOnItemClickListener.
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
import top.norbetia.ptdx.bean.MemberNearbyBean;
import top.norbetia.ptdx.help.ImageHelp;

public class MemberNearbyListAdapter extends RecyclerView.Adapter<MemberNearbyListAdapter.ViewHolder> {

    /**
     * Held by reference; getItemCount and onBindViewHolder read it directly, so changes by the
     * caller appear only after the adapter is notified.
     */
    private final ArrayList<MemberNearbyBean> arrayList;
    private OnItemClickListener onItemClickListener;

    public MemberNearbyListAdapter(ArrayList<MemberNearbyBean> arrayList) {
        this.arrayList = arrayList;
        onItemClickListener = null;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        final MemberNearbyBean bean = arrayList.get(position);
        // The member's mobile number is used as the JMessage user name. Both lookups complete
        // asynchronously, after this method returns, so the reused view is cleared and tagged with
        // that number, and the avatar is drawn only while this holder still shows that member.
        holder.avatarImageView.setImageDrawable(null);
        holder.avatarImageView.setTag(bean.getMemberMobile());
        JMessageClient.getUserInfo(bean.getMemberMobile(), new GetUserInfoCallback() {
            @Override
            public void gotResult(int i, String s, UserInfo userInfo) {
                // The lookup yields no user when it fails
                if (userInfo == null) {
                    return;
                }
                userInfo.getAvatarBitmap(new GetAvatarBitmapCallback() {
                    @Override
                    public void gotResult(int i, String s, Bitmap bitmap) {
                        // The check uses string equality, not identity. A holder rebound to the
                        // same member, even with a new bean object, therefore still accepts the
                        // reply, while a holder now showing someone else ignores it.
                        if (bean.getMemberMobile().equals(holder.avatarImageView.getTag())) {
                            ImageHelp.get().displayCircle(bitmap, holder.avatarImageView);
                        }
                    }
                });
            }
        });
        holder.nicknameTextView.setText(bean.getMemberNickname());
        holder.distanceTextView.setText(bean.getDistance());
        holder.signTextView.setText(bean.getMemberSign());
        // Gender "1" selects the boy color and any other value the girl color. Both branches set a
        // color so a reused row never keeps the previous member's tint.
        if (bean.getMemberGender().equals("1")) {
            holder.nicknameTextView.setTextColor(BaseApp.get().getColors(R.color.boy));
        } else {
            holder.nicknameTextView.setTextColor(BaseApp.get().getColors(R.color.girl));
        }
        // Replaces the listener from any earlier bind of this holder; the position and bean passed
        // on are the ones captured in this bind.
        holder.mainRelativeLayout.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onClick(position, bean);
            }
        });
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_member_nearby, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Receives row taps with the position and member captured at bind time.
     */
    public interface OnItemClickListener {

        void onClick(int position, MemberNearbyBean memberNearbyBean);

    }

    /**
     * Fields are mapped by their ViewInject annotations to view ids in item_list_member_nearby.
     */
    class ViewHolder extends RecyclerViewHolder {

        @ViewInject(R.id.avatarImageView)
        private AppCompatImageView avatarImageView;
        @ViewInject(R.id.distanceTextView)
        private AppCompatTextView distanceTextView;
        @ViewInject(R.id.mainRelativeLayout)
        private RelativeLayout mainRelativeLayout;
        @ViewInject(R.id.nicknameTextView)
        private AppCompatTextView nicknameTextView;
        @ViewInject(R.id.signTextView)
        private AppCompatTextView signTextView;

        private ViewHolder(View view) {
            super(view);
        }

    }

}
