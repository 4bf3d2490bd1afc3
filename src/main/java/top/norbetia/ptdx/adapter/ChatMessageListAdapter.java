/*
 * Binds a list of chat messages into rows of one layout that holds a sender-side set of views and
 * an own-side set. Each bind first hides every optional view, then shows only the views that the
 * message's content type and sender need. Downloads and user lookups run through the messaging
 * client asynchronously, and their callbacks compare the row's tag with the message so a late
 * result paints only the row still showing that message. One voice countdown is shared by all
 * rows, so starting the animation on one row finishes the previous one first. Clicks and long
 * clicks go to an optional listener with the bind-time position and message, and deleteMessage
 * removes an entry by id and notifies the removal.
 */
package top.norbetia.ptdx.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.RecyclerView;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.callback.GetAvatarBitmapCallback;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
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
import java.util.Locale;

import org.xutils.view.annotation.ViewInject;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.BaseClickableSpan;
import top.norbetia.ptdx.base.CountDown;
import top.norbetia.ptdx.base.RecyclerViewHolder;
import top.norbetia.ptdx.help.FileHelp;
import top.norbetia.ptdx.help.ImageHelp;
import top.norbetia.ptdx.util.TimeUtil;

/**
 * The list passed to the constructor is assigned as it is. Each bind and each count reads it, so
 * the caller's changes appear only after the matching notify call.
 */
public class ChatMessageListAdapter extends RecyclerView.Adapter<ChatMessageListAdapter.ViewHolder> {

    /**
     * Used only as the context for opening links tapped inside plain text messages.
     */
    private final Activity activity;
    /**
     * Removals in deleteMessage happen on this same list object, so the caller's list shrinks too.
     */
    private final List<Message> arrayList;
    /**
     * Stays null until setOnItemClickListener is called, and every handler checks for null, so
     * rows work without a listener.
     */
    private OnItemClickListener onItemClickListener;
    /**
     * Shared across all rows, so at most one voice animation runs. Each voice tap finishes the
     * previous countdown and replaces it.
     */
    private CountDown voiceCountDown;

