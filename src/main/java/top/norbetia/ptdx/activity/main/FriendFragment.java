/*
 * Builds a three-tab contacts screen (friend groups, chat groups, new-friend requests) and a
 * search box that filters cached friends and groups. getFriend loads friends over HTTP and starts
 * one chat-SDK user lookup per friend, and those results fill BaseApp's shared user list. getGroup
 * fills BaseApp's shared group list, and searchFriend reads only these two shared lists, so search
 * finds only what earlier loads have put there. initData must run before initEven, because
 * initEven attaches listeners to the adapters and views that initData creates. Loads start from
 * onResume only when BaseApp's refresh flag is set, and new-friend reloads also start from
 * matching bus events.
 */
package top.norbetia.ptdx.activity.main;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.GetGroupIDListCallback;
import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.UserInfo;

import com.google.android.material.tabs.TabLayout;
import com.noober.menu.FloatMenu;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.activity.friend.ApplyAgreeActivity;
import top.norbetia.ptdx.activity.friend.ApplyDetailedActivity;
import top.norbetia.ptdx.activity.friend.GroupActivity;
import top.norbetia.ptdx.adapter.FriendListAdapter;
import top.norbetia.ptdx.adapter.FriendNewListAdapter;
import top.norbetia.ptdx.adapter.FriendSearchAdapter;
import top.norbetia.ptdx.adapter.GroupListAdapter;
import top.norbetia.ptdx.adapter.ViewPagerAdapter;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.BaseBusClient;
import top.norbetia.ptdx.base.BaseFragment;
import top.norbetia.ptdx.base.CountDown;
import top.norbetia.ptdx.base.HttpListener;
import top.norbetia.ptdx.base.LineDecoration;
import top.norbetia.ptdx.bean.FriendBean;
import top.norbetia.ptdx.bean.FriendNewBean;
import top.norbetia.ptdx.bean.FriendSearchBean;
import top.norbetia.ptdx.bean.MemberLogBean;
import top.norbetia.ptdx.event.MessageEvent;
import top.norbetia.ptdx.help.SharedHelp;
import top.norbetia.ptdx.model.FriendModel;
import top.norbetia.ptdx.util.JsonUtil;
import top.norbetia.ptdx.view.PullRefreshView;

@ContentView(R.layout.fragment_main_friend)
public class FriendFragment extends BaseFragment {

    private FriendListAdapter friendAdapter;
    private GroupListAdapter groupAdapter;
    private FriendNewListAdapter friendNewAdapter;
    /**
     * Backing list of friendAdapter; loads clear and refill it in place, so the adapter keeps the
     * same reference.
     */
    private ArrayList<FriendBean> friendArrayList;
    private ArrayList<FriendNewBean> friendNewArrayList;
    private PullRefreshView friendPullRefreshView;
    private PullRefreshView groupPullRefreshView;
    private PullRefreshView friendNewPullRefreshView;

    /**
     * Backing list of searchAdapter, rebuilt by each searchFriend call.
     */
    private ArrayList<FriendSearchBean> searchArrayList;
    private FriendSearchAdapter searchAdapter;

    @ViewInject(R.id.mainTabLayout)
    private TabLayout mainTabLayout;

    @ViewInject(R.id.mainViewPager)
    private ViewPager mainViewPager;

    @ViewInject(R.id.searchEditText)
    private AppCompatEditText searchEditText;

    @ViewInject(R.id.searchRecyclerView)
    private RecyclerView searchRecyclerView;

