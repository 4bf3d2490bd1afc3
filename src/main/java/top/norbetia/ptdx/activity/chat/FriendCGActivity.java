/*
 * Lets the user pick friends from a list fetched from the server and create a JMessage group chat
 * with them. initData builds the list through getFriend, which expands every group and pre-selects
 * and locks the friend whose mobile came in the intent. Adapter taps flip a group's open flag or a
 * friend's select flag directly in mainArrayList. The toolbar button runs calcFriend, which
 * rebuilds friend and title from those flags, and then createGroup, which creates the group, adds
 * the members and opens the new chat. Every callback path in createGroup cancels the progress
 * dialog shown before it.
 */
package top.norbetia.ptdx.activity.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.CreateGroupCallback;
import cn.jpush.im.api.BasicCallback;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.adapter.FriendChooseListAdapter;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseActivity;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.HttpListener;
import top.norbetia.ptdx.base.LineDecoration;
import top.norbetia.ptdx.bean.FriendBean;
import top.norbetia.ptdx.event.MessageEvent;
import top.norbetia.ptdx.help.DialogHelp;
import top.norbetia.ptdx.help.FileHelp;
import top.norbetia.ptdx.help.ToastHelp;
import top.norbetia.ptdx.model.FriendModel;
import top.norbetia.ptdx.util.JsonUtil;
import top.norbetia.ptdx.util.TimeUtil;
import top.norbetia.ptdx.view.PullRefreshView;

public class FriendCGActivity extends BaseActivity {

    private AppCompatImageView toolbarImageView;
    /**
     * The same list object is handed to the adapter, so it is always changed in place and then
     * notified, never replaced.
     */
    private ArrayList<FriendBean> mainArrayList;
    private FriendChooseListAdapter mainAdapter;
    /**
     * Rebuilt by calcFriend on each confirm and used as both the group name and the description.
     */
    private String title;
    /**
     * Intent extra that may be null or empty, in which case no friend is pre-selected.
     */
    private String mobile;
    /**
     * Mobiles of the selected friends, refilled by calcFriend and passed to addGroupMembers.
     */
    private List<String> friend;
    private PullRefreshView mainPullRefreshView;
    private Toolbar mainToolbar;

    @Override
    public void initView() {
        //设置视图
        setContentView(R.layout.activity_chat_friend_cg);
        mainToolbar = findViewById(R.id.mainToolbar);
        toolbarImageView = findViewById(R.id.toolbarImageView);
        mainPullRefreshView = findViewById(R.id.mainPullRefreshView);
    }

    @Override
    public void initData() {
        //获取数据
        mobile = getIntent().getStringExtra("mobile");
        //设置数据
        setToolbar(mainToolbar, "发起群聊");
        //监听软键盘
        observeKeyborad(findViewById(R.id.mainLinearLayout));
        //初始化
        mainArrayList = new ArrayList<>();
        toolbarImageView.setImageResource(R.drawable.ic_action_done);
        mainAdapter = new FriendChooseListAdapter(mainArrayList);
        mainPullRefreshView.setItemDecoration(new LineDecoration(1));
        mainPullRefreshView.setAdapter(mainAdapter);
        mainPullRefreshView.setCanRefresh(false);
        mainPullRefreshView.setCanLoadMore(false);
        friend = new ArrayList<>();
        title = "";
        //调用方法
        getFriend();
    }

    @Override
    public void initEven() {
        //监听事件
        toolbarImageView.setOnClickListener(view -> {
            // calcFriend must run first, because friend and title only reflect the current
            // selection after it.
            calcFriend();
            if (friend.size() == 0) {
                ToastHelp.get().show("请选择好友");
                return;
            }
            // The dialog stays up until one of createGroup's callbacks cancels it.
            DialogHelp.get().progress(getActivity());
            createGroup();
        });
        //适配器监听
        mainAdapter.setOnItemClickListener(new FriendChooseListAdapter.OnItemClickListener() {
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
            public void onLongClick(int position, FriendBean bean) {

            }

            @Override
            public void onClickItem(int position, int childPosition, FriendBean.FriendDataBean bean) {
                // The whole group row at position is notified, so the friend rows drawn inside it
                // pick up the new flag.
                if (mainArrayList.get(position).getFriendData().get(childPosition).isSelect()) {
                    mainArrayList.get(position).getFriendData().get(childPosition).setSelect(false);
                } else {
                    mainArrayList.get(position).getFriendData().get(childPosition).setSelect(true);
                }
                mainAdapter.notifyItemChanged(position);
            }

            @Override
            public void onLongClickItem(int position, int childPosition, FriendBean.FriendDataBean bean) {

            }

        });
    }

