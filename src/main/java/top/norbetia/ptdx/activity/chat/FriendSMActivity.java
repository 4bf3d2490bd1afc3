/*
 * Forwards one piece of content to several chats at once; the "type" extra says whether it is
 * text, image, voice, video, file or location. initData builds a row for each recent conversation
 * from BaseApp's message list and leaves an empty search list that searchFriend refills on every
 * keystroke. A toolbar tap has calcFriend gather every ticked row from both lists into
 * recArrayList. It then hands that list to one send method, which sends to the head, removes it
 * and calls itself until the list is empty. Because the search list is rebuilt from scratch, ticks
 * made in search results are lost whenever the search text changes.
 */
package top.norbetia.ptdx.activity.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.api.options.MessageSendingOptions;

import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.adapter.FriendLatelyAdapter;
import top.norbetia.ptdx.adapter.FriendSearchAdapter;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseActivity;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.LineDecoration;
import top.norbetia.ptdx.bean.FriendLatelyBean;
import top.norbetia.ptdx.bean.FriendSearchBean;
import top.norbetia.ptdx.bean.MessageListBean;
import top.norbetia.ptdx.event.MessageEvent;
import top.norbetia.ptdx.help.DialogHelp;
import top.norbetia.ptdx.help.FileHelp;
import top.norbetia.ptdx.help.ImageHelp;
import top.norbetia.ptdx.help.MediaHelp;
import top.norbetia.ptdx.help.ToastHelp;
import top.norbetia.ptdx.util.TimeUtil;
import top.norbetia.ptdx.view.PullRefreshView;

public class FriendSMActivity extends BaseActivity {

    /**
     * Shared with searchAdapter: searchFriend clears and refills this same list in place so the
     * adapter sees the new rows.
     */
    private ArrayList<FriendSearchBean> searchArrayList;
    /**
     * Recipients for the current send; calcFriend rebuilds it and each send method consumes it
     * from the front.
     */
    private ArrayList<FriendLatelyBean> recArrayList;
    /**
     * One row per entry of BaseApp's message list, in the same order; the adapter records ticks on
     * these beans, and calcFriend reads them.
     */
    private ArrayList<FriendLatelyBean> mainArrayList;
    private FriendSearchAdapter searchAdapter;

    private Toolbar mainToolbar;
    private AppCompatImageView toolbarImageView;
    private PullRefreshView mainPullRefreshView;
    private AppCompatEditText searchEditText;
    private RecyclerView searchRecyclerView;

    /**
     * For text this is the message body, for image a path given to ImageHelp.getSmall, for voice a
     * file path, and for location the description.
     */
    private String content;
    /**
     * Picks the send method in the toolbar click handler.
     */
    private ContentType contentType;

    @Override
    public void initView() {
        setContentView(R.layout.activity_chat_friend_sm);
        mainToolbar = findViewById(R.id.mainToolbar);
        toolbarImageView = findViewById(R.id.toolbarImageView);
        mainPullRefreshView = findViewById(R.id.mainPullRefreshView);
        searchEditText = findViewById(R.id.searchEditText);
        searchRecyclerView = findViewById(R.id.searchRecyclerView);
    }

    @Override
    public void initData() {
        contentType = (ContentType) getIntent().getSerializableExtra("type");
        content = getIntent().getStringExtra("content");
        // Every type needs a non-empty "content" extra; without it the screen closes before any
        // list or adapter is built.
        if (TextUtils.isEmpty(content)) {
            ToastHelp.get().showDataError();
            ActivityManager.get().finish(getActivity());
            return;
        }
        observeKeyborad(findViewById(R.id.mainRelativeLayout));
        recArrayList = new ArrayList<>();
        mainArrayList = new ArrayList<>();
        // Sign and info are copied unchanged; the send methods treat the sign as a user name when
        // info is a UserInfo and otherwise parse it as a numeric group ID.
        for (int i = 0; i < BaseApp.get().getMessageArrayList().size(); i++) {
            FriendLatelyBean bean = new FriendLatelyBean();
            MessageListBean lb = BaseApp.get().getMessageArrayList().get(i);
            bean.setSign(lb.getSign());
            bean.setName(lb.getName());
            bean.setInfo(lb.getInfo());
            bean.setSelect(false);
            bean.setShow(true);
            mainArrayList.add(bean);
        }
        setToolbar(mainToolbar, "发送给好友");
        toolbarImageView.setImageResource(R.drawable.ic_action_done);
        mainPullRefreshView.setItemDecoration(new LineDecoration(1));
        mainPullRefreshView.setAdapter(new FriendLatelyAdapter(mainArrayList));
        // The recent list is built once here, so pull-to-refresh and load-more have nothing to
        // fetch.
        mainPullRefreshView.setCanRefresh(false);
        mainPullRefreshView.setCanLoadMore(false);
        searchArrayList = new ArrayList<>();
        searchAdapter = new FriendSearchAdapter(searchArrayList);
        BaseApp.get().setRecyclerView(getActivity(), searchRecyclerView, searchAdapter);
        searchRecyclerView.addItemDecoration(new LineDecoration(1));
    }

