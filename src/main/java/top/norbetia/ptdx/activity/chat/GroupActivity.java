/*
 * Runs one group chat on the JMessage IM client, from opening the conversation to sending,
 * receiving and retracting its messages. init opens the conversation for groupId and loads its
 * stored messages, without prompt entries, into mainList for ChatMessageListAdapter, and loads the
 * sticker grid from the server. initEven wires the input bar: text, recorded voice, camera, album,
 * file, location, contact card and sticker picks each store their input in shared fields (file,
 * videoFile, voiceLength, address, latitude, longitude) and call a send method, which builds a
 * Message and hands it to sendMessage. Incoming and retracted messages arrive through the
 * onEventMainThread callbacks, which edit mainList only for this groupId. Long-press menus per
 * content type offer forward, save, favourite, delete and, for your own recent messages, retract;
 * initEven depends on the adapters that init creates, so init must run first.
 */
package top.norbetia.ptdx.activity.chat;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cc.shinichi.library.ImagePreview;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.content.FileContent;
import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.content.LocationContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.content.VideoContent;
import cn.jpush.im.android.api.content.VoiceContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.event.MessageRetractEvent;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.options.MessageSendingOptions;
import cn.jpush.im.api.BasicCallback;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dmcbig.mediapicker.entity.Media;
import com.ess.filepicker.model.EssFile;
import com.noober.menu.FloatMenu;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import top.norbetia.ptdx.BuildConfig;
import top.norbetia.ptdx.R;
import top.norbetia.ptdx.activity.mine.FaceActivity;
import top.norbetia.ptdx.adapter.ChatMessageListAdapter;
import top.norbetia.ptdx.adapter.FaceChatListAdapter;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseActivity;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.BaseConstant;
import top.norbetia.ptdx.base.CountDown;
import top.norbetia.ptdx.base.HttpListener;
import top.norbetia.ptdx.bean.MemberFaceBean;
import top.norbetia.ptdx.help.AnimHelp;
import top.norbetia.ptdx.help.DialogHelp;
import top.norbetia.ptdx.help.FileHelp;
import top.norbetia.ptdx.help.ImageHelp;
import top.norbetia.ptdx.help.MediaHelp;
import top.norbetia.ptdx.help.SharedHelp;
import top.norbetia.ptdx.help.ToastHelp;
import top.norbetia.ptdx.model.MemberFaceModel;
import top.norbetia.ptdx.model.MemberFavoriteModel;
import top.norbetia.ptdx.util.JsonUtil;
import top.norbetia.ptdx.util.TimeUtil;
import top.norbetia.ptdx.view.PullRefreshView;
import top.norbetia.ptdx.voice.VoiceButton;

/**
 * The send methods take no arguments: each reads the shared fields below, so every caller writes
 * file, videoFile, voiceLength or the location fields just before calling the matching send
 * method, and a send uses whatever was last stored there.
 */
public class GroupActivity extends BaseActivity {

    private AppCompatImageView toolbarImageView;
    private Toolbar mainToolbar;
    private PullRefreshView mainPullRefreshView;
    private AppCompatTextView tipsTextView;
    private AppCompatEditText contentEditText;
    private AppCompatImageView sendImageView;
    private AppCompatImageView cameraImageView;
    private AppCompatImageView photoImageView;
    private AppCompatImageView voiceImageView;
    private AppCompatImageView faceImageView;
    private AppCompatImageView addImageView;
    private VoiceButton voiceButton;
    private RecyclerView faceRecyclerView;
    private LinearLayoutCompat otherLinearLayout;
    private LinearLayoutCompat callLinearLayout;
    private LinearLayoutCompat videoLinearLayout;
    private LinearLayoutCompat fileLinearLayout;
    private LinearLayoutCompat addressLinearLayout;
    private LinearLayoutCompat cardLinearLayout;
    /**
     * Handed to ChatMessageListAdapter in init and then changed in place by sending, receiving,
     * deleting and retracting, each followed by an adapter notify or setComplete, so its indexes
     * are used as adapter positions throughout.
     */
    private List<Message> mainList;
    private ChatMessageListAdapter mainAdapter;
    /**
     * getFace always puts two placeholder beans (face ids "-1" and "0") at indexes 0 and 1 ahead
     * of the server stickers, which is why the sticker click handler treats positions 0 and 1 as
     * commands rather than stickers.
     */
    private ArrayList<MemberFaceBean> faceArrayList;
    private FaceChatListAdapter faceAdapter;
    private Conversation conversation;
    private GroupInfo groupInfo;
    /**
     * The open group; 0 means the intent carried no id. It filters incoming and retract events and
     * is part of the shared-preference key written in onPause and onDestroy.
     */
    private long groupId;
    /**
     * Video picked or recorded for sendVideo, which also needs file to hold the cover image;
     * sendVideo returns without sending unless both are set.
     */
    private File videoFile;
    /**
     * Shared input for sendImage, sendVoice, sendVideo (as the cover) and sendFiles, and also
     * overwritten by updateFace; init resets it to null so a stale file is not sent after the
     * screen is reused.
     */
    File file;
    /**
     * True while the list rests on its last item. When false, an incoming message raises the
     * unread tip instead of scrolling, and hideAll does not scroll.
     */
    private boolean isBottom;
    /**
     * Location chosen in AddressActivity; sendAddress refuses to send while address is empty or
     * either coordinate is exactly 0.
     */
    private String address;
    private double latitude;
    private double longitude;
    /**
     * Messages that arrived while the list was not at the bottom; shown in the tip and reset to 0
     * by scrollBottom or by scrolling to the last item.
     */
    private int newMessage;
    /**
     * Whole seconds passed to createSendVoiceMessage, set from the recorder as (int)(seconds + 1),
     * so a reported 3.4 becomes 4.
     */
    private int voiceLength;

    @Override
    public void initView() {
        // Only binds views; listeners are attached in initEven because the adapters they use are
        // created later in init.
        setContentView(R.layout.activity_chat_group);
        mainToolbar = findViewById(R.id.mainToolbar);
        toolbarImageView = findViewById(R.id.toolbarImageView);
        mainPullRefreshView = findViewById(R.id.mainPullRefreshView);
        tipsTextView = findViewById(R.id.tipsTextView);
        contentEditText = findViewById(R.id.contentEditText);
        sendImageView = findViewById(R.id.sendImageView);
        cameraImageView = findViewById(R.id.cameraImageView);
        photoImageView = findViewById(R.id.photoImageView);
        voiceImageView = findViewById(R.id.voiceImageView);
        faceImageView = findViewById(R.id.faceImageView);
        addImageView = findViewById(R.id.addImageView);
        voiceButton = findViewById(R.id.voiceButton);
        faceRecyclerView = findViewById(R.id.faceRecyclerView);
        otherLinearLayout = findViewById(R.id.otherLinearLayout);
        callLinearLayout = findViewById(R.id.callLinearLayout);
        videoLinearLayout = findViewById(R.id.videoLinearLayout);
        fileLinearLayout = findViewById(R.id.fileLinearLayout);
        addressLinearLayout = findViewById(R.id.addressLinearLayout);
        cardLinearLayout = findViewById(R.id.cardLinearLayout);
    }

