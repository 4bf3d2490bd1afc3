/*
 * Shows two per-friend permission switches and lets the user delete the friend. getDetailed loads
 * the switch states from the friend's detail record, choosing the field prefix by whether
 * target_mobile is this friend, and then attaches the listeners that send changes through
 * updatePower. Deleting first removes the friendship on the server through FriendModel. It then
 * clears the local JMessage conversation and friend entry, and closes the screen.
 */
package top.norbetia.ptdx.activity.friend;

import android.text.TextUtils;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseActivity;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.HttpListener;
import top.norbetia.ptdx.bean.MemberBean;
import top.norbetia.ptdx.event.MessageEvent;
import top.norbetia.ptdx.help.DialogHelp;
import top.norbetia.ptdx.help.ToastHelp;
import top.norbetia.ptdx.model.FriendModel;

public class MoreActivity extends BaseActivity {

    private AppCompatTextView deleteTextView;
    private MemberBean memberBean;
    private String mobile;
    private SwitchCompat powerSeeSwitch;
    private SwitchCompat powerSwitch;
    private Toolbar mainToolbar;

    @Override
    public void initView() {
        setContentView(R.layout.activity_friend_more);
        mainToolbar = findViewById(R.id.mainToolbar);
        powerSwitch = findViewById(R.id.powerSwitch);
        powerSeeSwitch = findViewById(R.id.powerSeeSwitch);
        deleteTextView = findViewById(R.id.deleteTextView);
    }

    @Override
    public void initData() {
        mobile = getIntent().getStringExtra("mobile");
        memberBean = (MemberBean) getIntent().getSerializableExtra("bean");
        // Requires the same two extras as ModifyActivity, and closes before any request when
        // either is missing.
        if (TextUtils.isEmpty(mobile) || memberBean == null) {
            ToastHelp.get().showDataError();
            ActivityManager.get().finish(getActivity());
            return;
        }
        observeKeyborad(findViewById(R.id.mainLinearLayout));
        setToolbar(mainToolbar, "更多设置");
        getDetailed();
    }

    @Override
    public void initEven() {
        // delete runs only from the dialog's confirm button.
        deleteTextView.setOnClickListener(v -> DialogHelp.get().confrimYourChoice(getActivity(), "删除好友?", (dialog, which) -> delete(), null));
    }

    private void delete() {
        // The button is disabled and relabelled while the request runs, so it cannot start a
        // second delete. onFailure restores both. On success it stays disabled because the screen
        // is closing.
        deleteTextView.setEnabled(false);
        deleteTextView.setText("删除中...");
        FriendModel.get().delete(memberBean.getFriendId(), new HttpListener() {

            @Override
            public void onSuccess(String result) {
                // JMessage cleanup runs only after the server delete succeeds: the unread count is
                // reset and the messages are deleted on this mobile's single conversation, and
                // then the conversation itself is removed.
                Conversation conversation = Conversation.createSingleConversation(mobile);
                conversation.resetUnreadCount();
                conversation.deleteAllMessage();
                JMessageClient.deleteSingleConversation(mobile);
                // The user lookup supplies the UserInfo that removeFromFriendList is called on.
                JMessageClient.getUserInfo(mobile, new GetUserInfoCallback() {
                    @Override
                    public void gotResult(int responseCode, String responseMessage, UserInfo userInfo) {
                        // The success toast, refresh flag and closing of the screen wait for
                        // removeFromFriendList. They run whatever response code it returns, and
                        // at once when the user lookup fails.
                        BasicCallback done = new BasicCallback() {
                            @Override
                            public void gotResult(int responseCode, String responseMessage) {
                                ToastHelp.get().showSuccess();
                                BaseApp.get().setRefreshAll();
                                ActivityManager.get().finish(getActivity());
                            }
                        };
                        if (userInfo == null) {
                            done.gotResult(responseCode, responseMessage);
                            return;
                        }
                        userInfo.removeFromFriendList(done);
                    }
                });
            }

            @Override
            public void onFailure(String result) {
                ToastHelp.get().show(result);
                deleteTextView.setEnabled(true);
                deleteTextView.setText("删除好友");
            }
        });
    }

    private void getDetailed() {
        FriendModel.get().detailed(memberBean.getFriendId(), new HttpListener() {

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getString("target_mobile").equals(mobile)) {
                        // "1" checks a switch and any other value leaves it unchecked. The member_
                        // fields apply when target_mobile is this friend's mobile, and the target_
                        // fields otherwise.
                        powerSwitch.setChecked(jsonObject.getString("member_circle_power").equals("1"));
                        powerSeeSwitch.setChecked(jsonObject.getString("member_circle_see").equals("1"));
                    } else {
                        powerSwitch.setChecked(jsonObject.getString("target_circle_power").equals("1"));
                        powerSeeSwitch.setChecked(jsonObject.getString("target_circle_see").equals("1"));
                    }
                } catch (JSONException e) {
                    // On malformed JSON, both switches keep their layout state and the listeners
                    // are still attached below.
                    e.printStackTrace();
                }
                // Either switch sends both values, so the server always receives the full pair. The
                // listeners come after the loaded values, so that loading them saves nothing.
                powerSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> updatePower());
                powerSeeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> updatePower());
            }

            @Override
            public void onFailure(String result) {
                DialogHelp.get().queryDataLoadError(getActivity(), result,
                        (dialog, which) -> getDetailed(),
                        (dialog, which) -> ActivityManager.get().finish(getActivity()));
            }

        });
    }

    private void updatePower() {
        // Each switch maps to "1" when checked and "2" otherwise. With power on and see off, the
        // request sends power "1" and see "2".
        String power = powerSwitch.isChecked() ? "1" : "2";
        String see = powerSeeSwitch.isChecked() ? "1" : "2";
        FriendModel.get().power(memberBean.getFriendId(), power, see, new HttpListener() {
            @Override
            public void onSuccess(String result) {
            }

            // On failure only the server's message is shown. The switch keeps its new position.
            @Override
            public void onFailure(String result) {
                ToastHelp.get().show(result);
            }
        });
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onMessageEvent(MessageEvent messageEvent) {
        // Type "1" shows the log text with logout on both buttons. Type "4" expects
        // "<id>|<member>": the part before the first '|' has to parse as a long group id, and the
        // part after it is added as one JMessage group member. Other types are ignored.
        if (messageEvent.getType().equals("1")) {
            DialogHelp.get().query(getActivity(), "系统提示", messageEvent.getBean().getLogContent(), (dialog, which) -> logout(), (dialog, which) -> logout());
        } else if (messageEvent.getType().equals("4")) {
            if (messageEvent.getBean() != null) {
                String content = messageEvent.getBean().getLogContent();
                int flag = content.indexOf("|");
                long id = Long.parseLong(content.substring(0, flag));
                String mobile = content.substring(flag + 1);
                List<String> strings = new ArrayList<>();
                strings.add(mobile);
                JMessageClient.addGroupMembers(id, strings, null);
            }
        }
    }

}
