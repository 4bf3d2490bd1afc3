/*
 * Lets the user pick one of two values, "all" or "mine", and hands it back to the calling screen.
 * initData reads the current value from the "content" extra and colours the matching option with
 * the accent colour. initEven makes each option return its own value under the same "content" key
 * through finishOk. onMessageEvent handles bus events: type "1" forces a logout, and type "4" adds
 * a user to a JMessage group.
 */
package top.norbetia.ptdx.activity.dynamic;

import android.content.Intent;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import cn.jpush.im.android.api.JMessageClient;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseActivity;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.event.MessageEvent;
import top.norbetia.ptdx.help.DialogHelp;

public class PowerActivity extends BaseActivity {

    private Toolbar mainToolbar;
    private AppCompatTextView allTextView;
    private AppCompatTextView mineTextView;

    @Override
    public void initView() {
        setContentView(R.layout.activity_dynamic_power);
        mainToolbar = findViewById(R.id.mainToolbar);
        allTextView = findViewById(R.id.allTextView);
        mineTextView = findViewById(R.id.mineTextView);
    }

    @Override
    public void initData() {
        setToolbar(mainToolbar, "阅读权限");
        observeKeyborad(findViewById(R.id.mainLinearLayout));

        // requireNonNull throws if the caller sent no "content" extra. Any value other than "all"
        // or "mine" matches no case, so both options keep their default colour.
        String oldPower = Objects.requireNonNull(getIntent().getStringExtra("content"));
        switch (oldPower) {
            case "all":
                allTextView.setTextColor(BaseApp.get().getColors(R.color.accent));
                break;
            case "mine":
                mineTextView.setTextColor(BaseApp.get().getColors(R.color.accent));
                break;
        }
    }

    @Override
    public void initEven() {
        // The result intent carries only the chosen key, so the caller has to read it back from
        // the "content" extra.
        allTextView.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.putExtra("content", "all");
            ActivityManager.get().finishOk(getActivity(), intent);
        });

        mineTextView.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.putExtra("content", "mine");
            ActivityManager.get().finishOk(getActivity(), intent);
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
                // The log content is split at its first "|": "123|alice" gives group 123 and user
                // "alice". Content with no "|" or a non-numeric prefix makes substring or
                // parseLong throw. The null callback means the add result is never observed.
                long groupId = Long.parseLong(data.substring(0, data.indexOf("|")));
                String userName = data.substring(data.indexOf("|") + 1);
                List<String> list = new ArrayList<>();
                list.add(userName);
                JMessageClient.addGroupMembers(groupId, list, null);
            }
        }
    }

}