    @Override
    public void initData() {
        // A missing extra reads as 0 and is rejected: with no group id no conversation can be
        // opened, so a data error is shown and the screen closes before init runs.
        groupId = getIntent().getLongExtra("id", 0);
        if (groupId == 0) {
            ToastHelp.get().showDataError();
            ActivityManager.get().finish(getActivity());
            return;
        }
        init();
    }

    @Override
    public void initEven() {
        // initData has closed the screen for want of a group: nothing was set up to listen to.
        if (isFinishing()) {
            return;
        }
        // The toolbar icon, set to the "more" drawable in init, opens the detail screen of this
        // group.
        toolbarImageView.setOnClickListener(v -> ActivityManager.get().startGroupDetailed(getActivity(), groupId));

        // Keeps isBottom current: every scroll state change clears it, and only when scrolling
        // stops with the last item fully visible is it set again, with the unread count and tip
        // cleared. Example: 20 items and last fully visible position 19 == 20 - 1, so isBottom
        // becomes true.
        mainPullRefreshView.getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                isBottom = false;
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // requireNonNull throws if the RecyclerView has no layout manager; the cast
                    // assumes a LinearLayoutManager, which init's stacked manager satisfies.
                    if (Objects.requireNonNull(linearLayoutManager).findLastCompletelyVisibleItemPosition() == (linearLayoutManager.getItemCount() - 1)) {
                        newMessage = 0;
                        isBottom = true;
                        tipsTextView.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Registered on the adapter built by the latest init; onNewIntent calls initEven again
        // because init replaces the adapter.
        mainAdapter.setOnItemClickListener(new ChatMessageListAdapter.OnItemClickListener() {

            @Override
            public void onClick(int position, Message message) {
                switch (message.getContentType()) {
                    case text:
                        TextContent textContent = (TextContent) message.getContent();
                        // Text messages carry special forms by content: "card|mobile:" followed by
                        // a number opens that user's detail screen, and text containing "link|"
                        // opens everything after the last "|" as a URL. Both checks run, so a text
                        // containing both markers triggers both actions.
                        if (textContent.getText().contains("card|mobile:")) {
                            ActivityManager.get().startFriendDetailed(getActivity(), textContent.getText().replace("card|mobile:", ""), "5");
                        }
                        if (textContent.getText().contains("link|")) {
                            ActivityManager.get().startUrl(getActivity(), textContent.getText().substring(textContent.getText().lastIndexOf("|") + 1));
                        }
                        break;
                    case image:
                        // Collects the local paths of every image message in the chat so the
                        // preview can page through all of them, starting at the tapped one.
                        ArrayList<String> imageList = new ArrayList<>();
                        for (int i = 0; i < mainList.size(); i++) {
                            if (mainList.get(i).getContentType() == ContentType.image) {
                                ImageContent imageContent = (ImageContent) mainList.get(i).getContent();
                                imageList.add(imageContent.getLocalPath());
                            }
                        }
                        // Finds the tapped image's index by comparing local paths; the loop does
                        // not stop, so with equal paths the last match wins, and with no match the
                        // preview opens at index 0.
                        ImageContent imageContent = (ImageContent) message.getContent();
                        int index = 0;
                        for (int i = 0; i < imageList.size(); i++) {
                            if (imageContent.getLocalPath().equals(imageList.get(i))) {
                                index = i;
                            }
                        }
                        ImagePreview.getInstance()
                                .setContext(getActivity())
                                .setIndex(index)
                                .setImageList(imageList)
                                .start();
                        break;
                    case voice:
                        VoiceContent voiceContent = (VoiceContent) message.getContent();
                        // The voice file is obtained through the SDK download call before
                        // playback; a non-zero code means failure and its description is shown
                        // instead.
                        voiceContent.downloadVoiceFile(message, new DownloadCompletionCallback() {
                            @Override
                            public void onComplete(int i, String s, File file) {
                                if (i != 0) {
                                    ToastHelp.get().show(s);
                                    return;
                                }
                                MediaHelp.get().play(file.getPath(), null);
                            }
                        });
                        break;
                    case video:
                        VideoContent videoContent = (VideoContent) message.getContent();
                        // Same download pattern as voice; on success the local video path is
                        // opened in the player screen.
                        videoContent.downloadVideoFile(message, new DownloadCompletionCallback() {
                            @Override
                            public void onComplete(int i, String s, File file) {
                                if (i != 0) {
                                    ToastHelp.get().show(s);
                                    return;
                                }
                                ActivityManager.get().startPlayer(getActivity(), file.getPath());
                            }
                        });
                        break;
                    case location:
                        LocationContent locationContent = (LocationContent) message.getContent();
                        // Opens the map at the message's coordinates; the SDK returns them as
                        // Number, hence doubleValue.
                        ActivityManager.get().startMap(getActivity(), locationContent.getLatitude().doubleValue(), locationContent.getLongitude().doubleValue());
                        break;
                }
            }

            @Override
            public void onClickHead(int position, Message message) {
                // Tapping an avatar opens the sender's detail screen, keyed by the sender's user
                // name.
                ActivityManager.get().startFriendDetailed(getActivity(), message.getFromUser().getUserName(), "4");
            }

            @Override
            public void onLongClick(int position, Message message) {
                // Picks the long-press menu by content type; text holding "link|" gets the URL
                // menu. Types without a case here, such as prompt, show no menu.
                switch (message.getContentType()) {
                    case text:
                        TextContent textContent = (TextContent) message.getContent();
                        if (textContent.getText().contains("link|")) {
                            showMenuUrl(position, message);
                        } else {
                            showMenuText(position, message);
                        }
                        break;
                    case image:
                        showMenuImage(position, message);
                        break;
                    case voice:
                        showMenuVoice(position, message);
                        break;
                    case video:
                        showMenuVideo(position, message);
                        break;
                    case file:
                        showMenuFile(position, message);
                        break;
                    case location:
                        showMenuLocation(position, message);
                        break;
                }
            }

        });

        // Tapping the visible unread tip only animates its alpha with the values 1 then 0 and
        // hides it when the animation ends; it does not scroll the list.
        tipsTextView.setOnClickListener(v -> {
            if (tipsTextView.getVisibility() == View.VISIBLE) {
                AnimHelp.get().objectAnimator(tipsTextView, "alpha", new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        tipsTextView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                }, 1, 0);
            }
        });

        // Tapping or focusing the field first closes the sticker and extra panels (scrolling down
        // if already at the bottom) and then shows the keyboard, so panels and keyboard are not
        // open together.
        contentEditText.setOnClickListener(v -> {
            hideAll();
            BaseApp.get().showKeyboard(contentEditText);
        });

        contentEditText.setOnFocusChangeListener((view, b) -> {
            hideAll();
            BaseApp.get().showKeyboard(contentEditText);
        });

        // The keyboard's send action sends the text; returning true consumes the action so the
        // keyboard does not handle it further.
        contentEditText.setOnEditorActionListener((textView, i, keyEvent) -> {
            if (i == EditorInfo.IME_ACTION_SEND) {
                sendText();
                return true;
            }
            return false;
        });

        // When recording finishes, the length and file are stored in the shared fields and sent at
        // once.
        voiceButton.setAudioFinishRecorderListener((seconds, filePath) -> {
            voiceLength = (int) (seconds + 1);
            file = new File(filePath);
            sendVoice();
        });

        // Same path as the keyboard send action; sendText ignores an empty box.
        sendImageView.setOnClickListener(v -> sendText());

        cameraImageView.setOnClickListener(v -> {
            // Results come back through onActivityResult with CODE_CAMERA; panels are hidden after
            // the screen is started.
            ActivityManager.get().start(getActivity(), CameraActivity.class, BaseConstant.CODE_CAMERA);
            hideAll();
        });

        photoImageView.setOnClickListener(v -> {
            // Opens the album picker allowing up to 9 images or videos; each pick is sent
            // separately in onActivityResult.
            ActivityManager.get().startImageVideoPicker(getActivity(), 9, BaseConstant.CODE_ALBUM);
            hideAll();
        });

        // Toggles between typing and the hold-to-talk button. The icon shows the mode you switch
        // to: in voice mode it shows the keyboard icon, and switching back restores focus and the
        // keyboard.
        voiceImageView.setOnClickListener(v -> {
            hideAll();
            if (contentEditText.getVisibility() == View.VISIBLE) {
                voiceImageView.setImageResource(R.drawable.ic_input_keyboard);
                contentEditText.setVisibility(View.GONE);
                sendImageView.setVisibility(View.GONE);
                voiceButton.setVisibility(View.VISIBLE);
                BaseApp.get().hideKeyboard(getActivity());
            } else {
                voiceImageView.setImageResource(R.drawable.ic_input_voice);
                contentEditText.setVisibility(View.VISIBLE);
                sendImageView.setVisibility(View.VISIBLE);
                voiceButton.setVisibility(View.GONE);
                BaseApp.get().setFocus(contentEditText);
                BaseApp.get().showKeyboard(contentEditText);
            }
        });

        // Toggles the sticker panel; opening it goes through hideAll first so the keyboard and the
        // extra panel close.
        faceImageView.setOnClickListener(v -> {
            if (faceRecyclerView.getVisibility() == View.VISIBLE) {
                faceRecyclerView.setVisibility(View.GONE);
            } else {
                hideAll();
                faceRecyclerView.setVisibility(View.VISIBLE);
            }
        });

        // Same toggle rule as the sticker panel, for the panel of extra send options.
        addImageView.setOnClickListener(v -> {
            if (otherLinearLayout.getVisibility() == View.VISIBLE) {
                otherLinearLayout.setVisibility(View.GONE);
            } else {
                hideAll();
                otherLinearLayout.setVisibility(View.VISIBLE);
            }
        });

        // Group voice and video calls are not offered; these entries only show a toast saying so.
        callLinearLayout.setOnClickListener(v -> ToastHelp.get().show("暂不支持多人语音通话"));

        videoLinearLayout.setOnClickListener(v -> ToastHelp.get().show("暂不支持多人视频通话"));

        fileLinearLayout.setOnClickListener(v -> {
            ActivityManager.get().startFilePicker(getActivity(), BaseConstant.CODE_FILE);
            hideAll();
        });

        // Location sending needs GPS on; otherwise a confirm dialog offers to open the GPS
        // settings, and nothing is started.
        addressLinearLayout.setOnClickListener(v -> {
            if (BaseApp.get().isOpenGPS()) {
                ActivityManager.get().start(getActivity(), AddressActivity.class, BaseConstant.CODE_ADDRESS);
            } else {
                DialogHelp.get().query(getActivity(), "是否继续？", "需要您打开GPS才能使用位置", (dialogInterface, i) -> BaseApp.get().openGPS(), null);
            }
            hideAll();
        });

        // The chosen contact comes back as a mobile number and is sent as "card|mobile:" text in
        // onActivityResult.
        cardLinearLayout.setOnClickListener(v -> {
            ActivityManager.get().start(getActivity(), FriendCDActivity.class, BaseConstant.CODE_CARD);
            hideAll();
        });

        // The first two entries are the fixed "add" and "manage" items, the rest are faces
        faceAdapter.setOnItemClickListener((position, bean) -> {
            // Position 0 picks one image to upload as a new sticker, position 1 opens sticker
            // management, and any other position sends that sticker.
            switch (position) {
                case 0:
                    ActivityManager.get().startImagePicker(getActivity(), 1, BaseConstant.CODE_FACE);
                    break;
                case 1:
                    ActivityManager.get().start(getActivity(), FaceActivity.class);
                    break;
                default:
                    // Glide downloads the sticker URL to a file, which is then sent as an ordinary
                    // image message.
                    Glide.with(getActivity())
                            .asFile()
                            .load(bean.getFaceUrl())
                            .into(new SimpleTarget<File>() {
                                @Override
                                public void onResourceReady(@NonNull File file, @Nullable Transition<? super File> transition) {
                                    // Written to the activity's field, not the callback parameter,
                                    // because sendImage reads the field.
                                    GroupActivity.this.file = file;
                                    sendImage();
                                }
                            });
                    break;
            }
        });

    }

