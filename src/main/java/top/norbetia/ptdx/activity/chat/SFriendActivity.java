/*
 * Forwards one piece of chat content to friends ticked in a grouped list, as text, image, voice,
 * video, file or location according to the "type" extra. getFriend loads and expands the friend
 * groups; the done button runs calcFriend to collect the ticked mobile numbers, leaving out the
 * current user, opens a progress dialog and calls the send method for the type. Each send method
 * sends to the first entry of friend, removes it and calls itself until friend is empty, then
 * closes the dialog, shows a success toast and closes the screen. Any exception closes the dialog
 * with a failure toast and leaves the unsent recipients in friend.
 */
package top.norbetia.ptdx.activity.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import android.text.TextUtils;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.options.MessageSendingOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import top.norbetia.ptdx.base.HttpListener;
import top.norbetia.ptdx.base.LineDecoration;
import top.norbetia.ptdx.bean.FriendBean;
import top.norbetia.ptdx.help.DialogHelp;
import top.norbetia.ptdx.help.MediaHelp;
import top.norbetia.ptdx.help.ToastHelp;
import top.norbetia.ptdx.model.FriendModel;
import top.norbetia.ptdx.util.JsonUtil;
import top.norbetia.ptdx.view.PullRefreshView;
import top.norbetia.ptdx.R;
import top.norbetia.ptdx.adapter.FriendChooseListAdapter;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseActivity;
import top.norbetia.ptdx.base.BaseApp;

public class SFriendActivity extends BaseActivity {

    private AppCompatImageView toolbarImageView;
    private Toolbar mainToolbar;
    private PullRefreshView mainPullRefreshView;

    private FriendChooseListAdapter mainAdapter;
    private ArrayList<FriendBean> mainArrayList;

    /**
     * Message kind to send, taken from the serialized "type" extra; it picks the send method in
     * initEven.
     */
    private ContentType contentType;
    /**
     * Recipients still to be sent to: calcFriend fills it and each send method removes an entry
     * after sending to it.
     */
    private List<String> friend;
    /**
     * The "content" extra: the message text for text, a file path for image and voice, and the
     * address text for location.
     */
    private String content;

    @Override
    public void initView() {
        setContentView(R.layout.activity_chat_sfriend);
        mainToolbar = findViewById(R.id.mainToolbar);
        toolbarImageView = findViewById(R.id.toolbarImageView);
        mainPullRefreshView = findViewById(R.id.mainPullRefreshView);
    }

    @Override
    public void initData() {
        contentType = (ContentType) getIntent().getSerializableExtra("type");
        content = getIntent().getStringExtra("content");
        // Content is required for every type, so the screen closes before the list or recipients
        // are set up.
        if (TextUtils.isEmpty(content)) {
            ToastHelp.get().showDataError();
            ActivityManager.get().finish(getActivity());
            return;
        }
        setToolbar(mainToolbar, "发送给好友");
        mainArrayList = new ArrayList<>();
        toolbarImageView.setImageResource(R.drawable.ic_action_done);
        mainAdapter = new FriendChooseListAdapter(mainArrayList);
        mainPullRefreshView.setItemDecoration(new LineDecoration(1));
        mainPullRefreshView.setAdapter(mainAdapter);
        mainPullRefreshView.setCanRefresh(false);
        mainPullRefreshView.setCanLoadMore(false);
        friend = new ArrayList<>();
        getFriend();
    }

