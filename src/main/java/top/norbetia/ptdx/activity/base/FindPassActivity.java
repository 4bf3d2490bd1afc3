/*
 * Password recovery takes two server calls. The captcha request stores the returned message id in
 * msgId, and the recovery request sends that id with the mobile number, captcha and new password.
 * After a successful captcha request the get button stays disabled for a countdown; any failure
 * restores the button at once. The recovery call runs only after all local checks pass, and on
 * success it closes the screen.
 */
package top.norbetia.ptdx.activity.base;

import android.text.TextUtils;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import java.util.Objects;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseActivity;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.BaseConstant;
import top.norbetia.ptdx.base.CountDown;
import top.norbetia.ptdx.base.HttpListener;
import top.norbetia.ptdx.help.ToastHelp;
import top.norbetia.ptdx.model.BaseModel;
import top.norbetia.ptdx.util.TextUtil;

/**
 * 找回密码界面
 */
public class FindPassActivity extends BaseActivity {

    private Toolbar mainToolbar;
    private AppCompatEditText mobileEditText;
    private AppCompatEditText captchaEditText;
    private AppCompatTextView getTextView;
    private AppCompatEditText passwordEditText;
    private AppCompatTextView findTextView;

    /**
     * Message id returned by the captcha request; empty until a captcha request succeeds.
     */
    private String msgId;

    @Override
    public void initView() {
        setContentView(R.layout.activity_find_pass);
        mainToolbar = findViewById(R.id.mainToolbar);
        mobileEditText = findViewById(R.id.mobileEditText);
        captchaEditText = findViewById(R.id.captchaEditText);
        getTextView = findViewById(R.id.getTextView);
        passwordEditText = findViewById(R.id.passwordEditText);
        findTextView = findViewById(R.id.findTextView);
    }

    @Override
    public void initData() {
        setToolbar(mainToolbar, "找回密码");
        // Reset here, so a recovery attempt is refused until a captcha request made on this screen
        // succeeds.
        msgId = "";
        observeKeyborad(findViewById(R.id.mainLinearLayout));
    }

    @Override
    public void initEven() {
        getTextView.setOnClickListener(view -> getCaptcha());
        findTextView.setOnClickListener(view -> memberFindPass());
    }

    /**
     * 获取验证码
     */
    private void getCaptcha() {
        BaseApp.get().hideKeyboard(getActivity());
        // requireNonNull makes a missing Editable throw here instead of passing "null" on as text.
        String mobile = Objects.requireNonNull(mobileEditText.getText()).toString();
        if (!TextUtil.isMobile(mobile)) {
            ToastHelp.get().show("手机号码格式不正确");
            return;
        }
        // Disabled while the request runs, so a second tap cannot send another captcha request
        // while the first is pending.
        getTextView.setText("处理中");
        getTextView.setEnabled(false);
        BaseModel.get().getCaptcha(BaseConstant.CAPTCHA_TYPE_FIND_PASS, mobile, new HttpListener() {
            @Override
            public void onSuccess(String result) {
                msgId = result;
                ToastHelp.get().showSuccess();
                new CountDown(60 * 1000, 1000) {
                    // count starts at 60 and drops by one on each onTick, so the first tick shows
                    // "59 S". The button stays disabled until onFinish restores its label.
                    int count = 60;

                    @Override
                    public void onTick(long l) {
                        super.onTick(l);
                        count--;
                        String text = count + " S";
                        getTextView.setText(text);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        getTextView.setText("获取");
                        getTextView.setEnabled(true);
                    }
                }.start();
            }

            @Override
            public void onFailure(String message) {
                ToastHelp.get().show(message);
                getTextView.setText("获取");
                getTextView.setEnabled(true);
            }
        });
    }

    /**
     * 找回密码操作
     */
    private void memberFindPass() {
        BaseApp.get().hideKeyboard(getActivity());
        String mobile = Objects.requireNonNull(mobileEditText.getText()).toString();
        String captcha = Objects.requireNonNull(captchaEditText.getText()).toString();
        String password = Objects.requireNonNull(passwordEditText.getText()).toString();
        // The captcha id is checked before the fields, so without a successful captcha request
        // none of the other errors are shown.
        if (TextUtils.isEmpty(msgId)) {
            ToastHelp.get().show("请先获取验证码");
            return;
        }
        if (!TextUtil.isMobile(mobile)) {
            ToastHelp.get().show("手机号码格式不正确");
            return;
        }
        if (TextUtils.isEmpty(captcha)) {
            ToastHelp.get().show("验证码不能为空");
            return;
        }
        if (TextUtils.isEmpty(password)) {
            ToastHelp.get().show("密码不能为空");
            return;
        }
        // Six characters is the lower bound: "12345" is refused and "123456" passes.
        if (password.length() < 6) {
            ToastHelp.get().show("请输入6位以上长度密码");
            return;
        }
        findTextView.setText("处理中");
        // The button is re-enabled only on failure. On success the screen closes, so the button
        // stays disabled.
        findTextView.setEnabled(false);
        BaseModel.get().memberFindPass(mobile, msgId, captcha, password, new HttpListener() {
            @Override
            public void onSuccess(String json) {
                ToastHelp.get().showSuccess();
                ActivityManager.get().finish(getActivity());
            }

            @Override
            public void onFailure(String message) {
                ToastHelp.get().show(message);
                findTextView.setText("找回密码");
                findTextView.setEnabled(true);
            }
        });
    }

}
