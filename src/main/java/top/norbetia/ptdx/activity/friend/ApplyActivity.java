/*
 * Sends a friend request to the number in the "mobile" extra. initData checks the "from" and
 * "mobile" extras and starts getGroup. getGroup loads the user's groups into two parallel vectors
 * and a spinner. When the add button is tapped, apply posts the message, remark, chosen group id
 * and two switch flags through FriendModel. Only after the server reports success does it send a
 * JMessage invitation and finish with an OK result. onMessageEvent handles bus events: type "1"
 * forces a logout, and type "4" adds a user to a JMessage group.
 */
package top.norbetia.ptdx.activity.friend;

import android.text.TextUtils;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import cn.jpush.im.android.api.ContactManager;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.api.BasicCallback;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseActivity;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.HttpListener;
import top.norbetia.ptdx.bean.GroupBean;
import top.norbetia.ptdx.event.MessageEvent;
import top.norbetia.ptdx.help.DialogHelp;
import top.norbetia.ptdx.help.ToastHelp;
import top.norbetia.ptdx.model.FriendModel;
import top.norbetia.ptdx.model.GroupModel;
import top.norbetia.ptdx.util.JsonUtil;

public class ApplyActivity extends BaseActivity {

    private String from;
    private String mobile;

    /**
     * groupId and groupName are parallel: index i in both comes from the same GroupBean. The
     * spinner adapter is backed by groupName, so the spinner's selected position also indexes
     * groupId.
     */
    private Vector<String> groupId;
    private Vector<String> groupName;

    private Toolbar mainToolbar;
    private AppCompatEditText messageEditText;
    private AppCompatEditText remarkEditText;
    private AppCompatSpinner groupSpinner;
    private SwitchCompat powerSwitch;
    private SwitchCompat powerSeeSwitch;
    private AppCompatTextView addTextView;

    @Override
    public void initView() {
        setContentView(R.layout.activity_friend_apply);
        mainToolbar = findViewById(R.id.mainToolbar);
        messageEditText = findViewById(R.id.messageEditText);
        remarkEditText = findViewById(R.id.remarkEditText);
        groupSpinner = findViewById(R.id.groupSpinner);
        powerSwitch = findViewById(R.id.powerSwitch);
        powerSeeSwitch = findViewById(R.id.powerSeeSwitch);
        addTextView = findViewById(R.id.addTextView);
    }

    @Override
    public void initData() {
        from = getIntent().getStringExtra("from");
        mobile = getIntent().getStringExtra("mobile");
        // A missing or empty extra shows a data-error toast and asks ActivityManager to finish the
        // screen. The rest of this method still runs after that request.
        if (TextUtils.isEmpty(from) || TextUtils.isEmpty(mobile)) {
            ToastHelp.get().showDataError();
            ActivityManager.get().finish(getActivity());
        }

        setToolbar(mainToolbar, "添加好友");
        observeKeyborad(findViewById(R.id.mainLinearLayout));

        // The vectors are created before getGroup so that its callback has lists to clear and
        // fill.
        groupName = new Vector<>();
        groupId = new Vector<>();
        getGroup();
    }

    @Override
    public void initEven() {
        addTextView.setOnClickListener(v -> apply());
    }

    private void apply() {
        BaseApp.get().hideKeyboard(getActivity());
        final String message = Objects.requireNonNull(messageEditText.getText()).toString();
        final String remark = Objects.requireNonNull(remarkEditText.getText()).toString();
        // The position is negative when the spinner has no items, for example before getGroup
        // succeeds or when the user has no groups.
        if (groupSpinner.getSelectedItemPosition() < 0) {
            ToastHelp.get().show("请选择分组");
            return;
        }
        final String gid = groupId.get(groupSpinner.getSelectedItemPosition());
        // Each switch maps to "1" when checked and "2" otherwise. The same mapping is used in
        // ApplyAgreeActivity.
        final String power = powerSwitch.isChecked() ? "1" : "2";
        final String powerSee = powerSeeSwitch.isChecked() ? "1" : "2";
        // The button is disabled and relabelled while the request runs so it cannot be submitted
        // twice. onFailure restores the label and re-enables it.
        addTextView.setText("处理中");
        addTextView.setEnabled(false);
        FriendModel.get().apply(mobile, from, message, remark, gid, power, powerSee, new HttpListener() {
            @Override
            public void onSuccess(String data) {
                // The IM invitation is sent only after the server accepts the request. gotResult
                // does not check the code, so the success toast, refresh flag and finish happen
                // whatever the invitation returns.
                ContactManager.sendInvitationRequest(mobile, "", "", new BasicCallback() {
                    @Override
                    public void gotResult(int code, String desc) {
                        ToastHelp.get().showSuccess();
                        BaseApp.get().setRefreshAll();
                        ActivityManager.get().finishOk(getActivity());
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                ToastHelp.get().show(error);
                addTextView.setText("添加好友");
                addTextView.setEnabled(true);
            }
        });
    }

    private void getGroup() {
        GroupModel.get().getList(new HttpListener() {
            @Override
            public void onSuccess(String data) {
                // Clearing first means a repeated load replaces the entries instead of appending
                // duplicates.
                groupId.clear();
                groupName.clear();
                // requireNonNull throws if JsonUtil returns null for the response. The list is
                // then copied before use.
                final ArrayList<GroupBean> list = new ArrayList<>(Objects.requireNonNull(JsonUtil.json2ArrayList(data, GroupBean.class)));
                for (int i = 0; i < list.size(); ++i) {
                    groupId.add(list.get(i).getGroupId());
                    groupName.add(list.get(i).getGroupName());
                }
                // The adapter is built on the groupName vector, so the displayed names and their
                // order match groupId.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, groupName);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                groupSpinner.setAdapter(adapter);
            }

            @Override
            public void onFailure(String error) {
                // Both buttons of the error dialog call getGroup again, so loading retries until
                // it succeeds.
                DialogHelp.get().queryDataLoadError(getActivity(), error, (dialog, which) -> {
                    getGroup();
                }, (dialog, which) -> {
                    getGroup();
                });
            }
        });
    }

    @Subscribe
    public void onMessageEvent(final MessageEvent messageEvent) {
        if (messageEvent.getType().equals("1")) {
            // Both dialog buttons call logout, so the dialog cannot be closed without logging out.
            DialogHelp.get().query(getActivity(), "系统提示", messageEvent.getBean().getLogContent(), (dialog, which) -> {
                logout();
            }, (dialog, which) -> {
                logout();
            });
            return;
        }

        if (messageEvent.getType().equals("4")) {
            if (null != messageEvent.getBean()) {
                String data = messageEvent.getBean().getLogContent();
                // The log content is split at its first "|": "42|bob" gives group 42 and user
                // "bob". Content with no "|" or a non-numeric prefix makes substring or parseLong
                // throw. The add result is not observed because the callback is null.
                long groupId = Long.parseLong(data.substring(0, data.indexOf("|")));
                String userName = data.substring(data.indexOf("|") + 1);
                List<String> list = new ArrayList<>();
                list.add(userName);
                JMessageClient.addGroupMembers(groupId, list, null);
            }
        }
    }

}
