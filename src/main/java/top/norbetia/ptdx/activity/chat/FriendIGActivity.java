/*
 * Lets the user invite more friends into an existing group chat. initData reads the group id and a
 * comma-separated list of current member mobiles from the intent, and closes the screen when that
 * list is missing. getFriend then loads the friend list, expands every group and marks each friend
 * whose mobile is in that list as selected and disabled. The toolbar button runs calcFriend, which
 * collects the friends that are selected but not disabled, and then invite adds them to the group
 * and closes the screen on success.
 */
package top.norbetia.ptdx.activity.chat;

import android.text.TextUtils;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.api.BasicCallback;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.adapter.FriendChooseListAdapter;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseActivity;
import top.norbetia.ptdx.base.HttpListener;
import top.norbetia.ptdx.base.LineDecoration;
import top.norbetia.ptdx.bean.FriendBean;
import top.norbetia.ptdx.event.MessageEvent;
import top.norbetia.ptdx.help.DialogHelp;
import top.norbetia.ptdx.help.ToastHelp;
import top.norbetia.ptdx.model.FriendModel;
import top.norbetia.ptdx.util.JsonUtil;
import top.norbetia.ptdx.view.PullRefreshView;

public class FriendIGActivity extends BaseActivity {

    private ArrayList<FriendBean> mainArrayList;
    private FriendChooseListAdapter mainAdapter;
    /**
     * Group id from the intent; 0 when the extra is absent.
     */
    private Long id;
    private List<String> friend;
    /**
     * Mobiles of the current members, split from the intent extra: "111,222" gives ["111", "222"].
     */
    private String[] mobiles;
    private PullRefreshView mainPullRefreshView;
    private Toolbar mainToolbar;
    private AppCompatImageView toolbarImageView;

    @Override
    public void initView() {
        //设置视图
        setContentView(R.layout.activity_chat_friend_ig);
        mainToolbar = findViewById(R.id.mainToolbar);
        toolbarImageView = findViewById(R.id.toolbarImageView);
        mainPullRefreshView = findViewById(R.id.mainPullRefreshView);
    }

    @Override
    public void initData() {
        //获取数据
        id = getIntent().getLongExtra("id", 0);
        String entities = getIntent().getStringExtra("mobile");
        // Null and "" both count as empty; the return skips building the lists and the adapter.
        if (TextUtils.isEmpty(entities)) {
            ToastHelp.get().showDataError();
            ActivityManager.get().finish(getActivity());
            return;
        }
        //设置数据
        setToolbar(mainToolbar, "邀请好友加入群聊");
        //监听软键盘
        observeKeyborad(findViewById(R.id.mainLinearLayout));
        //初始化
        mainArrayList = new ArrayList<>();
        mobiles = entities.split(",");
        toolbarImageView.setImageResource(R.drawable.ic_action_done);
        mainAdapter = new FriendChooseListAdapter(mainArrayList);
        mainPullRefreshView.setItemDecoration(new LineDecoration(1));
        mainPullRefreshView.setAdapter(mainAdapter);
        mainPullRefreshView.setCanRefresh(false);
        mainPullRefreshView.setCanLoadMore(false);
        friend = new ArrayList<>();
        //调用方法
        getFriend();
    }

    @Override
    public void initEven() {
        // initData has closed the screen for want of a member list: nothing was set up to listen to.
        if (isFinishing()) {
            return;
        }
        //监听事件
        toolbarImageView.setOnClickListener(view -> {
            calcFriend();
            // The list is empty when nothing beyond the already-disabled members is selected.
            if (friend.size() == 0) {
                ToastHelp.get().show("请选择好友");
                return;
            }
            // invite's callback cancels this dialog whether the call succeeds or fails.
            DialogHelp.get().progress(getActivity());
            invite();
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

            }

            @Override
            public void onLongClickItem(int position, int childPosition, FriendBean.FriendDataBean bean) {

            }

        });
    }

    //主要方法

    private void invite() {
        // Adds only the newly chosen mobiles to group id; on failure the screen stays open so the
        // user can retry.
        JMessageClient.addGroupMembers(id, friend, new BasicCallback() {
            @Override
            public void gotResult(int status, String message) {
                DialogHelp.get().cancel();
                if (status == 0) {
                    ToastHelp.get().show("邀请成功");
                    ActivityManager.get().finish(getActivity());
                } else {
                    ToastHelp.get().show(message);
                }
            }
        });
    }

    private void getFriend() {
        mainPullRefreshView.setLoading();
        FriendModel.get().getList(new HttpListener() {
            @Override
            public void onSuccess(String data) {
                mainArrayList.clear();
                // Clearing and refilling keeps the adapter's reference valid; requireNonNull
                // throws if the JSON cannot be turned into a list.
                mainArrayList.addAll(Objects.requireNonNull(JsonUtil.json2ArrayList(data, FriendBean.class)));
                for (int i = 0; i < mainArrayList.size(); i++) {
                    mainArrayList.get(i).setOpen(true);
                    for (int n = 0; n < mainArrayList.get(i).getFriendData().size(); n++) {
                        // Each friend is compared with every entry in mobiles, so the work grows
                        // as friends × members.
                        for (String mobile : mobiles) {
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

    private void calcFriend() {
        friend.clear();
        for (int i = 0; i < mainArrayList.size(); ++i) {
            for (int n = 0; n < mainArrayList.get(i).getFriendData().size(); ++n) {
                // Disabled friends are those marked from mobiles in getFriend. Example: if friend
                // "111" is disabled and friend "333" is selected, friend becomes ["333"].
                if (!mainArrayList.get(i).getFriendData().get(n).isDisable())
                    if (mainArrayList.get(i).getFriendData().get(n).isSelect())
                        friend.add(mainArrayList.get(i).getFriendData().get(n).getMemberMobile());
            }
        }
    }

    /**
     * Type "1" shows a dialog whose buttons both call logout. For type "4", logContent is split at
     * the first "|": "123|abc" gives groupId 123 and username "abc", added to that group with no
     * callback.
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