    public ChatMessageListAdapter(Activity activity, List<Message> arrayList) {
        this.arrayList = arrayList;
        this.onItemClickListener = null;
        this.voiceCountDown = null;
        this.activity = activity;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        Message message = arrayList.get(position);
        // The row is tagged with its message, so that a late callback of a recycled row paints
        // nothing over the message the row shows now.
        holder.itemView.setTag(message);
        // Rows are recycled, so every view that any message type might show is hidden first; a
        // view left visible from an earlier bind would show stale content. Avatars become
        // INVISIBLE rather than GONE, which keeps their space in the layout.
        holder.timeTextView.setVisibility(View.GONE);
        holder.mineProgressBar.setVisibility(View.GONE);
        holder.friendImageView.setVisibility(View.INVISIBLE);
        holder.friendTextView.setVisibility(View.INVISIBLE);
        holder.friendRelativeLayout.setVisibility(View.GONE);
        holder.friendContentTextView.setVisibility(View.GONE);
        holder.friendContentImageView.setVisibility(View.GONE);
        holder.friendVoiceImageView.setVisibility(View.GONE);
        holder.friendVoiceTextView.setVisibility(View.GONE);
        holder.friendVideoRelativeLayout.setVisibility(View.GONE);
        holder.friendFileRelativeLayout.setVisibility(View.GONE);
        holder.friendAddressRelativeLayout.setVisibility(View.GONE);
        holder.friendCardRelativeLayout.setVisibility(View.GONE);
        holder.friendUrlRelativeLayout.setVisibility(View.GONE);
        holder.friendRTCallTextView.setVisibility(View.GONE);
        holder.friendRTVideoTextView.setVisibility(View.GONE);
        holder.mineImageView.setVisibility(View.INVISIBLE);
        holder.mineRelativeLayout.setVisibility(View.GONE);
        holder.mineContentTextView.setVisibility(View.GONE);
        holder.mineContentImageView.setVisibility(View.GONE);
        holder.mineVoiceImageView.setVisibility(View.GONE);
        holder.mineVoiceTextView.setVisibility(View.GONE);
        holder.mineVideoRelativeLayout.setVisibility(View.GONE);
        holder.mineFileRelativeLayout.setVisibility(View.GONE);
        holder.mineAddressRelativeLayout.setVisibility(View.GONE);
        holder.mineCardRelativeLayout.setVisibility(View.GONE);
        holder.mineUrlRelativeLayout.setVisibility(View.GONE);
        holder.mineRTCallTextView.setVisibility(View.GONE);
        holder.mineRTVideoTextView.setVisibility(View.GONE);
        // The sender decides which side of the row is used, comparing its user name with the
        // logged-in member's mobile number below.
        final UserInfo userInfo = message.getFromUser();
        // The time header depends only on position, not on time gaps: positions 0, 10, 20 and so
        // on show it, while position 7 does not.
        if (position % 10 == 0) {
            holder.timeTextView.setVisibility(View.VISIBLE);
            holder.timeTextView.setText(TimeUtil.format(message.getCreateTime()));
        }
        // Event notifications reuse the time header for their event text, overwriting any time set
        // just above. Both avatars become GONE, and neither bubble is shown.
        if (message.getContentType() == ContentType.eventNotification) {
            holder.timeTextView.setVisibility(View.VISIBLE);
            holder.timeTextView.setText(((EventNotificationContent) message.getContent()).getEventText());
            holder.friendImageView.setVisibility(View.GONE);
            holder.mineImageView.setVisibility(View.GONE);
        } else if (!userInfo.getUserName().equals(BaseApp.get().getMemberBean().getMemberMobile())) {
            holder.friendImageView.setVisibility(View.VISIBLE);
            holder.friendTextView.setVisibility(View.VISIBLE);
            holder.friendRelativeLayout.setVisibility(View.VISIBLE);
            holder.friendRelativeLayout.setVisibility(View.VISIBLE);
            // The avatar is painted only if the row is still tagged with this message when the
            // bitmap arrives.
            userInfo.getAvatarBitmap(new GetAvatarBitmapCallback() {
                @Override
                public void gotResult(int status, String desc, Bitmap bitmap) {
                    if (holder.itemView.getTag() == message)
                        ImageHelp.get().displayCircle(bitmap, holder.friendImageView);
                }
            });
            // A non-empty remark stored for this user name wins over the user's own nickname.
            String mobileRemark = BaseApp.get().getMobileRemark(userInfo.getUserName());
            String nickName = TextUtils.isEmpty(mobileRemark) ? userInfo.getNickname() : mobileRemark;
            holder.friendTextView.setText(nickName);
            // Content types not listed here leave the bubble layout visible but with every inner
            // view still hidden.
            switch (message.getContentType()) {
                case text:
                    final TextContent textContent = (TextContent) message.getContent();
                    // The markers are tested with contains, not as prefixes, and in this order.
                    // Text holding both "card|mobile:" and "link|" is therefore shown as a card.
                    if (textContent.getText().contains("card|mobile:")) {
                        holder.friendCardRelativeLayout.setVisibility(View.VISIBLE);
                        // Every occurrence of the card prefix is removed, and what remains is
                        // looked up as a user name. The card fields fill in only when that lookup
                        // calls back with the user, while the row still shows this message.
                        JMessageClient.getUserInfo(textContent.getText().replace("card|mobile:", ""), new GetUserInfoCallback() {
                            @Override
                            public void gotResult(int status, String desc, UserInfo info) {
                                if (status != 0 || holder.itemView.getTag() != message)
                                    return;
                                holder.friendCardNameTextView.setText(info.getNickname());
                                holder.friendCardUsernameTextView.setText(info.getUserName());
                                info.getAvatarBitmap(new GetAvatarBitmapCallback() {
                                    @Override
                                    public void gotResult(int status, String desc, Bitmap bitmap) {
                                        if (holder.itemView.getTag() == message)
                                            holder.friendCardImageView.setImageBitmap(bitmap);
                                    }
                                });
                            }
                        });
                    } else if (textContent.getText().contains("call|mobile:")) {
                        // For the call and video markers, only the fixed label view is shown. The
                        // message text itself is not displayed.
                        holder.friendRTCallTextView.setVisibility(View.VISIBLE);
                    } else if (textContent.getText().contains("video|mobile:")) {
                        holder.friendRTVideoTextView.setVisibility(View.VISIBLE);
                    } else if (textContent.getText().contains("link|")) {
                        // The text is cut after its first '|'. For "link|News|example.org",
                        // urlText is "News|example.org", the title view gets "News" and the link
                        // view gets "example.org".
                        holder.friendUrlRelativeLayout.setVisibility(View.VISIBLE);
                        // Without a second '|', the rest of the text fills both lines.
                        String urlText = textContent.getText().substring(textContent.getText().indexOf("|") + 1);
                        holder.friendUrlTextView.setText(urlText.contains("|") ? urlText.substring(0, urlText.indexOf("|")) : urlText);
                        holder.friendLinkTextView.setText(urlText.substring(urlText.indexOf("|") + 1));
                    } else {
                        // Plain text is set first, then read back to see whether the text view
                        // turned it into a Spannable with URL spans.
                        holder.friendContentTextView.setVisibility(View.VISIBLE);
                        holder.friendContentTextView.setText(textContent.getText());
                        // LinkMovementMethod lets taps reach the clickable spans. Without it, the
                        // spans set below would not respond.
                        holder.friendContentTextView.setMovementMethod(LinkMovementMethod.getInstance());
                        CharSequence text = holder.friendContentTextView.getText();
                        // A plain String result holds no spans, so the rewrite is skipped and the
                        // text stays as it was set.
                        if (text instanceof Spannable) {
                            Spannable mSpannable = (Spannable) holder.friendContentTextView.getText();
                            URLSpan[] urlSpans = mSpannable.getSpans(0, text.length(), URLSpan.class);
                            // The copy brings the old spans with it, and clearSpans drops them
                            // all. Each URL range is then re-covered by a BaseClickableSpan at the
                            // start and end read from the original Spannable, because the builder
                            // no longer has them.
                            SpannableStringBuilder mSpannableStringBuilder = new SpannableStringBuilder(text);
                            mSpannableStringBuilder.clearSpans();
                            for (URLSpan url : urlSpans) {
                                // The lambda captures this span's URL, so each link opens its own
                                // address through ActivityManager with the adapter's activity.
                                BaseClickableSpan mClickableSpan = new BaseClickableSpan(url.getURL(), view -> ActivityManager.get().startUrl(activity, url.getURL()));
                                mSpannableStringBuilder.setSpan(mClickableSpan, mSpannable.getSpanStart(url), mSpannable.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            holder.friendContentTextView.setText(mSpannableStringBuilder);
                        }
                    }
                    break;
                case image:
                    // The original image is downloaded. A "gif" suffix on the downloaded path
                    // selects animated display, and any other suffix selects a static one.
                    holder.friendContentImageView.setVisibility(View.VISIBLE);
                    ImageContent imageContent = (ImageContent) message.getContent();
                    imageContent.downloadOriginImage(message, new DownloadCompletionCallback() {
                        @Override
                        public void onComplete(int status, String desc, File file) {
                            // A failed download has no file, and a recycled row shows another
                            // message: either way nothing is painted.
                            if (status != 0 || holder.itemView.getTag() != message)
                                return;
                            if (FileHelp.get().getSuffix(file.getPath()).equals("gif")) {
                                ImageHelp.get().displayGif(file.getPath(), holder.friendContentImageView);
                            } else {
                                ImageHelp.get().display(file.getPath(), holder.friendContentImageView);
                            }
                        }
                    });
                    break;
                case voice:
                    // The voice file is downloaded with no callback, so the row does not wait for
                    // it. The icon rests on frame 3 tinted with the accent colour, the same state
                    // that the countdown's onFinish restores.
                    holder.friendVoiceImageView.setVisibility(View.VISIBLE);
                    holder.friendVoiceTextView.setVisibility(View.VISIBLE);
                    final VoiceContent voiceContent = (VoiceContent) message.getContent();
                    voiceContent.downloadVoiceFile(message, null);
                    Drawable voiceImage = BaseApp.get().getDrawable(R.mipmap.ic_voice_anim_friend_3);
                    holder.friendVoiceImageView.setImageDrawable(BaseApp.get().getDrawable(voiceImage, BaseApp.get().getColors(R.color.accent)));
                    // The label is the duration followed by a space and a quote mark, so a 12
                    // gives 12 ".
                    String voiceDuration = voiceContent.getDuration() + " \"";
                    holder.friendVoiceTextView.setText(voiceDuration);
                    break;
                case video:
                    // The video file is fetched with no callback. Only the thumbnail download
                    // reports back, and it is shown with rounded corners once the tag check
                    // passes.
                    holder.friendVideoRelativeLayout.setVisibility(View.VISIBLE);
                    VideoContent videoContent = (VideoContent) message.getContent();
                    videoContent.downloadVideoFile(message, null);
                    videoContent.downloadThumbImage(message, new DownloadCompletionCallback() {
                        @Override
                        public void onComplete(int status, String desc, File file) {
                            if (status != 0 || holder.itemView.getTag() != message)
                                return;
                            ImageHelp.get().displayRadius(file.getPath(), holder.friendVideoImageView);
                        }
                    });
                    String videoDuration;
                    // Minutes and seconds are each padded to two digits, so 7 gives "00:07", 42
                    // gives "00:42" and 75 gives "01:15".
                    if (videoContent.getDuration() % 60 >= 10) {
                        // Seconds of 10 or more are appended as they are. Below 10, the second
                        // format adds a literal 0 before the single digit.
                        videoDuration = String.format(Locale.US, "%02d:", videoContent.getDuration() / 60) + videoContent.getDuration() % 60;
                    } else {
                        videoDuration = String.format(Locale.US, "%02d:0", videoContent.getDuration() / 60) + videoContent.getDuration() % 60;
                    }
                    // Any '-' is dropped from the label. A duration of -5 builds "00:0-5", which
                    // becomes "00:05".
                    holder.friendVideoTextView.setText(videoDuration.replace("-", ""));
                    break;
                case file:
                    // The file is downloaded with no callback, and the row shows only its name and
                    // a size string from Formatter.formatFileSize.
                    holder.friendFileRelativeLayout.setVisibility(View.VISIBLE);
                    FileContent fileContent = (FileContent) message.getContent();
                    fileContent.downloadFile(message, null);
                    holder.friendFileTextView.setText(fileContent.getFileName());
                    holder.friendFileSizeTextView.setText(Formatter.formatFileSize(BaseApp.get(), fileContent.getFileSize()));
                    break;
                case location:
                    // The address is split at its first '|' into a name and an address line.
                    // "Park|1 Main St" gives "Park" and "1 Main St", and text without '|' fills
                    // both lines.
                    holder.friendAddressRelativeLayout.setVisibility(View.VISIBLE);
                    LocationContent locationContent = (LocationContent) message.getContent();
                    if (locationContent.getAddress().contains("|")) {
                        holder.friendAddressNameTextView.setText(locationContent.getAddress().substring(0, locationContent.getAddress().indexOf("|")));
                        holder.friendAddressAddressTextView.setText(locationContent.getAddress().substring(locationContent.getAddress().indexOf("|") + 1));
                    } else {
                        holder.friendAddressNameTextView.setText(locationContent.getAddress());
                        holder.friendAddressAddressTextView.setText(locationContent.getAddress());
                    }
                    break;
            }
        } else {
            // Own messages show the own avatar and bubble. The friend name view stays hidden.
            holder.mineImageView.setVisibility(View.VISIBLE);
            userInfo.getAvatarBitmap(new GetAvatarBitmapCallback() {
                @Override
                public void gotResult(int status, String desc, Bitmap bitmap) {
                    ImageHelp.get().displayCircle(bitmap, holder.mineImageView);
                }
            });
            holder.mineRelativeLayout.setVisibility(View.VISIBLE);
            // The progress bar shows only while the message is still sending. For every other
            // status, it stays hidden from the reset above.
            if (message.getStatus() == MessageStatus.send_going) {
                holder.mineProgressBar.setVisibility(View.VISIBLE);
            }
            // Parsing here matches the friend side step for step and differs only in which views
            // it fills.
            switch (message.getContentType()) {
                case text:
                    final TextContent textContent = (TextContent) message.getContent();
                    if (textContent.getText().contains("card|mobile:")) {
                        holder.mineCardRelativeLayout.setVisibility(View.VISIBLE);
                        // Everything after removing each "card|mobile:" is looked up as a user
                        // name, and the card fills in only on a zero status while the row still
                        // shows this message.
                        JMessageClient.getUserInfo(textContent.getText().replace("card|mobile:", ""), new GetUserInfoCallback() {
                            @Override
                            public void gotResult(int status, String desc, UserInfo info) {
                                if (status != 0 || holder.itemView.getTag() != message)
                                    return;
                                holder.mineCardNameTextView.setText(info.getNickname());
                                holder.mineCardUsernameTextView.setText(info.getUserName());
                                info.getAvatarBitmap(new GetAvatarBitmapCallback() {
                                    @Override
                                    public void gotResult(int status, String desc, Bitmap bitmap) {
                                        if (holder.itemView.getTag() == message)
                                            holder.mineCardImageView.setImageBitmap(bitmap);
                                    }
                                });
                            }
                        });
                    } else if (textContent.getText().contains("call|mobile:")) {
                        holder.mineRTCallTextView.setVisibility(View.VISIBLE);
                    } else if (textContent.getText().contains("video|mobile:")) {
                        holder.mineRTVideoTextView.setVisibility(View.VISIBLE);
                    } else if (textContent.getText().contains("link|")) {
                        holder.mineUrlRelativeLayout.setVisibility(View.VISIBLE);
                        // This uses the same split as the friend side: the first '|' ends the
                        // marker, and an optional second '|' separates the title from the link.
                        String urlText = textContent.getText().substring(textContent.getText().indexOf("|") + 1);
                        holder.mineUrlTextView.setText(urlText.contains("|") ? urlText.substring(0, urlText.indexOf("|")) : urlText);
                        holder.mineLinkTextView.setText(urlText.substring(urlText.indexOf("|") + 1));
                    } else {
                        holder.mineContentTextView.setVisibility(View.VISIBLE);
                        holder.mineContentTextView.setText(textContent.getText());
                        holder.mineContentTextView.setMovementMethod(LinkMovementMethod.getInstance());
                        CharSequence text = holder.mineContentTextView.getText();
                        // Same URL span rewrite as the friend side, so links in own messages also
                        // open through the activity.
                        if (text instanceof Spannable) {
                            Spannable mSpannable = (Spannable) holder.mineContentTextView.getText();
                            URLSpan[] urlSpans = mSpannable.getSpans(0, text.length(), URLSpan.class);
                            SpannableStringBuilder mSpannableStringBuilder = new SpannableStringBuilder(text);
                            mSpannableStringBuilder.clearSpans();
                            for (URLSpan url : urlSpans) {
                                BaseClickableSpan mClickableSpan = new BaseClickableSpan(url.getURL(), view -> ActivityManager.get().startUrl(activity, url.getURL()));
                                mSpannableStringBuilder.setSpan(mClickableSpan, mSpannable.getSpanStart(url), mSpannable.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            holder.mineContentTextView.setText(mSpannableStringBuilder);
                        }
                    }
                    break;
                case image:
                    holder.mineContentImageView.setVisibility(View.VISIBLE);
                    ImageContent imageContent = (ImageContent) message.getContent();
                    // The gif check and the display choice match the friend side.
                    imageContent.downloadOriginImage(message, new DownloadCompletionCallback() {
                        @Override
                        public void onComplete(int status, String desc, File file) {
                            if (status != 0 || holder.itemView.getTag() != message)
                                return;
                            if (FileHelp.get().getSuffix(file.getPath()).equals("gif")) {
                                ImageHelp.get().displayGif(file.getPath(), holder.mineContentImageView);
                            } else {
                                ImageHelp.get().display(file.getPath(), holder.mineContentImageView);
                            }
                        }
                    });
                    break;
                case voice:
                    holder.mineVoiceImageView.setVisibility(View.VISIBLE);
                    holder.mineVoiceTextView.setVisibility(View.VISIBLE);
                    VoiceContent voiceContent = (VoiceContent) message.getContent();
                    voiceContent.downloadVoiceFile(message, null);
                    // The own-side voice icon uses the plain mipmap resource, with no accent tint.
                    holder.mineVoiceImageView.setImageResource(R.mipmap.ic_voice_anim_mine_3);
                    String voiceDuration = voiceContent.getDuration() + " \"";
                    holder.mineVoiceTextView.setText(voiceDuration);
                    break;
                case video:
                    holder.mineVideoRelativeLayout.setVisibility(View.VISIBLE);
                    VideoContent videoContent = (VideoContent) message.getContent();
                    videoContent.downloadVideoFile(message, null);
                    // The own-side thumbnail is displayed straight from its local path, with no
                    // download step, unlike the friend side.
                    ImageHelp.get().displayRadius(videoContent.getThumbLocalPath(), holder.mineVideoImageView);
                    String videoDuration;
                    if (videoContent.getDuration() % 60 >= 10) {
                        videoDuration = String.format(Locale.US, "%02d:", videoContent.getDuration() / 60) + videoContent.getDuration() % 60;
                    } else {
                        videoDuration = String.format(Locale.US, "%02d:0", videoContent.getDuration() / 60) + videoContent.getDuration() % 60;
                    }
                    // Same minute and second formatting as the friend side, with '-' removed.
                    holder.mineVideoTextView.setText(videoDuration.replace("-", ""));
                    break;
                case file:
                    holder.mineFileRelativeLayout.setVisibility(View.VISIBLE);
                    FileContent fileContent = (FileContent) message.getContent();
                    // Same as the friend side: the file is downloaded without a callback, then its
                    // name and formatted size are shown.
                    fileContent.downloadFile(message, null);
                    holder.mineFileTextView.setText(fileContent.getFileName());
                    holder.mineFileSizeTextView.setText(Formatter.formatFileSize(BaseApp.get(), fileContent.getFileSize()));
                    break;
                case location:
                    holder.mineAddressRelativeLayout.setVisibility(View.VISIBLE);
                    LocationContent locationContent = (LocationContent) message.getContent();
                    // Same first-'|' split into a name line and an address line.
                    if (locationContent.getAddress().contains("|")) {
                        holder.mineAddressNameTextView.setText(locationContent.getAddress().substring(0, locationContent.getAddress().indexOf("|")));
                        holder.mineAddressAddressTextView.setText(locationContent.getAddress().substring(locationContent.getAddress().indexOf("|") + 1));
                    } else {
                        holder.mineAddressNameTextView.setText(locationContent.getAddress());
                        holder.mineAddressAddressTextView.setText(locationContent.getAddress());
                    }
                    break;
            }
        }

        // Every handler is set again on each bind, so it captures this bind's position and message
        // and replaces the lambdas from the row's previous content.
        holder.friendImageView.setOnClickListener(view -> {
            if (null != onItemClickListener)
                onItemClickListener.onClickHead(position, message);
        });

        // Returning true consumes the long press, so no click is delivered after it.
        holder.friendContentTextView.setOnLongClickListener(view -> {
            if (null != onItemClickListener)
                onItemClickListener.onLongClick(position, message);
            return true;
        });

        holder.friendVoiceTextView.setOnLongClickListener(view -> {
            if (null != onItemClickListener)
                onItemClickListener.onLongClick(position, message);
            return true;
        });

        // The previous countdown's onFinish is called directly so its row returns to the resting
        // frame, and then cancel stops its ticks before the new countdown replaces it.
        holder.friendVoiceImageView.setOnClickListener(view -> {
            if (null != voiceCountDown) {
                voiceCountDown.onFinish();
                voiceCountDown.cancel();
            }
            VoiceContent voiceContent = (VoiceContent) message.getContent();
            // The length is the duration in seconds times 1000, with a tick every 250 ms. A
            // 3-second clip runs 3000 ms and cycles the icon through frames 1, 2, 3, 1 and so on.
            voiceCountDown = new CountDown(voiceContent.getDuration() * 1000, 250) {
                int frame = 0;
                @Override
                public void onTick(long millisUntilFinished) {
                    super.onTick(millisUntilFinished);
                    // The resource is looked up by name at each tick, building names ending in _1,
                    // _2 or _3 from frame % 3 + 1.
                    int id = BaseApp.get().getResources().getIdentifier("ic_voice_anim_friend_" + ((frame % 3) + 1), "mipmap", BaseApp.get().getPackageName());
                    Drawable voiceImage = BaseApp.get().getDrawable(id);
                    holder.friendVoiceImageView.setImageDrawable(BaseApp.get().getDrawable(voiceImage, BaseApp.get().getColors(R.color.accent)));
                    frame++;
                }
                @Override
                public void onFinish() {
                    super.onFinish();
                    Drawable voiceImage = BaseApp.get().getDrawable(R.mipmap.ic_voice_anim_friend_3);
                    holder.friendVoiceImageView.setImageDrawable(BaseApp.get().getDrawable(voiceImage, BaseApp.get().getColors(R.color.accent)));
                }
            };
            voiceCountDown.start();
            // The adapter only animates the icon. The listener receives the same click with the
            // position and message.
            if (null != onItemClickListener)
                onItemClickListener.onClick(position, message);
        });

        holder.friendVoiceImageView.setOnLongClickListener(view -> {
            if (null != onItemClickListener)
                onItemClickListener.onLongClick(position, message);
            return true;
        });

        holder.mineImageView.setOnClickListener(view -> {
            if (null != onItemClickListener)
                onItemClickListener.onClickHead(position, message);
        });

        holder.mineContentTextView.setOnLongClickListener(view -> {
            if (null != onItemClickListener)
                onItemClickListener.onLongClick(position, message);
            return true;
        });

        holder.mineVoiceTextView.setOnLongClickListener(view -> {
            if (null != onItemClickListener)
                onItemClickListener.onLongClick(position, message);
            return true;
        });

        // The own-side voice tap follows the same finish-cancel-replace order, but it cycles the
        // untinted mine frames.
        holder.mineVoiceImageView.setOnClickListener(view -> {
            if (null != voiceCountDown) {
                voiceCountDown.onFinish();
                voiceCountDown.cancel();
            }
            VoiceContent voiceContent = (VoiceContent) message.getContent();
            voiceCountDown = new CountDown(voiceContent.getDuration() * 1000, 250) {
                int frame = 0;
                @Override
                public void onTick(long millisUntilFinished) {
                    super.onTick(millisUntilFinished);
                    // Frames are chosen as on the friend side, by name suffix frame % 3 + 1, and
                    // set as plain resources.
                    int id = BaseApp.get().getResources().getIdentifier("ic_voice_anim_mine_" + ((frame % 3) + 1), "mipmap", BaseApp.get().getPackageName());
                    holder.mineVoiceImageView.setImageResource(id);
                    frame++;
                }
                @Override
                public void onFinish() {
                    super.onFinish();
                    holder.mineVoiceImageView.setImageResource(R.mipmap.ic_voice_anim_mine_3);
                }
            };
            voiceCountDown.start();
            if (null != onItemClickListener)
                onItemClickListener.onClick(position, message);
        });

        holder.mineVoiceImageView.setOnLongClickListener(view -> {
            if (null != onItemClickListener)
                onItemClickListener.onLongClick(position, message);
            return true;
        });

        // Taps and long taps on the row's main layout reach the same listener methods as the
        // bubble views.
        holder.mainRelativeLayout.setOnClickListener(view -> {
            if (null != onItemClickListener)
                onItemClickListener.onClick(position, message);
        });

        holder.mainRelativeLayout.setOnLongClickListener(view -> {
            if (null != onItemClickListener)
                onItemClickListener.onLongClick(position, message);
            return true;
        });

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row inflates the same layout, whatever viewType holds, because the side and
        // content are chosen in onBindViewHolder.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_chat_message, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    /**
     * Passing null disables all callbacks, since every handler checks for null.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    /**
     * The list is scanned from the start, and only the first message with this id is removed,
     * followed by notifyItemRemoved at its index. An id that is not found changes nothing.
     */
    public void deleteMessage(int messageID) {
        for (int i = 0; i < arrayList.size(); i++) {
            if (arrayList.get(i).getId() == messageID) {
                arrayList.remove(i);
                notifyItemRemoved(i);
                return;
            }
        }
    }

    /**
     * Holds every friend-side and own-side view of one row, each field annotated with the layout
     * id it maps to. The reset in onBindViewHolder must cover any optional view added here.
     */
    class ViewHolder extends RecyclerViewHolder {

        @ViewInject(R.id.timeTextView)
        private AppCompatTextView timeTextView;

        @ViewInject(R.id.mainRelativeLayout)
        private RelativeLayout mainRelativeLayout;

        @ViewInject(R.id.friendImageView)
        private AppCompatImageView friendImageView;

        @ViewInject(R.id.friendTextView)
        private AppCompatTextView friendTextView;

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

        @ViewInject(R.id.friendCardRelativeLayout)
        private RelativeLayout friendCardRelativeLayout;

        @ViewInject(R.id.friendCardImageView)
        private AppCompatImageView friendCardImageView;

        @ViewInject(R.id.friendCardNameTextView)
        private AppCompatTextView friendCardNameTextView;

        @ViewInject(R.id.friendCardUsernameTextView)
        private AppCompatTextView friendCardUsernameTextView;

        @ViewInject(R.id.friendUrlRelativeLayout)
        private RelativeLayout friendUrlRelativeLayout;

        @ViewInject(R.id.friendUrlTextView)
        private AppCompatTextView friendUrlTextView;

        @ViewInject(R.id.friendLinkTextView)
        private AppCompatTextView friendLinkTextView;

        @ViewInject(R.id.friendRTCallTextView)
        private AppCompatTextView friendRTCallTextView;

        @ViewInject(R.id.friendRTVideoTextView)
        private AppCompatTextView friendRTVideoTextView;

        @ViewInject(R.id.mineImageView)
        private AppCompatImageView mineImageView;

        /**
         * Shown only for own messages that are still sending.
         */
        @ViewInject(R.id.mineProgressBar)
        private ContentLoadingProgressBar mineProgressBar;

        @ViewInject(R.id.mineRelativeLayout)
        private RelativeLayout mineRelativeLayout;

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

        @ViewInject(R.id.mineCardRelativeLayout)
        private RelativeLayout mineCardRelativeLayout;

        @ViewInject(R.id.mineCardImageView)
        private AppCompatImageView mineCardImageView;

        @ViewInject(R.id.mineCardNameTextView)
        private AppCompatTextView mineCardNameTextView;

        @ViewInject(R.id.mineCardUsernameTextView)
        private AppCompatTextView mineCardUsernameTextView;

        @ViewInject(R.id.mineUrlRelativeLayout)
        private RelativeLayout mineUrlRelativeLayout;

        @ViewInject(R.id.mineUrlTextView)
        private AppCompatTextView mineUrlTextView;

        @ViewInject(R.id.mineLinkTextView)
        private AppCompatTextView mineLinkTextView;

        @ViewInject(R.id.mineRTCallTextView)
        private AppCompatTextView mineRTCallTextView;

        @ViewInject(R.id.mineRTVideoTextView)
        private AppCompatTextView mineRTVideoTextView;

        /**
         * The constructor is private, so within this file only onCreateViewHolder creates holders.
         */
        private ViewHolder(View view) {
            super(view);
        }

    }

    /**
     * onClick comes from the voice icons and the main layout, onLongClick from the text, voice and
     * main-layout views, and onClickHead from either avatar.
     */
    public interface OnItemClickListener {
        void onClick(int position, Message message);
        void onLongClick(int position, Message message);
        void onClickHead(int position, Message message);
    }

}
