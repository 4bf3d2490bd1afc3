/*
 * Lists the accounts saved on the device and switches to one of them. Mobiles and passwords are
 * stored in shared preferences as two ",,"-joined strings whose entries pair up by position.
 * initData rebuilds the pairs, keeps one entry per mobile, and appends a null entry that the click
 * handler treats as "add account". Choosing a different account logs it in, resets local state
 * while keeping the saved list, and restarts from LoadActivity. Otto events are handled the same
 * way as in CenterActivity.
 */
package top.norbetia.ptdx.activity.mine;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.im.android.api.JMessageClient;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.activity.base.LoadActivity;
import top.norbetia.ptdx.activity.main.MainActivity;
import top.norbetia.ptdx.adapter.AccountListAdapter;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseActivity;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.HttpListener;
import top.norbetia.ptdx.base.LineDecoration;
import top.norbetia.ptdx.bean.AccountBean;
import top.norbetia.ptdx.event.MessageEvent;
import top.norbetia.ptdx.help.DialogHelp;
import top.norbetia.ptdx.help.HttpHelp;
import top.norbetia.ptdx.help.SharedHelp;
import top.norbetia.ptdx.help.ToastHelp;
import top.norbetia.ptdx.model.BaseModel;

public class ChangeActivity extends BaseActivity {

    private AccountListAdapter mainAdapter;
    private RecyclerView mainRecyclerView;
    private Toolbar mainToolbar;

    @Override
    public void initView() {

        setContentView(R.layout.activity_mine_change);

        mainToolbar = findViewById(R.id.mainToolbar);
        mainRecyclerView = findViewById(R.id.mainRecyclerView);

    }

    @Override
    public void initData() {

        setToolbar(mainToolbar, "切换账号");

        observeKeyborad(findViewById(R.id.mainLinearLayout));

        // An empty stored string splits into one empty element, so if both strings are empty the
        // list holds one entry with an empty mobile.
        String[] mobile = SharedHelp.get().getString("shared_mobile").split(",,");
        String[] password = SharedHelp.get().getString("shared_password").split(",,");

        // When the counts differ, mobiles can no longer be matched to passwords, so the screen
        // shows a data error and closes.
        if (mobile.length != password.length) {
            ToastHelp.get().showDataError();
            ActivityManager.get().finish(getActivity());
            return;
        }

        ArrayList<AccountBean> list = new ArrayList<>();
        boolean exists;
        // The first occurrence of each mobile is kept with its password: mobiles "a,,b,,a" with
        // passwords "1,,2,,3" give a/1 and b/2.
        for (int i = 0; i < mobile.length; i++) {
            exists = false;
            for (int j = 0; j < list.size(); j++) {
                if (list.get(j).getMobile().equals(mobile[i])) {
                    exists = true;
                }
            }
            if (!exists) {
                AccountBean bean = new AccountBean();
                bean.setMobile(mobile[i]);
                bean.setPassword(password[i]);
                list.add(bean);
            }
        }
        // The click handler below treats this null bean as the add-account row.
        list.add(null);

        mainAdapter = new AccountListAdapter(list);
        BaseApp.get().setRecyclerView(getActivity(), mainRecyclerView, mainAdapter);
        mainRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mainRecyclerView.addItemDecoration(new LineDecoration(1));
        mainAdapter.notifyDataSetChanged();

    }

    @Override
    public void initEven() {

        mainAdapter.setOnItemClickListener((position, bean) -> {
            if (bean == null) {
                ActivityManager.get().start(getActivity(), AddActivity.class);
            } else {
                // Tapping the account already signed in does nothing.
                if (!bean.getMobile().equals(BaseApp.get().getMemberBean().getMemberMobile())) {
                    // The progress dialog shown here is cancelled in both callbacks.
                    DialogHelp.get().progress(getActivity());
                    BaseModel.get().memberLogin(bean.getMobile(), bean.getPassword(), JPushInterface.getRegistrationID(getActivity()), new HttpListener() {
                        @Override
                        public void onSuccess(String result) {
                            // The order matters: the saved mobile and password strings are read
                            // before clear() so they can be written back afterwards, leaving only
                            // the saved-account list and the new token in preferences. The new
                            // token goes to HttpHelp first, and the IM session is logged out
                            // before the app restarts from LoadActivity.
                            JMessageClient.logout();
                            HttpHelp.get().setToken(result);
                            String mobile = SharedHelp.get().getString("shared_mobile");
                            String password = SharedHelp.get().getString("shared_password");
                            SharedHelp.get().clear();
                            BaseApp.get().setRefreshAll();
                            SharedHelp.get().putString("shared_mobile", mobile);
                            SharedHelp.get().putString("shared_password", password);
                            SharedHelp.get().putString("shared_token", result);
                            ActivityManager.get().start(getActivity(), LoadActivity.class);
                            // MainActivity and this screen are both finished, so LoadActivity
                            // becomes the only remaining screen of the old flow.
                            ActivityManager.get().finish(MainActivity.class);
                            ActivityManager.get().finish(getActivity());
                            DialogHelp.get().cancel();
                        }

                        @Override
                        public void onFailure(String message) {
                            ToastHelp.get().show(message);
                            DialogHelp.get().cancel();
                        }
                    });
                }
            }
        });

    }

    /**
     * Same handling as in CenterActivity: type "1" forces logout after a dialog, and type "4"
     * parses "groupId|username" and adds that user to the IM group.
     */
    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        if (event.getType().equals("1")) {
            DialogHelp.get().query(getActivity(), "系统提示", event.getBean().getLogContent(), (dialog, which) -> logout(), (dialog, which) -> logout());
        } else if (event.getType().equals("4")) {
            if (event.getBean() == null) {
                return;
            }
            String message = event.getBean().getLogContent();
            long groupId = Long.parseLong(message.substring(0, message.indexOf("|")));
            String username = message.substring(message.indexOf("|") + 1);
            List<String> list = new ArrayList<>();
            list.add(username);
            JMessageClient.addGroupMembers(groupId, list, null);
        }
    }

}
