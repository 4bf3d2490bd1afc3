/*
 * Loads one friend request by id and uses the viewer's mobile number to decide which actions to
 * offer. The request is fetched again on every resume into the bean field, and show() sets the
 * text and button visibility from it. Each action asks the server and then either reloads (reply,
 * refuse) or closes the screen (cancel). Refuse and cancel also set the app-wide refresh-friend
 * flag. Agree is handed to ApplyAgreeActivity, and its result shows up through the reload when
 * this screen resumes.
 */
package top.norbetia.ptdx.activity.friend;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import cn.jpush.im.android.api.JMessageClient;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import top.norbetia.miuidialog.MiuiInputDialog;
import top.norbetia.ptdx.R;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseActivity;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.BaseConstant;
import top.norbetia.ptdx.base.HttpListener;
import top.norbetia.ptdx.bean.FriendNewBean;
import top.norbetia.ptdx.event.MessageEvent;
import top.norbetia.ptdx.help.DialogHelp;
import top.norbetia.ptdx.help.ToastHelp;
import top.norbetia.ptdx.model.FriendModel;
import top.norbetia.ptdx.util.JsonUtil;

/**
 * One friend request ("id" = friend_id). The member it was sent to can reply, refuse or agree; the
 * member who sent it can cancel it. The actions show only while the request is still open.
 */
public class ApplyDetailedActivity extends BaseActivity {

    private String friendId;
    /**
     * The last loaded request: null until the first load succeeds, and replaced by each reload.
     */
    private FriendNewBean bean;

    private Toolbar mainToolbar;
    private AppCompatTextView nicknameTextView;
    private AppCompatTextView infoTextView;
    private AppCompatTextView stateTextView;
    private AppCompatTextView memberMessageTextView;
    private AppCompatTextView targetMessageTextView;
    private AppCompatTextView replyTextView;
    private AppCompatTextView refuseTextView;
    private AppCompatTextView agreeTextView;
    private AppCompatTextView cancelTextView;

    @Override
    public void initView() {
        setContentView(R.layout.activity_apply_detailed);
        mainToolbar = findViewById(R.id.mainToolbar);
        nicknameTextView = findViewById(R.id.nicknameTextView);
        infoTextView = findViewById(R.id.infoTextView);
        stateTextView = findViewById(R.id.stateTextView);
        memberMessageTextView = findViewById(R.id.memberMessageTextView);
        targetMessageTextView = findViewById(R.id.targetMessageTextView);
        replyTextView = findViewById(R.id.replyTextView);
        refuseTextView = findViewById(R.id.refuseTextView);
        agreeTextView = findViewById(R.id.agreeTextView);
        cancelTextView = findViewById(R.id.cancelTextView);
    }

    @Override
    public void initData() {
        setToolbar(mainToolbar, "好友申请");
        friendId = getIntent().getStringExtra("id");
        // Finishing does not stop onResume from running, so onResume checks friendId again before
        // loading.
        if (TextUtils.isEmpty(friendId)) {
            ToastHelp.get().showDataError();
            ActivityManager.get().finish(getActivity());
        }
    }

    @Override
    public void initEven() {
        replyTextView.setOnClickListener(v -> new MiuiInputDialog.Builder(getActivity())
                .setTitle("回复")
                .setPositiveButton("确认", s -> {
                    // The dialog closes on any button click, so an empty reply only shows the
                    // toast, and the member must tap reply again.
                    if (TextUtils.isEmpty(s)) {
                        ToastHelp.get().show("请输入回复内容");
                        return;
                    }
                    reply(s);
                })
                .setNegativeButton("取消", s -> {
                })
                .show());
        refuseTextView.setOnClickListener(v -> DialogHelp.get().confrimYourChoice(getActivity(), "拒绝这条好友申请？", (dialog, which) -> refuse(), null));
        agreeTextView.setOnClickListener(v -> {
            // Same extras as the agree button of the new-friend list.
            Intent intent = new Intent(getActivity(), ApplyAgreeActivity.class);
            // The requester's mobile number comes from member_data, which is why the agree button
            // also requires getMemberData() to be non-null.
            intent.putExtra("id", bean.getFriendId());
            intent.putExtra("mobile", bean.getMemberData().getMemberMobile());
            ActivityManager.get().start(getActivity(), intent);
        });
        cancelTextView.setOnClickListener(v -> DialogHelp.get().confrimYourChoice(getActivity(), "撤回这条好友申请？", (dialog, which) -> cancel(), null));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume, so the state is current after returning from ApplyAgree.
        if (!TextUtils.isEmpty(friendId)) {
            getData();
        }
    }

