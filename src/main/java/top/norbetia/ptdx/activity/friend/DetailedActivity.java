/*
 * Shows another user's profile, identified by the "mobile" intent extra, and offers actions that
 * depend on whether that user is already a friend. initView binds the views, initData checks the
 * extra and hides the dynamic thumbnails, and initEven wires the click handlers. Each onResume
 * then calls getInfo, which loads the profile over HTTP, stores it in memberBean, fetches the
 * avatar through JMessage and switches controls on or off. Several handlers read the shared fields
 * mobile, memberBean and file, so they act on whatever getInfo last stored. Voice and video calls
 * go through JMRtc and are followed by a text message to the same user.
 */
package top.norbetia.ptdx.activity.friend;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;

import cc.shinichi.library.ImagePreview;

import cn.jiguang.jmrtc.api.JMRtcClient;
import cn.jiguang.jmrtc.api.JMSignalingMessage;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.GetAvatarBitmapCallback;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.api.options.MessageSendingOptions;
import cn.jpush.im.api.BasicCallback;

import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.activity.chat.FriendSMActivity;
import top.norbetia.ptdx.activity.mine.CenterActivity;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseActivity;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.HttpListener;
import top.norbetia.ptdx.bean.MemberBean;
import top.norbetia.ptdx.event.MessageEvent;
import top.norbetia.ptdx.help.DialogHelp;
import top.norbetia.ptdx.help.FileHelp;
import top.norbetia.ptdx.help.ImageHelp;
import top.norbetia.ptdx.help.ToastHelp;
import top.norbetia.ptdx.model.FriendModel;
import top.norbetia.ptdx.util.JsonUtil;
import top.norbetia.ptdx.util.TimeUtil;

public class DetailedActivity extends BaseActivity {

    /**
     * Phone number of the profile being shown, taken from the intent; it is the key for the HTTP
     * lookup, the JMessage user lookups, the dynamic list and the messages sent after a call.
     */
    String mobile;
    /**
     * Three thumbnail slots for the user's dynamic images, filled in order from the
     * comma-separated list in memberBean.
     */
    private AppCompatImageView[] dynamicImageView;
    private AppCompatImageView toolbarImageView;
    private AppCompatImageView avatarImageView;
    private AppCompatImageView genderImageView;
    private LinearLayoutCompat dynamicLinearLayout;
    private AppCompatTextView remarkTextView;
    private AppCompatTextView nicknameTextView;
    private AppCompatTextView usernameTextView;
    private AppCompatTextView areaTextView;
    private AppCompatTextView signTextView;
    private AppCompatTextView shareTextView;
    private AppCompatTextView addTextView;
    private AppCompatTextView chatTextView;
    private AppCompatTextView callTextView;
    private AppCompatTextView videoTextView;
    private LinearLayoutCompat operaLinearLayout;
    private AppCompatTextView groupTextView;
    private Toolbar mainToolbar;
    /**
     * Local PNG copy of the avatar written by getInfo; it stays null until an avatar bitmap has
     * been received, and the avatar preview depends on it.
     */
    private File file;
    /**
     * Optional "from" extra, not used here except to be passed on unchanged to ApplyActivity.
     */
    private String from;
    /**
     * 数据
     */
    private MemberBean memberBean;

    @Override
    public void initView() {
        // initData reads dynamicImageView and the other views, so this binding must run before
        // initData.
        setContentView(R.layout.activity_friend_detailed);

        mainToolbar = findViewById(R.id.mainToolbar);
        toolbarImageView = findViewById(R.id.toolbarImageView);
        avatarImageView = findViewById(R.id.avatarImageView);
        genderImageView = findViewById(R.id.genderImageView);
        remarkTextView = findViewById(R.id.remarkTextView);
        nicknameTextView = findViewById(R.id.nicknameTextView);
        usernameTextView = findViewById(R.id.usernameTextView);
        groupTextView = findViewById(R.id.groupTextView);
        areaTextView = findViewById(R.id.areaTextView);
        signTextView = findViewById(R.id.signTextView);
        dynamicLinearLayout = findViewById(R.id.dynamicLinearLayout);
        // Exactly three slots are created, so a dynamic image list longer than three entries has
        // no view for the extra entries.
        dynamicImageView = new AppCompatImageView[3];
        dynamicImageView[0] = findViewById(R.id.dynamicOneImageView);
        dynamicImageView[1] = findViewById(R.id.dynamicTwoImageView);
        dynamicImageView[2] = findViewById(R.id.dynamicThrImageView);
        shareTextView = findViewById(R.id.shareTextView);
        addTextView = findViewById(R.id.addTextView);
        chatTextView = findViewById(R.id.chatTextView);
        operaLinearLayout = findViewById(R.id.operaLinearLayout);
        callTextView = findViewById(R.id.callTextView);
        videoTextView = findViewById(R.id.videoTextView);

    }