    @Override
    public void initEven() {
        // initData has closed the screen for want of content: nothing was set up to listen to.
        if (isFinishing()) {
            return;
        }
        //完成
        toolbarImageView.setOnClickListener(v -> {
            calcFriend();
            // Empty when nothing is ticked or when the only ticked entry is the current user, who
            // calcFriend leaves out.
            if (friend.size() == 0) {
                ToastHelp.get().show("请选择好友");
                return;
            }
            // The dialog is closed when a send method below runs out of recipients, or fails.
            DialogHelp.get().progress(getActivity(), "发送中");
            // Each case runs one send chain; its first call receives the full recipient list from
            // calcFriend.
            switch (contentType) {
                case text:
                    sendText();
                    break;
                case image:
                    sendImage();
                    break;
                case voice:
                    sendVoice();
                    break;
                case video:
                    sendVideo();
                    break;
                case file:
                    sendFile();
                    break;
                case location:
                    sendAddress();
                    break;
                default:
                    break;
            }
        });
        mainAdapter.setOnItemClickListener(new FriendChooseListAdapter.OnItemClickListener() {

            // Flips whether this friend group is expanded and redraws only that row; member ticks
            // are left unchanged.
            @Override
            public void onClick(int position, FriendBean bean) {
                if (bean.isOpen()) {
                    mainArrayList.get(position).setOpen(false);
                } else {
                    mainArrayList.get(position).setOpen(true);
                }
                mainAdapter.notifyItemChanged(position);
            }

            @Override
            public void onClickItem(int position, int childPosition, FriendBean.FriendDataBean bean) {

            }

            @Override
            public void onLongClick(int position, FriendBean bean) {

            }

            @Override
            public void onLongClickItem(int position, int childPosition, FriendBean.FriendDataBean bean) {

            }

        });

    }

    //获取好友列表
    private void getFriend() {
        mainPullRefreshView.setLoading();
        FriendModel.get().getList(new HttpListener() {
            @Override
            public void onSuccess(String content) {
                mainArrayList.clear();
                // If json2ArrayList returns null, requireNonNull throws here rather than addAll
                // being given null.
                mainArrayList.addAll(Objects.requireNonNull(JsonUtil.json2ArrayList(content, FriendBean.class)));
                for (int i = 0; i < mainArrayList.size(); i++) {
                    // Each group starts expanded so its members are shown for ticking.
                    mainArrayList.get(i).setOpen(true);
                }
                mainPullRefreshView.setComplete();
            }

            @Override
            public void onFailure(final String content) {
                mainPullRefreshView.setFailure();
            }

        });
    }

    //计算好友
    private void calcFriend() {
        // A send that failed part-way left recipients here: a new tap starts from the ticks alone.
        friend.clear();
        for (int i = 0; i < mainArrayList.size(); i++) {
            for (int j = 0; j < mainArrayList.get(i).getFriendData().size(); j++) {
                if (mainArrayList.get(i).getFriendData().get(j).isSelect()) {
                    // Entries whose mobile equals the current user's sign are skipped, so the user
                    // never sends to themselves.
                    if (!mainArrayList.get(i).getFriendData().get(j).getMemberMobile().equals(BaseApp.get().getCurrentSign())) {
                        friend.add(mainArrayList.get(i).getFriendData().get(j).getMemberMobile());
                    }
                }
            }
        }
    }

    //发送文字
    private void sendText() {
        // One call per recipient plus a closing one: with three recipients there are four calls,
        // and the fourth finds the list empty and finishes.
        try {
            if (friend.size() == 0) {
                DialogHelp.get().cancel();
                // Shown once each message has been passed to sendMessage; no send result is waited
                // for before it.
                ToastHelp.get().show("发送成功");
                ActivityManager.get().finish(getActivity());
                return;
            }
            Message message = JMessageClient.createSingleTextMessage(friend.get(0), "", content);
            MessageSendingOptions options = new MessageSendingOptions();
            // Each message asks its recipient for a read receipt.
            options.setNeedReadReceipt(true);
            JMessageClient.sendMessage(message, options);
            // Removed only after sendMessage returns, so if building or sending throws, this
            // recipient stays first in friend.
            friend.remove(0);
            sendText();
        } catch (Exception e) {
            e.printStackTrace();
            DialogHelp.get().cancel();
            ToastHelp.get().showFailure();
        }
    }