    @Override
    public void onReturn() {
        // Back first closes whichever panel is open; only when both are hidden does the base
        // return run.
        if (faceRecyclerView.getVisibility() == View.VISIBLE) {
            hideAll();
            return;
        }
        if (otherLinearLayout.getVisibility() == View.VISIBLE) {
            hideAll();
            return;
        }
        super.onReturn();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores "1" under a key built from groupId; onDestroy writes the same key again.
        SharedHelp.get().putString("shared_message_list_read_" + groupId, "1");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes what init set: the current sign stored from groupId is cleared, the conversation
        // is exited and event delivery to this screen stops.
        BaseApp.get().setCurrentSign("");
        JMessageClient.exitConversation();
        JMessageClient.unRegisterEventReceiver(this);
        SharedHelp.get().putString("shared_message_list_read_" + groupId, "1");
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the conversation now has no messages, the visible list is emptied too; the title is
        // set again from the groupInfo loaded in init.
        if ((conversation != null) && (conversation.getAllMessage().size() == 0)) {
            mainList.clear();
            mainPullRefreshView.setComplete();
        }
        setToolbar(mainToolbar, groupInfo.getGroupName());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The screen is reused for the group in the new intent; init resets all per-conversation
        // state before the listeners are attached again.
        groupId = intent.getLongExtra("id", 0);
        init();
        // init made new message and sticker adapters: they get their listeners again.
        initEven();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is acted on at key-up and routed through onReturn so open panels close before the
        // screen does; the key-up is consumed.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
            onReturn();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled picks and results without data are ignored for every request code.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (data == null) {
            return;
        }
        switch (requestCode) {
            case BaseConstant.CODE_ALBUM:
                ArrayList<Media> mediaList = data.getParcelableArrayListExtra("select_result");
                // Every picked item is sent in order; requireNonNull throws if the picker returned
                // no list under "select_result".
                for (int i = 0; i < Objects.requireNonNull(mediaList).size(); i++) {
                    if (FileHelp.get().getSuffix(mediaList.get(i).path).equals("mp4")) {
                        videoFile = new File(mediaList.get(i).path);
                        // An mp4 gets a cover from the frame getFrameAtTime returns, saved as an
                        // image into file, and goes out as a video message together with
                        // videoFile.
                        MediaMetadataRetriever media = new MediaMetadataRetriever();
                        media.setDataSource(videoFile.getPath());
                        Bitmap imageBitmap = media.getFrameAtTime();
                        file = FileHelp.get().createImage("" + TimeUtil.getStamp(), imageBitmap);
                        sendVideo();
                    } else {
                        // A gif is sent from its own path so it is not re-encoded through a
                        // bitmap; other images are shrunk by getSmall and saved as a new file
                        // before sending.
                        if (FileHelp.get().getSuffix(mediaList.get(i).path).equals("gif")) {
                            file = new File(mediaList.get(i).path);
                        } else {
                            file = FileHelp.get().createImage("" + TimeUtil.getStampAll(), ImageHelp.get().getSmall(mediaList.get(i).path));
                        }
                        sendImage();
                    }
                }
                break;
            case BaseConstant.CODE_CAMERA:
                // An empty "url" means the camera took a photo at "path"; otherwise "url" is the
                // recorded video and "path" its cover image.
                if (TextUtils.isEmpty(data.getStringExtra("url"))) {
                    file = FileHelp.get().createImage("" + TimeUtil.getStamp(), ImageHelp.get().getSmall(data.getStringExtra("path")));
                    sendImage();
                } else {
                    videoFile = new File(Objects.requireNonNull(data.getStringExtra("url")));
                    file = FileHelp.get().createImage("" + TimeUtil.getStamp(), ImageHelp.get().getSmall(data.getStringExtra("path")));
                    sendVideo();
                }
                break;
            case BaseConstant.CODE_FACE:
                ArrayList<Media> pathList = data.getParcelableArrayListExtra("select_result");
                // Only the first selected image is uploaded as a sticker.
                updateFace((Objects.requireNonNull(pathList)).get(0).path);
                break;
            case BaseConstant.CODE_ADDRESS:
                // Missing coordinates read as 0, which sendAddress then rejects.
                address = data.getStringExtra("content");
                latitude = data.getDoubleExtra("latitude", 0);
                longitude = data.getDoubleExtra("longitude", 0);
                sendAddress();
                break;
            case BaseConstant.CODE_FILE:
                ArrayList<EssFile> fileList = data.getParcelableArrayListExtra("extra_result_selection");
                // Only the first selected file is sent.
                file = Objects.requireNonNull(fileList).get(0).getFile();
                sendFiles();
                break;
            case BaseConstant.CODE_CARD:
                // The card is sent as text through the input box, so any draft there is replaced
                // and the box is cleared after sending.
                String textString = "card|mobile:" + data.getStringExtra("mobile");
                contentEditText.setText(textString);
                sendText();
                break;
        }

    }

