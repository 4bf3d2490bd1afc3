/*
 * Edits the remark and group of one friend, identified by the "mobile" and "bean" intent extras.
 * Loading is chained: getDetailed reads the friend's current group, and only its success path
 * calls getGroup, which fills the spinner and preselects that group. friendGroupId is the shared
 * state: set from the detail response, replaced whenever the spinner selection changes, and sent
 * with the remark by modify. A successful save stores the new remark through BaseApp and closes
 * the screen.
 */
package top.norbetia.ptdx.activity.friend;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;

import cn.jpush.im.android.api.JMessageClient;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseActivity;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.HttpListener;
import top.norbetia.ptdx.bean.GroupBean;
import top.norbetia.ptdx.bean.MemberBean;
import top.norbetia.ptdx.event.MessageEvent;
import top.norbetia.ptdx.help.DialogHelp;
import top.norbetia.ptdx.help.ToastHelp;
import top.norbetia.ptdx.model.FriendModel;
import top.norbetia.ptdx.model.GroupModel;
import top.norbetia.ptdx.util.JsonUtil;

public class ModifyActivity extends BaseActivity {

    /**
     * Group id sent on save. initData sets it to "" before any request, so it is never null when
     * compared in getGroup.
     */
    private String friendGroupId;
    private String mobile;
    /**
     * groupId and groupName are parallel: index i of each comes from the same GroupBean, so a
     * spinner position maps straight to an id.
     */
    private Vector<String> groupId;
    private Vector<String> groupName;
    private AppCompatEditText remarkEditText;
    private AppCompatImageView toolbarImageView;
    private AppCompatSpinner groupSpinner;
    private MemberBean memberBean;
    private Toolbar mainToolbar;

    @Override
    public void initView() {
        setContentView(R.layout.activity_friend_modify);
        toolbarImageView = findViewById(R.id.toolbarImageView);
        remarkEditText = findViewById(R.id.remarkEditText);
        groupSpinner = findViewById(R.id.groupSpinner);
        mainToolbar = findViewById(R.id.mainToolbar);
    }

    @Override
    public void initData() {
        mobile = getIntent().getStringExtra("mobile");
        memberBean = (MemberBean) getIntent().getSerializableExtra("bean");
        // Both extras are required. If either is missing, the screen shows an error toast and
        // closes before the toolbar is set or any request is sent.
        if (TextUtils.isEmpty(mobile) || memberBean == null) {
            ToastHelp.get().showDataError();
            ActivityManager.get().finish(getActivity());
            return;
        }
        setToolbar(mainToolbar, "设置备注和分组");
        observeKeyborad(findViewById(R.id.mainLinearLayout));

        toolbarImageView.setImageResource(R.drawable.ic_action_done);

        remarkEditText.setText(BaseApp.get().getMobileRemark(mobile));
        // Puts the cursor after the last character of the remark filled in above.
        remarkEditText.setSelection(BaseApp.get().getMobileRemark(mobile).length());

        groupName = new Vector<>();
        groupId = new Vector<>();
        friendGroupId = "";

        getDetailed();
    }

    @Override
    public void initEven() {
        toolbarImageView.setOnClickListener(v -> modify());
    }

    private void getDetailed() {
        FriendModel.get().detailed(memberBean.getFriendId(), new HttpListener() {

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // The detail record has fields for both sides. member_group_id is used when
                    // target_mobile equals this friend's mobile, and target_group_id otherwise.
                    // MoreActivity picks its switch fields the same way.
                    if (jsonObject.getString("target_mobile").equals(mobile)) {
                        friendGroupId = jsonObject.getString("member_group_id");
                    } else {
                        friendGroupId = jsonObject.getString("target_group_id");
                    }
                } catch (JSONException e) {
                    // On malformed JSON, friendGroupId keeps its earlier value ("" on the first
                    // load) and getGroup still runs.
                    e.printStackTrace();
                }
                getGroup();
            }

            @Override
            public void onFailure(String result) {
                DialogHelp.get().queryDataLoadError(getActivity(), result,
                        (dialog, which) -> getDetailed(),
                        (dialog, which) -> ActivityManager.get().finish(getActivity()));
            }

        });
    }

    private void getGroup() {
        GroupModel.get().getList(new HttpListener() {

            @Override
            public void onSuccess(String result) {
                // Both vectors are cleared together so they stay the same length and stay aligned
                // after a reload.
                groupId.clear();
                groupName.clear();
                ArrayList<GroupBean> arrayList = new ArrayList<>(Objects.requireNonNull(JsonUtil.json2ArrayList(result, GroupBean.class)));
                // Defaults to the first group when no id equals friendGroupId. If several match,
                // the loop keeps the last one.
                int position = 0;
                for (int i = 0; i < arrayList.size(); i++) {
                    groupId.add(arrayList.get(i).getGroupId());
                    groupName.add(arrayList.get(i).getGroupName());
                    if (arrayList.get(i).getGroupId().equals(friendGroupId)) {
                        position = i;
                    }
                }
                // The adapter reads from groupName, so spinner positions line up with the indices
                // of groupId.
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, groupName);
                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                groupSpinner.setAdapter(arrayAdapter);
                groupSpinner.setSelection(position);
                groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Keeps friendGroupId in step with the spinner through the parallel
                        // groupId vector.
                        friendGroupId = groupId.get(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }

                });
            }

            @Override
            public void onFailure(String result) {
                // Unlike the load error in GroupActivity, the second button here closes the
                // screen.
                DialogHelp.get().queryDataLoadError(getActivity(), result,
                        (dialog, which) -> getGroup(),
                        (dialog, which) -> ActivityManager.get().finish(getActivity()));
            }

        });
    }

    /**
     * The keyboard is hidden first. The group sent is whatever friendGroupId holds at tap time. On
     * failure the screen stays open and shows the server's message.
     */
    private void modify() {
        BaseApp.get().hideKeyboard(getActivity());
        // requireNonNull throws if the field's text is null.
        final String remark = Objects.requireNonNull(remarkEditText.getText()).toString();
        if (TextUtils.isEmpty(remark)) {
            ToastHelp.get().show("请输入备注");
            return;
        }
        FriendModel.get().modify(memberBean.getFriendId(), remark, friendGroupId, new HttpListener() {
            @Override
            public void onSuccess(String result) {
                ToastHelp.get().showSuccess();
                BaseApp.get().setRefreshAll();
                // The remark is cached locally under this mobile only after the server accepts it,
                // so the cache never gets ahead of the server.
                BaseApp.get().setMobileRemark(mobile, remark);
                ActivityManager.get().finish(getActivity());
            }

            @Override
            public void onFailure(String result) {
                ToastHelp.get().show(result);
            }
        });
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onMessageEvent(MessageEvent messageEvent) {
        // Type "1" shows the log text with logout on both buttons. Type "4" splits "<id>|<member>"
        // at the first '|': the left side is parsed as a long group id, and the right side is
        // added as a single JMessage group member. Other types are ignored.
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