    //主要方法

    private void getFriend() {
        mainPullRefreshView.setLoading();
        FriendModel.get().getList(new HttpListener() {
            @Override
            public void onSuccess(String data) {
                mainArrayList.clear();
                // Clearing and refilling keeps the adapter's reference valid; requireNonNull
                // throws if the JSON cannot be turned into a list.
                mainArrayList.addAll(Objects.requireNonNull(JsonUtil.json2ArrayList(data, FriendBean.class)));
                for (int i = 0; i < mainArrayList.size(); i++)
                    mainArrayList.get(i).setOpen(true);
                if (!TextUtils.isEmpty(mobile)) {
                    for (int i = 0; i < mainArrayList.size(); i++) {
                        for (int n = 0; n < mainArrayList.get(i).getFriendData().size(); n++) {
                            // The matching friend is both selected and disabled, and because
                            // calcFriend here ignores the disable flag, that friend always ends up
                            // in friend.
                            if (mainArrayList.get(i).getFriendData().get(n).getMemberMobile().equals(mobile)) {
                                mainArrayList.get(i).getFriendData().get(n).setSelect(true);
                                mainArrayList.get(i).getFriendData().get(n).setDisable(true);
                            }
                        }
                    }
                }
                mainPullRefreshView.setComplete();
            }

            @Override
            public void onFailure(String error) {
                mainPullRefreshView.setFailure();
            }

        });
    }

    /**
     * Example: nickname "A" and two selected friends give number 3 and the title "A等3人的群聊"; number
     * starts at 1 to count the member whose nickname leads the title.
     */
    private void calcFriend() {
        friend.clear();
        title = BaseApp.get().getMemberBean().getMemberNickname() + "等";
        int number = 1;
        for (int i = 0; i < mainArrayList.size(); ++i) {
            for (int n = 0; n < mainArrayList.get(i).getFriendData().size(); ++n) {
                if (mainArrayList.get(i).getFriendData().get(n).isSelect()) {
                    friend.add(mainArrayList.get(i).getFriendData().get(n).getMemberMobile());
                    number++;
                }
            }
        }
        title = title + number + "人的群聊";
    }

    private void createGroup() {
        // The default group picture is written to a file named after the current time stamp, and
        // that file becomes the group avatar.
        Bitmap image = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_default_group);
        JMessageClient.createGroup(title, title, FileHelp.get().createImage("" + TimeUtil.getStamp(), image), "", new CreateGroupCallback() {
            @Override
            public void gotResult(int status, String message,final long groupId) {
                if (status == 0) {
                    // Members are added only after creation succeeds, using the groupId the
                    // callback returns; on success the chat opens and this screen closes, and on
                    // failure the screen stays with the error shown.
                    JMessageClient.addGroupMembers(groupId, "", friend, new BasicCallback() {
                        @Override
                        public void gotResult(int status, String msg) {
                            DialogHelp.get().cancel();
                            if (status == 0) {
                                ToastHelp.get().showSuccess();
                                ActivityManager.get().startChatGroup(getActivity(), groupId);
                                ActivityManager.get().finish(getActivity());
                            } else {
                                ToastHelp.get().show(msg);
                            }
                        }
                    });
                } else {
                    // If creation fails, no members are added, and the server message is shown.
                    DialogHelp.get().cancel();
                    ToastHelp.get().show(message);
                }
            }
        });
    }

    /**
     * Type "1" shows a dialog whose buttons both call logout. For type "4", logContent is split at
     * the first "|": "123|abc" gives groupId 123 and username "abc", which is added to that group
     * with no callback.
     */
    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        if (event.getType().equals("1")) {
            DialogHelp.get().query(getActivity(), "系统提示", event.getBean().getLogContent(), (dialog, which) -> logout(), (dialog, which) -> logout());
        } else if (event.getType().equals("4")) {
            if (event.getBean() == null) {
                return;
            }
            String temp = event.getBean().getLogContent();
            long groupId = Long.parseLong(temp.substring(0, temp.indexOf("|")));
            String username = temp.substring(temp.indexOf("|") + 1);
            List<String> usernameList = new ArrayList<>();
            usernameList.add(username);
            JMessageClient.addGroupMembers(groupId, usernameList, null);
        }
    }
}
