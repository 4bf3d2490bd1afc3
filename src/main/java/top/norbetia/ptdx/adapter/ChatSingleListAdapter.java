/*
 * Binds a list of chat messages to rows that each hold two mirrored halves: one for messages from
 * the other party and one for the signed-in member's own. The half is chosen by comparing the
 * sender's user name with the member's mobile number. onBindViewHolder first hides every part of
 * the reused row, then shows only the side and content kind that fit the message, starting SDK
 * downloads where media is needed. One voiceCountDown field is shared by all rows, so starting
 * playback on any row first ends the animation running elsewhere. Clicks and long presses go out
 * through the single listener set by setOnItemClickListener, and deleteMessage removes a row by
 * message id.
 */
package top.norbetia.ptdx.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import androidx.annotation.NonNull;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.callback.GetAvatarBitmapCallback;
import cn.jpush.im.android.api.content.FileContent;
import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.content.LocationContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.content.VideoContent;
import cn.jpush.im.android.api.content.VoiceContent;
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

public class ChatSingleListAdapter extends RecyclerView.Adapter<ChatSingleListAdapter.ViewHolder> {

    /**
     * The constructor keeps the caller's list itself rather than a copy, so deleteMessage also
     * shrinks the caller's list.
     */
    private final List<Message> arrayList;
    private OnItemClickListener onItemClickListener;
    /**
     * The one voice animation running across all rows; it is null until the first voice bubble is
     * tapped.
     */
    private CountDown voiceCountDown;

