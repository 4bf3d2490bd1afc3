/*
 * Binds conversation entries to RecyclerView rows with an avatar, name, last message, shortened
 * time, unread tip and pinned background. Avatars load asynchronously from the JMessage UserInfo
 * or GroupInfo held by each entry. The avatar view's tag holds the bound entry so callbacks that
 * arrive after a rebind are dropped. Read and pin state is not stored in the entry but read from
 * SharedHelp under keys built from the entry's sign, so whatever writes those keys decides how a
 * row looks on its next bind. Taps, voice-icon taps and long presses all go to one optional
 * listener.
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

import cn.jpush.im.android.api.callback.GetAvatarBitmapCallback;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.UserInfo;

import java.util.ArrayList;

import org.xutils.view.annotation.ViewInject;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.RecyclerViewHolder;
import top.norbetia.ptdx.bean.MessageListBean;
import top.norbetia.ptdx.help.ImageHelp;
import top.norbetia.ptdx.help.SharedHelp;

public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.ViewHolder> {

    private final ArrayList<MessageListBean> arrayList;
    private OnItemClickListener onItemClickListener;

    public MessageListAdapter(ArrayList<MessageListBean> arrayList) {
        this.arrayList = arrayList;
        onItemClickListener = null;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        final MessageListBean bean = arrayList.get(position);
        // Info is expected to be either a UserInfo or a GroupInfo. Anything that is not a UserInfo
        // is cast to GroupInfo. A recycled holder drops the earlier avatar, and a late one is drawn
        // only while the holder still shows this conversation.
        holder.avatarImageView.setImageDrawable(null);
        // The tag is the bean object itself and the callbacks compare it by reference. If an entry
        // is replaced by a different object, even one for the same conversation, the earlier
        // request no longer draws.
        holder.avatarImageView.setTag(bean);
        if (bean.getInfo() instanceof UserInfo) {
            ((UserInfo) bean.getInfo()).getAvatarBitmap(new GetAvatarBitmapCallback() {
                @Override
                public void gotResult(int i, String s, Bitmap bitmap) {
                    if (holder.avatarImageView.getTag() != bean) {
                        return;
                    }
                    ImageHelp.get().displayCircle(bitmap, holder.avatarImageView);
                    // Padding is reset to zero because a reused holder may still carry the inset
                    // applied for a group avatar.
                    holder.avatarImageView.setPadding(0, 0, 0, 0);
                }
            });
        } else {
            ((GroupInfo) bean.getInfo()).getAvatarBitmap(new GetAvatarBitmapCallback() {
                @Override
                public void gotResult(int i, String s, Bitmap bitmap) {
                    if (holder.avatarImageView.getTag() != bean) {
                        return;
                    }
                    // Group avatars get a 2 dp inset on every side, converted to pixels through
                    // BaseApp and applied after the bitmap is drawn.
                    int size = BaseApp.get().dip2Px(2);
                    ImageHelp.get().displayCircle(bitmap, holder.avatarImageView);
                    holder.avatarImageView.setPadding(size, size, size, size);
                }
            });
        }
        // When the time contains "-", everything up to and including the first "-" is dropped, so
        // "a-b-c" shows as "b-c". A time without "-" is shown unchanged.
        String date = bean.getTime();
        if (date.contains("-")) {
            date = date.substring(date.indexOf("-") + 1);
        }
        holder.timeTextView.setText(date);
        holder.nicknameTextView.setText(bean.getName());
        holder.contentTextView.setText(bean.getMessage());
        // The unread tip shows only when the stored read flag for this sign is "2"; any other
        // stored value hides it. Both branches run so a reused row is always reset.
        if (SharedHelp.get().getString("shared_message_list_read_" + bean.getSign()).equals("2")) {
            holder.tipsTextView.setVisibility(View.VISIBLE);
        } else {
            holder.tipsTextView.setVisibility(View.GONE);
        }
        // A stored pin flag of "1" selects the pinned background; any other value selects the
        // white one, again resetting reused rows.
        if (SharedHelp.get().getString("shared_message_list_top_" + bean.getSign()).equals("1")) {
            holder.mainRelativeLayout.setBackgroundResource(R.drawable.selector_color_top);
        } else {
            holder.mainRelativeLayout.setBackgroundResource(R.drawable.selector_color_white);
        }
        holder.voiceImageView.setOnClickListener(view -> {
            if (onItemClickListener != null) {
                onItemClickListener.onClickVoice(position, bean);
            }
        });
        holder.mainRelativeLayout.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onClick(position, bean);
            }
        });
        // Returning true consumes the long press whether or not a listener is set, so the row's
        // ordinary click does not also fire afterwards.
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
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_message, parent, false);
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
     * One listener receives all three gestures, and each method gets the position and bean
     * captured at bind time.
     */
    public interface OnItemClickListener {

        void onClick(int position, MessageListBean messageListBean);

        void onClickVoice(int position, MessageListBean messageListBean);

        void onLongClick(int position, MessageListBean messageListBean);

    }

    /**
     * Fields are mapped by their ViewInject annotations to view ids in item_list_message.
     */
    class ViewHolder extends RecyclerViewHolder {

        @ViewInject(R.id.avatarImageView)
        private AppCompatImageView avatarImageView;
        @ViewInject(R.id.contentTextView)
        private AppCompatTextView contentTextView;
        @ViewInject(R.id.mainRelativeLayout)
        private RelativeLayout mainRelativeLayout;
        @ViewInject(R.id.nicknameTextView)
        private AppCompatTextView nicknameTextView;
        @ViewInject(R.id.timeTextView)
        private AppCompatTextView timeTextView;
        @ViewInject(R.id.tipsTextView)
        private AppCompatTextView tipsTextView;
        @ViewInject(R.id.voiceImageView)
        private AppCompatImageView voiceImageView;

        private ViewHolder(View view) {
            super(view);
        }

    }

}
