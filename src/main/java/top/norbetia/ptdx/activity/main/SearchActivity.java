/*
 * Lets the user filter contacts and groups while typing, and look up a typed number on the server.
 * Each edit in searchEditText updates the header row and calls searchFriend. searchFriend filters
 * BaseApp's cached users and groups into friendArrayList, which FriendSearchAdapter draws. Tapping
 * the header or the toolbar icon calls search, which sends the text to FriendModel and opens the
 * detail screen for the result. onMessageEvent handles MessageEvent posts from an Otto bus.
 */
package top.norbetia.ptdx.activity.main;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.UserInfo;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.adapter.FriendSearchAdapter;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseActivity;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.HttpListener;
import top.norbetia.ptdx.base.LineDecoration;
import top.norbetia.ptdx.bean.FriendSearchBean;
import top.norbetia.ptdx.event.MessageEvent;
import top.norbetia.ptdx.help.DialogHelp;
import top.norbetia.ptdx.help.ToastHelp;
import top.norbetia.ptdx.model.FriendModel;

public class SearchActivity extends BaseActivity {

    private AppCompatEditText searchEditText;
    private RelativeLayout headerRelativeLayout;
    private RecyclerView friendRecyclerView;
    /**
     * This list is shared with friendAdapter by reference. searchFriend changes it in place and
     * then notifies the adapter, so the field must never be replaced with a new list.
     */
    private ArrayList<FriendSearchBean> friendArrayList;
    private FriendSearchAdapter friendAdapter;
    private Toolbar mainToolbar;
    private AppCompatImageView toolbarImageView;
    private AppCompatTextView headerTextView;
    private AppCompatTextView friendTextView;

    @Override
    public void initView() {
        setContentView(R.layout.activity_main_search);
        mainToolbar = findViewById(R.id.mainToolbar);
        toolbarImageView = findViewById(R.id.toolbarImageView);
        searchEditText = findViewById(R.id.searchEditText);
        headerRelativeLayout = findViewById(R.id.headerRelativeLayout);
        headerTextView = findViewById(R.id.headerTextView);
        friendTextView = findViewById(R.id.friendTextView);
        friendRecyclerView = findViewById(R.id.friendRecyclerView);
    }

    @Override
    public void initData() {
        setToolbar(mainToolbar);
        observeKeyborad(findViewById(R.id.mainLinearLayout));
        toolbarImageView.setImageResource(R.drawable.ic_action_search);
        friendArrayList = new ArrayList<>();
        friendAdapter = new FriendSearchAdapter(friendArrayList);
        BaseApp.get().setRecyclerView(getActivity(), friendRecyclerView, friendAdapter);
        friendRecyclerView.addItemDecoration(new LineDecoration(1));
    }

