/*
 * Binds a list of instant-messaging Message objects to chat rows in a RecyclerView, where every
 * row holds both an incoming ("friend") and an outgoing ("mine") layout. onBindViewHolder first
 * hides every optional view. It then picks a side by comparing the sender's user name with the
 * logged-in member's mobile number, and shows only the views for the message's content type,
 * starting SDK downloads for media. Asynchronous avatar and image results on the friend side, and
 * image results on the mine side, are painted only if the row's tag still holds the same message.
 * One countdown field, shared by all rows, drives the voice icon animation. Clicks and long
 * presses go to an optional listener, and deleteMessage removes a message by id.
 */
package top.norbetia.ptdx.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import androidx.annotation.NonNull;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.callback.GetAvatarBitmapCallback;
import cn.jpush.im.android.api.content.EventNotificationContent;
import cn.jpush.im.android.api.content.FileContent;
import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.content.LocationContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.content.VideoContent;
import cn.jpush.im.android.api.content.VoiceContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;

import java.io.File;
import java.util.List;

import org.xutils.view.annotation.ViewInject;

import top.norbetia.ptdx.base.CountDown;
import top.norbetia.ptdx.help.ImageHelp;
import top.norbetia.ptdx.util.TimeUtil;
import top.norbetia.ptdx.R;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.RecyclerViewHolder;

/**
 * Uses a single view type: every row inflates the same layout holding both sides, and binding
 * decides which side and which content view are visible.
 */
public class ChatGroupListAdapter extends RecyclerView.Adapter<ChatGroupListAdapter.ViewHolder> {

    /**
     * Animation of the voice clip last tapped; null until the first voice icon is tapped. One
     * field serves all rows, so a new tap first finishes and cancels the previous animation.
     */
    private CountDown voiceCountDown;
    /**
     * Held by reference, not copied: deleteMessage removes from the caller's own list, and
     * getItemCount always reads its current size.
     */
    private final List<Message> arrayList;
    /**
     * Optional; each click handler checks it for null, so rows bind and respond without one.
     */
    private OnItemClickListener onItemClickListener;