    @Override
    public void initEven() {

        // With no ticks the handler stops before the progress dialog appears; otherwise each send
        // method cancels the dialog itself, on success or on failure.
        toolbarImageView.setOnClickListener(v -> {
            calcFriend();
            if (recArrayList.size() == 0) {
                ToastHelp.get().show("请选择好友");
                return;
            }
            DialogHelp.get().progress(getActivity(), "发送中");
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
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every character typed or deleted reruns the whole search over BaseApp's user and
                // group lists.
                searchFriend();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }


    /**
     * Recent rows are added as the very same bean objects, while ticked search rows are copied
     * into new FriendLatelyBeans so both kinds share one type. A chat ticked in both lists is
     * added once from each list.
     */
    private void calcFriend() {
        // A send that failed part-way left recipients here: a new tap starts from the ticks alone.
        recArrayList.clear();
        for (int i = 0; i < mainArrayList.size(); i++) {
            if (mainArrayList.get(i).isSelect()) {
                recArrayList.add(mainArrayList.get(i));
            }
        }
        for (int i = 0; i < searchArrayList.size(); i++) {
            if (searchArrayList.get(i).isSelect()) {
                FriendLatelyBean bean = new FriendLatelyBean();
                FriendSearchBean sb = searchArrayList.get(i);
                bean.setSign(sb.getSign());
                bean.setName(sb.getName());
                bean.setInfo(sb.getInfo());
                bean.setSelect(true);
                bean.setShow(true);
                recArrayList.add(bean);
            }
        }
    }

    /**
     * Matching uses case-sensitive String.contains, so the key "li" matches the nickname "Ali" but
     * not "Li". Users match on nickname or on the remark from getMobileRemark, and groups match on
     * group name only. Users are listed before groups.
     */
    private void searchFriend() {
        searchArrayList.clear();
        String key = Objects.requireNonNull(searchEditText.getText()).toString();
        // The list is already cleared; it is hidden rather than redrawn, and the next non-empty
        // key shows fresh rows.
        if (TextUtils.isEmpty(key)) {
            searchRecyclerView.setVisibility(View.GONE);
            return;
        }
        for (int i = 0; i < BaseApp.get().getUserArrayList().size(); i++) {
            UserInfo userInfo = BaseApp.get().getUserArrayList().get(i);
            if (userInfo.getNickname().contains(key)
                    || BaseApp.get().getMobileRemark(userInfo.getUserName()).contains(key)) {
                FriendSearchBean bean = new FriendSearchBean();
                bean.setSign(userInfo.getUserName());
                bean.setInfo(userInfo);
                // The row shows the remark even when the match came from the nickname.
                bean.setName(BaseApp.get().getMobileRemark(userInfo.getUserName()));
                bean.setSelect(false);
                bean.setShow(true);
                searchArrayList.add(bean);
            }
        }
        for (int i = 0; i < BaseApp.get().getGroupArrayList().size(); i++) {
            GroupInfo groupInfo = BaseApp.get().getGroupArrayList().get(i);
            if (groupInfo.getGroupName().contains(key)) {
                FriendSearchBean bean = new FriendSearchBean();
                // The ID is stored as decimal text, so group 1001 becomes "1001", which the send
                // methods turn back into a long with Long.parseLong.
                bean.setSign("" + groupInfo.getGroupID());
                bean.setInfo(groupInfo);
                bean.setName(groupInfo.getGroupName());
                bean.setSelect(false);
                bean.setShow(true);
                searchArrayList.add(bean);
            }
        }
        searchAdapter.notifyDataSetChanged();
        searchRecyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Sends to recipient 0, removes it and recurses, so the call depth equals the recipient count.
     * With three recipients, three messages go out and the fourth call finds the list empty,
     * cancels the dialog, shows success and finishes the screen. An exception stops the chain with
     * a failure toast and leaves the unsent recipients in recArrayList.
     */
    private void sendText() {
        try {
            if (recArrayList.size() == 0) {
                DialogHelp.get().cancel();
                ToastHelp.get().show("发送成功");
                ActivityManager.get().finish(getActivity());
                return;
            }
            Message message;
            // The recipient kind comes from the info object's class: a UserInfo gets a single-chat
            // message addressed by sign; anything else gets a group message, and its sign must
            // parse as a long.
            if (recArrayList.get(0).getInfo() instanceof UserInfo) {
                message = JMessageClient.createSingleTextMessage(recArrayList.get(0).getSign(), "", content);
            } else {
                message = JMessageClient.createGroupTextMessage(Long.parseLong(recArrayList.get(0).getSign()), content);
            }
            MessageSendingOptions msg = new MessageSendingOptions();
            // Every forwarded message asks for read receipts.
            msg.setNeedReadReceipt(true);
            JMessageClient.sendMessage(message, msg);
            recArrayList.remove(0);
            sendText();
        } catch (Exception e) {
            e.printStackTrace();
            DialogHelp.get().cancel();
            ToastHelp.get().showFailure();
        }
    }

    /**
     * Same recursion as sendText. The image is rebuilt for every recipient: the result of
     * ImageHelp.getSmall(content) is written through FileHelp.createImage under a name taken from
     * TimeUtil.getStamp().
     */
    private void sendImage() {
        try {
            if (recArrayList.size() == 0) {
                DialogHelp.get().cancel();
                ToastHelp.get().show("发送成功");
                ActivityManager.get().finish(getActivity());
                return;
            }
            Message message;
            if (recArrayList.get(0).getInfo() instanceof UserInfo) {
                message = JMessageClient.createSingleImageMessage(
                        recArrayList.get(0).getSign(), FileHelp.get().createImage(TimeUtil.getStamp() + "", ImageHelp.get().getSmall(content)));
            } else {
                message = JMessageClient.createGroupImageMessage(
                        Long.parseLong(recArrayList.get(0).getSign()), FileHelp.get().createImage(TimeUtil.getStamp() + "", ImageHelp.get().getSmall(content)));
            }
            MessageSendingOptions msg = new MessageSendingOptions();
            msg.setNeedReadReceipt(true);
            JMessageClient.sendMessage(message, msg);
            recArrayList.remove(0);
            sendImage();
        } catch (Exception e) {
            e.printStackTrace();
            DialogHelp.get().cancel();
            ToastHelp.get().showFailure();
        }
    }

    private void sendVoice() {
        try {
            if (recArrayList.size() == 0) {
                DialogHelp.get().cancel();
                ToastHelp.get().show("发送成功");
                ActivityManager.get().finish(getActivity());
                return;
            }
            Message message;
            if (recArrayList.get(0).getInfo() instanceof UserInfo) {
                // The voice length comes from the "position" extra, which defaults to 0 when
                // absent.
                message = JMessageClient.createSingleVoiceMessage(
                        recArrayList.get(0).getSign(), new File(content), getIntent().getIntExtra("position", 0));
            } else {
                message = JMessageClient.createGroupVoiceMessage(
                        Long.parseLong(recArrayList.get(0).getSign()), new File(content), getIntent().getIntExtra("position", 0));
            }
            MessageSendingOptions msg = new MessageSendingOptions();
            msg.setNeedReadReceipt(true);
            JMessageClient.sendMessage(message, msg);
            recArrayList.remove(0);
            sendVoice();
        } catch (Exception e) {
            e.printStackTrace();
            DialogHelp.get().cancel();
            ToastHelp.get().showFailure();
        }
    }

    /**
     * Same recursion as sendText. The video file is taken from the "content" extra and its
     * thumbnail is decoded from the "path" extra; BitmapFactory.decodeFile yields null if that
     * path cannot be decoded. Both, and the duration from MediaHelp, are worked out again for each
     * recipient.
     */
    private void sendVideo() {
        try {
            if (recArrayList.size() == 0) {
                DialogHelp.get().cancel();
                ToastHelp.get().show("发送成功");
                ActivityManager.get().finish(getActivity());
                return;
            }
            File file = new File(Objects.requireNonNull(getIntent().getStringExtra("content")));
            Bitmap bitmap = BitmapFactory.decodeFile(getIntent().getStringExtra("path"));
            Message message;
            if (recArrayList.get(0).getInfo() instanceof UserInfo) {
                message = JMessageClient.createSingleVideoMessage(recArrayList.get(0).getSign(), "", bitmap, "", file, "", MediaHelp.get().getDuration(file.getPath()));
            } else {
                message = JMessageClient.createGroupVideoMessage(Long.parseLong(recArrayList.get(0).getSign()), bitmap, "", file, "", MediaHelp.get().getDuration(file.getPath()));
            }
            MessageSendingOptions msg = new MessageSendingOptions();
            msg.setNeedReadReceipt(true);
            JMessageClient.sendMessage(message, msg);
            recArrayList.remove(0);
            sendVideo();
        } catch (Exception e) {
            e.printStackTrace();
            DialogHelp.get().cancel();
            ToastHelp.get().showFailure();
        }
    }

    /**
     * Same recursion as sendText, with a new File built from the "content" extra for each
     * recipient.
     */
    private void sendFile() {
        try {
            if (recArrayList.size() == 0) {
                DialogHelp.get().cancel();
                ToastHelp.get().show("发送成功");
                ActivityManager.get().finish(getActivity());
                return;
            }
            Message message;
            if (recArrayList.get(0).getInfo() instanceof UserInfo) {
                message = JMessageClient.createSingleFileMessage(recArrayList.get(0).getSign(), "", new File(Objects.requireNonNull(getIntent().getStringExtra("content"))), "");
            } else {
                message = JMessageClient.createGroupFileMessage(Long.parseLong(recArrayList.get(0).getSign()), new File(Objects.requireNonNull(getIntent().getStringExtra("content"))), "");
            }
            MessageSendingOptions msg = new MessageSendingOptions();
            msg.setNeedReadReceipt(true);
            JMessageClient.sendMessage(message, msg);
            recArrayList.remove(0);
            sendFile();
        } catch (Exception e) {
            e.printStackTrace();
            DialogHelp.get().cancel();
            ToastHelp.get().showFailure();
        }
    }

    /**
     * Same recursion as sendText. Latitude and longitude come from their extras and default to 0
     * when absent; the "content" extra is passed as the last argument and 16 is passed unchanged.
     */
    private void sendAddress() {
        try {
            if (recArrayList.size() == 0) {
                DialogHelp.get().cancel();
                ToastHelp.get().show("发送成功");
                ActivityManager.get().finish(getActivity());
                return;
            }
            Message message;
            if (recArrayList.get(0).getInfo() instanceof UserInfo) {
                message = JMessageClient.createSingleLocationMessage(
                        recArrayList.get(0).getSign(), "", getIntent().getDoubleExtra("latitude", 0)
                        , getIntent().getDoubleExtra("longitude", 0), 16, getIntent().getStringExtra("content"));
            } else {
                message = JMessageClient.createGroupLocationMessage(
                        Long.parseLong(recArrayList.get(0).getSign()), getIntent().getDoubleExtra("latitude", 0)
                        , getIntent().getDoubleExtra("longitude", 0), 16, getIntent().getStringExtra("content"));
            }
            MessageSendingOptions msg = new MessageSendingOptions();
            msg.setNeedReadReceipt(true);
            JMessageClient.sendMessage(message, msg);
            recArrayList.remove(0);
            sendAddress();
        } catch (Exception e) {
            e.printStackTrace();
            DialogHelp.get().cancel();
            ToastHelp.get().showFailure();
        }
    }

    /**
     * Type "1" opens a dialog whose two buttons both call logout(). For type "4", the log content
     * is split at its first "|": "1001|abc" adds user "abc" to group 1001, with no callback. A
     * content with no "|" makes indexOf return -1 and the substring call throw.
     */
    @Subscribe
    public void onMessageEvent(MessageEvent bean) {
        if (bean.getType().equals("1")) {
            DialogHelp.get().query(
                    getActivity(), "系统提示", bean.getBean().getLogContent(), (dialog, which) -> logout(), (dialog, which) -> logout());
        } else if (bean.getType().equals("4") && bean.getBean() != null) {
            String content = bean.getBean().getLogContent();
            long groupId = Long.parseLong(content.substring(0, content.indexOf("|")));
            String mobile = content.substring(content.indexOf("|") + 1);
            List<String> usernameArrayList = new ArrayList<>();
            usernameArrayList.add(mobile);
            JMessageClient.addGroupMembers(groupId, usernameArrayList, null);
        }
    }

}
