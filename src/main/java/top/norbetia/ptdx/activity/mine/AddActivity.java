/*
 * Login screen that signs a member in with mobile and password and switches the app to that
 * account. login first checks the fields locally, then calls BaseModel.memberLogin with the JPush
 * registration ID. On success it logs out of JMessage, installs the new token and rewrites
 * SharedHelp storage. It then restarts through LoadActivity and closes MainActivity and itself.
 * The register and find-password links open their own screens.
 */
package top.norbetia.ptdx.activity.mine;

import android.text.TextUtils;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.im.android.api.JMessageClient;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.activity.base.FindPassActivity;
import top.norbetia.ptdx.activity.base.LoadActivity;
import top.norbetia.ptdx.activity.base.RegisterActivity;
import top.norbetia.ptdx.activity.main.MainActivity;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseActivity;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.HttpListener;
import top.norbetia.ptdx.event.MessageEvent;
import top.norbetia.ptdx.help.DialogHelp;
import top.norbetia.ptdx.help.HttpHelp;
import top.norbetia.ptdx.help.SharedHelp;
import top.norbetia.ptdx.help.ToastHelp;
import top.norbetia.ptdx.model.BaseModel;

public class AddActivity extends BaseActivity {

    private AppCompatImageView closeImageView;
    private AppCompatEditText mobileEditText;
    private AppCompatEditText passwordEditText;
    private AppCompatTextView loginTextView;
    private AppCompatTextView registerTextView;
    private AppCompatTextView findPassTextView;

    @Override
    public void initView() {
        setContentView(R.layout.activity_mine_add);
        closeImageView = findViewById(R.id.closeImageView);
        mobileEditText = findViewById(R.id.mobileEditText);
        passwordEditText = findViewById(R.id.passwordEditText);
        loginTextView = findViewById(R.id.loginTextView);
        registerTextView = findViewById(R.id.registerTextView);
        findPassTextView = findViewById(R.id.findPassTextView);
    }

    @Override
    public void initData() {
        // When a member is already loaded, its mobile is prefilled and focus moves to the password
        // field.
        if (BaseApp.get().getMemberBean() != null) {
            mobileEditText.setText(BaseApp.get().getMemberBean().getMemberMobile());
            BaseApp.get().setFocus(passwordEditText);
        }
        observeKeyborad(findViewById(R.id.mainLinearLayout));
    }

    @Override
    public void initEven() {
        closeImageView.setOnClickListener(view -> onReturn());
        loginTextView.setOnClickListener(view -> login());
        registerTextView.setOnClickListener(view -> ActivityManager.get().start(getActivity(), RegisterActivity.class));
        findPassTextView.setOnClickListener(view -> ActivityManager.get().start(getActivity(), FindPassActivity.class));
    }

    /**
     * The checks run in order and stop at the first failure: empty mobile, then empty password,
     * then length. So "12345" is rejected and "123456" passes.
     */
    private void login() {
        BaseApp.get().hideKeyboard(getActivity());
        String mobile = Objects.requireNonNull(mobileEditText.getText()).toString();
        String password = Objects.requireNonNull(passwordEditText.getText()).toString();
        if (TextUtils.isEmpty(mobile)) {
            ToastHelp.get().show("账号不能为空");
            return;
        }
        if (TextUtils.isEmpty(password)) {
            ToastHelp.get().show("密码不能为空");
            return;
        }
        if (password.length() < 6) {
            ToastHelp.get().show("请输入6位以上长度密码");
            return;
        }
        // The button is disabled while the request is pending, so repeated taps cannot start
        // parallel logins; onFailure restores its label and enables it again.
        loginTextView.setText("处理中");
        loginTextView.setEnabled(false);
        BaseModel.get().memberLogin(mobile, password, JPushInterface.getRegistrationID(getActivity()), new HttpListener() {
            @Override
            public void onSuccess(String token) {
                // Ends any current JMessage session before the new token is set.
                JMessageClient.logout();
                HttpHelp.get().setToken(token);
                String mobiles = SharedHelp.get().getString("shared_mobile");
                String passwords = SharedHelp.get().getString("shared_password");
                // Each stored list is joined with ",,". Stored "111" plus new mobile "222" gives
                // "111,,222"; with nothing stored, only the new value is kept. Logging in again
                // appends the same value again.
                if (!TextUtils.isEmpty(mobiles)) {
                    mobiles = mobiles + ",," + mobile;
                } else {
                    mobiles = mobile;
                }
                if (!TextUtils.isEmpty(passwords)) {
                    passwords = passwords + ",," + password;
                } else {
                    passwords = password;
                }
                // clear wipes every stored key. That is why both lists are read before it and
                // written back after it; reordering these steps would drop the earlier accounts.
                SharedHelp.get().clear();
                BaseApp.get().setRefreshAll();
                SharedHelp.get().putString("shared_mobile", mobiles);
                SharedHelp.get().putString("shared_password", passwords);
                SharedHelp.get().putString("shared_token", token);
                // LoadActivity is started before MainActivity and this screen are finished.
                ActivityManager.get().start(getActivity(), LoadActivity.class);
                ActivityManager.get().finish(MainActivity.class);
                ActivityManager.get().finish(getActivity());
            }

            @Override
            public void onFailure(String error) {
                ToastHelp.get().show(error);
                loginTextView.setText("登录");
                loginTextView.setEnabled(true);
            }
        });
    }

    /**
     * Type "1" shows a dialog that logs out from either button. Type "4" parses "groupId|member"
     * log content and adds that one member to the group.
     */
    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        if (event.getType().equals("1")) {
            DialogHelp.get().query(getActivity(), "系统提示", event.getBean().getLogContent(), (dialog, which) -> logout(), (dialog, which) -> logout());
        } else if (event.getType().equals("4") && event.getBean() != null) {
            String logContent = event.getBean().getLogContent();
            long groupId = Long.parseLong(logContent.substring(0, logContent.indexOf("|")));
            String member = logContent.substring(logContent.indexOf("|") + 1);
            List<String> memberList = new ArrayList<>();
            memberList.add(member);
            JMessageClient.addGroupMembers(groupId, memberList, null);
        }
    }

}