    @Override
    public void initData() {
        // Tab titles are in page order, matching viewList: index 0 friends, 1 chat groups, 2 new
        // friends.
        List<String> stringList = new ArrayList<>();
        stringList.add("好友");
        stringList.add("群聊");
        stringList.add("新好友");
        // The same layout is inflated three times so that each page has its own PullRefreshView,
        // later found through viewList.get(index).
        List<View> viewList = new ArrayList<>();
        viewList.add(getLayoutInflater().inflate(R.layout.include_pull_refresh_view, null));
        viewList.add(getLayoutInflater().inflate(R.layout.include_pull_refresh_view, null));
        viewList.add(getLayoutInflater().inflate(R.layout.include_pull_refresh_view, null));
        BaseApp.get().setFocus(mainTabLayout);
        BaseApp.get().setTabLayout(mainTabLayout, new ViewPagerAdapter(viewList, stringList), mainViewPager);
        mainTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        mainViewPager.setCurrentItem(0);

        searchArrayList = new ArrayList<>();
        searchAdapter = new FriendSearchAdapter(searchArrayList);
        BaseApp.get().setRecyclerView(getActivity(), searchRecyclerView, searchAdapter);
        searchRecyclerView.addItemDecoration(new LineDecoration(1));

        friendArrayList = new ArrayList<>();
        friendAdapter = new FriendListAdapter(friendArrayList);
        friendPullRefreshView = viewList.get(0).findViewById(R.id.mainPullRefreshView);
        friendPullRefreshView.setItemDecoration(new LineDecoration(1));
        friendPullRefreshView.setAdapter(friendAdapter);
        // Each list arrives whole from one request, so paging is turned off on all three pages.
        friendPullRefreshView.setCanLoadMore(false);

        // The group adapter wraps BaseApp's shared list rather than a local copy; clearing it here
        // keeps entries from an earlier load off screen until getGroup refills it.
        BaseApp.get().getGroupArrayList().clear();
        groupAdapter = new GroupListAdapter(BaseApp.get().getGroupArrayList());
        groupPullRefreshView = viewList.get(1).findViewById(R.id.mainPullRefreshView);
        groupPullRefreshView.setItemDecoration(new LineDecoration(1));
        groupPullRefreshView.setAdapter(groupAdapter);
        groupPullRefreshView.setCanLoadMore(false);

        friendNewArrayList = new ArrayList<>();
        friendNewAdapter = new FriendNewListAdapter(friendNewArrayList);
        friendNewPullRefreshView = viewList.get(2).findViewById(R.id.mainPullRefreshView);
        friendNewPullRefreshView.setItemDecoration(new LineDecoration(1));
        friendNewPullRefreshView.setAdapter(friendNewAdapter);
        friendNewPullRefreshView.setCanLoadMore(false);
    }

    @Override
    public void initEven() {
        // Search runs again on every text change, including the setText("") calls in the result
        // click handlers, which leave the keyword empty and so hide the results.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                searchFriend();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        searchAdapter.setOnItemClickListener(new FriendSearchAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position, FriendSearchBean bean) {
                // User results carry the user name as sign; group results carry the group ID as a
                // decimal string, which is parsed back to a long here.
                if (bean.getInfo() instanceof UserInfo)
                    ActivityManager.get().startChatSignle(getActivity(), bean.getSign());
                else
                    ActivityManager.get().startChatGroup(getActivity(), Long.parseLong(bean.getSign()));
                // Clearing the box fires onTextChanged, so searchFriend runs with an empty keyword
                // and hides the result list.
                searchEditText.setText("");
            }