    public ChatGroupListAdapter(List<Message> arrayList) {
        this.arrayList = arrayList;
        onItemClickListener = null;
        voiceCountDown = null;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Message msgEntity = arrayList.get(position);
        // The row is tagged with its message, so that a late callback of a recycled row paints
        // nothing over the message the row shows now.
        holder.itemView.setTag(msgEntity);

        // A recycled row may still show the views of the message it held before, so every optional
        // view is hidden here and each branch below turns on only what its message needs. Avatars
        // are set INVISIBLE rather than GONE, which keeps their space in the layout.
        holder.timeTextView.setVisibility(View.GONE);
        holder.friendImageView.setVisibility(View.INVISIBLE);
        holder.friendTextView.setVisibility(View.GONE);
        holder.friendRelativeLayout.setVisibility(View.GONE);
        holder.friendContentTextView.setVisibility(View.GONE);
        holder.friendContentImageView.setVisibility(View.GONE);
        holder.friendVoiceImageView.setVisibility(View.GONE);
        holder.friendVoiceTextView.setVisibility(View.GONE);
        holder.friendVideoRelativeLayout.setVisibility(View.GONE);
        holder.friendFileRelativeLayout.setVisibility(View.GONE);
        holder.friendAddressRelativeLayout.setVisibility(View.GONE);

        holder.mineImageView.setVisibility(View.INVISIBLE);
        holder.mineRelativeLayout.setVisibility(View.GONE);
        holder.mineContentTextView.setVisibility(View.GONE);
        holder.mineContentImageView.setVisibility(View.GONE);
        holder.mineVoiceImageView.setVisibility(View.GONE);
        holder.mineVoiceTextView.setVisibility(View.GONE);
        holder.mineVideoRelativeLayout.setVisibility(View.GONE);
        holder.mineFileRelativeLayout.setVisibility(View.GONE);
        holder.mineAddressRelativeLayout.setVisibility(View.GONE);
        holder.mineProgressBar.setVisibility(View.GONE);

        // Sender of the message; its user name decides below whether the row is drawn on the
        // friend or the mine side.
        UserInfo userInfo = msgEntity.getFromUser();

        // Show a timestamp on every tenth message
        if (position % 10 == 0) {
            // Positions 0, 10, 20 and so on get a time header; it depends on list position only,
            // not on the time between messages.
            holder.timeTextView.setVisibility(View.VISIBLE);
            holder.timeTextView.setText(TimeUtil.format(msgEntity.getCreateTime()));
        }

        // A system event reuses the time header for its text and removes both avatars with GONE;
        // neither bubble is made visible, so the row shows only that line.
        if (msgEntity.getContentType() == ContentType.eventNotification) {
            holder.timeTextView.setVisibility(View.VISIBLE);
            holder.timeTextView.setText(((EventNotificationContent) msgEntity.getContent()).getEventText());
            holder.friendImageView.setVisibility(View.GONE);
            holder.mineImageView.setVisibility(View.GONE);
        } else if (!userInfo.getUserName().equals(BaseApp.get().getMemberBean().getMemberMobile())) {
            holder.friendImageView.setVisibility(View.VISIBLE);
            holder.friendTextView.setVisibility(View.VISIBLE);
            holder.friendRelativeLayout.setVisibility(View.VISIBLE);
            holder.friendRelativeLayout.setVisibility(View.VISIBLE);
            // The avatar arrives through a callback, so the tag check decides whether this row
            // still shows this message when it lands.
            userInfo.getAvatarBitmap(new GetAvatarBitmapCallback() {
                @Override
                public void gotResult(int i, String s, Bitmap bitmap) {
                    if (holder.itemView.getTag() == msgEntity) {
                        holder.friendImageView.setImageBitmap(bitmap);
                    }
                }
            });
            // A saved remark for the sender's user name takes precedence; with a null or empty
            // remark the SDK nickname is shown instead.
            String remark = BaseApp.get().getMobileRemark(userInfo.getUserName());
            String nikName = TextUtils.isEmpty(remark) ? userInfo.getNickname() : remark;
            holder.friendTextView.setText(nikName);
            switch (msgEntity.getContentType()) {
                case voice:
                    holder.friendVoiceImageView.setVisibility(View.VISIBLE);
                    holder.friendVoiceTextView.setVisibility(View.VISIBLE);
                    VoiceContent voiceContent = (VoiceContent) msgEntity.getContent();
                    // A null callback starts the download of the clip without waiting for it or
                    // reacting to its result.
                    voiceContent.downloadVoiceFile(msgEntity, null);
                    // The resting icon is the third animation frame tinted with the accent colour;
                    // the click handler below cycles frames 1 to 3 and puts this frame back when
                    // the animation finishes.
                    Drawable voiceImage = BaseApp.get().getDrawable(R.mipmap.ic_voice_anim_friend_3);
                    holder.friendVoiceImageView.setImageDrawable(BaseApp.get().getDrawable(voiceImage, BaseApp.get().getColors(R.color.accent)));
                    // The duration is followed by a space and a double quote mark, so 5 shows as 5
                    // and a quote mark.
                    String voiceFormat = voiceContent.getDuration() + " \"";
                    holder.friendVoiceTextView.setText(voiceFormat);
                    break;
                case text:
                    holder.friendContentTextView.setVisibility(View.VISIBLE);
                    TextContent textContent = (TextContent) msgEntity.getContent();
                    holder.friendContentTextView.setText(textContent.getText());
                    break;
                case image:
                    holder.friendContentImageView.setVisibility(View.VISIBLE);
                    ImageContent imgContent = (ImageContent) msgEntity.getContent();
                    imgContent.downloadOriginImage(msgEntity, new DownloadCompletionCallback() {
                        @Override
                        public void onComplete(int i, String s, File file) {
                            // A failed download has no file, and a recycled row shows another
                            // message: either way nothing is painted.
                            if (i != 0 || holder.itemView.getTag() != msgEntity) {
                                return;
                            }
                            ImageHelp.get().display(file.getPath(), holder.friendContentImageView);
                        }
                    });
                    break;
                case video:
                    holder.friendVideoRelativeLayout.setVisibility(View.VISIBLE);
                    VideoContent videoContent = (VideoContent) msgEntity.getContent();
                    // The full video download is started without a callback, while the thumbnail
                    // download below paints the preview once it completes.
                    videoContent.downloadVideoFile(msgEntity, null);
                    videoContent.downloadThumbImage(msgEntity, new DownloadCompletionCallback() {
                        @Override
                        public void onComplete(int i, String s, File file) {
                            if (i != 0 || holder.itemView.getTag() != msgEntity) {
                                return;
                            }
                            ImageHelp.get().display(file.getPath(), holder.friendVideoImageView);
                        }
                    });
                    // One-digit durations get a zero after the fixed 00: prefix, so 7 gives 00:07
                    // and 42 gives 00:42. The replace drops any minus sign: -3 builds 00:0-3,
                    // which becomes 00:03.
                    String videoFormat = videoContent.getDuration() >= 10 ? "00:" + videoContent.getDuration() : "00:0" + videoContent.getDuration();
                    holder.friendVideoTextView.setText(videoFormat.replace("-", ""));
                    break;
                case file:
                    holder.friendFileRelativeLayout.setVisibility(View.VISIBLE);
                    FileContent fileContent = (FileContent) msgEntity.getContent();
                    // Starts the file download without a callback; the row shows only the file
                    // name and a size that the platform formatter turns into readable units.
                    fileContent.downloadFile(msgEntity, null);
                    holder.friendFileTextView.setText(fileContent.getFileName());
                    holder.friendFileSizeTextView.setText(Formatter.formatFileSize(BaseApp.get(), fileContent.getFileSize()));
                    break;
                case location:
                    // The address holds "name|address"
                    holder.friendAddressRelativeLayout.setVisibility(View.VISIBLE);
                    LocationContent locationContent = (LocationContent) msgEntity.getContent();
                    // A null address becomes empty text. Text before the first bar is the place
                    // name and the rest is the address, so Park|North Road gives Park and North
                    // Road; with no bar the whole text is the name and the address line is left
                    // empty.
                    String friendAddress = locationContent.getAddress() == null ? "" : locationContent.getAddress();
                    int friendSplit = friendAddress.indexOf("|");
                    holder.friendAddressNameTextView.setText(friendSplit >= 0 ? friendAddress.substring(0, friendSplit) : friendAddress);
                    holder.friendAddressAddressTextView.setText(friendSplit >= 0 ? friendAddress.substring(friendSplit + 1) : "");
                    break;
            }
        } else {
            // Own messages show the avatar and bubble; unlike the friend side, no name label is
            // set, and the avatar callback paints without a tag check.
            holder.mineImageView.setVisibility(View.VISIBLE);
            userInfo.getAvatarBitmap(new GetAvatarBitmapCallback() {
                @Override
                public void gotResult(int i, String s, Bitmap bitmap) {
                    holder.mineImageView.setImageBitmap(bitmap);
                }
            });
            holder.mineRelativeLayout.setVisibility(View.VISIBLE);
            // The spinner appears only while the SDK reports the message as still sending; the
            // reset at the top hides it for any other status.
            if (msgEntity.getStatus() == MessageStatus.send_going) {
                holder.mineProgressBar.setVisibility(View.VISIBLE);
            }
            switch (msgEntity.getContentType()) {
                case voice:
                    holder.mineVoiceImageView.setVisibility(View.VISIBLE);
                    holder.mineVoiceTextView.setVisibility(View.VISIBLE);
                    VoiceContent voiceContent = (VoiceContent) msgEntity.getContent();
                    voiceContent.downloadVoiceFile(msgEntity, null);
                    // Own voice icons use untinted mine frames, so frame 3 is set by resource id
                    // instead of through the tint helper.
                    holder.mineVoiceImageView.setImageResource(R.mipmap.ic_voice_anim_mine_3);
                    String voiceFormat = voiceContent.getDuration() + " \"";
                    holder.mineVoiceTextView.setText(voiceFormat);
                    break;
                case text:
                    holder.mineContentTextView.setVisibility(View.VISIBLE);
                    TextContent textContent = (TextContent) msgEntity.getContent();
                    holder.mineContentTextView.setText(textContent.getText());
                    break;
                case file:
                    holder.mineFileRelativeLayout.setVisibility(View.VISIBLE);
                    FileContent fileContent = (FileContent) msgEntity.getContent();
                    fileContent.downloadFile(msgEntity, null);
                    holder.mineFileTextView.setText(fileContent.getFileName());
                    holder.mineFileSizeTextView.setText(Formatter.formatFileSize(BaseApp.get(), fileContent.getFileSize()));
                    break;
                case video:
                    holder.mineVideoRelativeLayout.setVisibility(View.VISIBLE);
                    VideoContent videoContent = (VideoContent) msgEntity.getContent();
                    videoContent.downloadVideoFile(msgEntity, null);
                    // Own videos paint the thumbnail straight from its local path, with no
                    // thumbnail download or callback.
                    ImageHelp.get().display(videoContent.getThumbLocalPath(), holder.mineVideoImageView);
                    String videoFormat = videoContent.getDuration() >= 10 ? "00:" + videoContent.getDuration() : "00:0" + videoContent.getDuration();
                    holder.mineVideoTextView.setText(videoFormat.replace("-", ""));
                    break;
                case image:
                    holder.mineContentImageView.setVisibility(View.VISIBLE);
                    ImageContent imageContent = (ImageContent) msgEntity.getContent();
                    imageContent.downloadOriginImage(msgEntity, new DownloadCompletionCallback() {
                        @Override
                        public void onComplete(int i, String s, File file) {
                            if (i != 0 || holder.itemView.getTag() != msgEntity) {
                                return;
                            }
                            ImageHelp.get().display(file.getPath(), holder.mineContentImageView);
                        }
                    });
                    break;
                case location:
                    holder.mineAddressRelativeLayout.setVisibility(View.VISIBLE);
                    LocationContent locationContent = (LocationContent) msgEntity.getContent();
                    String mineAddress = locationContent.getAddress() == null ? "" : locationContent.getAddress();
                    // Same name|address split as on the friend side, written into the mine views.
                    int mineSplit = mineAddress.indexOf("|");
                    holder.mineAddressNameTextView.setText(mineSplit >= 0 ? mineAddress.substring(0, mineSplit) : mineAddress);
                    holder.mineAddressAddressTextView.setText(mineSplit >= 0 ? mineAddress.substring(mineSplit + 1) : "");
                    break;
            }
        }

        // Listeners are set again on every bind, replacing those of the message the row held
        // before; each lambda captures this message and this position.
        holder.friendVoiceImageView.setOnClickListener(view -> {
            // onFinish is called by hand before cancel so the icon of the previous clip is put
            // back to its resting frame.
            if (voiceCountDown != null) {
                voiceCountDown.onFinish();
                voiceCountDown.cancel();
            }
            final VoiceContent voiceContent = (VoiceContent) msgEntity.getContent();
            // The countdown gets the clip length in milliseconds, so a 4 second clip gives 4000,
            // and 250 as its second argument; its onTick steps the icon one frame per call.
            voiceCountDown = new CountDown(voiceContent.getDuration() * 1000, 250) {
                int count = 0;

                @Override
                public void onTick(long l) {
                    super.onTick(l);
                    // count % 3 + 1 cycles the frame names 1, 2, 3, 1 and so on; the drawable is
                    // looked up by name at run time and tinted with the accent colour like the
                    // resting icon.
                    int resId = BaseApp.get().getResources().getIdentifier("ic_voice_anim_friend_" + (count % 3 + 1), "mipmap", BaseApp.get().getPackageName());
                    Drawable voiceImage = BaseApp.get().getDrawable(resId);
                    holder.friendVoiceImageView.setImageDrawable(BaseApp.get().getDrawable(voiceImage, BaseApp.get().getColors(R.color.accent)));
                    count++;
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    Drawable voiceImage = BaseApp.get().getDrawable(R.mipmap.ic_voice_anim_friend_3);
                    holder.friendVoiceImageView.setImageDrawable(BaseApp.get().getDrawable(voiceImage, BaseApp.get().getColors(R.color.accent)));
                }
            };
            voiceCountDown.start();
            // The listener hears of the tap after the animation has started and receives the
            // position and message captured at bind time.
            if (onItemClickListener != null) {
                onItemClickListener.onClick(position, msgEntity);
            }
        });

        holder.mineVoiceImageView.setOnClickListener(view -> {

            if (voiceCountDown != null) {
                voiceCountDown.onFinish();
                voiceCountDown.cancel();
            }

            final VoiceContent voiceContent = (VoiceContent) msgEntity.getContent();
            // Same timing as the friend side, but the mine frames are set by resource id without
            // any tint.
            voiceCountDown = new CountDown(voiceContent.getDuration() * 1000, 250) {
                int count = 0;

                @Override
                public void onTick(long l) {
                    super.onTick(l);
                    // Builds ic_voice_anim_mine_1 to _3 in turn; count starts at 0 for each new
                    // countdown, so every tap begins at frame 1.
                    int resId = BaseApp.get().getResources().getIdentifier("ic_voice_anim_mine_" + (count % 3 + 1), "mipmap", BaseApp.get().getPackageName());
                    holder.mineVoiceImageView.setImageResource(resId);
                    count++;
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    holder.mineVoiceImageView.setImageResource(R.mipmap.ic_voice_anim_mine_3);
                }
            };
            voiceCountDown.start();
            if (onItemClickListener != null) {
                onItemClickListener.onClick(position, msgEntity);
            }
        });

        // Taps on the row body go to the listener with the position captured at bind time.
        holder.mainRelativeLayout.setOnClickListener(view -> {
            if (onItemClickListener != null) {
                onItemClickListener.onClick(position, msgEntity);
            }
        });

        holder.mainRelativeLayout.setOnLongClickListener(view -> {
            if (onItemClickListener != null) {
                onItemClickListener.onLongClick(position, msgEntity);
            }
            // Returning true marks the long press as handled even when no listener is set, so no
            // plain click follows it.
            return true;
        });

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself; the view
        // type argument is unused since all rows share one layout.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_list_chat_group, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // Reads the live list, so removals made through deleteMessage are reflected in the count.
        return arrayList.size();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * onClick is called for taps on the row body and on either voice icon; onLongClick only for
     * long presses on the row body.
     */
    public interface OnItemClickListener {
        void onClick(int position, Message bean);
        void onLongClick(int position, Message bean);
    }

    /**
     * Scans the list in order, removes only the first message whose id matches and notifies that
     * single position so the removal animates; an id not in the list changes nothing.
     */
    public void deleteMessage(int id) {
        for (int i = 0; i < arrayList.size(); i++) {
            if (arrayList.get(i).getId() == id) {
                arrayList.remove(i);
                notifyItemRemoved(i);
                return;
            }
        }
    }

    /**
     * Holds every view of both sides of a row; each field carries the id of its view in
     * item_list_chat_group.
     */
    class ViewHolder extends RecyclerViewHolder {

        /**
         * Shows either the periodic time header or the text of an event notification.
         */
        @ViewInject(R.id.timeTextView)
        private AppCompatTextView timeTextView;
        @ViewInject(R.id.friendImageView)
        private AppCompatImageView friendImageView;
        @ViewInject(R.id.friendContentImageView)
        private AppCompatImageView friendContentImageView;
        @ViewInject(R.id.friendVideoImageView)
        private AppCompatImageView friendVideoImageView;
        @ViewInject(R.id.friendVoiceImageView)
        AppCompatImageView friendVoiceImageView;
        @ViewInject(R.id.friendAddressAddressTextView)
        private AppCompatTextView friendAddressAddressTextView;
        @ViewInject(R.id.friendAddressNameTextView)
        private AppCompatTextView friendAddressNameTextView;
        @ViewInject(R.id.friendFileSizeTextView)
        private AppCompatTextView friendFileSizeTextView;
        @ViewInject(R.id.friendFileTextView)
        private AppCompatTextView friendFileTextView;
        @ViewInject(R.id.friendContentTextView)
        private AppCompatTextView friendContentTextView;
        @ViewInject(R.id.friendVideoTextView)
        private AppCompatTextView friendVideoTextView;
        @ViewInject(R.id.friendVoiceTextView)
        private AppCompatTextView friendVoiceTextView;
        @ViewInject(R.id.friendTextView)
        private AppCompatTextView friendTextView;
        @ViewInject(R.id.friendRelativeLayout)
        private RelativeLayout friendRelativeLayout;
        @ViewInject(R.id.mainRelativeLayout)
        private RelativeLayout mainRelativeLayout;
        @ViewInject(R.id.friendAddressRelativeLayout)
        private RelativeLayout friendAddressRelativeLayout;
        @ViewInject(R.id.friendFileRelativeLayout)
        private RelativeLayout friendFileRelativeLayout;
        @ViewInject(R.id.friendVideoRelativeLayout)
        private RelativeLayout friendVideoRelativeLayout;
        @ViewInject(R.id.mineContentImageView)
        private AppCompatImageView mineContentImageView;
        @ViewInject(R.id.mineVideoImageView)
        private AppCompatImageView mineVideoImageView;
        @ViewInject(R.id.mineVoiceImageView)
        AppCompatImageView mineVoiceImageView;
        @ViewInject(R.id.mineAddressAddressTextView)
        private AppCompatTextView mineAddressAddressTextView;
        @ViewInject(R.id.mineAddressNameTextView)
        private AppCompatTextView mineAddressNameTextView;
        @ViewInject(R.id.mineFileSizeTextView)
        private AppCompatTextView mineFileSizeTextView;
        @ViewInject(R.id.mineFileTextView)
        private AppCompatTextView mineFileTextView;
        @ViewInject(R.id.mineContentTextView)
        private AppCompatTextView mineContentTextView;
        @ViewInject(R.id.mineVideoTextView)
        private AppCompatTextView mineVideoTextView;
        @ViewInject(R.id.mineVoiceTextView)
        private AppCompatTextView mineVoiceTextView;
        /**
         * Own avatar; reset to INVISIBLE on each bind and shown only on the mine branch.
         */
        @ViewInject(R.id.mineImageView)
        private AppCompatImageView mineImageView;
        @ViewInject(R.id.mineRelativeLayout)
        private RelativeLayout mineRelativeLayout;
        @ViewInject(R.id.mineAddressRelativeLayout)
        private RelativeLayout mineAddressRelativeLayout;
        @ViewInject(R.id.mineFileRelativeLayout)
        private RelativeLayout mineFileRelativeLayout;
        @ViewInject(R.id.mineVideoRelativeLayout)
        private RelativeLayout mineVideoRelativeLayout;
        /**
         * Visible only for own messages whose status is still sending.
         */
        @ViewInject(R.id.mineProgressBar)
        private ContentLoadingProgressBar mineProgressBar;

        /**
         * Private, so rows are created only through onCreateViewHolder.
         */
        private ViewHolder(View itemView) {
            super(itemView);
        }

    }

}