    private void init() {
        // Resets per-conversation state so a screen reused by onNewIntent does not send the
        // previous group's file or location or keep its unread count.
        file = null;
        videoFile = null;
        newMessage = 0;
        voiceLength = 0;
        address = "";
        latitude = 0;
        longitude = 0;
        isBottom = true;
        // Not repeated here by initEven: attaching listeners is left to initEven, while init
        // handles keyboard observation, conversation and adapters.
        observeKeyborad(findViewById(R.id.mainRelativeLayout));
        toolbarImageView.setImageResource(R.drawable.ic_action_more);
        // Stores this group's id as the current sign; onDestroy clears it.
        BaseApp.get().setCurrentSign("" + groupId);
        JMessageClient.registerEventReceiver(this);
        // Creates the group conversation and reads its GroupInfo, which supplies the toolbar title
        // here and again in onResume.
        conversation = Conversation.createGroupConversation(groupId);
        groupInfo = (GroupInfo) conversation.getTargetInfo();
        JMessageClient.enterGroupConversation(groupId);
        // Entering the conversation and zeroing its unread count mark the group as being read
        // while this screen is open.
        conversation.setUnReadMessageCnt(0);
        setToolbar(mainToolbar, groupInfo.getGroupName());
        mainList = conversation.getAllMessage();
        // Removes prompt messages in place; the i-- keeps the index on the element that slid into
        // the freed slot. Example: [text, prompt, prompt, image] removes at i=1, steps back,
        // checks index 1 again, removes the second prompt, then keeps image.
        for (int i = 0; i < mainList.size(); i++) {
            if (mainList.get(i).getContentType() == ContentType.prompt) {
                mainList.remove(i);
                i--;
            }
        }
        // With more than 6 messages the list stacks from the end so it opens at the newest ones;
        // with 6 or fewer no layout manager is set here.
        if (mainList.size() > 6) {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            linearLayoutManager.setStackFromEnd(true);
            mainPullRefreshView.setLayoutManager(linearLayoutManager);
        }
        mainAdapter = new ChatMessageListAdapter(getActivity(), mainList);
        mainPullRefreshView.setAdapter(mainAdapter);
        // All stored messages were loaded at once by getAllMessage, so loading more is turned off.
        mainPullRefreshView.setCanLoadMore(false);
        mainPullRefreshView.setComplete();

        // The sticker grid gets a fresh list and adapter, 4 columns wide.
        faceArrayList = new ArrayList<>();
        faceAdapter = new FaceChatListAdapter(faceArrayList);
        faceRecyclerView.setAdapter(faceAdapter);
        faceRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) faceRecyclerView.getLayoutParams();
        // The sticker panel takes a third of the height reported by BaseApp, e.g. 1920 gives 640.
        layoutParams.height = BaseApp.get().getHeight() / 3;
        faceRecyclerView.setLayoutParams(layoutParams);
        // The sticker list loads in the background; scrollBottom moves the chat to its newest
        // message.
        getFace();
        scrollBottom();
    }

    /**
     * Rebuilds the list from scratch on every call, so retries and the refresh after adding a
     * sticker do not duplicate entries.
     */
    private void getFace() {
        faceArrayList.clear();
        MemberFaceBean addBean = new MemberFaceBean();
        addBean.setFaceId("-1");
        faceArrayList.add(addBean);
        MemberFaceBean moreBean = new MemberFaceBean();
        moreBean.setFaceId("0");
        faceArrayList.add(moreBean);
        // The two placeholders show at once, before the server list arrives.
        faceAdapter.notifyDataSetChanged();
        MemberFaceModel.get().getList(new HttpListener() {
            @Override
            public void onSuccess(String result) {
                // Server stickers are appended after the two placeholders; requireNonNull throws
                // if the result cannot be parsed into a list.
                faceArrayList.addAll(Objects.requireNonNull(JsonUtil.json2ArrayList(result, MemberFaceBean.class)));
                faceAdapter.notifyDataSetChanged();
            }

            // There is no limit on attempts: every failure schedules another getFace 2000 ms
            // later, until one succeeds.
            @Override
            public void onFailure(String error) {
                // Retry after a short delay
                new CountDown(2000, 1000) {
                    @Override
                    public void onFinish() {
                        super.onFinish();
                        getFace();
                    }
                }.start();
            }
        });
    }

    /**
     * Hides the keyboard and both panels; the list is scrolled down only if it was already at the
     * bottom, so a user reading older messages keeps their place.
     */
    private void hideAll() {
        BaseApp.get().hideKeyboard(getActivity());
        faceRecyclerView.setVisibility(View.GONE);
        otherLinearLayout.setVisibility(View.GONE);
        if (isBottom) {
            scrollBottom();
        }
    }

    final void scrollBottom() {
        // Scrolls to the last item every 50 ms for 500 ms and once more at the end, re-reading the
        // item count each time, which keeps the list on the newest message while layout or
        // keyboard changes settle in that window.
        new CountDown(500, 50) {
            @Override
            public void onTick(long millisUntilFinished) {
                super.onTick(millisUntilFinished);
                mainPullRefreshView.getRecyclerView().scrollToPosition(mainAdapter.getItemCount() - 1);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                mainPullRefreshView.getRecyclerView().scrollToPosition(mainAdapter.getItemCount() - 1);
            }
        }.start();
        // The state is set to at-bottom at once, before the scroll finishes, so messages arriving
        // during the scroll also trigger scrollBottom.
        newMessage = 0;
        isBottom = true;
        tipsTextView.setVisibility(View.GONE);
    }

    /**
     * Uploads a picked image as a new sticker, a gif as it is and anything else shrunk first, then
     * reloads the sticker list on success. It also overwrites the shared file field.
     */
    final void updateFace(String path) {
        if (FileHelp.get().getSuffix(path).equals("gif")) {
            file = new File(path);
        } else {
            file = FileHelp.get().createImage("" + TimeUtil.getStamp(), ImageHelp.get().getSmall(path));
        }
        MemberFaceModel.get().add(file, new HttpListener() {
            @Override
            public void onSuccess(String result) {
                getFace();
            }

            @Override
            public void onFailure(String error) {
                ToastHelp.get().show(error);
            }
        });
    }

    private void showMenuUrl(int position, Message message) {
        TextContent textContent = (TextContent) message.getContent();
        String content = textContent.getText();
        String url = content.substring(content.lastIndexOf("|") + 1);
        FloatMenu floatMenu = new FloatMenu(Objects.requireNonNull(getActivity()));
        // Menu labels in order: copy link, forward to a friend, favourite, delete; their indexes
        // are the which values handled below.
        String cont = "复制链接,发送给朋友,收藏链接,删除消息";
        // Own messages can be retracted within two minutes
        if (message.getFromUser().getUserName().equals(BaseApp.get().getMemberBean().getMemberMobile())) {
            // Retract is offered only for your own messages less than 2 minutes old: created at t,
            // it shows while now < t + 120000 ms, so at t + 119999 it is offered and at t + 120000
            // it is not. Ownership compares the sender's user name with the member's mobile.
            if (message.getCreateTime() + 2 * 60 * 1000 > System.currentTimeMillis()) {
                cont += ",撤回消息";
            }
        }
        // The menu is 112 dp wide and shown at the point BaseApp holds.
        floatMenu.items(BaseApp.get().dip2Px(112), cont.split(","));
        floatMenu.setOnItemClickListener((view, which) -> {
            switch (which) {
                case 0:
                    ToastHelp.get().show("已复制到剪切板");
                    BaseApp.get().setClipboard(url);
                    break;
                case 1:
                    // Forwarding passes the full text, with its "link|" prefix, to
                    // FriendSMActivity as a text message.
                    Intent intent = new Intent(getActivity(), FriendSMActivity.class);
                    intent.putExtra("type", ContentType.text);
                    intent.putExtra("content", content);
                    ActivityManager.get().start(getActivity(), intent);
                    break;
                case 2:
                    // Favourites store the full text, not only the URL.
                    MemberFavoriteModel.get().add(content, new HttpListener() {
                        @Override
                        public void onSuccess(String result) {
                            ToastHelp.get().show(result);
                        }

                        @Override
                        public void onFailure(String error) {
                            ToastHelp.get().show(error);
                        }
                    });
                    break;
                case 3:
                    // Deletes the message from the conversation, then removes it from mainList by
                    // the position captured at long-press.
                    conversation.deleteMessage(message.getId());
                    mainList.remove(position);
                    mainPullRefreshView.setComplete();
                    break;
                case 4:
                    // Index 4 only exists when the retract label was appended above.
                    retractMessage(message);
                    break;
            }
        });
        floatMenu.show(BaseApp.get().getPoint());
    }

    /**
     * Same menu layout and retract rule as the link menu, but copy and favourite use the whole
     * text.
     */
    private void showMenuText(int position, Message message) {
        TextContent textContent = (TextContent) message.getContent();
        String content = textContent.getText();
        FloatMenu floatMenu = new FloatMenu(Objects.requireNonNull(getActivity()));
        String cont = "复制文字,发送给朋友,收藏文字,删除消息";
        if (message.getFromUser().getUserName().equals(BaseApp.get().getMemberBean().getMemberMobile())) {
            if (message.getCreateTime() + 2 * 60 * 1000 > System.currentTimeMillis()) {
                cont += ",撤回消息";
            }
        }
        floatMenu.items(BaseApp.get().dip2Px(112), cont.split(","));
        floatMenu.setOnItemClickListener((view, which) -> {
            switch (which) {
                case 0:
                    ToastHelp.get().show("已复制到剪切板");
                    BaseApp.get().setClipboard(content);
                    break;
                case 1:
                    Intent intent = new Intent(getActivity(), FriendSMActivity.class);
                    intent.putExtra("type", ContentType.text);
                    intent.putExtra("content", content);
                    ActivityManager.get().start(getActivity(), intent);
                    break;
                case 2:
                    MemberFavoriteModel.get().add(content, new HttpListener() {
                        @Override
                        public void onSuccess(String result) {
                            ToastHelp.get().show(result);
                        }

                        @Override
                        public void onFailure(String error) {
                            ToastHelp.get().show(error);
                        }
                    });
                    break;
                case 3:
                    conversation.deleteMessage(message.getId());
                    mainList.remove(position);
                    mainPullRefreshView.setComplete();
                    break;
                case 4:
                    retractMessage(message);
                    break;
            }
        });
        floatMenu.show(BaseApp.get().getPoint());
    }

    /**
     * Five base actions, so retract is index 5 here; save, forward, favourite and add-sticker all
     * download the original image first.
     */
    private void showMenuImage(int position, Message message) {
        ImageContent imageContent = (ImageContent) message.getContent();
        FloatMenu floatMenu = new FloatMenu(Objects.requireNonNull(getActivity()));
        String cont = "保存图片,发送给朋友,收藏图片,添加表情,删除消息";
        if (message.getFromUser().getUserName().equals(BaseApp.get().getMemberBean().getMemberMobile())) {
            if (message.getCreateTime() + 2 * 60 * 1000 > System.currentTimeMillis()) {
                cont += ",撤回消息";
            }
        }
        floatMenu.items(BaseApp.get().dip2Px(112), cont.split(","));
        floatMenu.setOnItemClickListener((view, which) -> {
            switch (which) {
                case 0:
                    // Saves by copying the downloaded original into the public Pictures folder
                    // under a subfolder named by the application id, keeping the file name.
                    imageContent.downloadOriginImage(message, new DownloadCompletionCallback() {
                        @Override
                        public void onComplete(int i, String s, File file) {
                            if (i != 0) {
                                ToastHelp.get().show(s);
                                return;
                            }
                            // The toast reports the destination before the copy is made.
                            ToastHelp.get().show("保存到 系统相册/" + Environment.DIRECTORY_PICTURES + "/" + BuildConfig.APPLICATION_ID);
                            FileHelp.get().copyFile(file.getPath(), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + BuildConfig.APPLICATION_ID + File.separator + file.getName());
                        }
                    });
                    break;
                case 1:
                    imageContent.downloadOriginImage(message, new DownloadCompletionCallback() {
                        @Override
                        public void onComplete(int i, String s, File file) {
                            if (i != 0) {
                                ToastHelp.get().show(s);
                                return;
                            }
                            Intent intent = new Intent(getActivity(), FriendSMActivity.class);
                            intent.putExtra("type", ContentType.image);
                            intent.putExtra("content", file.getPath());
                            ActivityManager.get().start(getActivity(), intent);
                        }
                    });
                    break;
                case 2:
                    // A progress dialog covers the download and upload and is cancelled on every
                    // outcome: download failure, upload success or upload failure.
                    DialogHelp.get().progress(getActivity());
                    imageContent.downloadOriginImage(message, new DownloadCompletionCallback() {
                        @Override
                        public void onComplete(int i, String s, File files) {
                            if (i != 0) {
                                DialogHelp.get().cancel();
                                ToastHelp.get().show(s);
                                return;
                            }
                            MemberFavoriteModel.get().add(files, new HttpListener() {
                                @Override
                                public void onSuccess(String result) {
                                    DialogHelp.get().cancel();
                                    ToastHelp.get().show(result);
                                }

                                @Override
                                public void onFailure(String error) {
                                    DialogHelp.get().cancel();
                                    ToastHelp.get().show(error);
                                }
                            });
                        }
                    });
                    break;
                case 3:
                    // showHandler is called before the download and again after the upload,
                    // whether it succeeded or failed.
                    ToastHelp.get().showHandler();
                    imageContent.downloadOriginImage(message, new DownloadCompletionCallback() {
                        @Override
                        public void onComplete(int i, String s, File file) {
                            if (i != 0) {
                                ToastHelp.get().show(s);
                                return;
                            }
                            MemberFaceModel.get().add(file, new HttpListener() {
                                @Override
                                public void onSuccess(String result) {
                                    ToastHelp.get().showHandler();
                                }

                                @Override
                                public void onFailure(String error) {
                                    ToastHelp.get().showHandler();
                                }
                            });
                        }
                    });
                    break;
                case 4:
                    conversation.deleteMessage(message.getId());
                    mainList.remove(position);
                    mainPullRefreshView.setComplete();
                    break;
                case 5:
                    retractMessage(message);
                    break;
            }
        });
        floatMenu.show(BaseApp.get().getPoint());
    }

    /**
     * Only forward and delete are offered, so retract is index 2.
     */
    private void showMenuVoice(int position, Message message) {
        VoiceContent voiceContent = (VoiceContent) message.getContent();
        FloatMenu floatMenu = new FloatMenu(Objects.requireNonNull(getActivity()));
        String cont = "发送给朋友,删除消息";
        if (message.getFromUser().getUserName().equals(BaseApp.get().getMemberBean().getMemberMobile())) {
            if (message.getCreateTime() + 2 * 60 * 1000 > System.currentTimeMillis()) {
                cont += ",撤回消息";
            }
        }
        floatMenu.items(BaseApp.get().dip2Px(112), cont.split(","));
        floatMenu.setOnItemClickListener((view, which) -> {
            switch (which) {
                case 0:
                    voiceContent.downloadVoiceFile(message, new DownloadCompletionCallback() {
                        @Override
                        public void onComplete(int i, String s, File file) {
                            if (i != 0) {
                                ToastHelp.get().show(s);
                                return;
                            }
                            Intent intent = new Intent(getActivity(), FriendSMActivity.class);
                            intent.putExtra("type", ContentType.voice);
                            // The voice length travels under the "position" extra, next to the
                            // downloaded file path under "content".
                            intent.putExtra("position", voiceContent.getLength());
                            intent.putExtra("content", file.getPath());
                            ActivityManager.get().start(getActivity(), intent);
                        }
                    });
                    break;
                case 1:
                    conversation.deleteMessage(message.getId());
                    mainList.remove(position);
                    mainPullRefreshView.setComplete();
                    break;
                case 2:
                    retractMessage(message);
                    break;
            }
        });
        floatMenu.show(BaseApp.get().getPoint());
    }

    /**
     * Save copies the downloaded video into the public Movies folder under a subfolder named by
     * the application id.
     */
    private void showMenuVideo(int position, Message message) {
        VideoContent videoContent = (VideoContent) message.getContent();
        FloatMenu floatMenu = new FloatMenu(Objects.requireNonNull(getActivity()));
        String cont = "保存视频,发送给朋友,删除消息";
        if (message.getFromUser().getUserName().equals(BaseApp.get().getMemberBean().getMemberMobile())) {
            if (message.getCreateTime() + 2 * 60 * 1000 > System.currentTimeMillis()) {
                cont += ",撤回消息";
            }
        }
        floatMenu.items(BaseApp.get().dip2Px(112), cont.split(","));
        floatMenu.setOnItemClickListener((view, which) -> {
            switch (which) {
                case 0:
                    videoContent.downloadVideoFile(message, new DownloadCompletionCallback() {
                        @Override
                        public void onComplete(int i, String s, File file) {
                            if (i != 0) {
                                ToastHelp.get().show(s);
                                return;
                            }
                            ToastHelp.get().show("向视频拷贝完成");
                            // The toast is shown before the copy is made.
                            FileHelp.get().copyFile(file.getPath(), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + File.separator + BuildConfig.APPLICATION_ID + File.separator + file.getName());
                        }
                    });
                    break;
                case 1:
                    videoContent.downloadVideoFile(message, new DownloadCompletionCallback() {
                        @Override
                        public void onComplete(int i, String s, File file) {
                            if (i != 0) {
                                ToastHelp.get().show(s);
                                return;
                            }
                            // Forwarding needs both the video and its thumbnail, so the thumbnail
                            // download starts only after the video download succeeds, and both
                            // paths go into the intent.
                            videoContent.downloadThumbnailImage(message, new DownloadCompletionCallback() {
                                @Override
                                public void onComplete(int i, String s, File image) {
                                    if (i != 0) {
                                        ToastHelp.get().show(s);
                                        return;
                                    }
                                    Intent intent = new Intent(getActivity(), FriendSMActivity.class);
                                    intent.putExtra("type", ContentType.video);
                                    intent.putExtra("content", file.getPath());
                                    intent.putExtra("path", image.getPath());
                                    ActivityManager.get().start(getActivity(), intent);
                                }
                            });
                        }
                    });
                    break;
                case 2:
                    conversation.deleteMessage(message.getId());
                    mainList.remove(position);
                    mainPullRefreshView.setComplete();
                    break;
                case 3:
                    retractMessage(message);
                    break;
            }
        });
        floatMenu.show(BaseApp.get().getPoint());
    }

    /**
     * Forwarding downloads the file first and passes its local path.
     */
    private void showMenuFile(int position, Message message) {
        FileContent fileContent = (FileContent) message.getContent();
        FloatMenu floatMenu = new FloatMenu(Objects.requireNonNull(getActivity()));
        String cont = "发送给朋友,删除消息";
        if (message.getFromUser().getUserName().equals(BaseApp.get().getMemberBean().getMemberMobile())) {
            if (message.getCreateTime() + 2 * 60 * 1000 > System.currentTimeMillis()) {
                cont += ",撤回消息";
            }
        }
        floatMenu.items(BaseApp.get().dip2Px(112), cont.split(","));
        floatMenu.setOnItemClickListener((view, which) -> {
            switch (which) {
                case 0:
                    fileContent.downloadFile(message, new DownloadCompletionCallback() {
                        @Override
                        public void onComplete(int i, String s, File file) {
                            if (i != 0) {
                                ToastHelp.get().show(s);
                                return;
                            }
                            Intent intent = new Intent(getActivity(), FriendSMActivity.class);
                            intent.putExtra("type", ContentType.file);
                            intent.putExtra("content", file.getPath());
                            ActivityManager.get().start(getActivity(), intent);
                        }
                    });
                    break;
                case 1:
                    conversation.deleteMessage(message.getId());
                    mainList.remove(position);
                    mainPullRefreshView.setComplete();
                    break;
                case 2:
                    retractMessage(message);
                    break;
            }
        });
        floatMenu.show(BaseApp.get().getPoint());
    }

    /**
     * Forwarding needs no download; coordinates and address come straight from the message.
     */
    private void showMenuLocation(int position, Message message) {
        LocationContent locationContent = (LocationContent) message.getContent();
        FloatMenu floatMenu = new FloatMenu(Objects.requireNonNull(getActivity()));
        String cont = "发送给朋友,删除消息";
        if (message.getFromUser().getUserName().equals(BaseApp.get().getMemberBean().getMemberMobile())) {
            if (message.getCreateTime() + 2 * 60 * 1000 > System.currentTimeMillis()) {
                cont += ",撤回消息";
            }
        }
        floatMenu.items(BaseApp.get().dip2Px(112), cont.split(","));
        floatMenu.setOnItemClickListener((view, which) -> {
            switch (which) {
                case 0:
                    Intent intent = new Intent(getActivity(), FriendSMActivity.class);
                    intent.putExtra("type", ContentType.location);
                    // The coordinates are passed as the SDK returns them, as Number values.
                    intent.putExtra("latitude", locationContent.getLatitude());
                    intent.putExtra("longitude", locationContent.getLongitude());
                    intent.putExtra("content", locationContent.getAddress());
                    ActivityManager.get().start(getActivity(), intent);
                    break;
                case 1:
                    conversation.deleteMessage(message.getId());
                    mainList.remove(position);
                    mainPullRefreshView.setComplete();
                    break;
                case 2:
                    retractMessage(message);
                    break;
            }
        });
        floatMenu.show(BaseApp.get().getPoint());
    }

    /**
     * An empty box sends nothing. The box is cleared only after the send was handed off; on an
     * exception the stack trace is printed and the text stays.
     */
    private void sendText() {
        try {
            String text = Objects.requireNonNull(contentEditText.getText()).toString();
            if (TextUtils.isEmpty(text)) {
                return;
            }
            Message message = conversation.createSendTextMessage(text);
            sendMessage(message);
            // Runs after sendMessage, so the message is already queued when the box is emptied.
            contentEditText.setText("");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns without sending when no file is set; a FileNotFoundException from creating the
     * message is printed and nothing is sent.
     */
    final void sendImage() {
        try {
            if (file == null) {
                return;
            }
            Message message = conversation.createSendImageMessage(file);
            sendMessage(message);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same rule as sendImage, with voiceLength as the duration passed to the SDK.
     */
    private void sendVoice() {
        try {
            if (file == null) {
                return;
            }
            Message message = conversation.createSendVoiceMessage(file, voiceLength);
            sendMessage(message);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs both the cover image in file and the video in videoFile; either missing sends nothing.
     */
    private void sendVideo() {
        try {
            if ((file == null) || (videoFile == null)) {
                return;
            }
            // Builds the video content from the cover decoded into a bitmap, the video file and
            // the duration MediaHelp reads from it.
            VideoContent content = new VideoContent(BitmapFactory.decodeFile(file.getPath()), "", videoFile, "", MediaHelp.get().getDuration(videoFile.getPath()));
            Message message = conversation.createSendMessage(content);
            sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns when no file is set; any exception is printed and nothing is sent.
     */
    private void sendFiles() {
        try {
            if (file == null) {
                return;
            }
            // The second argument of createSendFileMessage is passed as an empty string.
            Message message = conversation.createSendFileMessage(file, "");
            sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendAddress() {
        try {
            // A coordinate of exactly 0 counts as missing, the same as the 0 defaults from
            // onActivityResult, so such a location is not sent.
            if (TextUtils.isEmpty(address) || (latitude == 0) || (longitude == 0)) {
                return;
            }
            // The location message is created with 16 as its scale argument and the chosen address
            // text.
            Message message = conversation.createLocationMessage(latitude, longitude, 16, address);
            sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The message is shown at once and refreshed again when the SDK reports the send as complete.
     */
    private void sendMessage(final Message message) {
        // The index is taken before the add below, so it is the slot the message will occupy: with
        // 10 messages it lands at 10, and the completion callback refreshes item 10. A non-zero
        // result code leaves the item as it is.
        final int position = mainList.size();
        MessageSendingOptions send = new MessageSendingOptions();
        // Read receipts are requested for every message sent from this screen.
        send.setNeedReadReceipt(true);
        message.setOnSendCompleteCallback(new BasicCallback() {
            @Override
            public void gotResult(int code, String desc) {
                if (code == 0) {
                    mainAdapter.notifyItemChanged(position);
                    mainPullRefreshView.setComplete();
                    scrollBottom();
                }
            }
        });
        // The callback is attached before sending so a completion reported right away is still
        // handled.
        JMessageClient.sendMessage(message, send);
        mainList.add(message);
        mainPullRefreshView.setComplete();
        scrollBottom();
    }

    /**
     * On success the message is removed from the adapter by id, not position, so earlier list
     * changes do not pick the wrong item; on failure the SDK's description is shown.
     */
    private void retractMessage(final Message message) {
        conversation.retractMessage(message, new BasicCallback() {
            @Override
            public void gotResult(int code, String desc) {
                if (code == 0) {
                    ToastHelp.get().show("撤回成功");
                    mainAdapter.deleteMessage(message.getId());
                    mainPullRefreshView.setComplete();
                } else {
                    ToastHelp.get().show(desc);
                }
            }
        });
    }

    /**
     * Called by the JMessage event receiver registered in init; messages for other groups or
     * single chats are ignored.
     */
    public void onEventMainThread(MessageEvent event) {
        Message message = event.getMessage();
        // Only group messages whose group id matches this screen are added.
        if ((message.getTargetInfo() instanceof GroupInfo) && (((GroupInfo) message.getTargetInfo()).getGroupID() == groupId)) {
            mainList.add(event.getMessage());
            mainAdapter.notifyItemInserted(mainList.size() - 1);
            mainPullRefreshView.setComplete();
            // When the user is reading older messages, the new one is counted rather than scrolled
            // to.
            if (!isBottom) {
                newMessage++;
                // The tip shows the running count, e.g. the third unseen message gives "您有 3
                // 条新消息未读".
                String cont = "您有 " + newMessage + " 条新消息未读";
                tipsTextView.setText(cont);
                // The fade-in runs only when the tip was hidden; later messages only update its
                // text.
                if (tipsTextView.getVisibility() == View.GONE) {
                    tipsTextView.setVisibility(View.VISIBLE);
                    AnimHelp.get().objectAnimator(tipsTextView, "alpha", 0, 1);
                }
            } else {
                scrollBottom();
            }
        }
    }

    /**
     * Removes a message retracted by anyone, matched by id, from this group's list.
     */
    public void onEventMainThread(MessageRetractEvent event) {
        Message message = event.getRetractedMessage();
        if ((message.getTargetInfo() instanceof GroupInfo) && (((GroupInfo) message.getTargetInfo()).getGroupID() == groupId)) {
            // Stops at the first message with that id; a message not in the list changes nothing.
            for (int i = 0; i < mainList.size(); i++) {
                if (mainList.get(i).getId() == message.getId()) {
                    mainList.remove(i);
                    mainAdapter.notifyItemRemoved(i);
                    mainPullRefreshView.setComplete();
                    break;
                }
            }
        }
    }

    /**
     * Receives app events through the bus; only types "1" and "4" are handled.
     */
    @Subscribe
    public void onMessageEvent(top.norbetia.ptdx.event.MessageEvent event) {
        if (event.getType().equals("1")) {
            // Both dialog buttons call logout, so the dialog cannot be dismissed without logging
            // out.
            DialogHelp.get().query(getActivity(), "系统提示", event.getBean().getLogContent(), (dialogInterface, i) -> logout(), (dialogInterface, i) -> logout());
        } else if (event.getType().equals("4")) {
            if (event.getBean() == null) {
                return;
            }
            // Log content has the form "groupId|userName"
            String inviteContent = event.getBean().getLogContent();
            // Splits at the first "|": "42|u1" gives group 42 and user "u1". Content without "|"
            // makes substring throw, and a non-numeric prefix makes parseLong throw. This local
            // groupId hides the field, so the member goes to the group named in the content.
            long groupId = Long.parseLong(inviteContent.substring(0, inviteContent.indexOf("|")));
            String userName = inviteContent.substring(inviteContent.indexOf("|") + 1);
            List<String> userNameList = new ArrayList<>();
            userNameList.add(userName);
            // Adds the user to that group with no completion callback, so success or failure is
            // not reported here.
            JMessageClient.addGroupMembers(groupId, userNameList, null);
        }
    }

}
