/*
 * RecyclerView adapter for a list of accounts, where a null AccountBean stands for an add row with
 * the add icon. For real entries it marks the row whose mobile equals the current member's. It
 * then asynchronously fetches the JMessage user info to fill in the nickname and a circular
 * avatar. Row taps go to an optional OnItemClickListener with the bound position and bean.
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
import top.norbetia.ptdx.bean.AccountBean;
import top.norbetia.ptdx.help.ImageHelp;

@SuppressWarnings("ALL")
public class AccountListAdapter extends RecyclerView.Adapter<AccountListAdapter.ViewHolder> {

    /**
     * Kept by reference, not copied, so a caller that changes this list must notify the adapter
     * for rows to update.
     */
    private final ArrayList<AccountBean> arrayList;
    /**
     * Stays null until setOnItemClickListener is called, and taps are ignored while it is null.
     */
    private OnItemClickListener onItemClickListener;

    public AccountListAdapter(ArrayList<AccountBean> arrayList) {
        this.arrayList = arrayList;
        this.onItemClickListener = null;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        final AccountBean bean = arrayList.get(position);

        // Reset first because RecyclerView reuses holders. Without this, a reused row could keep
        // the badge shown for another account.
        holder.tipsTextView.setVisibility(View.GONE);

        if (bean != null) {

            // getMemberBean() and its mobile must be non-null here, or this throws before the user
            // lookup starts.
            if (BaseApp.get().getMemberBean().getMemberMobile().equals(bean.getMobile())) {
                holder.tipsTextView.setVisibility(View.VISIBLE);
            }

            // The lookup is asynchronous, so the nickname and avatar are set when the callback
            // arrives, not during binding.
            JMessageClient.getUserInfo(bean.getMobile(), new GetUserInfoCallback() {
                @Override
                public void gotResult(int responseCode, String responseMessage, UserInfo userInfo) {
                    // A failed lookup (no user info) leaves the row as it is.
                    if (responseCode != 0) {
                        return;
                    }
                    holder.mainTextView.setText(userInfo.getNickname());
                    userInfo.getAvatarBitmap(new GetAvatarBitmapCallback() {
                        @Override
                        public void gotResult(int avatarCode, String avatarMessage, Bitmap bitmap) {
                            // avatarCode is not checked, so whatever bitmap the SDK hands back
                            // goes straight to displayCircle.
                            ImageHelp.get().displayCircle(bitmap, holder.mainImageView);
                        }
                    });
                }
            });
        } else {
            // The add row only sets text and icon. The badge was already hidden above.
            holder.mainTextView.setText("添加账号");
            holder.mainImageView.setImageResource(R.mipmap.ic_dynamic_add);
        }
        holder.mainRelativeLayout.setOnClickListener(view -> {
            if (onItemClickListener != null) {
                // bean is null for the add row, so listeners must handle a null bean. position is
                // the value captured when this row was bound.
                onItemClickListener.onClick(position, bean);
            }
        });
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_account, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    class ViewHolder extends RecyclerViewHolder {

        @ViewInject(R.id.mainImageView)
        private AppCompatImageView mainImageView;
        @ViewInject(R.id.tipsTextView)
        private AppCompatTextView tipsTextView;
        @ViewInject(R.id.mainTextView)
        private AppCompatTextView mainTextView;
        @ViewInject(R.id.mainRelativeLayout)
        private RelativeLayout mainRelativeLayout;

        private ViewHolder(View itemView) {
            super(itemView);
        }

    }

    /**
     * Row tap callback, which receives a null bean for the add row.
     */
    public interface OnItemClickListener {
        void onClick(int position, AccountBean bean);
    }

}
