/*
 * Shows the logged-in member's account details from BaseApp's member bean and opens
 * PasswordActivity when the password row is tapped. onMessageEvent handles the same bus events as
 * the other screens.
 */
package top.norbetia.ptdx.activity.mine;

import android.text.TextUtils;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import cn.jpush.im.android.api.JMessageClient;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseActivity;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.event.MessageEvent;
import top.norbetia.ptdx.help.DialogHelp;

public class AccountActivity extends BaseActivity {

    private AppCompatTextView usernameTextView;
    private AppCompatTextView mobileTextView;
    private AppCompatTextView passwordTextView;
    private Toolbar mainToolbar;

    @Override
    public void initView() {
        setContentView(R.layout.activity_setting_account);
        mainToolbar = findViewById(R.id.mainToolbar);
        usernameTextView = findViewById(R.id.usernameTextView);
        mobileTextView = findViewById(R.id.mobileTextView);
        passwordTextView = findViewById(R.id.passwordTextView);
    }

    /**
     * Assumes initView has already bound the views and that BaseApp already holds a member bean.
     */
    @Override
    public void initData() {
        setToolbar(mainToolbar, "账号与安全");
        observeKeyborad(findViewById(R.id.mainLinearLayout));
        // An empty or null username is shown as a fixed placeholder. The mobile is shown as
        // stored, with no fallback.
        if (!TextUtils.isEmpty(BaseApp.get().getMemberBean().getMemberUsername())) {
            usernameTextView.setText(BaseApp.get().getMemberBean().getMemberUsername());
        } else {
            usernameTextView.setText("未填写");
        }
        mobileTextView.setText(BaseApp.get().getMemberBean().getMemberMobile());
    }

    @Override
    public void initEven() {
        passwordTextView.setOnClickListener(view -> ActivityManager.get().start(getActivity(), PasswordActivity.class));
    }

    /**
     * Type "1" opens a dialog whose two buttons both call logout. Type "4" splits log content such
     * as "1001|alice" at the first bar into group ID 1001 and member alice, and adds that member
     * through JMessageClient.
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