    private void getData() {
        FriendModel.get().applyDetailed(friendId, new HttpListener() {
            @Override
            public void onSuccess(String data) {
                // A null result from json2Bean counts as bad data and closes the screen instead of
                // leaving the views half filled.
                bean = JsonUtil.json2Bean(data, FriendNewBean.class);
                if (bean == null) {
                    ToastHelp.get().showDataError();
                    ActivityManager.get().finish(getActivity());
                    return;
                }
                show();
            }

            @Override
            public void onFailure(String error) {
                // The first button retries with the same id; the second closes the screen.
                DialogHelp.get().queryDataLoadError(getActivity(), error, (dialog, which) -> getData(),
                        (dialog, which) -> ActivityManager.get().finish(getActivity()));
            }
        });
    }

    private void show() {
        // The sender's side is the one whose mobile is member_mobile.
        boolean isSender = BaseApp.get().getMemberBean() != null
                && bean.getMemberMobile().equals(BaseApp.get().getMemberBean().getMemberMobile());
        if (bean.getMemberData() != null) {
            nicknameTextView.setText(bean.getMemberData().getMemberNickname());
        }
        String info = "来源：" + bean.getFromName() + "  " + bean.getAddTimeHandler();
        infoTextView.setText(info);
        stateTextView.setText(bean.getStateName());
        // member_message is always written by the sender, so its label depends on which side is
        // viewing it.
        String memberMessage = (isSender ? "我：" : "对方：") + bean.getMemberMessage();
        memberMessageTextView.setText(memberMessage);
        // An empty reply hides the row instead of showing a label with nothing after it.
        if (TextUtils.isEmpty(bean.getTargetMessage())) {
            targetMessageTextView.setVisibility(View.GONE);
        } else {
            targetMessageTextView.setVisibility(View.VISIBLE);
            String targetMessage = (isSender ? "对方回复：" : "我的回复：") + bean.getTargetMessage();
            targetMessageTextView.setText(targetMessage);
        }
        // Only FRIEND_STATE_APPLY counts as open; any other state hides all four actions.
        boolean isOpen = bean.getFriendState().equals(BaseConstant.FRIEND_STATE_APPLY);
        boolean isTarget = !isSender && BaseApp.get().getMemberBean() != null;
        // Example: the receiver viewing an open request that has member data sees reply, refuse
        // and agree, while the sender sees only cancel.
        replyTextView.setVisibility(isOpen && isTarget ? View.VISIBLE : View.GONE);
        refuseTextView.setVisibility(isOpen && isTarget ? View.VISIBLE : View.GONE);
        agreeTextView.setVisibility(isOpen && isTarget && bean.getMemberData() != null ? View.VISIBLE : View.GONE);
        cancelTextView.setVisibility(isOpen && isSender ? View.VISIBLE : View.GONE);
    }

    private void reply(String message) {
        FriendModel.get().applyReply(friendId, message, new HttpListener() {
            @Override
            public void onSuccess(String data) {
                ToastHelp.get().showSuccess();
                // Reloading shows the new reply and the new state on this screen.
                getData();
            }

            @Override
            public void onFailure(String error) {
                ToastHelp.get().show(error);
            }
        });
    }

    private void refuse() {
        FriendModel.get().applyRefuse(friendId, new HttpListener() {
            @Override
            public void onSuccess(String data) {
                ToastHelp.get().showSuccess();
                // Flags friend data as stale for other screens; this screen reloads to show its
                // own new state.
                BaseApp.get().setRefreshFriend(true);
                getData();
            }

            @Override
            public void onFailure(String error) {
                ToastHelp.get().show(error);
            }
        });
    }

    private void cancel() {
        FriendModel.get().applyCancel(friendId, new HttpListener() {
            @Override
            public void onSuccess(String data) {
                ToastHelp.get().showSuccess();
                BaseApp.get().setRefreshFriend(true);
                // A withdrawn request leaves nothing to act on, so the screen closes instead of
                // reloading.
                ActivityManager.get().finish(getActivity());
            }

            @Override
            public void onFailure(String error) {
                ToastHelp.get().show(error);
            }
        });
    }

    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        // Handled the same way as in SingleVideoActivity: type "1" shows a dialog whose two
        // buttons both log out, and type "4" adds one user to a group.
        if (event.getType().equals("1")) {
            DialogHelp.get().query(getActivity(), "系统提示", event.getBean().getLogContent(), (dialog, which) -> logout(),
                    (dialog, which) -> logout());
        } else if (event.getType().equals("4") && event.getBean() != null) {
            String content = event.getBean().getLogContent();
            // For example, "12|alice" gives group id 12 and username alice.
            long groupId = Long.parseLong(content.substring(0, content.indexOf("|")));
            String username = content.substring(content.indexOf("|") + 1);
            List<String> list = new ArrayList<>();
            list.add(username);
            JMessageClient.addGroupMembers(groupId, list, null);
        }
    }

}
