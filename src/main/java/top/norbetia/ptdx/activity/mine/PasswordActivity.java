/*
 * Screen for changing the signed-in member's password. initView finds the views that the listeners
 * in initEven and modify() later use, so listeners cannot be attached before the views are found.
 * modify() checks the two typed passwords locally, then sends them through MemberModel. On success
 * it closes the screen; on failure it re-enables the button. An Otto @Subscribe handler reacts to
 * MessageEvent types "1" and "4" and ignores every other type.
 */
package top.norbetia.ptdx.activity.mine;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import cn.jpush.im.android.api.JMessageClient;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseActivity;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.HttpListener;
import top.norbetia.ptdx.event.MessageEvent;
import top.norbetia.ptdx.help.DialogHelp;
import top.norbetia.ptdx.help.ToastHelp;
import top.norbetia.ptdx.model.MemberModel;

@SuppressWarnings("ALL")
public class PasswordActivity extends BaseActivity {

    private AppCompatImageView backImageView;
    private AppCompatEditText oldEditText;
    private AppCompatEditText passwordEditText;
    private AppCompatTextView modifyTextView;

    @Override
    public void initView() {
        setContentView(R.layout.activity_setting_password);
        backImageView = findViewById(R.id.backImageView);
        oldEditText = findViewById(R.id.oldEditText);
        passwordEditText = findViewById(R.id.passwordEditText);
        modifyTextView = findViewById(R.id.modifyTextView);
    }

    @Override
    public void initData() {
        observeKeyborad(findViewById(R.id.mainLinearLayout));
    }

    @Override
    public void initEven() {
        backImageView.setOnClickListener(v -> ActivityManager.get().finish(getActivity()));
        modifyTextView.setOnClickListener(v -> modify());
    }

    /**
     * Runs on the button tap, and the order of the checks matters. Equality is tested before
     * length. So old "abc123" with new "abc123" shows the equality toast. Old "abc123" with new
     * "12345" fails the 5 < 6 length test. Two empty fields hit the equality message first.
     */
    private void modify() {
        BaseApp.get().hideKeyboard(getActivity());
        // requireNonNull throws NullPointerException if the EditText returns no Editable, rather
        // than treating the field as empty.
        String oldPassword = Objects.requireNonNull(oldEditText.getText()).toString();
        String newPassword = Objects.requireNonNull(passwordEditText.getText()).toString();
        if (oldPassword.equals(newPassword)) {
            ToastHelp.get().show("新密码不能与旧密码一致");
            return;
        }
        if (newPassword.length() < 6) {
            ToastHelp.get().show("新密码不能低于6位");
            return;
        }
        // Disabling the button and relabelling it before the request blocks repeated taps while
        // the call is outstanding. Only onFailure restores it.
        modifyTextView.setEnabled(false);
        modifyTextView.setText("处理中...");
        MemberModel.get().modifyPassword(oldPassword, newPassword, new HttpListener() {

            @Override
            public void onSuccess(String data) {
                ToastHelp.get().showSuccess();
                // The button is not restored here because the screen is being closed.
                ActivityManager.get().finish(getActivity());
            }

            @Override
            public void onFailure(String error) {
                ToastHelp.get().show(error);
                modifyTextView.setEnabled(true);
                modifyTextView.setText("修改密码");
            }

        });
    }

    /**
     * For type "1", a dialog shows the event's log content, and both of its buttons call logout().
     * For type "4", one member is added to a JMessage group.
     */
    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        if (event.getType().equals("1")) {
            DialogHelp.get().query(getActivity(), "系统提示", event.getBean().getLogContent(), (dialog, which) ->
                    logout(), (dialog, which) -> logout());
        } else if (event.getType().equals("4")) {
            if (event.getBean() != null) {
                // Log content has the form "groupId|memberMobile"
                String logContent = event.getBean().getLogContent();
                // indexOf finds the first '|', so "42|m1" gives groupId 42 and member "m1", while
                // "42|a|b" keeps "a|b" as the member. Content without '|' makes substring throw,
                // and a non-numeric prefix makes parseLong throw NumberFormatException.
                long groupId = Long.parseLong(logContent.substring(0, logContent.indexOf("|")));
                String memberMobile = logContent.substring(logContent.indexOf("|") + 1);
                List<String> list = new ArrayList<>();
                list.add(memberMobile);
                // With a null callback, the outcome of the add is never observed.
                JMessageClient.addGroupMembers(groupId, list, null);
            }
        }
    }

}
