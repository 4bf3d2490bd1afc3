/*
 * Login form that checks the mobile and password fields locally, then sends them with the device
 * id and push registration id through BaseModel.memberLogin. On success the token is applied and
 * stored, the account is recorded in the saved ",,"-separated mobile and password lists, and
 * LoadActivity is started again in place of this screen. When a member profile is already cached,
 * its mobile is filled in and focus moves to the password field.
 */
package top.norbetia.ptdx.activity.base;

import android.text.TextUtils;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import cn.jpush.android.api.JPushInterface;

import java.util.Objects;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseActivity;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.HttpListener;
import top.norbetia.ptdx.help.HttpHelp;
import top.norbetia.ptdx.help.SharedHelp;
import top.norbetia.ptdx.help.ToastHelp;
import top.norbetia.ptdx.model.BaseModel;

public class LoginActivity extends BaseActivity {

    private AppCompatEditText mobileEditText;
    private AppCompatEditText passwordEditText;
    private AppCompatTextView loginTextView;
    private AppCompatTextView registerTextView;
    private AppCompatTextView findPassTextView;

    @Override
    public void initView() {
        setContentView(R.layout.activity_base_login);
        mobileEditText = findViewById(R.id.mobileEditText);
        passwordEditText = findViewById(R.id.passwordEditText);
        loginTextView = findViewById(R.id.loginTextView);
        registerTextView = findViewById(R.id.registerTextView);
        findPassTextView = findViewById(R.id.findPassTextView);
    }

    @Override
    public void initData() {
        observeKeyborad(findViewById(R.id.mainLinearLayout));
        // A cached member from an earlier session pre-fills the mobile; with none, both fields
        // start empty.
        if (BaseApp.get().getMemberBean() != null) {
            mobileEditText.setText(BaseApp.get().getMemberBean().getMemberMobile());
            BaseApp.get().setFocus(passwordEditText);
        }
    }

    @Override
    public void initEven() {
        loginTextView.setOnClickListener(v -> login());
        registerTextView.setOnClickListener(v -> ActivityManager.get().start(getActivity(), RegisterActivity.class));
        findPassTextView.setOnClickListener(v -> ActivityManager.get().start(getActivity(), FindPassActivity.class));
    }

    @Override
    public void onReturn() {
        ActivityManager.get().startHome(getActivity());
    }

    private void login() {
        BaseApp.get().hideKeyboard(getActivity());
        // requireNonNull throws if an EditText returns null text instead of letting a null reach
        // the checks below.
        final String mobile = Objects.requireNonNull(mobileEditText.getText()).toString();
        final String password = Objects.requireNonNull(passwordEditText.getText()).toString();
        // Checks run in order: empty mobile, empty password, then length, so "12345" is rejected
        // while "123456" passes.
        if (TextUtils.isEmpty(mobile)) {
            ToastHelp.get().show("账号不能为空");
        } else if (TextUtils.isEmpty(password)) {
            ToastHelp.get().show("密码不能为空");
        } else if (password.length() < 6) {
            ToastHelp.get().show("请输入6位以上长度密码");
        } else {
            // The button is disabled while the request is pending; only onFailure re-enables it,
            // since success finishes this screen.
            loginTextView.setText("处理中");
            loginTextView.setEnabled(false);
            // The device id is set on HttpHelp before the login request is sent.
            HttpHelp.get().setDeviceId(BaseApp.get().getPhoneDeviceId());
            BaseModel.get().memberLogin(mobile, password, JPushInterface.getRegistrationID(getActivity()), new HttpListener() {
                @Override
                public void onSuccess(String result) {
                    HttpHelp.get().setToken(result);
                    // Saved accounts are kept as ",,"-separated lists
                    String mobiles = SharedHelp.get().getString("shared_mobile");
                    String passwords = SharedHelp.get().getString("shared_password");
                    // First account: both lists start with this pair. Otherwise a new mobile is
                    // appended with its password at the same position, for example "a" and "p"
                    // become "a,,b" and "p,,q". A mobile already in the list is left as is, and
                    // its stored password is not changed.
                    if (TextUtils.isEmpty(mobiles)) {
                        mobiles = mobile;
                        passwords = password;
                    } else {
                        if (!mobiles.contains(mobile)) {
                            mobiles += ",," + mobile;
                            passwords += ",," + password;
                        }
                    }
                    SharedHelp.get().putString("shared_mobile", mobiles);
                    SharedHelp.get().putString("shared_password", passwords);
                    SharedHelp.get().putString("shared_token", result);
                    // Goes back through LoadActivity so the version check and the profile load run
                    // again with the new token.
                    ActivityManager.get().start(getActivity(), LoadActivity.class);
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
    }

}