    //发送图片
    private void sendImage() {
        try {
            if (friend.size() == 0) {
                DialogHelp.get().cancel();
                ToastHelp.get().show("发送成功");
                ActivityManager.get().finish(getActivity());
                return;
            }
            // content is used as the image file path; any exception while building the message
            // from it is caught below and ends the chain.
            Message message = JMessageClient.createSingleImageMessage(friend.get(0), new File(content));
            MessageSendingOptions options = new MessageSendingOptions();
            options.setNeedReadReceipt(true);
            JMessageClient.sendMessage(message, options);
            friend.remove(0);
            sendImage();
        } catch (Exception e) {
            e.printStackTrace();
            DialogHelp.get().cancel();
            ToastHelp.get().showFailure();
        }
    }

    //发送声音
    private void sendVoice() {
        try {
            if (friend.size() == 0) {
                DialogHelp.get().cancel();
                ToastHelp.get().show("发送成功");
                ActivityManager.get().finish(getActivity());
                return;
            }
            // Voice duration comes from the "position" extra, 0 when absent.
            Message message = JMessageClient.createSingleVoiceMessage(friend.get(0), new File(content), getIntent().getIntExtra("position", 0));
            MessageSendingOptions options = new MessageSendingOptions();
            options.setNeedReadReceipt(true);
            JMessageClient.sendMessage(message, options);
            friend.remove(0);
            sendVoice();
        } catch (Exception e) {
            e.printStackTrace();
            DialogHelp.get().cancel();
            ToastHelp.get().showFailure();
        }
    }

    //发送视频
    private void sendVideo() {
        try {
            if (friend.size() == 0) {
                DialogHelp.get().cancel();
                ToastHelp.get().show("发送成功");
                ActivityManager.get().finish(getActivity());
                return;
            }
            // The video file is the "content" path again; its thumbnail is decoded from the "path"
            // extra, and BitmapFactory.decodeFile returns null when that path cannot be decoded.
            File file = new File(getIntent().getStringExtra("content"));
            Bitmap bitmap = BitmapFactory.decodeFile(getIntent().getStringExtra("path"));
            // Duration is read from the video file itself through MediaHelp.
            Message message = JMessageClient.createSingleVideoMessage(friend.get(0), "", bitmap, "", file, "", MediaHelp.get().getDuration(file.getPath()));
            MessageSendingOptions options = new MessageSendingOptions();
            options.setNeedReadReceipt(true);
            JMessageClient.sendMessage(message, options);
            friend.remove(0);
            sendVideo();
        } catch (Exception e) {
            e.printStackTrace();
            DialogHelp.get().cancel();
            ToastHelp.get().showFailure();
        }
    }

    //发送文件
    private void sendFile() {
        try {
            if (friend.size() == 0) {
                DialogHelp.get().cancel();
                ToastHelp.get().show("发送成功");
                ActivityManager.get().finish(getActivity());
                return;
            }
            // The file message carries the file at the "content" path.
            Message message = JMessageClient.createSingleFileMessage(friend.get(0), "", new File(getIntent().getStringExtra("content")), "");
            MessageSendingOptions options = new MessageSendingOptions();
            options.setNeedReadReceipt(true);
            JMessageClient.sendMessage(message, options);
            friend.remove(0);
            sendFile();
        } catch (Exception e) {
            e.printStackTrace();
            DialogHelp.get().cancel();
            ToastHelp.get().showFailure();
        }
    }

    //发送地址
    private void sendAddress() {
        try {
            if (friend.size() == 0) {
                DialogHelp.get().cancel();
                ToastHelp.get().show("发送成功");
                ActivityManager.get().finish(getActivity());
                return;
            }
            // Latitude and longitude come from their own extras, each 0 when absent, and content
            // is passed as the address text.
            Message message = JMessageClient.createSingleLocationMessage(friend.get(0), "", getIntent().getDoubleExtra("latitude", 0), getIntent().getDoubleExtra("longitude", 0), 16, getIntent().getStringExtra("content"));
            MessageSendingOptions options = new MessageSendingOptions();
            options.setNeedReadReceipt(true);
            JMessageClient.sendMessage(message, options);
            friend.remove(0);
            sendAddress();
        } catch (Exception e) {
            e.printStackTrace();
            DialogHelp.get().cancel();
            ToastHelp.get().showFailure();
        }
    }

}