            @Override
            public void onLongClick(int position, FriendSearchBean bean) {
                if (bean.getInfo() instanceof UserInfo)
                    ActivityManager.get().startFriendDetailed(getActivity(), bean.getSign(), "4");
                else
                    ActivityManager.get().startGroupDetailed(getActivity(), Long.parseLong(bean.getSign()));
                searchEditText.setText("");
            }

        });

        // A tap on the page retries the load only while the view is in its failure state; in other
        // states the tap does nothing.
        friendPullRefreshView.setOnClickListener(view -> {
            if (friendPullRefreshView.isFailure())
                getFriend();
        });

        friendPullRefreshView.setOnRefreshListener(new PullRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getFriend();
            }

            @Override
            public void onLoadMore() {

            }
        });

        friendAdapter.setOnItemClickListener(new FriendListAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position, FriendBean bean) {
                // Open state is stored per group ID: "1" for open, "2" for closed; getFriend
                // reopens a group only when it reads "1".
                String sharedString = "shared_friend_group_" + bean.getGroupId();
                if (bean.isOpen()) {
                    friendArrayList.get(position).setOpen(false);
                    SharedHelp.get().putString(sharedString, "2");
                } else {
                    friendArrayList.get(position).setOpen(true);
                    SharedHelp.get().putString(sharedString, "1");
                }
                friendAdapter.notifyItemChanged(position);
            }

            @Override
            public void onLongClick(int position, FriendBean bean) {
                // The string is split on commas into menu items, so an open group gives ["关闭分组",
                // "管理分组"]; index 0 toggles the group and index 1 opens group management.
                String menuString = bean.isOpen() ? "关闭分组," : "打开分组,";
                menuString += "管理分组";

                FloatMenu floatMenu = new FloatMenu(Objects.requireNonNull(getActivity()));
                floatMenu.items(BaseApp.get().dip2Px(112), menuString.split(","));
                floatMenu.setOnItemClickListener((view, i) -> {
                    switch (i) {
                        case 0:
                            // Unlike onClick, this toggle writes nothing to SharedHelp, so the
                            // next getFriend sets the group back to its stored state.
                            friendArrayList.get(position).setOpen(!bean.isOpen());
                            friendAdapter.notifyItemChanged(position);
                            break;
                        case 1:
                            ActivityManager.get().start(getActivity(), GroupActivity.class);
                            break;
                    }
                });
                floatMenu.show(BaseApp.get().getPoint());
            }

            @Override
            public void onClickItem(int position, int itemPosition, FriendBean.FriendDataBean friendDataBean) {
                // A tap on a friend opens the detail screen and a long press opens the chat, the
                // reverse of the group and search handlers.
                ActivityManager.get().startFriendDetailed(getActivity(), friendDataBean.getMemberMobile(), "4");
            }

            @Override
            public void onLongClickItem(int position, int itemPosition, FriendBean.FriendDataBean friendDataBean) {
                ActivityManager.get().startChatSignle(getActivity(), friendDataBean.getMemberMobile());
            }

        });

        groupPullRefreshView.setOnClickListener(view -> {
            if (groupPullRefreshView.isFailure())
                getGroup();
        });

        groupPullRefreshView.setOnRefreshListener(new PullRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getGroup();
            }

            @Override
            public void onLoadMore() {
                getGroup();
            }
        });

        groupAdapter.setOnItemClickListener(new GroupListAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position, GroupInfo info) {
                // Tapping a group opens its chat and a long press opens its details, both keyed by
                // the SDK group ID.
                ActivityManager.get().startChatGroup(getActivity(), info.getGroupID());
            }

            @Override
            public void onLongClick(int position, GroupInfo info) {
                ActivityManager.get().startGroupDetailed(getActivity(), info.getGroupID());
            }

        });

        // As on the other pages, a tap retries only after a failed load.
        friendNewPullRefreshView.setOnClickListener(view -> {
            if (friendNewPullRefreshView.isFailure())
                getNewFriend();
        });

        friendNewPullRefreshView.setOnRefreshListener(new PullRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getNewFriend();
            }

            @Override
            public void onLoadMore() {

            }
        });

        friendNewAdapter.setOnItemClickListener(new FriendNewListAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position, FriendNewBean bean) {
                Intent intent = new Intent(getActivity(), ApplyDetailedActivity.class);
                // The request detail screen receives the friend request ID under the "id" extra.
                intent.putExtra("id", bean.getFriendId());
                ActivityManager.get().start(getActivity(), intent);
            }

            @Override
            public void onClickAgree(int position, FriendNewBean bean) {
                Intent intent = new Intent(getActivity(), ApplyAgreeActivity.class);
                intent.putExtra("id", bean.getFriendId());
                // Agreeing passes the request ID and the applicant's mobile, read from the nested
                // member data.
                intent.putExtra("mobile", bean.getMemberData().getMemberMobile());
                ActivityManager.get().start(getActivity(), intent);
            }

        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before the loads begin, so each time it is set all three lists
        // reload exactly once.
        if (BaseApp.get().isRefreshFriend()) {
            BaseApp.get().setRefreshFriend(false);
            getFriend();
            getGroup();
            getNewFriend();
        }
    }

    /**
     * Loads the group list. After a successful ID fetch (status 0), the shared list is cleared and
     * each group's info is requested separately. Entries are appended as each callback returns, so
     * list order follows arrival; a group whose info fails is left out. The view is marked complete
     * on every arrival, at once when there are no groups, and failed when the ID fetch fails.
     */
    private void getGroup() {
        groupPullRefreshView.setLoading();
        JMessageClient.getGroupIDList(new GetGroupIDListCallback() {
            @Override
            public void gotResult(int status, String desc, List<Long> list) {
                if (status == 0) {
                    BaseApp.get().getGroupArrayList().clear();
                    if (list.isEmpty())
                        groupPullRefreshView.setComplete();
                    for (int i = 0; i < list.size(); i++) {
                        JMessageClient.getGroupInfo(list.get(i), new GetGroupInfoCallback() {
                            @Override
                            public void gotResult(int status, String desc, GroupInfo info) {
                                if (info != null)
                                    BaseApp.get().getGroupArrayList().add(info);
                                groupPullRefreshView.setComplete();
                            }
                        });
                    }
                } else {
                    groupPullRefreshView.setFailure();
                }
            }
        });
    }

    /**
     * Replaces the friend list from FriendModel and restores each group's stored open state. It
     * records non-empty remarks in BaseApp's mobile-to-remark map and starts one user-info lookup
     * per friend. The view is marked complete as soon as the lookups are started, so the user list
     * used by search fills in later as callbacks arrive.
     */
    private void getFriend() {
        friendPullRefreshView.setLoading();
        FriendModel.get().getList(new HttpListener() {
            @Override
            public void onSuccess(String data) {
                friendArrayList.clear();
                // The shared user list is emptied here and refilled only by the lookup callbacks
                // below, so search shows no friends until those return.
                BaseApp.get().getUserArrayList().clear();
                // requireNonNull throws if the payload cannot be parsed into a list, which stops
                // this handler before setComplete runs.
                friendArrayList.addAll(Objects.requireNonNull(JsonUtil.json2ArrayList(data, FriendBean.class)));
                for (int i = 0; i < friendArrayList.size(); i++) {
                    String shared = "shared_friend_group_" + friendArrayList.get(i).getGroupId();
                    if (SharedHelp.get().getString(shared).equals("1"))
                        friendArrayList.get(i).setOpen(true);
                    for (int j = 0; j < friendArrayList.get(i).getFriendData().size(); j++) {
                        // Only non-empty remarks are written, so a friend whose remark is now
                        // empty keeps any mapping left from an earlier load.
                        if (!TextUtils.isEmpty(friendArrayList.get(i).getFriendData().get(j).getMemberRemark())) {
                            BaseApp.get().setMobileRemark(friendArrayList.get(i).getFriendData().get(j).getMemberMobile(), friendArrayList.get(i).getFriendData().get(j).getMemberRemark());
                        }
                        // The anonymous callback can capture only effectively final locals, so the
                        // loop indices are copied.
                        int finalI = i;
                        final int finalJ = j;
                        JMessageClient.getUserInfo(friendArrayList.get(i).getFriendData().get(j).getMemberMobile(), new GetUserInfoCallback() {
                            @Override
                            public void gotResult(int status, String desc, UserInfo userInfo) {
                                // The lookup fails without user info, e.g. for an unregistered account
                                if (userInfo == null)
                                    return;
                                // The friend's remark, even an empty one, becomes the SDK note
                                // name before the user is added to the search pool.
                                userInfo.updateNoteName(friendArrayList.get(finalI).getFriendData().get(finalJ).getMemberRemark(), null);
                                BaseApp.get().getUserArrayList().add(userInfo);
                            }
                        });
                    }
                }
                friendPullRefreshView.setComplete();
            }

            @Override
            public void onFailure(String msg) {
                friendPullRefreshView.setFailure();
            }
        });
    }

    /**
     * Replaces the new-friend list from FriendModel, then scans it for unread requests and posts
     * the result on the bus as a type "3" event.
     */
    private void getNewFriend() {
        friendNewPullRefreshView.setLoading();
        FriendModel.get().getNew(new HttpListener() {
            @Override
            public void onSuccess(String data) {
                friendNewArrayList.clear();
                friendNewArrayList.addAll(Objects.requireNonNull(JsonUtil.json2ArrayList(data, FriendNewBean.class)));
                friendNewPullRefreshView.setComplete();
                boolean isUnRead = false;
                for (int i = 0; i < friendNewArrayList.size(); i++) {
                    // An entry counts as unread only when it was not sent by the current member
                    // and its targetRead is "2". With one entry sent by the current member marked
                    // "2" and another member's entry marked "1", isUnRead stays false.
                    if (!friendNewArrayList.get(i).getMemberMobile().equals(BaseApp.get().getMemberBean().getMemberMobile())
                            && friendNewArrayList.get(i).getTargetRead().equals("2")) {
                        isUnRead = true;
                    }
                }
                // When anything is unread, the event carries an empty MemberLogBean; otherwise a
                // null-bean event is posted from a CountDown's onFinish instead of at once.
                if (isUnRead)
                    BaseBusClient.get().post(new MessageEvent("3", new MemberLogBean()));
                else {
                    new CountDown(1000, 1000) {
                        @Override
                        public void onFinish() {
                            super.onFinish();
                            // onMessageEvent in this class ignores events with a null bean, so
                            // this post does not start another getNewFriend here.
                            BaseBusClient.get().post(new MessageEvent("3", null));
                        }
                    }.start();
                }
            }

            @Override
            public void onFailure(String msg) {
                friendNewPullRefreshView.setFailure();
            }
        });
    }

    /**
     * Builds search results from BaseApp's shared lists, users first and then groups. Matching is
     * a plain case-sensitive substring test: users match on nickname or remark, groups on group
     * name. A keyword of "张" matches a friend whose nickname or remark contains "张".
     */
    private void searchFriend() {
        // The results are cleared before the empty-keyword check so that every call starts from an
        // empty list.
        searchArrayList.clear();
        String keyword = Objects.requireNonNull(searchEditText.getText()).toString();
        if (TextUtils.isEmpty(keyword)) {
            searchRecyclerView.setVisibility(View.GONE);
            return;
        }
        for (int i = 0; i < BaseApp.get().getUserArrayList().size(); i++) {
            UserInfo info = BaseApp.get().getUserArrayList().get(i);
            // The remark lookup is keyed by user name, which is the same mobile value that
            // getFriend used to store remarks.
            if (info.getNickname().contains(keyword) || BaseApp.get().getMobileRemark(info.getUserName()).contains(keyword)) {
                String remark = BaseApp.get().getMobileRemark(info.getUserName());
                // The display name prefers the remark and falls back to the nickname when no
                // remark is stored.
                if (TextUtils.isEmpty(remark))
                    remark = info.getNickname();
                FriendSearchBean bean = new FriendSearchBean();
                bean.setSign(info.getUserName());
                bean.setInfo(info);
                bean.setName(remark);
                bean.setSelect(false);
                bean.setShow(false);
                searchArrayList.add(bean);
            }
        }
        for (int i = 0; i < BaseApp.get().getGroupArrayList().size(); i++) {
            GroupInfo info = BaseApp.get().getGroupArrayList().get(i);
            if (info.getGroupName().contains(keyword)) {
                FriendSearchBean bean = new FriendSearchBean();
                // The group ID is stored as a string; the click handlers turn it back into a long
                // with Long.parseLong.
                bean.setSign(info.getGroupID() + "");
                bean.setInfo(info);
                bean.setName(info.getGroupName());
                bean.setSelect(false);
                bean.setShow(false);
                searchArrayList.add(bean);
            }
        }
        // The adapter is notified only on this path; on the empty-keyword path the list is just
        // hidden.
        searchAdapter.notifyDataSetChanged();
        searchRecyclerView.setVisibility(View.VISIBLE);
    }

    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        // Reloads requests only for type "3" events whose bean is non-null and whose member mobile
        // equals the logged-in member's; null-bean events are dropped.
        if (event.getType().equals("3")) {
            if (event.getBean() != null && event.getBean().getMemberMobile().equals(BaseApp.get().getMemberBean().getMemberMobile())) {
                getNewFriend();
            }
        }
    }

}