    public ChatSingleListAdapter(List<Message> arrayList) {
        this.arrayList = arrayList;
        this.onItemClickListener = null;
        this.voiceCountDown = null;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {

        final Message message = arrayList.get(position);
        // The row is tagged with its message, so that a late callback of a recycled row paints
        // nothing over the message the row shows now.
        holder.itemView.setTag(message);
        // Holders are reused for other messages, so every optional part is reset here before the
        // branches below turn on only what this message needs. Avatars become INVISIBLE rather
        // than GONE, so they keep their space in the layout.
        holder.timeTextView.setVisibility(View.GONE);
        holder.friendImageView.setVisibility(View.INVISIBLE);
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

        // A timestamp header appears on every tenth row by adapter position (rows 0, 10, 20 and so
        // on), whatever time lies between the messages.
        if (position % 10 == 0) {
            holder.timeTextView.setVisibility(View.VISIBLE);
            holder.timeTextView.setText(TimeUtil.format(message.getCreateTime()));
        }

        // Messages whose sender user name differs from the member's mobile number are drawn on the
        // friend side; the member's own messages go to the mine side.
        if (!message.getFromUser().getUserName().equals(BaseApp.get().getMemberBean().getMemberMobile())) {

            // On the friend side the avatar comes from the message's target info, cast to
            // UserInfo, rather than from the sender.
            final UserInfo userInfo = (UserInfo) message.getTargetInfo();
            holder.friendImageView.setVisibility(View.VISIBLE);
            // The avatar bitmap arrives asynchronously through the SDK callback and is set on the
            // image view when it comes.
            userInfo.getAvatarBitmap(new GetAvatarBitmapCallback() {
                @Override
                public void gotResult(int i, String s, Bitmap bitmap) {
                    holder.friendImageView.setImageBitmap(bitmap);
                }
            });
            holder.friendRelativeLayout.setVisibility(View.VISIBLE);
            holder.friendRelativeLayout.setVisibility(View.VISIBLE);

            // The content type picks one part to show; a type with no case leaves only the empty
            // bubble visible.
            switch (message.getContentType()) {

                case text:
                    holder.friendContentTextView.setVisibility(View.VISIBLE);
                    TextContent textContent = (TextContent) message.getContent();
                    holder.friendContentTextView.setText(textContent.getText());
                    break;

                case image:
                    holder.friendContentImageView.setVisibility(View.VISIBLE);
                    ((ImageContent) message.getContent()).downloadOriginImage(message, new DownloadCompletionCallback() {
                        @Override
                        public void onComplete(int i, String s, File file) {
                            // A failed download has no file, and a recycled row shows another
                            // message: either way nothing is painted.
                            if (i != 0 || holder.itemView.getTag() != message)
                                return;
                            ImageHelp.get().display(file.getPath(), holder.friendContentImageView);
                        }
                    });
                    break;

                case voice:
                    holder.friendVoiceImageView.setVisibility(View.VISIBLE);
                    holder.friendVoiceTextView.setVisibility(View.VISIBLE);
                    VoiceContent voiceContent = (VoiceContent) message.getContent();
                    // The voice file download starts with no callback; the row itself needs only
                    // the duration, which is read from the content.
                    voiceContent.downloadVoiceFile(message, null);
                    // The idle look is frame 3 of the friend animation, tinted with the accent
                    // colour through BaseApp's two-argument getDrawable; onFinish restores this
                    // same frame.
                    Drawable drawable = BaseApp.get().getDrawable(R.mipmap.ic_voice_anim_friend_3);
                    holder.friendVoiceImageView.setImageDrawable(BaseApp.get().getDrawable(drawable, BaseApp.get().getColors(R.color.accent)));
                    // The duration is shown as a number followed by a quote mark, so a 5-second
                    // clip reads 5 ".
                    String duration = voiceContent.getDuration() + " \"";
                    holder.friendVoiceTextView.setText(duration);
                    break;

                case video:
                    holder.friendVideoRelativeLayout.setVisibility(View.VISIBLE);
                    VideoContent videoContent = (VideoContent) message.getContent();
                    // The video itself is requested with no callback, while the thumbnail download
                    // paints the preview only when it succeeds and the row still shows this
                    // message.
                    videoContent.downloadVideoFile(message, null);
                    videoContent.downloadThumbImage(message, new DownloadCompletionCallback() {
                        @Override
                        public void onComplete(int i, String s, File file) {
                            if (i != 0 || holder.itemView.getTag() != message)
                                return;
                            ImageHelp.get().display(file.getPath(), holder.friendVideoImageView);
                        }
                    });
                    // Seconds under ten are zero-padded, and any minus sign is stripped
                    // afterwards. For example, 7 gives "00:07", 42 gives "00:42", and -5 gives
                    // "00:0-5", which becomes "00:05".
                    String mDuration = (videoContent.getDuration() >= 10) ? ("00:" + videoContent.getDuration()) : ("00:0" + videoContent.getDuration());
                    holder.friendVideoTextView.setText(mDuration.replace("-", ""));
                    break;

                case file:
                    holder.friendFileRelativeLayout.setVisibility(View.VISIBLE);
                    FileContent fileContent = (FileContent) message.getContent();
                    // The file download starts without a callback. The name and size come from the
                    // content, and Formatter.formatFileSize turns the byte count into a short
                    // readable size.
                    fileContent.downloadFile(message, null);
                    holder.friendFileTextView.setText(fileContent.getFileName());
                    holder.friendFileSizeTextView.setText(Formatter.formatFileSize(BaseApp.get(), fileContent.getFileSize()));
                    break;

                case location:
                    holder.friendAddressRelativeLayout.setVisibility(View.VISIBLE);
                    LocationContent locationContent = (LocationContent) message.getContent();
                    // The address is read as "name|detail". The part before the first '|' is the
                    // name, and the rest is the detail. For example, "Park|North Gate" shows
                    // "Park" and "North Gate". Without a '|', the whole address fills both lines.
                    holder.friendAddressNameTextView.setText(locationContent.getAddress().contains("|") ? locationContent.getAddress().substring(0, locationContent.getAddress().indexOf("|")) : locationContent.getAddress());
                    holder.friendAddressAddressTextView.setText(locationContent.getAddress().substring(locationContent.getAddress().indexOf("|") + 1, locationContent.getAddress().length()));
                    break;

                default:
                    break;

            }

        } else {

            // On the mine side the avatar is the sender's own user info.
            final UserInfo userInfo = message.getFromUser();
            holder.mineImageView.setVisibility(View.VISIBLE);
            userInfo.getAvatarBitmap(new GetAvatarBitmapCallback() {
                @Override
                public void gotResult(int i, String s, Bitmap bitmap) {
                    holder.mineImageView.setImageBitmap(bitmap);
                }
            });
            holder.mineRelativeLayout.setVisibility(View.VISIBLE);
            // The progress bar shows only while the message is still being sent; the reset above
            // hides it for every other status.
            if (message.getStatus() == MessageStatus.send_going)
                holder.mineProgressBar.setVisibility(View.VISIBLE);

            // Same content cases as the friend side, filled into the mine views.
            switch (message.getContentType()) {

                case text:
                    holder.mineContentTextView.setVisibility(View.VISIBLE);
                    TextContent textContent = (TextContent) message.getContent();
                    holder.mineContentTextView.setText(textContent.getText());
                    break;

                case image:
                    holder.mineContentImageView.setVisibility(View.VISIBLE);
                    ((ImageContent) message.getContent()).downloadOriginImage(message, new DownloadCompletionCallback() {
                        @Override
                        public void onComplete(int i, String s, File file) {
                            if (i != 0 || holder.itemView.getTag() != message)
                                return;
                            ImageHelp.get().display(file.getPath(), holder.mineContentImageView);
                        }
                    });
                    break;

                case voice:
                    holder.mineVoiceImageView.setVisibility(View.VISIBLE);
                    holder.mineVoiceTextView.setVisibility(View.VISIBLE);
                    VoiceContent voiceContent = (VoiceContent) message.getContent();
                    voiceContent.downloadVoiceFile(message, null);
                    // Mine voice frames are plain image resources with no tint, unlike the friend
                    // side.
                    holder.mineVoiceImageView.setImageResource(R.mipmap.ic_voice_anim_mine_3);
                    String duration = voiceContent.getDuration() + " \"";
                    holder.mineVoiceTextView.setText(duration);
                    break;

                case video:
                    holder.mineVideoRelativeLayout.setVisibility(View.VISIBLE);
                    VideoContent videoContent = (VideoContent) message.getContent();
                    videoContent.downloadVideoFile(message, null);
                    // Unlike the friend side, the thumbnail is displayed straight from
                    // getThumbLocalPath, with no download.
                    ImageHelp.get().display(videoContent.getThumbLocalPath(), holder.mineVideoImageView);
                    String mDuration = (videoContent.getDuration() >= 10) ? ("00:" + videoContent.getDuration()) : ("00:0" + videoContent.getDuration());
                    holder.mineVideoTextView.setText(mDuration.replace("-", ""));
                    break;

                case file:
                    holder.mineFileRelativeLayout.setVisibility(View.VISIBLE);
                    FileContent fileContent = (FileContent) message.getContent();
                    fileContent.downloadFile(message, null);
                    holder.mineFileTextView.setText(fileContent.getFileName());
                    holder.mineFileSizeTextView.setText(Formatter.formatFileSize(BaseApp.get(), fileContent.getFileSize()));
                    break;

                case location:
                    holder.mineAddressRelativeLayout.setVisibility(View.VISIBLE);
                    LocationContent locationContent = (LocationContent) message.getContent();
                    holder.mineAddressNameTextView.setText(locationContent.getAddress().contains("|") ? locationContent.getAddress().substring(0, locationContent.getAddress().indexOf("|")) : locationContent.getAddress());
                    holder.mineAddressAddressTextView.setText(locationContent.getAddress().substring(locationContent.getAddress().indexOf("|") + 1, locationContent.getAddress().length()));
                    break;

                default:
                    break;

            }

        }

        // Listeners are set on every bind, replacing those of the message the holder showed
        // before. Tapping a voice bubble first ends any running animation: onFinish is called by
        // hand so the earlier row goes back to its idle frame, and cancel stops its further ticks.
        holder.friendVoiceImageView.setOnClickListener(v -> {
            if (voiceCountDown != null) {
                voiceCountDown.onFinish();
                voiceCountDown.cancel();
            }
            VoiceContent voiceContent = (VoiceContent) message.getContent();
            // The first argument is the clip length in milliseconds, so a 4-second clip gives
            // 4000, and each call to onTick advances the animation by one frame.
            voiceCountDown = new CountDown(voiceContent.getDuration() * 1000, 250) {

                int count = 0;

                @Override
                public void onTick(long millisUntilFinished) {
                    super.onTick(millisUntilFinished);
                    // Frame names cycle with count % 3 + 1, so successive ticks show frames 1, 2,
                    // 3, 1, 2, 3 and so on; each frame is looked up by resource name at run time
                    // and tinted like the idle frame.
                    int resId = BaseApp.get().getResources().getIdentifier("ic_voice_anim_friend_" + (count % 3 + 1), "mipmap", BaseApp.get().getPackageName());
                    Drawable drawable = BaseApp.get().getDrawable(resId);
                    holder.friendVoiceImageView.setImageDrawable(BaseApp.get().getDrawable(drawable, BaseApp.get().getColors(R.color.accent)));
                    count++;
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    // Finishing, whether by time or by a newer tap, puts back frame 3, the idle
                    // image set at bind time.
                    Drawable drawable = BaseApp.get().getDrawable(R.mipmap.ic_voice_anim_friend_3);
                    holder.friendVoiceImageView.setImageDrawable(BaseApp.get().getDrawable(drawable, BaseApp.get().getColors(R.color.accent)));
                }

            };
            voiceCountDown.start();
            // The listener is called after the animation starts, with the position and message
            // captured at bind time.
            if (onItemClickListener != null)
                onItemClickListener.onClick(position, message);
        });

        // Same flow for the member's own voice bubbles. It shares voiceCountDown with the friend
        // side, so only one bubble in the whole list animates at a time.
        holder.mineVoiceImageView.setOnClickListener(v -> {
            if (voiceCountDown != null) {
                voiceCountDown.onFinish();
                voiceCountDown.cancel();
            }
            VoiceContent voiceContent = (VoiceContent) message.getContent();
            voiceCountDown = new CountDown(voiceContent.getDuration() * 1000, 250) {

                int count = 0;

                @Override
                public void onTick(long millisUntilFinished) {
                    super.onTick(millisUntilFinished);
                    // Same three-frame cycle as the friend side, set as a plain resource without
                    // tint.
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
            if (onItemClickListener != null)
                onItemClickListener.onClick(position, message);
        });

        // A tap anywhere else on the row reports the same position and message to the listener, if
        // one is set.
        holder.mainRelativeLayout.setOnClickListener(v -> {
            if (onItemClickListener != null)
                onItemClickListener.onClick(position, message);
        });

        // Returning true consumes the long press, so no ordinary click fires after it.
        holder.mainRelativeLayout.setOnLongClickListener(v -> {
            if (onItemClickListener != null)
                onItemClickListener.onLongClick(position, message);
            return true;
        });

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // One layout serves every message kind; attachToRoot is false because the RecyclerView
        // attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_chat_single, parent, false);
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
     * Scans for the first message whose getId equals id, removes it and notifies that index so the
     * row animates out. Later duplicates are left in place, and with no match neither the list nor
     * the rows change.
     */
    public void deleteMessage(int id) {
        for (int index = 0; index < arrayList.size(); index++) {
            if (arrayList.get(index).getId() == id) {
                arrayList.remove(index);
                notifyItemRemoved(index);
                break;
            }
        }
    }

    /**
     * Receives taps on a row or voice bubble through onClick and long presses on a row through
     * onLongClick, each with the bound position and message.
     */
    public interface OnItemClickListener {
        void onClick(int position, Message message);

        void onLongClick(int position, Message message);
    }

    class ViewHolder extends RecyclerViewHolder {

        @ViewInject(R.id.timeTextView)
        private AppCompatTextView timeTextView;

        @ViewInject(R.id.mainRelativeLayout)
        private RelativeLayout mainRelativeLayout;

        @ViewInject(R.id.friendImageView)
        private AppCompatImageView friendImageView;

        @ViewInject(R.id.friendRelativeLayout)
        private RelativeLayout friendRelativeLayout;

        @ViewInject(R.id.friendContentTextView)
        private AppCompatTextView friendContentTextView;

        @ViewInject(R.id.friendContentImageView)
        private AppCompatImageView friendContentImageView;

        @ViewInject(R.id.friendVoiceImageView)
        AppCompatImageView friendVoiceImageView;

        @ViewInject(R.id.friendVoiceTextView)
        private AppCompatTextView friendVoiceTextView;

        @ViewInject(R.id.friendVideoRelativeLayout)
        private RelativeLayout friendVideoRelativeLayout;

        @ViewInject(R.id.friendVideoImageView)
        private AppCompatImageView friendVideoImageView;

        @ViewInject(R.id.friendVideoTextView)
        private AppCompatTextView friendVideoTextView;

        @ViewInject(R.id.friendFileRelativeLayout)
        private RelativeLayout friendFileRelativeLayout;

        @ViewInject(R.id.friendFileTextView)
        private AppCompatTextView friendFileTextView;

        @ViewInject(R.id.friendFileSizeTextView)
        private AppCompatTextView friendFileSizeTextView;

        @ViewInject(R.id.friendAddressRelativeLayout)
        private RelativeLayout friendAddressRelativeLayout;

        @ViewInject(R.id.friendAddressNameTextView)
        private AppCompatTextView friendAddressNameTextView;

        @ViewInject(R.id.friendAddressAddressTextView)
        private AppCompatTextView friendAddressAddressTextView;

        @ViewInject(R.id.mineImageView)
        private AppCompatImageView mineImageView;

        @ViewInject(R.id.mineRelativeLayout)
        private RelativeLayout mineRelativeLayout;

        @ViewInject(R.id.mineProgressBar)
        private ContentLoadingProgressBar mineProgressBar;

        @ViewInject(R.id.mineContentTextView)
        private AppCompatTextView mineContentTextView;

        @ViewInject(R.id.mineContentImageView)
        private AppCompatImageView mineContentImageView;

        @ViewInject(R.id.mineVoiceImageView)
        AppCompatImageView mineVoiceImageView;

        @ViewInject(R.id.mineVoiceTextView)
        private AppCompatTextView mineVoiceTextView;

        @ViewInject(R.id.mineVideoRelativeLayout)
        private RelativeLayout mineVideoRelativeLayout;

        @ViewInject(R.id.mineVideoImageView)
        private AppCompatImageView mineVideoImageView;

        @ViewInject(R.id.mineVideoTextView)
        private AppCompatTextView mineVideoTextView;

        @ViewInject(R.id.mineFileRelativeLayout)
        private RelativeLayout mineFileRelativeLayout;

        @ViewInject(R.id.mineFileTextView)
        private AppCompatTextView mineFileTextView;

        @ViewInject(R.id.mineFileSizeTextView)
        private AppCompatTextView mineFileSizeTextView;

        @ViewInject(R.id.mineAddressRelativeLayout)
        private RelativeLayout mineAddressRelativeLayout;

        @ViewInject(R.id.mineAddressNameTextView)
        private AppCompatTextView mineAddressNameTextView;

        @ViewInject(R.id.mineAddressAddressTextView)
        private AppCompatTextView mineAddressAddressTextView;

        private ViewHolder(View view) {
            super(view);
        }

    }

}
