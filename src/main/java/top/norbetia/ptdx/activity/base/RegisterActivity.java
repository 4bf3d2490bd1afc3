/*
 * Registers a new member by mobile number in two server steps: the get button asks for a
 * register-type captcha and keeps the returned message id, then the register button sends the
 * mobile, that id, the typed captcha and the password. msgId is the state the two steps share, so
 * registration is refused until a captcha request has succeeded. Each request disables its button
 * and shows a busy label until its listener answers. A successful registration closes the screen
 * through ActivityManager.
 */
package top.norbetia.ptdx.activity.base;

import android.text.TextUtils;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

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
 * 注册界面
 */
public class RegisterActivity extends BaseActivity {

    private AppCompatImageView backImageView;
    private AppCompatEditText mobileEditText;
    private AppCompatEditText captchaEditText;
    private AppCompatTextView getTextView;
    private AppCompatEditText passwordEditText;
    private AppCompatTextView registerTextView;

    /**
     * Message id returned by a successful captcha request. Empty means no captcha has been fetched
     * yet, and memberRegister checks for that before anything else.
     */
    private String msgId;

    @Override
    public void initView() {
        setContentView(R.layout.activity_base_register);
        backImageView = findViewById(R.id.backImageView);
        mobileEditText = findViewById(R.id.mobileEditText);
        captchaEditText = findViewById(R.id.captchaEditText);
        getTextView = findViewById(R.id.getTextView);
        passwordEditText = findViewById(R.id.passwordEditText);
        registerTextView = findViewById(R.id.registerTextView);
    }

    @Override
    public void initData() {
        // Reset to an empty string rather than null, so that TextUtils.isEmpty in memberRegister
        // reports that no captcha has been requested.
        msgId = "";
        observeKeyborad(findViewById(R.id.mainLinearLayout));
    }

    @Override
    public void initEven() {
        backImageView.setOnClickListener(view -> ActivityManager.get().finish(getActivity()));
        getTextView.setOnClickListener(view -> getCaptcha());
        registerTextView.setOnClickListener(view -> memberRegister());
    }

    /**
     * 获取验证码
     */
    private void getCaptcha() {
        BaseApp.get().hideKeyboard(getActivity());
        String mobile = Objects.requireNonNull(mobileEditText.getText()).toString();
        // A badly formed number returns here before the button is disabled, so the button stays
        // clickable.
        if (!TextUtil.isMobile(mobile)) {
            ToastHelp.get().show("手机号码格式不正确");
            return;
        }
        // The button stays disabled until the listener answers, so a second request cannot be sent
        // while one is pending.
        getTextView.setText("处理中");
        getTextView.setEnabled(false);
        BaseModel.get().getCaptcha(BaseConstant.CAPTCHA_TYPE_REGISTER, mobile, new HttpListener() {
            @Override
            public void onSuccess(String result) {
                // Kept for memberRegister, which sends it together with the typed captcha.
                msgId = result;
                ToastHelp.get().showSuccess();
                // Keeps the button disabled for 60 seconds in 1-second ticks. count starts at 60
                // and is lowered before each label is set, so the first tick shows 59 S and the
                // next 58 S. The button is re-enabled only in onFinish.
                new CountDown(60 * 1000, 1000) {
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
                // On failure the button is restored at once, with no countdown.
                ToastHelp.get().show(message);
                getTextView.setText("获取");
                getTextView.setEnabled(true);
            }
        });
    }

    /**
     * 注册操作
     */
    private void memberRegister() {
        BaseApp.get().hideKeyboard(getActivity());
        String mobile = Objects.requireNonNull(mobileEditText.getText()).toString();
        String captcha = Objects.requireNonNull(captchaEditText.getText()).toString();
        String password = Objects.requireNonNull(passwordEditText.getText()).toString();
        // This is checked before the fields, so a user who has not fetched a captcha gets this
        // message whatever else is typed.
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
        // Passwords shorter than 6 characters are refused: 5 characters fail and 6 pass.
        if (password.length() < 6) {
            ToastHelp.get().show("请输入6位以上长度密码");
            return;
        }
        registerTextView.setText("处理中");
        registerTextView.setEnabled(false);
        BaseModel.get().memberRegister(mobile, msgId, captcha, password, new HttpListener() {
            @Override
            public void onSuccess(String json) {
                ToastHelp.get().showSuccess();
                // The button stays disabled here because the screen is closing.
                ActivityManager.get().finish(getActivity());
            }

            @Override
            public void onFailure(String message) {
                ToastHelp.get().show(message);
                // Only the failure path restores the register label and re-enables the button.
                registerTextView.setText("注册账号");
                registerTextView.setEnabled(true);
            }
        });
    }

}
