/*
 * Lets the user tick friends from a grouped friend list and creates a chat group with them through
 * JMessage. getFriend loads the groups from FriendModel into mainArrayList and expands each one.
 * The done button runs calcFriend, which gathers the mobile numbers of ticked members into friend
 * and builds the group title. createGroup then makes the group with that title and a default
 * avatar and, only if that succeeds, adds friend as members. friend and title are fields because
 * calcFriend fills them and the callbacks in createGroup read them later.
 */
package top.norbetia.ptdx.activity.chat;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.CreateGroupCallback;
import cn.jpush.im.api.BasicCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import top.norbetia.ptdx.base.HttpListener;
import top.norbetia.ptdx.base.LineDecoration;
import top.norbetia.ptdx.bean.FriendBean;
import top.norbetia.ptdx.help.FileHelp;
import top.norbetia.ptdx.help.ToastHelp;
import top.norbetia.ptdx.model.FriendModel;
import top.norbetia.ptdx.util.JsonUtil;
import top.norbetia.ptdx.util.TimeUtil;
import top.norbetia.ptdx.view.PullRefreshView;
import top.norbetia.ptdx.R;
import top.norbetia.ptdx.adapter.FriendChooseListAdapter;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseActivity;
import top.norbetia.ptdx.base.BaseApp;

public class CGroupActivity extends BaseActivity {

    private AppCompatImageView toolbarImageView;
    private Toolbar mainToolbar;
    private PullRefreshView mainPullRefreshView;

    /**
     * Adapter and list are built together in initData; getFriend refills this same list and the
     * adapter shows its groups and their members.
     */
    private FriendChooseListAdapter mainAdapter;
    private ArrayList<FriendBean> mainArrayList;

    /**
     * Mobile numbers of the ticked members, rebuilt by calcFriend and passed to addGroupMembers
     * once the group exists.
     */
    private List<String> friend;

    /**
     * Group name, also passed as its description; empty until calcFriend builds it.
     */
    private String title;

    @Override
    public void initView() {
        setContentView(R.layout.activity_chat_cgroup);
        mainToolbar = findViewById(R.id.mainToolbar);
        toolbarImageView = findViewById(R.id.toolbarImageView);
        mainPullRefreshView = findViewById(R.id.mainPullRefreshView);
    }

    @Override
    public void initData() {
        setToolbar(mainToolbar, "创建群组");
        mainArrayList = new ArrayList<>();
        toolbarImageView.setImageResource(R.drawable.ic_action_done);
        mainAdapter = new FriendChooseListAdapter(mainArrayList);
        mainPullRefreshView.setItemDecoration(new LineDecoration(1));
        mainPullRefreshView.setAdapter(mainAdapter);
        mainPullRefreshView.setCanRefresh(false);
        mainPullRefreshView.setCanLoadMore(false);
        friend = new ArrayList<>();
        title = "";
        getFriend();
    }

    @Override
    public void initEven() {
        //完成
        toolbarImageView.setOnClickListener(v -> {
            calcFriend();
            createGroup();
        });
        mainAdapter.setOnItemClickListener(new FriendChooseListAdapter.OnItemClickListener() {

            @Override
            public void onClick(int position, FriendBean bean) {
                // Flips whether this friend group is expanded and redraws only its row; member
                // ticks are left as they are.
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
                    // Each group starts expanded; tapping its row collapses it.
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
        // Cleared first so a second tap after a failed create does not list the same members
        // twice.
        friend.clear();
        title = BaseApp.get().getMemberBean().getMemberNickname() + "等";
        // Starts at 1 to count the creator, who is not in friend: with two members ticked, count
        // ends at 3 and the title is the nickname followed by 等3人的群聊.
        int count = 1;
        for (int i = 0; i < mainArrayList.size(); i++) {
            for (int j = 0; j < mainArrayList.get(i).getFriendData().size(); j++) {
                if (mainArrayList.get(i).getFriendData().get(j).isSelect()) {
                    // Only ticked members inside groups are collected; a group's own open state
                    // has no effect on selection.
                    friend.add(mainArrayList.get(i).getFriendData().get(j).getMemberMobile());
                    count++;
                }
            }
        }
        title += count + "人的群聊";
    }

    //创建群组
    private void createGroup() {
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        // The user cannot dismiss it; each callback branch below cancels it, so it stays up until
        // JMessage answers.
        progressDialog.setCancelable(false);
        progressDialog.setTitle("处理中...");
        progressDialog.show();
        // The default group picture is written to a file named after the current time stamp and
        // used as the new group's avatar; title fills both name and description.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_default_group);
        JMessageClient.createGroup(title, title, FileHelp.get().createImage("" + TimeUtil.getStamp(), bitmap), "", new CreateGroupCallback() {
            @Override
            public void gotResult(final int i, String s, final long groupId) {
                // A code of 0 means the group was created, and groupId is its id. Members are added
                // only after that.
                if (i == 0) {
                    JMessageClient.addGroupMembers(groupId, "", friend, new BasicCallback() {
                        @Override
                        public void gotResult(int i, String s) {
                            // The dialog closes on both outcomes; the screen closes only when
                            // adding members succeeds, otherwise the SDK message is shown and the
                            // user can tap again.
                            progressDialog.cancel();
                            if (i == 0) {
                                ToastHelp.get().showSuccess();
                                ActivityManager.get().finish(getActivity());
                            } else {
                                ToastHelp.get().show(s);
                            }
                        }
                    });
                } else {
                    // Creation failed, so no members are added and the screen stays open with the
                    // SDK message.
                    progressDialog.cancel();
                    ToastHelp.get().show(s);
                }
            }
        });
    }

}
