/*
 * Shows the settings screen for a one-to-one chat whose partner is given by the "mobile" intent
 * extra. initView binds the views. initData builds the single conversation for that mobile, loads
 * the partner's avatar and display name, and restores the pin and no-disturb switches from shared
 * preferences. initEven wires the clicks. Both switch states live in preferences under keys ending
 * in the mobile, and the no-disturb switch also sends its state to the JMessage user record.
 */
package top.norbetia.ptdx.activity.chat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.GetAvatarBitmapCallback;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseActivity;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.event.MessageEvent;
import top.norbetia.ptdx.help.DialogHelp;
import top.norbetia.ptdx.help.ImageHelp;
import top.norbetia.ptdx.help.SharedHelp;
import top.norbetia.ptdx.help.ToastHelp;

public class SingleDTActivity extends BaseActivity {

    private LinearLayoutCompat noDisturbLinearLayout;
    private LinearLayoutCompat topLinearLayout;
    private AppCompatImageView addImageView;
    private AppCompatImageView avatarImageView;
    private AppCompatTextView addTextView;
    private AppCompatTextView clearTextView;
    private AppCompatTextView findTextView;
    private AppCompatTextView nicknameTextView;
    private SwitchCompat noDisturbSwitch;
    private SwitchCompat topSwitch;
    /**
     * Target of the conversation, read from the intent; it also ends both preference keys, so each
     * partner keeps its own switch states.
     */
    private String mobile;
    private Toolbar mainToolbar;
    /**
     * Set in initData and used by the click handlers, which rely on initData having got past the
     * empty-mobile check.
     */
    private Conversation conversation;
    private UserInfo userInfo;

    @Override
    public void initView() {
        setContentView(R.layout.activity_chat_single_dt);
        mainToolbar = findViewById(R.id.mainToolbar);
        avatarImageView = findViewById(R.id.avatarImageView);
        nicknameTextView = findViewById(R.id.nicknameTextView);
        addImageView = findViewById(R.id.addImageView);
        addTextView = findViewById(R.id.addTextView);
        findTextView = findViewById(R.id.findTextView);
        clearTextView = findViewById(R.id.clearTextView);
        topLinearLayout = findViewById(R.id.topLinearLayout);
        topSwitch = findViewById(R.id.topSwitch);
        noDisturbLinearLayout = findViewById(R.id.noDisturbLinearLayout);
        noDisturbSwitch = findViewById(R.id.noDisturbSwitch);
    }

    @Override
    public void initData() {
        mobile = getIntent().getStringExtra("mobile");
        // A missing or empty extra ends the activity before any conversation is built, so
        // conversation and userInfo stay null.
        if (TextUtils.isEmpty(mobile)) {
            ToastHelp.get().showDataError();
            ActivityManager.get().finish(getActivity());
            return;
        }
        setToolbar(mainToolbar, "聊天信息");
        observeKeyborad(findViewById(R.id.mainLinearLayout));
        conversation = Conversation.createSingleConversation(mobile);
        // The target of a single conversation is read as UserInfo. The avatar loads asynchronously
        // and the callback passes whatever bitmap it gets to ImageHelp to draw as a circle.
        userInfo = (UserInfo) conversation.getTargetInfo();
        userInfo.getAvatarBitmap(new GetAvatarBitmapCallback() {
            @Override
            public void gotResult(int i,String s,Bitmap bitmap) {
                ImageHelp.get().displayCircle(bitmap,avatarImageView);
            }
        });
        // A remark the app stores for this user name wins; the account's own nickname shows only
        // when that remark is empty.
        String nickname = BaseApp.get().getMobileRemark(userInfo.getUserName());
        if (TextUtils.isEmpty(nickname))
            nickname = userInfo.getNickname();
        nicknameTextView.setText(nickname);
        // Only the stored value "1" turns a switch on; the handlers below write "1" for on and "2"
        // for off.
        topSwitch.setChecked(SharedHelp.get().getString("shared_message_list_top_" + mobile).equals("1"));
        noDisturbSwitch.setChecked(SharedHelp.get().getString("shared_message_no_disturb_" + mobile).equals("1"));
    }

    @Override
    public void initEven() {
        // Avatar and name both open the friend detail for this user with the same "4" argument.
        avatarImageView.setOnClickListener(view -> ActivityManager.get().startFriendDetailed(getActivity(),userInfo.getUserName(),"4"));
        nicknameTextView.setOnClickListener(view -> ActivityManager.get().startFriendDetailed(getActivity(),userInfo.getUserName(),"4"));
        // Image and text both start FriendCGActivity with the same mobile extra.
        addImageView.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(),FriendCGActivity.class);
            intent.putExtra("mobile",mobile);
            ActivityManager.get().start(getActivity(),intent);
        });
        addTextView.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(),FriendCGActivity.class);
            intent.putExtra("mobile",mobile);
            ActivityManager.get().start(getActivity(),intent);
        });
        findTextView.setOnClickListener(view -> ToastHelp.get().show("开发中..."));
        // Messages are deleted only on the dialog's confirming choice; the trailing null gives no
        // handler for the other button.
        clearTextView.setOnClickListener(view -> DialogHelp.get().confrimYourChoice(getActivity(), "清空聊天记录？", (dialog, which) -> {
            conversation.deleteAllMessage();
            ToastHelp.get().show("聊天记录已清空");
        },null));
        // Tapping the whole row flips the switch, which fires the change listener below, so row
        // and switch save through one path.
        topLinearLayout.setOnClickListener(view -> topSwitch.setChecked(!topSwitch.isChecked()));
        // Only changes made after this listener is attached are saved by it.
        topSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                SharedHelp.get().putString("shared_message_list_top_" + mobile,"1");
            } else {
                SharedHelp.get().putString("shared_message_list_top_" + mobile,"2");
            }
        });
        noDisturbLinearLayout.setOnClickListener(view -> noDisturbSwitch.setChecked(!noDisturbSwitch.isChecked()));
        // Besides the local key, the state goes to the server through setNoDisturb, 1 for on and 2
        // for off. The callback shows the same toast whatever responseCode it gets.
        noDisturbSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                SharedHelp.get().putString("shared_message_no_disturb_" + mobile,"1");
                userInfo.setNoDisturb(1, new BasicCallback() {
                    @Override
                    public void gotResult(int responseCode,String responseMessage) {
                        ToastHelp.get().show("设置成功");
                    }
                });
            } else {
                SharedHelp.get().putString("shared_message_no_disturb_" + mobile,"2");
                userInfo.setNoDisturb(2, new BasicCallback() {
                    @Override
                    public void gotResult(int responseCode,String responseMessage) {
                        ToastHelp.get().show("设置成功");
                    }
                });
            }
        });
    }

    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        // Type "1" shows the event's log text in a dialog where both buttons call logout, so
        // either choice leads to it.
        if (event.getType().equals("1")) {
            DialogHelp.get().query(getActivity(),"系统提示",event.getBean().getLogContent(), (dialog, which) -> logout(),
                    (dialog, which) -> logout());
        } else if (event.getType().equals("4") && event.getBean() != null) {
            String content = event.getBean().getLogContent();
            long groupID = Long.parseLong(content.substring(0,content.indexOf("|")));
            String username = content.substring(content.indexOf("|") + 1);
            List<String> usernameList = new ArrayList<>();
            usernameList.add(username);
            JMessageClient.addGroupMembers(groupID,usernameList,null);
        }
    }

}
