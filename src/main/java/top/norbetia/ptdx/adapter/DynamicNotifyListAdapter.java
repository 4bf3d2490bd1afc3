/*
 * Binds each DynamicNotifyBean into an item_list_dynamic_notify row that shows who acted, what
 * they did, when, and the text of the post it concerns. The avatar is fetched asynchronously and
 * drawn only if the row still shows the same member. The name follows the own-nickname-or-remark
 * rule, and notify types "2" and "3" get a fixed label before the notify text. A tap on the row is
 * passed, with its position and bean, to an optional OnItemClickListener.
 */
package top.norbetia.ptdx.adapter;

import android.annotation.SuppressLint;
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
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.RecyclerViewHolder;
import top.norbetia.ptdx.bean.DynamicNotifyBean;
import top.norbetia.ptdx.help.ImageHelp;

@SuppressWarnings({"FieldCanBeLocal"})
public class DynamicNotifyListAdapter extends RecyclerView.Adapter<DynamicNotifyListAdapter.ViewHolder> {

    // The caller's list is kept by reference, and its size is the item count.
    private final ArrayList<DynamicNotifyBean> arrayList;
    // Null until set; a row tap does nothing until then.
    private OnItemClickListener onItemClickListener;

    public DynamicNotifyListAdapter(ArrayList<DynamicNotifyBean> arrayList) {
        this.arrayList = arrayList;
        this.onItemClickListener = null;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        final DynamicNotifyBean bean = arrayList.get(position);
        // The avatar loads asynchronously by mobile number. The reused view is cleared and tagged
        // with that number, and the avatar is drawn only while this holder still shows it.
        final String mobile = bean.getMemberData().getMemberMobile();
        holder.avatarImageView.setImageDrawable(null);
        holder.avatarImageView.setTag(mobile);
        JMessageClient.getUserInfo(mobile, new GetUserInfoCallback() {
            @Override
            public void gotResult(int i, String s, UserInfo userInfo) {
                // The lookup yields no user when it fails
                if (userInfo == null) {
                    return;
                }
                userInfo.getAvatarBitmap(new GetAvatarBitmapCallback() {
                    @Override
                    public void gotResult(int i, String s, Bitmap bitmap) {
                        if (mobile.equals(holder.avatarImageView.getTag())) {
                            ImageHelp.get().displayCircle(bitmap, holder.avatarImageView);
                        }
                    }
                });
            }
        });
        // The signed-in member sees their own nickname; others show their stored remark, or their
        // nickname when the remark is empty.
        if (bean.getMemberData().getMemberMobile().equals(BaseApp.get().getMemberBean().getMemberMobile())) {
            holder.nicknameTextView.setText(bean.getMemberData().getMemberNickname());
        } else {
            String remark = BaseApp.get().getMobileRemark(bean.getMemberData().getMemberMobile());
            if (TextUtils.isEmpty(remark)) {
                remark = bean.getMemberData().getMemberNickname();
            }
            holder.nicknameTextView.setText(remark);
        }
        // Every type first shows the raw notify content. Types "2" and "3" then replace it with a
        // fixed label followed by the same content, and any other type keeps the raw text.
        holder.contentTextView.setText(bean.getNotifyContent());
        if (bean.getNotifyType().equals("2")) {
            holder.contentTextView.setText("评论了动态：");
            holder.contentTextView.append(bean.getNotifyContent());
        }
        if (bean.getNotifyType().equals("3")) {
            holder.contentTextView.setText("转发了动态：");
            holder.contentTextView.append(bean.getNotifyContent());
        }
        holder.timeTextView.setText(bean.getAddTimeHandler());
        // Post text containing "forward" keeps only what follows the last pipe, with a fixed label
        // in front: "forward|x|Hi" becomes the label plus "Hi". If the text has no pipe,
        // lastIndexOf returns -1 and the whole text is kept.
        String dynamicContent = bean.getDynamicData().getDynamicContent();
        if (dynamicContent.contains("forward")) {
            dynamicContent = dynamicContent.substring(dynamicContent.lastIndexOf("|") + 1);
            dynamicContent = "转发：" + dynamicContent;
        }

        holder.dynamicTextView.setText(dynamicContent);
        holder.mainRelativeLayout.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onClick(position, bean);
            }
        });

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_list_dynamic_notify, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    public void setOnItemClickListener(OnItemClickListener item) {
        onItemClickListener = item;
    }

    public interface OnItemClickListener {
        void onClick(int position, DynamicNotifyBean bean);
    }

    // Holds the row's views, each annotated with its id in item_list_dynamic_notify.
    public class ViewHolder extends RecyclerViewHolder {

        @ViewInject(R.id.mainRelativeLayout)
        private RelativeLayout mainRelativeLayout;
        @ViewInject(R.id.avatarImageView)
        private AppCompatImageView avatarImageView;
        @ViewInject(R.id.nicknameTextView)
        private AppCompatTextView nicknameTextView;
        @ViewInject(R.id.contentTextView)
        private AppCompatTextView contentTextView;
        @ViewInject(R.id.timeTextView)
        private AppCompatTextView timeTextView;
        @ViewInject(R.id.dynamicTextView)
        private AppCompatTextView dynamicTextView;

        private ViewHolder(View view) {
            super(view);
        }

    }

}
