/*
 * Runs a one-to-one chat screen with the peer whose user name arrives as the "mobile" extra, using
 * JMessage for history, sending, retraction and events, and JMRtc for audio and video calls.
 * initData checks the extra and calls init, which sets up the conversation, the message list and
 * the sticker grid. initEven then wires the input bar, the panels and the long-press menus.
 * Pickers and capture screens return through onActivityResult, which stores the chosen media in
 * the shared file, videoFile or address fields; one of the send methods then reads those fields
 * and passes a built Message to sendMessage. Incoming messages, retractions and typing commands
 * from this peer reach the onEventMainThread overloads, which edit the same mainList the adapter
 * shows.
 */
package top.norbetia.ptdx.activity.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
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

import cn.jiguang.jmrtc.api.JMRtcClient;
import cn.jiguang.jmrtc.api.JMSignalingMessage;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.content.FileContent;
import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.content.LocationContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.content.VideoContent;
import cn.jpush.im.android.api.content.VoiceContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.event.CommandNotificationEvent;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.event.MessageRetractEvent;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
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
 * 单聊
 */

public class SingleActivity extends BaseActivity {

    /**
     * Pending attachment shared by the pickers and the send methods: onActivityResult, the
     * recorder, the sticker loader and updateFace store a file here, then sendImage, sendVoice,
     * sendVideo or sendFiles read it. Those send methods return without sending while it is null.
     */
    File file;
    /**
     * User name of the chat peer. It is used as the conversation id, to filter incoming events,
     * and in the preference key written on pause and destroy.
     */
    String mobile;
    AppCompatEditText contentEditText;
    private AppCompatImageView sendImageView;
    private AppCompatImageView cameraImageView;
    private AppCompatImageView photoImageView;
    private AppCompatImageView voiceImageView;
    private AppCompatImageView faceImageView;
    private AppCompatImageView addImageView;
    private AppCompatImageView toolbarImageView;
    private AppCompatTextView tipsTextView;
    /**
     * Video half of a pending video message; file holds its thumbnail. sendVideo needs both to be
     * non-null.
     */
    private File videoFile;

    private LinearLayoutCompat otherLinearLayout;
    private LinearLayoutCompat callLinearLayout;
    private LinearLayoutCompat videoLinearLayout;
    private LinearLayoutCompat fileLinearLayout;
    private LinearLayoutCompat addressLinearLayout;
    private LinearLayoutCompat cardLinearLayout;

    private PullRefreshView mainPullRefreshView;

    private Toolbar mainToolbar;

    private List<Message> mainList;
    private UserInfo userInfo;
    private Conversation conversation;
    private ChatMessageListAdapter mainAdapter;

    private FaceChatListAdapter faceAdapter;
    private ArrayList<MemberFaceBean> faceArrayList;
    private RecyclerView faceRecyclerView;

    private VoiceButton voiceButton;

    /**
     * Count of messages that arrived while the list was scrolled away from the bottom. It is shown
     * in tipsTextView and set back to 0 whenever the list reaches the bottom.
     */
    private int newMessage;
    /**
     * Recorded voice length in whole seconds, given to createSendVoiceMessage.
     */
    private int voiceLength;

    /**
     * Place name and coordinates from the address picker. sendAddress refuses to send when the
     * name is empty or either coordinate is exactly 0.
     */
    private String address;
    private double latitude;
    private double longitude;

    /**
     * True while the last item is fully on screen. When it is true, new messages and panel changes
     * scroll the list down; when it is false, new messages only raise the unread tip.
     */
    private boolean isBottom;

    @Override
    public void initView() {
        // The layout must be inflated before any lookup; every field below is bound by id from it.
        setContentView(R.layout.activity_chat_single);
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
        // Without a peer name no conversation can be built, so the screen shows a data error and
        // closes before init runs.
        mobile = getIntent().getStringExtra("mobile");
        if (TextUtils.isEmpty(mobile)) {
            ToastHelp.get().showDataError();
            ActivityManager.get().finish(getActivity());
            return;
        }
        init();
    }