    @Override
    public void initData() {
        // Without a mobile there is nothing to look up, so the screen shows a data error and
        // closes straight away.
        mobile = getIntent().getStringExtra("mobile");
        from = getIntent().getStringExtra("from");
        if (TextUtils.isEmpty(mobile)) {
            ToastHelp.get().showDataError();
            ActivityManager.get().finish(getActivity());
            return;
        }
        // A profile that belongs to the logged-in member opens that member's own center screen
        // instead, and this screen is finished.
        if (mobile.equals(BaseApp.get().getMemberBean().getMemberMobile())) {
            ActivityManager.get().start(getActivity(), CenterActivity.class);
            ActivityManager.get().finish(getActivity());
        }

        // Thumbnails start hidden; getInfo makes visible only as many as there are image entries.
        for (AppCompatImageView view : dynamicImageView) {
            view.setVisibility(View.GONE);
        }

        toolbarImageView.setImageResource(R.drawable.ic_action_more);
        setToolbar(mainToolbar, "详细资料");
        observeKeyborad(findViewById(R.id.mainLinearLayout));

        // memberBean stays null until getInfo succeeds, so any handler that reads it before then
        // gets null.
        memberBean = null;

    }

    @Override
    public void initEven() {

        // The toolbar button and the group entry both pass memberBean as it is at the moment of
        // the click, which may be null if no load has succeeded yet.
        toolbarImageView.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), MoreActivity.class);
            intent.putExtra("mobile", mobile);
            intent.putExtra("bean", memberBean);
            ActivityManager.get().start(getActivity(), intent);
        });

        avatarImageView.setOnClickListener(view -> {
            ArrayList<String> list = new ArrayList<>();
            // The preview shows the copy of the avatar that getInfo saves to disk, so a tap does
            // nothing until the avatar bitmap has arrived.
            if (file == null) {
                return;
            }
            list.add(file.getPath());
            ImagePreview.getInstance().setContext(getActivity()).setIndex(0).setImageList(list).start();
        });

        groupTextView.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), ModifyActivity.class);
            intent.putExtra("mobile", mobile);
            intent.putExtra("bean", memberBean);
            ActivityManager.get().start(getActivity(), intent);
        });

        dynamicLinearLayout.setOnClickListener(view -> ActivityManager.get().startDynamicList(getActivity(), mobile));

        // The business card is sent as plain text, for example mobile 13800000000 gives
        // "card|mobile:13800000000", and FriendSMActivity receives it with type text.
        shareTextView.setOnClickListener(view -> {
            String content = "card|mobile:" + mobile;
            Intent intent = new Intent(getActivity(), FriendSMActivity.class);
            intent.putExtra("type", ContentType.text);
            intent.putExtra("content", content);
            ActivityManager.get().start(getActivity(), intent);
        });

        // The apply request uses the mobile from the loaded memberBean rather than the intent
        // extra.
        addTextView.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), ApplyActivity.class);
            intent.putExtra("mobile", memberBean.getMemberMobile());
            intent.putExtra("from", from);
            ActivityManager.get().start(getActivity(), intent);
        });

        chatTextView.setOnClickListener(view -> ActivityManager.get().startChatSignle(getActivity(), memberBean.getMemberMobile()));

        callTextView.setOnClickListener(view -> {
            ArrayList<UserInfo> list = new ArrayList<>();
            // The JMRtc call needs a UserInfo, so the user is looked up first; on a nonzero code
            // the SDK message is shown as a toast and no call is placed.
            JMessageClient.getUserInfo(mobile, new GetUserInfoCallback() {
                @Override
                public void gotResult(int i, String s, UserInfo userInfo) {
                    if (i != 0) {
                        ToastHelp.get().show(s);
                        return;
                    }
                    list.add(userInfo);
                    JMRtcClient.getInstance().call(list, JMSignalingMessage.MediaType.AUDIO, new BasicCallback() {
                        @Override
                        public void gotResult(int i, String s) {
                            // Only this one result code shows the offline toast; every other
                            // result, success included, sends a "call|mobile:<number>" text to the
                            // user with a read receipt requested.
                            if (i == 7100002) {
                                ToastHelp.get().show("对方不在线，无法语音通话");
                            } else {
                                String content = "call|mobile:" + mobile;
                                Message message = JMessageClient.createSingleTextMessage(mobile, content);
                                MessageSendingOptions options = new MessageSendingOptions();
                                options.setNeedReadReceipt(true);
                                JMessageClient.sendMessage(message, options);
                            }
                        }
                    });
                }
            });
        });

        videoTextView.setOnClickListener(view -> {
            ArrayList<UserInfo> list = new ArrayList<>();
            // Same flow as the voice call, but with MediaType.VIDEO and a "video|mobile:<number>"
            // text.
            JMessageClient.getUserInfo(mobile, new GetUserInfoCallback() {
                @Override
                public void gotResult(int i, String s, UserInfo userInfo) {
                    if (i != 0) {
                        ToastHelp.get().show(s);
                        return;
                    }
                    list.add(userInfo);
                    JMRtcClient.getInstance().call(list, JMSignalingMessage.MediaType.VIDEO, new BasicCallback() {
                        @Override
                        public void gotResult(int i, String s) {
                            // As with the voice call, only this code shows the offline toast, and
                            // any other result sends the follow-up message.
                            if (i == 7100002) {
                                ToastHelp.get().show("对方不在线，无法视频通话");
                            } else {
                                String content = "video|mobile:" + mobile;
                                Message message = JMessageClient.createSingleTextMessage(mobile, content);
                                MessageSendingOptions options = new MessageSendingOptions();
                                options.setNeedReadReceipt(true);
                                JMessageClient.sendMessage(message, options);
                            }
                        }
                    });
                }
            });
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // The profile is loaded again every time the screen returns to the foreground, for example
        // after coming back from a screen started here, so remark, friend state and images stay
        // current.
        getInfo();
    }

    private void getInfo() {
        FriendModel.get().info(mobile, new HttpListener() {
            @Override
            public void onSuccess(String result) {
                // Everything below reads memberBean, so this parse must come first.
                memberBean = JsonUtil.json2Bean(result, MemberBean.class);
                // Gender "1" shows the male icon; any other value, including an empty one, shows
                // the female icon.
                if (memberBean.getMemberGender().equals("1")) {
                    genderImageView.setImageResource(R.mipmap.ic_gender_man);
                } else {
                    genderImageView.setImageResource(R.mipmap.ic_gender_woman);
                }
                // The avatar comes from the JMessage user record, not from the HTTP result. If the
                // lookup fails, the avatar and file keep their earlier values.
                JMessageClient.getUserInfo(memberBean.getMemberMobile(), new GetUserInfoCallback() {
                    @Override
                    public void gotResult(int code, String message, UserInfo userInfo) {
                        if (code != 0) {
                            return;
                        }
                        userInfo.getAvatarBitmap(new GetAvatarBitmapCallback() {
                            @Override
                            public void gotResult(int code, String message, Bitmap bitmap) {
                                ImageHelp.get().displayCircle(bitmap, avatarImageView);
                                // Each avatar that arrives is saved under a new timestamped name,
                                // and file points to the latest copy for the preview.
                                file = FileHelp.get().createImage("avatar" + TimeUtil.getStampAll() + ".png", bitmap);
                            }
                        });
                    }
                });
                // A remark saved locally for this mobile replaces the nickname in the title line;
                // with no remark the nickname is shown.
                String mobileRemark = BaseApp.get().getMobileRemark(memberBean.getMemberMobile());
                final String name = TextUtils.isEmpty(mobileRemark) ? memberBean.getMemberNickname() : mobileRemark;
                remarkTextView.setText(name);
                usernameTextView.setText("碰头号：");
                if (!TextUtils.isEmpty(memberBean.getMemberUsername())) {
                    usernameTextView.append(memberBean.getMemberUsername());
                } else {
                    usernameTextView.append("未填写");
                }
                nicknameTextView.setText("昵称：");
                nicknameTextView.append(memberBean.getMemberNickname());
                // The area is built as "<province> <city>"; when the province is empty, the
                // placeholder is shown and the city is ignored.
                if (!TextUtils.isEmpty(memberBean.getProvinceName())) {
                    areaTextView.setText(memberBean.getProvinceName());
                    areaTextView.append(" " + memberBean.getCityName());
                } else {
                    areaTextView.setText("未填写");
                }
                if (!TextUtils.isEmpty(memberBean.getMemberSign())) {
                    signTextView.setText(memberBean.getMemberSign());
                } else {
                    signTextView.setText("未填写");
                }
                // The friend flag is compared as the string "true". Friends get chat, group, the
                // toolbar menu, the operation bar and the dynamic images, while everyone else only
                // gets the add button.
                if (memberBean.getIsFriend().equals("true")) {
                    addTextView.setVisibility(View.GONE);
                    chatTextView.setVisibility(View.VISIBLE);
                    groupTextView.setVisibility(View.VISIBLE);
                    toolbarImageView.setVisibility(View.VISIBLE);
                    operaLinearLayout.setVisibility(View.VISIBLE);
                    // The string "false" means there are no dynamic images. Otherwise the value is
                    // split on commas: "a.jpg,b.jpg" shows slots 0 and 1, and slot 2 stays hidden
                    // from initData, so the list must hold at most three entries.
                    if (memberBean.getDynamicImage().equals("false")) {
                        dynamicLinearLayout.setVisibility(View.GONE);
                    } else {
                        dynamicLinearLayout.setVisibility(View.VISIBLE);
                        String[] images = memberBean.getDynamicImage().split(",");
                        for (int i = 0; i < images.length; i++) {
                            dynamicImageView[i].setVisibility(View.VISIBLE);
                            ImageHelp.get().displayCircle(images[i], dynamicImageView[i]);
                        }
                    }
                } else {
                    addTextView.setVisibility(View.VISIBLE);
                    chatTextView.setVisibility(View.GONE);
                    groupTextView.setVisibility(View.GONE);
                    toolbarImageView.setVisibility(View.GONE);
                    dynamicLinearLayout.setVisibility(View.GONE);
                    operaLinearLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(String message) {
                // The error dialog offers two paths: one button calls getInfo again, and the other
                // closes the screen.
                DialogHelp.get().queryDataLoadError(getActivity(), message, (dialog, which) -> getInfo(), (dialog, which) -> {
                    ActivityManager.get().finish(getActivity());
                });
            }
        });
    }

    /**
     * 接收事件
     *
     * @param event 事件
     */
    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        // For type "1" the dialog shows the event's log content, and both buttons lead to logout,
        // so the user cannot stay logged in from here.
        if (event.getType().equals("1")) {
            DialogHelp.get().query(getActivity(), "系统提示", event.getBean().getLogContent(),
                    (dialog, which) -> logout(), (dialog, which) -> logout());
            return;
        }
        if (event.getType().equals("4")) {
            if (event.getBean() != null) {
                String logContent = event.getBean().getLogContent();
                // Type "4" expects log content of the form "<groupId>|<member>". For example,
                // "1024|13800000000" adds member "13800000000" to group 1024. Content without a
                // "|" or with a non-numeric prefix makes this parse throw.
                long groupId = Long.parseLong(logContent.substring(0, logContent.indexOf("|")));
                String member = logContent.substring(logContent.indexOf("|") + 1);
                List<String> list = new ArrayList<>();
                list.add(member);
                JMessageClient.addGroupMembers(groupId, list, null);
            }
        }
    }

}
