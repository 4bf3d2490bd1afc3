/*
 * Settings screen with a toolbar titled through setToolbar and an account row that opens
 * AccountActivity through ActivityManager. It also has an Otto MessageEvent handler. Type "1"
 * shows a dialog whose buttons both call logout(). Type "4" adds a member to a JMessage group.
 */
package top.norbetia.ptdx.activity.mine;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import cn.jpush.im.android.api.JMessageClient;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseActivity;
import top.norbetia.ptdx.event.MessageEvent;
import top.norbetia.ptdx.help.DialogHelp;

public class SettingActivity extends BaseActivity {

    private Toolbar mainToolbar;
    private AppCompatTextView accountTextView;

    @Override
    public void initView() {
        setContentView(R.layout.activity_mine_setting);
        mainToolbar = findViewById(R.id.mainToolbar);
        accountTextView = findViewById(R.id.accountTextView);

    }

    @Override
    public void initData() {
        // setToolbar uses mainToolbar, which initView assigns, so initView has to have run before
        // this.
        setToolbar(mainToolbar, "设置");
        observeKeyborad(findViewById(R.id.mainLinearLayout));
    }

    @Override
    public void initEven() {
        accountTextView.setOnClickListener(v -> ActivityManager.get().start(getActivity(), AccountActivity.class));
    }

    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        // Types other than "1" and "4" fall through and are ignored.
        if (event.getType().equals("1")) {
            DialogHelp.get().query(getActivity(), "系统提示", event.getBean().getLogContent(), (dialog, which) ->
                    logout(), (dialog, which) -> logout());
        } else if (event.getType().equals("4")) {
            if (event.getBean() != null) {
                // Log content has the form "groupId|memberMobile"
                String logContent = event.getBean().getLogContent();
                // The first '|' splits "42|m1" into group 42 and member "m1". Content without '|'
                // makes substring throw, and a non-numeric prefix makes parseLong throw.
                long groupId = Long.parseLong(logContent.substring(0, logContent.indexOf("|")));
                String memberMobile = logContent.substring(logContent.indexOf("|") + 1);
                List<String> list = new ArrayList<>();
                list.add(memberMobile);
                // Passing null as the callback leaves success or failure unreported.
                JMessageClient.addGroupMembers(groupId, list, null);
            }
        }
    }

}