    @Override
    public void initEven() {
        toolbarImageView.setOnClickListener(view -> search());
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            // Runs on every edit, so the local filter is redone on each keystroke. Empty text
            // hides the results label, the list and the header row. Any other text shows the
            // header, whose label is a fixed prefix followed by the typed text.
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                String content = charSequence.toString();
                if (TextUtils.isEmpty(content)) {
                    friendTextView.setVisibility(View.GONE);
                    friendRecyclerView.setVisibility(View.GONE);
                    headerRelativeLayout.setVisibility(View.GONE);
                } else {
                    headerRelativeLayout.setVisibility(View.VISIBLE);
                }
                String headerText = "查找手机/碰头号：" + content;
                headerTextView.setText(headerText);
                searchFriend();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        headerRelativeLayout.setOnClickListener(view -> search());
        // Each bean's info picks the target. A UserInfo opens a one-to-one chat keyed by user
        // name; anything else is treated as a group whose sign holds the numeric group ID.
        friendAdapter.setOnItemClickListener(new FriendSearchAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position, FriendSearchBean bean) {
                if (bean.getInfo() instanceof UserInfo) {
                    ActivityManager.get().startChatSignle(getActivity(), bean.getSign());
                } else {
                    // searchFriend builds group signs from getGroupID, so this parse turns "12345"
                    // back into 12345L.
                    ActivityManager.get().startChatGroup(getActivity(), Long.parseLong(bean.getSign()));
                }
            }

            @Override
            public void onLongClick(int position, FriendSearchBean bean) {
                if (bean.getInfo() instanceof UserInfo) {
                    ActivityManager.get().startFriendDetailed(getActivity(), bean.getSign(), "4");
                } else {
                    ActivityManager.get().startGroupDetailed(getActivity(), Long.parseLong(bean.getSign()));
                }
            }
        });
    }

    /**
     * Keeps the current header label in temp so a failure can restore it. The header is disabled
     * while the request is pending, so a second tap cannot send a duplicate.
     */
    private void search() {
        final String temp = headerTextView.getText().toString();
        headerTextView.setText("处理中");
        headerTextView.setEnabled(false);
        headerRelativeLayout.setEnabled(false);
        BaseApp.get().hideKeyboard(getActivity());
        FriendModel.get().search(Objects.requireNonNull(searchEditText.getText()).toString(), new HttpListener() {
            @Override
            public void onSuccess(String result) {
                // Clearing the text fires onTextChanged, which hides the header and empties the
                // result list before the screen closes.
                searchEditText.setText("");
                headerTextView.setEnabled(true);
                headerRelativeLayout.setEnabled(true);
                // The result string goes straight to the friend detail screen as its identifier,
                // with flag "1", and this screen is then finished.
                ActivityManager.get().startFriendDetailed(getActivity(), result, "1");
                ActivityManager.get().finish(getActivity());
            }

            @Override
            public void onFailure(String error) {
                ToastHelp.get().show(error);
                headerTextView.setEnabled(true);
                headerRelativeLayout.setEnabled(true);
                headerTextView.setText(temp);
            }
        });
    }

    /**
     * Does a case-sensitive substring match over the cached users, then the cached groups, each in
     * cache order. The list is cleared first, so an empty keyword leaves it empty and only hides
     * the list.
     */
    private void searchFriend() {
        friendArrayList.clear();
        String keyword = Objects.requireNonNull(searchEditText.getText()).toString();
        if (TextUtils.isEmpty(keyword)) {
            friendRecyclerView.setVisibility(View.GONE);
            return;
        }
        for (int i = 0; i < BaseApp.get().getUserArrayList().size(); i++) {
            UserInfo info = BaseApp.get().getUserArrayList().get(i);
            // A user matches on its nickname or on the mobile remark stored for its user name. For
            // keyword "ab", nickname "Abby" does not match, because contains is case-sensitive.
            if (info.getNickname().contains(keyword) || BaseApp.get().getMobileRemark(info.getUserName()).contains(keyword)) {
                String mobileRemark = BaseApp.get().getMobileRemark(info.getUserName());
                // The display name is the remark, or the nickname when no remark is stored.
                if (TextUtils.isEmpty(mobileRemark)) {
                    mobileRemark = info.getNickname();
                }
                FriendSearchBean bean = new FriendSearchBean();
                bean.setSign(info.getUserName());
                bean.setInfo(info);
                bean.setName(mobileRemark);
                bean.setSelect(false);
                bean.setShow(false);
                friendArrayList.add(bean);
            }
        }
        for (int i = 0; i < BaseApp.get().getGroupArrayList().size(); i++) {
            GroupInfo info = BaseApp.get().getGroupArrayList().get(i);
            if (info.getGroupName().contains(keyword)) {
                FriendSearchBean bean = new FriendSearchBean();
                // The group ID becomes the sign as a decimal string, which the click handlers
                // parse back with Long.parseLong.
                bean.setSign(info.getGroupID() + "");
                bean.setInfo(info);
                bean.setName(info.getGroupName());
                bean.setSelect(false);
                bean.setShow(false);
                friendArrayList.add(bean);
            }
        }
        friendAdapter.notifyDataSetChanged();
        if (friendArrayList.size() == 0) {
            friendTextView.setVisibility(View.GONE);
            friendRecyclerView.setVisibility(View.GONE);
        } else {
            friendTextView.setVisibility(View.VISIBLE);
            friendRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Otto calls this for each posted MessageEvent while the activity is registered. Type "1"
     * shows a dialog with the event's log content, and both of its buttons call logout. Type "4"
     * expects log content shaped like "1001|alice": it splits at the first bar and adds alice to
     * group 1001 through JMessageClient, with no callback.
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