    @Override
    public void initEven() {
        // initData has closed the screen for want of a peer: nothing was set up to listen to.
        if (isFinishing()) {
            return;
        }

        // The toolbar's more icon opens the details screen for this same peer, passing the mobile
        // on.
        toolbarImageView.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), SingleDTActivity.class);
            intent.putExtra("mobile", mobile);
            ActivityManager.get().start(getActivity(), intent);
        });

        // Tracks whether the user is at the bottom of the list. Any scroll-state change first
        // clears isBottom. Only when scrolling stops with the last item fully visible does it set
        // isBottom again and clear the unread tip and its count. For example, with 20 items the
        // last fully visible position must be 19.
        mainPullRefreshView.getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                isBottom = false;
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // getItemCount() - 1 is the last index; on an empty list that is -1, and
                    // findLastCompletelyVisibleItemPosition also returns -1 (NO_POSITION), so an
                    // empty list counts as being at the bottom.
                    if (Objects.requireNonNull(linearLayoutManager).findLastCompletelyVisibleItemPosition() == linearLayoutManager.getItemCount() - 1) {
                        newMessage = 0;
                        isBottom = true;
                        tipsTextView.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Taps act according to the message's content type. Types with no case here, such as file,
        // do nothing on a tap.
        mainAdapter.setOnItemClickListener(new ChatMessageListAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position, Message message) {
                switch (message.getContentType()) {
                    case text:
                        TextContent textContent = (TextContent) message.getContent();
                        // A contact card is a plain text message. Stripping the prefix leaves the
                        // mobile; for example "card|mobile:123" gives "123". onActivityResult
                        // builds text in this same form for CODE_CARD.
                        if (textContent.getText().contains("card|mobile:")) {
                            ActivityManager.get().startFriendDetailed(getActivity(), textContent.getText().replace("card|mobile:", ""), "5");
                        }
                        // For link text, the address is everything after the last '|'; for example
                        // "link|a|b" gives "b". It is opened only when isWebUrl accepts it, so
                        // other schemes or strings without a host are ignored.
                        if (textContent.getText().contains("link|")) {
                            String linkUrl = textContent.getText().substring(textContent.getText().lastIndexOf("|") + 1);
                            if (isWebUrl(linkUrl)) {
                                ActivityManager.get().startUrl(getActivity(), linkUrl);
                            }
                        }
                        break;
                    case image:
                        // Collects the local paths of every image in the chat so the preview can
                        // swipe through all of them in list order.
                        ArrayList<String> urlList = new ArrayList<>();
                        for (int i = 0; i < mainList.size(); i++) {
                            if (mainList.get(i).getContentType() == ContentType.image) {
                                ImageContent imageContent = (ImageContent) mainList.get(i).getContent();
                                urlList.add(imageContent.getLocalPath());
                            }
                        }
                        int index = 0;
                        ImageContent imageContent = (ImageContent) message.getContent();
                        // Finds the tapped image's place in that list by path. Because the loop
                        // does not stop early, the last match wins if two messages share a path;
                        // with no match the preview starts at 0.
                        for (int i = 0; i < urlList.size(); i++) {
                            if (imageContent.getLocalPath().equals(urlList.get(i))) {
                                index = i;
                            }
                        }
                        ImagePreview.getInstance()
                                .setContext(getActivity())
                                .setIndex(index)
                                .setImageList(urlList)
                                .start();
                        break;
                    case voice:
                        VoiceContent voiceContent = (VoiceContent) message.getContent();
                        // Voice and video content may not yet be on the device. The download
                        // callback plays or opens the file only when the response code is 0; any
                        // other code shows the SDK's message.
                        voiceContent.downloadVoiceFile(message, new DownloadCompletionCallback() {
                            @Override
                            public void onComplete(int responseCode, String responseMessage, File file) {
                                if (responseCode != 0) {
                                    ToastHelp.get().show(responseMessage);
                                    return;
                                }
                                MediaHelp.get().play(file.getPath(), null);
                            }
                        });
                        break;
                    case video:
                        VideoContent videoContent = (VideoContent) message.getContent();
                        videoContent.downloadVideoFile(message, new DownloadCompletionCallback() {
                            @Override
                            public void onComplete(int responseCode, String responseMessage, File file) {
                                if (responseCode != 0) {
                                    ToastHelp.get().show(responseMessage);
                                    return;
                                }
                                ActivityManager.get().startPlayer(getActivity(), file.getPath());
                            }
                        });
                        break;
                    case location:
                        LocationContent locationContent = (LocationContent) message.getContent();
                        // Location content stores coordinates as Number objects; they are turned
                        // into doubles for the map screen.
                        ActivityManager.get().startMap(getActivity(), locationContent.getLatitude().doubleValue(), locationContent.getLongitude().doubleValue());
                        break;
                }
            }

            @Override
            public void onClickHead(int position, Message message) {
                // Tapping an avatar opens the sender's profile, with "4" as the source code, while
                // a card tap passes "5".
                ActivityManager.get().startFriendDetailed(getActivity(), message.getFromUser().getUserName(), "4");
            }

            @Override
            public void onLongClick(int position, Message message) {
                // Each long-press dispatches to a menu builder for its content type. Link text
                // gets its own menu, separate from plain text.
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

        // Tapping the unread tip fades it from alpha 1 to 0 and only then scrolls down.
        // scrollBottom hides the tip and clears the count.
        tipsTextView.setOnClickListener(view -> {
            if (tipsTextView.getVisibility() == View.VISIBLE) {
                AnimHelp.get().objectAnimator(tipsTextView, "alpha", new AnimHelp.AnimListener() {
                    @Override
                    public void onEnd() {
                        super.onEnd();
                        scrollBottom();
                    }
                }, 1F, 0F);
            }
        });

        // Any touch or focus on the text box closes the sticker and extras panels first, so the
        // keyboard is never shown over them.
        contentEditText.setOnClickListener(view -> {
            hideAll();
            BaseApp.get().showKeyboard(contentEditText);
        });

        contentEditText.setOnFocusChangeListener((view, hasFocus) -> {
            hideAll();
            BaseApp.get().showKeyboard(contentEditText);
        });

        // Lets the keyboard's Send action send the text, the same as the send icon. Returning true
        // consumes only that action.
        contentEditText.setOnEditorActionListener((view, action, event) -> {
            if (action == EditorInfo.IME_ACTION_SEND) {
                sendText();
                return true;
            }
            return false;
        });

        voiceButton.setAudioFinishRecorderListener((seconds, filePath) -> {
            // The recorder reports fractional seconds. Adding 1 before truncating rounds up, so
            // 2.4 s becomes 3 and even 0.2 s becomes 1.
            voiceLength = (int) (seconds + 1F);
            file = new File(filePath);
            sendVoice();
        });

        sendImageView.setOnClickListener(view -> sendText());

        cameraImageView.setOnClickListener(view -> {
            // Camera and album results come back through onActivityResult under these request
            // codes. The album picker is allowed up to 9 items.
            ActivityManager.get().start(getActivity(), CameraActivity.class, BaseConstant.CODE_CAMERA);
            hideAll();
        });

        photoImageView.setOnClickListener(view -> {
            ActivityManager.get().startImageVideoPicker(getActivity(), 9, BaseConstant.CODE_ALBUM);
            hideAll();
        });

        // Switches between typing and hold-to-talk. In voice mode the text box and send icon are
        // hidden and the keyboard is closed. In text mode they return, the text box takes focus
        // and the keyboard opens.
        voiceImageView.setOnClickListener(view -> {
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

        // The sticker grid and the extras panel each toggle. Opening one calls hideAll first, so
        // at most one of them is visible at a time.
        faceImageView.setOnClickListener(view -> {
            if (faceRecyclerView.getVisibility() == View.VISIBLE) {
                faceRecyclerView.setVisibility(View.GONE);
            } else {
                hideAll();
                faceRecyclerView.setVisibility(View.VISIBLE);
            }
        });

        addImageView.setOnClickListener(view -> {
            if (otherLinearLayout.getVisibility() == View.VISIBLE) {
                otherLinearLayout.setVisibility(View.GONE);
            } else {
                hideAll();
                otherLinearLayout.setVisibility(View.VISIBLE);
            }
        });

        // Starts a one-person audio call to this peer, using the conversation's target info as
        // that person. Only a non-zero result code is reported to the user.
        callLinearLayout.setOnClickListener(view -> {
            List<UserInfo> userInfos = new ArrayList<>();
            userInfos.add((UserInfo) conversation.getTargetInfo());
            JMRtcClient.getInstance().call(userInfos, JMSignalingMessage.MediaType.AUDIO, new BasicCallback() {
                @Override
                public void gotResult(int responseCode, String responseMessage) {
                    if (responseCode != 0) {
                        ToastHelp.get().show(responseMessage);
                    }
                }
            });
            hideAll();
        });
        // Same as the audio call, but with the VIDEO media type.
        videoLinearLayout.setOnClickListener(view -> {
            List<UserInfo> userInfos = new ArrayList<>();
            userInfos.add((UserInfo) conversation.getTargetInfo());
            JMRtcClient.getInstance().call(userInfos, JMSignalingMessage.MediaType.VIDEO, new BasicCallback() {
                @Override
                public void gotResult(int responseCode, String responseMessage) {
                    if (responseCode != 0) {
                        ToastHelp.get().show(responseMessage);
                    }
                }
            });
            hideAll();
        });
        fileLinearLayout.setOnClickListener(view -> {
            ActivityManager.get().startFilePicker(getActivity(), BaseConstant.CODE_FILE);
            hideAll();
        });
        // Location picking requires GPS. When GPS is off, a confirm dialog offers to open it, and
        // the picker is not started.
        addressLinearLayout.setOnClickListener(view -> {
            if (BaseApp.get().isOpenGPS()) {
                ActivityManager.get().start(getActivity(), AddressActivity.class, BaseConstant.CODE_ADDRESS);
            } else {
                DialogHelp.get().query(getActivity(), "是否继续？", "需要您打开GPS才能使用位置", (dialog, which) -> BaseApp.get().openGPS(), null);
            }
            hideAll();
        });
        cardLinearLayout.setOnClickListener(view -> {
            ActivityManager.get().start(getActivity(), FriendCDActivity.class, BaseConstant.CODE_CARD);
            hideAll();
        });

        // Positions 0 and 1 are the two placeholder entries that getFace always puts first.
        // Position 0 picks one image to add as a sticker (CODE_FACE), position 1 opens sticker
        // management, and any other position is a real sticker that gets sent.
        faceAdapter.setOnItemClickListener((position, faceBean) -> {
            switch (position) {
                case 0:
                    ActivityManager.get().startImagePicker(getActivity(), 1, BaseConstant.CODE_FACE);
                    break;
                case 1:
                    ActivityManager.get().start(getActivity(), FaceActivity.class);
                    break;
                default:
                    // The sticker is loaded from its URL as a file through Glide. When it is ready
                    // it becomes the pending file and is sent as an ordinary image message.
                    Glide.with(getActivity()).asFile().load(faceBean.getFaceUrl()).into(new SimpleTarget<File>() {
                        @Override
                        public void onResourceReady(@NonNull File resource, @Nullable Transition<? super File> transition) {
                            file = resource;
                            sendImage();
                        }
                    });
                    break;
            }
        });

    }

    @Override
    public void onReturn() {
        // Back first closes an open sticker grid or extras panel. Only when both are closed does
        // it fall through to the base return handling.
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
        // Writes "1" under a per-peer key each time the screen pauses, and again on destroy.
        SharedHelp.get().putString("shared_message_list_read_" + mobile, "1");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reverses what init set up: the current-peer sign it set, the conversation it entered and
        // the event receiver it registered.
        BaseApp.get().setCurrentSign("");
        JMessageClient.exitConversation();
        JMessageClient.unRegisterEventReceiver(this);
        SharedHelp.get().putString("shared_message_list_read_" + mobile, "1");
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the stored conversation has no messages left, the shown list is emptied to match,
        // and the view is refreshed.
        if (conversation != null) {
            if (conversation.getAllMessage().size() == 0) {
                mainList.clear();
                mainPullRefreshView.setComplete();
            }
        }
        // The toolbar title is a local remark for the mobile if one exists, otherwise the peer's
        // nickname. It is recomputed on every resume, and the stickers are reloaded.
        String name = BaseApp.get().getMobileRemark(mobile);
        if (TextUtils.isEmpty(name)) {
            name = userInfo.getNickname();
        }
        setToolbar(mainToolbar, name);
        getFace();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent reuses this screen for another peer: the mobile is replaced before init
        // rebuilds the conversation and adapters.
        mobile = intent.getStringExtra("mobile");
        init();
        // init made new message and sticker adapters: they get their listeners again.
        initEven();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Catches the back key on release and sends it to onReturn, so panels close before the
        // screen does. Returning true stops the default back handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            onReturn();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled pickers and results without data are ignored.
        if (resultCode != Activity.RESULT_OK || intent == null) {
            return;
        }
        switch (requestCode) {
            case BaseConstant.CODE_FILE:
                // The file picker returns a list; only its first entry is sent.
                file = ((EssFile) Objects.requireNonNull(intent.getParcelableArrayListExtra("extra_result_selection")).get(0)).getFile();
                sendFiles();
                break;
            case BaseConstant.CODE_ADDRESS:
                address = intent.getStringExtra("content");
                // A missing coordinate reads as 0, and sendAddress then refuses to send.
                latitude = intent.getDoubleExtra("latitude", 0);
                longitude = intent.getDoubleExtra("longitude", 0);
                sendAddress();
                break;
            case BaseConstant.CODE_CAMERA:
                // An empty "url" means the camera produced a photo, which is shrunk from "path"
                // and sent as an image. Otherwise "url" is the video and the image from "path"
                // becomes its thumbnail.
                if (TextUtils.isEmpty(intent.getStringExtra("url"))) {
                    file = FileHelp.get().createImage(TimeUtil.getStamp() + "", ImageHelp.get().getSmall(intent.getStringExtra("path")));
                    sendImage();
                } else {
                    videoFile = new File(Objects.requireNonNull(intent.getStringExtra("url")));
                    file = FileHelp.get().createImage(TimeUtil.getStamp() + "", ImageHelp.get().getSmall(intent.getStringExtra("path")));
                    sendVideo();
                }
                break;
            case BaseConstant.CODE_FACE:
                updateFace(((Media) Objects.requireNonNull(intent.getParcelableArrayListExtra("select_result")).get(0)).path);
                break;
            case BaseConstant.CODE_ALBUM:
                // Each picked item is sent as its own message in picked order. The pending file
                // and videoFile fields are overwritten on each pass, so each send uses that item's
                // files.
                ArrayList<Media> mediaList = intent.getParcelableArrayListExtra("select_result");
                for (int i = 0; i < Objects.requireNonNull(mediaList).size(); i++) {
                    // Items with an "mp4" suffix are videos. Their thumbnail is a frame taken with
                    // MediaMetadataRetriever and written to a new image file.
                    if (FileHelp.get().getSuffix(mediaList.get(i).path).equals("mp4")) {
                        videoFile = new File(mediaList.get(i).path);
                        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                        mediaMetadataRetriever.setDataSource(videoFile.getPath());
                        Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime();
                        file = FileHelp.get().createImage(TimeUtil.getStamp() + "", bitmap);
                        sendVideo();
                    } else {
                        // A "gif" is sent as the picked file. Any other image is shrunk by
                        // getSmall and written to a new file named from a time stamp.
                        if (FileHelp.get().getSuffix(mediaList.get(i).path).equals("gif")) {
                            file = new File(mediaList.get(i).path);
                        } else {
                            file = FileHelp.get().createImage(TimeUtil.getStampAll() + "", ImageHelp.get().getSmall(mediaList.get(i).path));
                        }
                        sendImage();
                    }
                }
                break;
            case BaseConstant.CODE_CARD:
                // Sends the chosen contact as card text through the input box, so sendText can
                // clear it afterwards. The click handler recognizes the "card|mobile:" prefix.
                String text = "card|mobile:" + intent.getStringExtra("mobile");
                contentEditText.setText(text);
                sendText();
                break;
        }
    }

    private void init() {
        // Clears any state left from an earlier peer, because onNewIntent calls init again on the
        // same instance.
        file = null;
        videoFile = null;
        newMessage = 0;
        voiceLength = 0;
        address = "";
        latitude = 0;
        longitude = 0;
        isBottom = true;
        // Marks this mobile as the current chat through BaseApp; onDestroy sets it back to an
        // empty string.
        BaseApp.get().setCurrentSign(mobile);
        observeKeyborad(findViewById(R.id.mainRelativeLayout));
        toolbarImageView.setImageResource(R.drawable.ic_action_more);
        // The receiver is registered before the conversation is entered, so the onEventMainThread
        // overloads get its events.
        JMessageClient.registerEventReceiver(this);
        conversation = Conversation.createSingleConversation(mobile);
        userInfo = (UserInfo) conversation.getTargetInfo();
        JMessageClient.enterSingleConversation(mobile);
        conversation.setUnReadMessageCnt(0);
        mainList = conversation.getAllMessage();
        // Prompt-type messages are dropped from the shown list. i is stepped back after each
        // removal so the element that shifts into slot i is checked too; for example, two prompts
        // in a row at 3 and 4 are both removed.
        for (int i = 0; i < mainList.size(); i++) {
            if (mainList.get(i).getContentType() == ContentType.prompt) {
                mainList.remove(i);
                i--;
            }
        }
        // With more than 6 messages the layout stacks from the end, so a long history opens at the
        // newest message; shorter lists keep the default layout.
        if (mainList.size() > 6) {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            linearLayoutManager.setStackFromEnd(true);
            mainPullRefreshView.setLayoutManager(linearLayoutManager);
        }
        mainAdapter = new ChatMessageListAdapter(getActivity(), mainList);
        mainPullRefreshView.setAdapter(mainAdapter);
        // The whole history is shown at once, so load-more is turned off.
        mainPullRefreshView.setCanLoadMore(false);
        mainPullRefreshView.setComplete();
        faceArrayList = new ArrayList<>();
        faceAdapter = new FaceChatListAdapter(faceArrayList);
        faceRecyclerView.setAdapter(faceAdapter);
        // The sticker grid has 4 columns, and its height is one third of the height BaseApp
        // returns; for example, 1920 gives 640.
        faceRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) faceRecyclerView.getLayoutParams();
        layoutParams.height = BaseApp.get().getHeight() / 3;
        faceRecyclerView.setLayoutParams(layoutParams);
        String name = BaseApp.get().getMobileRemark(mobile);
        if (TextUtils.isEmpty(name)) {
            name = userInfo.getNickname();
        }
        setToolbar(mainToolbar, name);
        scrollBottom();
    }

    private boolean isWebUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && !TextUtils.isEmpty(uri.getHost());
    }

    private void getFace() {
        // Rebuilds the sticker list from scratch. Two placeholder beans with ids "-1" and "0"
        // always come first, matching positions 0 and 1 in the sticker click handler. The server
        // list is appended after them.
        faceArrayList.clear();
        MemberFaceBean addBean = new MemberFaceBean();
        addBean.setFaceId("-1");
        faceArrayList.add(addBean);
        MemberFaceBean moreBean = new MemberFaceBean();
        moreBean.setFaceId("0");
        faceArrayList.add(moreBean);
        faceAdapter.notifyDataSetChanged();
        MemberFaceModel.get().getList(new HttpListener() {
            @Override
            public void onSuccess(String data) {
                faceArrayList.addAll(Objects.requireNonNull(JsonUtil.json2ArrayList(data, MemberFaceBean.class)));
                faceAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String error) {
                // On failure the request is tried again when a CountDown(2000, 1000) finishes.
                // Because each failed attempt schedules another, retries continue until a request
                // succeeds.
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
     * Closes the keyboard and both panels. If the user was at the bottom, it scrolls down again so
     * the last message stays in view after the input area changes size.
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
        // Repeats the scroll to the last item from onTick and again from onFinish of a
        // CountDown(500, 50), instead of scrolling once.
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
        // Scrolling down counts as being at the bottom, so the unread count and tip are cleared at
        // once.
        newMessage = 0;
        isBottom = true;
        tipsTextView.setVisibility(View.GONE);
    }

    final void updateFace(String filePath) {
        // A gif is uploaded as it is, while other images are shrunk into a new file first. On
        // success the sticker list is reloaded so the new sticker appears.
        if (FileHelp.get().getSuffix(filePath).equals("gif")) {
            file = new File(filePath);
        } else {
            file = FileHelp.get().createImage(TimeUtil.getStamp() + "", ImageHelp.get().getSmall(filePath));
        }
        MemberFaceModel.get().add(file, new HttpListener() {
            @Override
            public void onSuccess(String data) {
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
        final String content = textContent.getText();
        final String url = content.substring(content.lastIndexOf("|") + 1);
        FloatMenu dropMenu = new FloatMenu(Objects.requireNonNull(getActivity()));
        // Menu labels are split on commas, so a clicked index matches its label's place: 0 copy
        // link, 1 forward, 2 favorite, 3 delete, and 4 retract only when that item was added.
        String menuStr = "复制链接,发送给朋友,收藏链接,删除消息";
        // Retract is offered only for messages sent by the signed-in member within 120 * 1000 ms,
        // which is two minutes, of their creation time. A message made at t offers it only while
        // now is before t + 120000.
        if (message.getFromUser().getUserName().equals(BaseApp.get().getMemberBean().getMemberMobile()) && (message.getCreateTime() + 120 * 1000L) > System.currentTimeMillis()) {
            menuStr += ",撤回消息";
        }
        dropMenu.items(BaseApp.get().dip2Px(112), menuStr.split(","));
        dropMenu.setOnItemClickListener((view, i) -> {
            switch (i) {
                case 0:
                    ToastHelp.get().show("已复制到剪切板");
                    // Only the extracted address is copied, while forwarding and favoriting use
                    // the full message text.
                    BaseApp.get().setClipboard(url);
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
                        public void onSuccess(String data) {
                            ToastHelp.get().show("已收藏");
                        }

                        @Override
                        public void onFailure(String error) {
                            ToastHelp.get().show(error);
                        }
                    });
                    break;
                case 3:
                    // Delete removes the message from the stored conversation by id, then removes
                    // it from the shown list at the pressed position.
                    conversation.deleteMessage(message.getId());
                    mainList.remove(position);
                    mainPullRefreshView.setComplete();
                    break;
                case 4:
                    retractMessage(message);
                    break;
            }
        });
        dropMenu.show(BaseApp.get().getPoint());
    }

    private void showMenuText(int position, Message message) {
        TextContent textContent = (TextContent) message.getContent();
        final String text = textContent.getText();
        FloatMenu dropMenu = new FloatMenu(Objects.requireNonNull(getActivity()));
        // Same layout as the link menu: 0 copy, 1 forward, 2 favorite, 3 delete, 4 retract when
        // allowed.
        String menuStr = "复制文字,发送给朋友,收藏文字,删除消息";
        if (message.getFromUser().getUserName().equals(BaseApp.get().getMemberBean().getMemberMobile()) && (message.getCreateTime() + 120 * 1000L) > System.currentTimeMillis()) {
            menuStr += ",撤回消息";
        }
        dropMenu.items(BaseApp.get().dip2Px(112), menuStr.split(","));
        dropMenu.setOnItemClickListener((view, i) -> {
            switch (i) {
                case 0:
                    ToastHelp.get().show("已复制到剪切板");
                    BaseApp.get().setClipboard(text);
                    break;
                case 1:
                    Intent intent = new Intent(getActivity(), FriendSMActivity.class);
                    intent.putExtra("type", ContentType.text);
                    intent.putExtra("content", text);
                    ActivityManager.get().start(getActivity(), intent);
                    break;
                case 2:
                    MemberFavoriteModel.get().add(text, new HttpListener() {
                        @Override
                        public void onSuccess(String data) {
                            ToastHelp.get().show("已收藏");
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
        dropMenu.show(BaseApp.get().getPoint());
    }

    private void showMenuImage(int position, Message message) {
        ImageContent imageContent = (ImageContent) message.getContent();
        FloatMenu dropMenu = new FloatMenu(Objects.requireNonNull(getActivity()));
        // Images have five fixed items, so retract, when allowed, is index 5. Save, forward,
        // favorite and add-as-sticker each download the original image first.
        String menuStr = "保存图片,发送给朋友,收藏图片,添加表情,删除消息";
        if (message.getFromUser().getUserName().equals(BaseApp.get().getMemberBean().getMemberMobile()) && (message.getCreateTime() + 120 * 1000L) > System.currentTimeMillis()) {
            menuStr += ",撤回消息";
        }
        dropMenu.items(BaseApp.get().dip2Px(112), menuStr.split(","));
        dropMenu.setOnItemClickListener((view, i) -> {
            switch (i) {
                case 0:
                    imageContent.downloadOriginImage(message, new DownloadCompletionCallback() {
                        @Override
                        public void onComplete(int responseCode, String responseMessage, File file) {
                            if (responseCode == 0) {
                                ToastHelp.get().show("已保存到：" + file.getPath());
                            } else {
                                ToastHelp.get().show(responseMessage);
                            }
                        }
                    });
                    break;
                case 1:
                    imageContent.downloadOriginImage(message, new DownloadCompletionCallback() {
                        @Override
                        public void onComplete(int responseCode, String responseMessage, File file) {
                            if (responseCode != 0) {
                                ToastHelp.get().show(responseMessage);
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
                    // A progress dialog covers the download and the upload, and every exit path
                    // cancels it: a failed download, a failed upload or a successful one.
                    DialogHelp.get().progress(getActivity());
                    imageContent.downloadOriginImage(message, new DownloadCompletionCallback() {
                        @Override
                        public void onComplete(int responseCode, String responseMessage, File file) {
                            if (responseCode != 0) {
                                DialogHelp.get().cancel();
                                ToastHelp.get().show(responseMessage);
                                return;
                            }
                            MemberFavoriteModel.get().add(file, new HttpListener() {
                                @Override
                                public void onSuccess(String data) {
                                    DialogHelp.get().cancel();
                                    ToastHelp.get().show("已收藏");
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
                    // After a successful download the image is uploaded as a sticker, and the
                    // sticker grid is reloaded on success.
                    ToastHelp.get().showHandler();
                    imageContent.downloadOriginImage(message, new DownloadCompletionCallback() {
                        @Override
                        public void onComplete(int responseCode, String responseMessage, File file) {
                            if (responseCode != 0) {
                                ToastHelp.get().show(responseMessage);
                                return;
                            }
                            MemberFaceModel.get().add(file, new HttpListener() {
                                @Override
                                public void onSuccess(String data) {
                                    getFace();
                                    ToastHelp.get().show("已添加");
                                }

                                @Override
                                public void onFailure(String error) {
                                    ToastHelp.get().show(error);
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
        dropMenu.show(BaseApp.get().getPoint());
    }

    private void showMenuVoice(int position, Message message) {
        VoiceContent voiceContent = (VoiceContent) message.getContent();
        FloatMenu dropMenu = new FloatMenu(Objects.requireNonNull(getActivity()));
        // Voice menu: 0 forward, 1 delete, and 2 retract when allowed. Forwarding also passes the
        // duration under the "position" extra.
        String menuStr = "发送给朋友,删除消息";
        if (message.getFromUser().getUserName().equals(BaseApp.get().getMemberBean().getMemberMobile()) && (message.getCreateTime() + 120 * 1000L) > System.currentTimeMillis()) {
            menuStr += ",撤回消息";
        }
        dropMenu.items(BaseApp.get().dip2Px(112), menuStr.split(","));
        dropMenu.setOnItemClickListener((view, i) -> {
            switch (i) {
                case 0:
                    voiceContent.downloadVoiceFile(message, new DownloadCompletionCallback() {
                        @Override
                        public void onComplete(int responseCode, String responseMessage, File file) {
                            if (responseCode != 0) {
                                ToastHelp.get().show(responseMessage);
                                return;
                            }
                            Intent intent = new Intent(getActivity(), FriendSMActivity.class);
                            intent.putExtra("type", ContentType.voice);
                            intent.putExtra("content", file.getPath());
                            intent.putExtra("position", voiceContent.getDuration());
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
        dropMenu.show(BaseApp.get().getPoint());
    }

    private void showMenuVideo(int position, Message message) {
        VideoContent videoContent = (VideoContent) message.getContent();
        FloatMenu dropMenu = new FloatMenu(Objects.requireNonNull(getActivity()));
        // Video menu: 0 save, 1 forward, 2 delete, 3 retract when allowed. Forwarding passes the
        // downloaded video path and the thumbnail's local path.
        String menuStr = "保存视频,发送给朋友,删除消息";
        if (message.getFromUser().getUserName().equals(BaseApp.get().getMemberBean().getMemberMobile()) && (message.getCreateTime() + 120 * 1000L) > System.currentTimeMillis()) {
            menuStr += ",撤回消息";
        }
        dropMenu.items(BaseApp.get().dip2Px(112), menuStr.split(","));
        dropMenu.setOnItemClickListener((view, i) -> {
            switch (i) {
                case 0:
                    videoContent.downloadVideoFile(message, new DownloadCompletionCallback() {
                        @Override
                        public void onComplete(int responseCode, String responseMessage, File file) {
                            if (responseCode == 0) {
                                ToastHelp.get().show("已保存到：" + file.getPath());
                            } else {
                                ToastHelp.get().show(responseMessage);
                            }
                        }
                    });
                    break;
                case 1:
                    videoContent.downloadVideoFile(message, new DownloadCompletionCallback() {
                        @Override
                        public void onComplete(int responseCode, String responseMessage, File file) {
                            if (responseCode != 0) {
                                ToastHelp.get().show(responseMessage);
                                return;
                            }
                            Intent intent = new Intent(getActivity(), FriendSMActivity.class);
                            intent.putExtra("type", ContentType.video);
                            intent.putExtra("content", file.getPath());
                            intent.putExtra("path", videoContent.getThumbLocalPath());
                            ActivityManager.get().start(getActivity(), intent);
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
        dropMenu.show(BaseApp.get().getPoint());
    }

    private void showMenuFile(int position, Message message) {
        FileContent fileContent = (FileContent) message.getContent();
        FloatMenu dropMenu = new FloatMenu(Objects.requireNonNull(getActivity()));
        // File menu: 0 forward after download, 1 delete, 2 retract when allowed.
        String menuStr = "发送给朋友,删除消息";
        if (message.getFromUser().getUserName().equals(BaseApp.get().getMemberBean().getMemberMobile()) && (message.getCreateTime() + 120 * 1000L) > System.currentTimeMillis()) {
            menuStr += ",撤回消息";
        }
        dropMenu.items(BaseApp.get().dip2Px(112), menuStr.split(","));
        dropMenu.setOnItemClickListener((view, i) -> {
            switch (i) {
                case 0:
                    fileContent.downloadFile(message, new DownloadCompletionCallback() {
                        @Override
                        public void onComplete(int responseCode, String responseMessage, File file) {
                            if (responseCode != 0) {
                                ToastHelp.get().show(responseMessage);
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
        dropMenu.show(BaseApp.get().getPoint());
    }

    private void showMenuLocation(int position, Message message) {
        LocationContent locationContent = (LocationContent) message.getContent();
        FloatMenu dropMenu = new FloatMenu(Objects.requireNonNull(getActivity()));
        // Location menu: 0 forward, which needs no download because coordinates and address come
        // from the content, 1 delete, 2 retract when allowed.
        String menuStr = "发送给朋友,删除消息";
        if (message.getFromUser().getUserName().equals(BaseApp.get().getMemberBean().getMemberMobile()) && (message.getCreateTime() + 120 * 1000L) > System.currentTimeMillis()) {
            menuStr += ",撤回消息";
        }
        dropMenu.items(BaseApp.get().dip2Px(112), menuStr.split(","));
        dropMenu.setOnItemClickListener((view, i) -> {
            switch (i) {
                case 0:
                    Intent intent = new Intent(getActivity(), FriendSMActivity.class);
                    intent.putExtra("type", ContentType.location);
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
        dropMenu.show(BaseApp.get().getPoint());
    }

    final void sendText() {
        try {
            // An empty box sends nothing. The box is cleared only after sendMessage returns, and
            // any exception is printed instead of thrown.
            String content = Objects.requireNonNull(contentEditText.getText()).toString();
            if (TextUtils.isEmpty(content)) {
                return;
            }
            Message message = conversation.createSendTextMessage(content);
            sendMessage(message);
            contentEditText.setText("");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void sendImage() {
        try {
            if (file == null) {
                return;
            }
            // Sends the pending file as an image. A file that cannot be found is printed and not
            // sent.
            Message message = conversation.createSendImageMessage(file);
            sendMessage(message);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void sendVoice() {
        try {
            if (file == null) {
                return;
            }
            // Sends the recorded file with the rounded-up length stored by the recorder listener.
            Message message = conversation.createSendVoiceMessage(file, voiceLength);
            sendMessage(message);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void sendVideo() {
        try {
            if (file == null || videoFile == null) {
                return;
            }
            // The thumbnail bitmap is decoded from file and the duration is read from the video
            // path. The two string arguments are passed as empty strings.
            VideoContent videoContent = new VideoContent(BitmapFactory.decodeFile(file.getPath()), "", videoFile, "", MediaHelp.get().getDuration(videoFile.getPath()));
            Message message = conversation.createSendMessage(videoContent);
            sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendFiles() {
        try {
            if (file == null) {
                return;
            }
            // Sends the pending file with an empty string as its name argument.
            Message message = conversation.createSendFileMessage(file, "");
            sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendAddress() {
        try {
            // Sends nothing unless an address name and both non-zero coordinates are present. The
            // value 16 is passed to createLocationMessage with them.
            if (TextUtils.isEmpty(address) || latitude == 0 || longitude == 0) {
                return;
            }
            Message message = conversation.createLocationMessage(latitude, longitude, 16, address);
            sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendMessage(Message message) {
        // The list size before adding is the index the new message will take; for example, with 10
        // messages it becomes row 10. The completion callback refreshes that row when the send
        // succeeds.
        final int position = mainList.size();
        MessageSendingOptions messageSendingOptions = new MessageSendingOptions();
        // Every message sent from this screen asks for a read receipt.
        messageSendingOptions.setNeedReadReceipt(true);
        message.setOnSendCompleteCallback(new BasicCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage) {
                if (responseCode == 0) {
                    mainAdapter.notifyItemChanged(position);
                    mainPullRefreshView.setComplete();
                    scrollBottom();
                }
            }
        });
        JMessageClient.sendMessage(message, messageSendingOptions);
        // The message is added and shown right after sendMessage is called, without waiting for
        // delivery. The callback only refreshes the row when delivery succeeds.
        mainList.add(message);
        mainPullRefreshView.setComplete();
        scrollBottom();
    }

    private void retractMessage(final Message message) {
        conversation.retractMessage(message, new BasicCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage) {
                // On success the row is removed through the adapter by message id. On failure the
                // SDK's message is shown and the row stays.
                if (responseCode == 0) {
                    ToastHelp.get().show("撤回成功");
                    mainAdapter.deleteMessage(message.getId());
                    mainPullRefreshView.setComplete();
                } else {
                    ToastHelp.get().show(responseMessage);
                }
            }
        });
    }

    /**
     * Only messages whose target is this peer (this one-to-one conversation) are shown; others are
     * ignored here. At the bottom the list follows the new message. Otherwise the unread count
     * grows and the tip reads "您有 N 条新消息未读". The tip fades in only when it was hidden, so later
     * messages just update its text.
     */
    public void onEventMainThread(MessageEvent event) {
        if (event.getMessage().getTargetInfo() instanceof UserInfo && ((UserInfo) event.getMessage().getTargetInfo()).getUserName().equals(mobile)) {
            mainList.add(event.getMessage());
            // After the append the new item's index is size - 1, so exactly that row is reported
            // as inserted.
            mainAdapter.notifyItemInserted(mainList.size() - 1);
            mainPullRefreshView.setComplete();
            if (!isBottom) {
                newMessage++;
                String text = "您有 " + newMessage + " 条新消息未读";
                tipsTextView.setText(text);
                if (tipsTextView.getVisibility() == View.GONE) {
                    tipsTextView.setVisibility(View.VISIBLE);
                    AnimHelp.get().objectAnimator(tipsTextView, "alpha", 0F, 1F);
                }
            } else {
                scrollBottom();
            }
        }
    }

    /**
     * Only retractions in this one-to-one chat are handled. The first row with a matching id is
     * removed and the loop stops.
     */
    public void onEventMainThread(MessageRetractEvent event) {
        Message message = event.getRetractedMessage();
        if (!(message.getTargetInfo() instanceof UserInfo) || !((UserInfo) message.getTargetInfo()).getUserName().equals(mobile)) {
            return;
        }
        for (int i = 0; i < mainList.size(); i++) {
            // Message ids are compared with ==.
            if (mainList.get(i).getId() == message.getId()) {
                mainList.remove(i);
                mainAdapter.notifyItemRemoved(i);
                mainPullRefreshView.setComplete();
                break;
            }
        }
    }

    /**
     * Handles the peer's typing signal. The title shows the typing text until a CountDown(2000,
     * 1000) finishes, then goes back to the remark or, failing that, the sender's nickname.
     */
    public void onEventMainThread(CommandNotificationEvent event) {
        event.getSenderUserInfo(new GetUserInfoCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage, final UserInfo userInfo) {
                // Only the command text "cmd_type_input" from this peer changes the title; other
                // commands or other senders are ignored.
                if (userInfo.getUserName().equals(mobile) && event.getMsg().equals("cmd_type_input")) {
                    setToolbar(mainToolbar, "正在输入中...");
                    new CountDown(2000, 1000) {
                        @Override
                        public void onFinish() {
                            super.onFinish();
                            String name = BaseApp.get().getMobileRemark(mobile);
                            if (TextUtils.isEmpty(name)) {
                                name = userInfo.getNickname();
                            }
                            setToolbar(mainToolbar, name);
                        }
                    }.start();
                }
            }
        });
    }

    @Subscribe
    public void onMessageEvent(top.norbetia.ptdx.event.MessageEvent event) {
        // Type "1" shows a system dialog whose buttons both lead to logout, so either choice ends
        // the session.
        if (event.getType().equals("1")) {
            DialogHelp.get().query(getActivity(), "系统提示", event.getBean().getLogContent(), (dialog, which) -> logout(), (dialog, which) -> logout());
        }
        if (event.getType().equals("4") && event.getBean() != null) {
            // 内容格式：群组ID|成员手机号
            String logContent = event.getBean().getLogContent();
            // For example, content "12|345" gives group id 12 and member "345". The member is
            // added to that group with a null callback, so the result is not reported. The local
            // mobile here is not the peer field.
            long groupId = Long.parseLong(logContent.substring(0, logContent.indexOf("|")));
            String mobile = logContent.substring(logContent.indexOf("|") + 1);
            List<String> list = new ArrayList<>();
            list.add(mobile);
            JMessageClient.addGroupMembers(groupId, list, null);
        }
    }
}
