/*
 * Runs the app's main screen: four tabs (message, friend, dynamic, mine) in a view pager with a
 * bottom bar, a pop-up menu behind the add button, and several background tasks. initView binds
 * the views. initData builds the tabs, starts Baidu location, and registers two broadcast
 * receivers and the JMessage event receiver. initEven wires the clicks and the location listener,
 * and onDestroy undoes those registrations. Per-tab state lives in parallel arrays indexed 0 to 3,
 * and updateNavigation repaints the bar from them. Otto and JMessage events update tab badges,
 * handle forced logout and group-add notices, and open chats from notification taps.
 */
package top.norbetia.ptdx.activity.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.GetGroupIDListCallback;
import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.api.event.NotificationClickEvent;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.zxing.client.android.MNScanManager;
import com.google.zxing.client.android.model.MNScanConfig;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.activity.base.LoginActivity;
import top.norbetia.ptdx.activity.chat.FriendCGActivity;
import top.norbetia.ptdx.activity.dynamic.AddActivity;
import top.norbetia.ptdx.adapter.FragmentAdapter;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseActivity;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.BaseConstant;
import top.norbetia.ptdx.base.CountDown;
import top.norbetia.ptdx.base.HttpListener;
import top.norbetia.ptdx.base.InnerReceiver;
import top.norbetia.ptdx.bean.MemberBean;
import top.norbetia.ptdx.event.DynamicEvent;
import top.norbetia.ptdx.event.MessageEvent;
import top.norbetia.ptdx.event.NavigationEvent;
import top.norbetia.ptdx.help.AesHelp;
import top.norbetia.ptdx.help.DialogHelp;
import top.norbetia.ptdx.help.HttpHelp;
import top.norbetia.ptdx.help.SharedHelp;
import top.norbetia.ptdx.help.ToastHelp;
import top.norbetia.ptdx.model.MemberModel;
import top.norbetia.ptdx.util.JsonUtil;
import top.norbetia.ptdx.view.FixedViewPager;

public class MainActivity extends BaseActivity {

    /**
     * System broadcast sent when location providers such as GPS are switched on or off;
     * GPSReceiver listens for it to restart location.
     */
    private final String GPS_ACTION = "android.location.PROVIDERS_CHANGED";
    private AppCompatTextView toolbarTextView;
    private AppCompatImageView searchImageView;
    private AppCompatImageView addImageView;
    private FixedViewPager mainViewPager;
    private View lineView;
    private LinearLayoutCompat navigationLinearLayout;
    /**
     * These arrays, title, navigation, navigationPress and the fragment list all share one index
     * order: 0 message, 1 friend, 2 dynamic, 3 mine. updateNavigation and the badge handlers
     * depend on that order matching across all of them.
     */
    private AppCompatTextView[] navigationTextView;
    private AppCompatTextView[] navigationDotTextView;
    private RelativeLayout[] navigationRelativeLayout;
    private Drawable[] navigation;
    private Drawable[] navigationPress;
    private String[] title;
    private CardView popCardView;
    private AppCompatTextView popTextView;
    private AppCompatTextView popGroupTextView;
    private AppCompatTextView popFriendTextView;
    private AppCompatTextView popScanTextView;
    private AppCompatTextView popDynamicTextView;
    private LocationClient locationClient;
    /**
     * Holds the most recent restart timer so onDestroy can cancel it; it stays null until the
     * first location fix arrives.
     */
    private CountDownTimer locationCountDown;
    private InnerReceiver innerReceiver;
    private GPSReceiver gpsReceiver;

    @Override
    public void initView() {
        setContentView(R.layout.activity_main_main);
        toolbarTextView = findViewById(R.id.toolbarTextView);
        searchImageView = findViewById(R.id.searchImageView);
        addImageView = findViewById(R.id.addImageView);
        mainViewPager = findViewById(R.id.mainViewPager);
        lineView = findViewById(R.id.lineView);
        navigationLinearLayout = findViewById(R.id.navigationLinearLayout);
        navigationTextView = new AppCompatTextView[4];
        navigationTextView[0] = findViewById(R.id.messageTextView);
        navigationTextView[1] = findViewById(R.id.friendTextView);
        navigationTextView[2] = findViewById(R.id.dynamicTextView);
        navigationTextView[3] = findViewById(R.id.mineTextView);
        navigationDotTextView = new AppCompatTextView[4];
        navigationDotTextView[0] = findViewById(R.id.messageDotTextView);
        navigationDotTextView[1] = findViewById(R.id.friendDotTextView);
        navigationDotTextView[2] = findViewById(R.id.dynamicDotTextView);
        navigationDotTextView[3] = findViewById(R.id.mineDotTextView);
        navigationRelativeLayout = new RelativeLayout[4];
        navigationRelativeLayout[0] = findViewById(R.id.messageRelativeLayout);
        navigationRelativeLayout[1] = findViewById(R.id.friendRelativeLayout);
        navigationRelativeLayout[2] = findViewById(R.id.dynamicRelativeLayout);
        navigationRelativeLayout[3] = findViewById(R.id.mineRelativeLayout);
        popCardView = findViewById(R.id.popCardView);
        popTextView = findViewById(R.id.popTextView);
        popGroupTextView = findViewById(R.id.popGroupTextView);
        popFriendTextView = findViewById(R.id.popFriendTextView);
        popScanTextView = findViewById(R.id.popScanTextView);
        popDynamicTextView = findViewById(R.id.popDynamicTextView);
    }

    @Override
    public void initData() {
        title = new String[4];
        title[0] = "消息";
        title[1] = "好友";
        title[2] = "动态";
        title[3] = "我的";
        navigation = new Drawable[4];
        navigation[0] = getDrawable(R.mipmap.ic_navigation_message);
        navigation[1] = getDrawable(R.mipmap.ic_navigation_friend);
        navigation[2] = getDrawable(R.mipmap.ic_navigation_dynamic);
        navigation[3] = getDrawable(R.mipmap.ic_navigation_mine);
        navigationPress = new Drawable[4];
        navigationPress[0] = getDrawable(R.mipmap.ic_navigation_message_press);
        navigationPress[1] = getDrawable(R.mipmap.ic_navigation_friend_press);
        navigationPress[2] = getDrawable(R.mipmap.ic_navigation_dynamic_press);
        navigationPress[3] = getDrawable(R.mipmap.ic_navigation_mine_press);
        List<Fragment> list = new ArrayList<>();
        list.add(new MessageFragment());
        list.add(new FriendFragment());
        list.add(new DynamicFragment());
        list.add(new MineFragment());
        mainViewPager.setAdapter(new FragmentAdapter(getSupportFragmentManager(), list));
        // A limit equal to the tab count keeps all four fragments alive, so switching tabs does
        // not rebuild them.
        mainViewPager.setOffscreenPageLimit(navigationTextView.length);
        // Registers this activity with JMessage, so its notification-click handler receives
        // events; onDestroy unregisters it.
        JMessageClient.registerEventReceiver(this);
        // The adapter is set above before this call, because updateNavigation moves the pager to
        // the given page.
        updateNavigation(0);
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("bd09ll");
        option.setOpenGps(true);
        option.setIsNeedAddress(true);
        option.setLocationNotify(true);
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(false);
        // Wi-Fi location cache timeout in milliseconds: 5 * 60 * 1000 = 300000, which is five
        // minutes.
        option.setWifiCacheTimeOut(5 * 60 * 1000);
        option.setEnableSimulateGps(false);
        locationClient = new LocationClient(getActivity());
        locationClient.setLocOption(option);
        locationClient.start();
        innerReceiver = new InnerReceiver();
        // InnerReceiver is given the broadcast the system sends when it closes its dialogs, for
        // example when the home or recent-apps key is pressed.
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(innerReceiver, filter);
        gpsReceiver = new GPSReceiver();
        IntentFilter gpsFilter = new IntentFilter(GPS_ACTION);
        registerReceiver(gpsReceiver, gpsFilter);
        observeKeyborad(findViewById(R.id.mainRelativeLayout));
    }

    @Override
    public void initEven() {
        searchImageView.setOnClickListener(v -> ActivityManager.get().start(getActivity(), SearchActivity.class));
        // The add button toggles the menu card together with popTextView; each menu action below
        // closes both through hidePop.
        addImageView.setOnClickListener(v -> {
            if (popCardView.getVisibility() == View.GONE) {
                popCardView.setVisibility(View.VISIBLE);
                popTextView.setVisibility(View.VISIBLE);
            } else {
                popCardView.setVisibility(View.GONE);
                popTextView.setVisibility(View.GONE);
            }
        });
        // Each tab captures its own index in finalI, because a lambda can only use an effectively
        // final copy of the loop variable.
        for (int i = 0; i < navigationRelativeLayout.length; i++) {
            final int finalI = i;
            navigationRelativeLayout[i].setOnClickListener(v -> updateNavigation(finalI));
        }
        mainViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A swipe repaints the bar here. A tab click reaches updateNavigation first, and
                // when setCurrentItem changes the page it may come back through this path with the
                // same index, which only repaints the same state again.
                updateNavigation(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // popTextView shows and hides together with the card, so a tap on it closes the menu
        // without choosing an item.
        popTextView.setOnClickListener(v -> {
            popCardView.setVisibility(View.GONE);
            popTextView.setVisibility(View.GONE);
        });
        popGroupTextView.setOnClickListener(v -> {
            ActivityManager.get().start(getActivity(), FriendCGActivity.class);
            hidePop();
        });
        popFriendTextView.setOnClickListener(v -> {
            ActivityManager.get().start(getActivity(), SearchActivity.class);
            hidePop();
        });
        popScanTextView.setOnClickListener(v -> openScan());
        popDynamicTextView.setOnClickListener(v -> {
            ActivityManager.get().start(getActivity(), AddActivity.class);
            hidePop();
        });
        locationClient.registerLocationListener(new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                // Stops the client after every fix, so location is refreshed in cycles rather than
                // streamed continuously.
                locationClient.stop();
                BaseApp.get().setBdLocation(bdLocation);
                // Latitude and longitude are sent as decimal strings built by concatenation, so
                // 31.2 becomes "31.2".
                MemberModel.get().updateLocation("" + bdLocation.getLatitude(), "" + bdLocation.getLongitude(), null);
                // Restart location updates after five minutes
                locationCountDown = new CountDown(BaseConstant.TIME_LOCATION, BaseConstant.TIME_TICK) {
                    @Override
                    public void onFinish() {
                        super.onFinish();
                        locationClient.start();
                    }
                }.start();
            }
        });
    }

    @Override
    public void onReturn() {
        if (popCardView.getVisibility() == View.VISIBLE) {
            hidePop();
            return;
        }
        if (mainViewPager.getCurrentItem() != 0) {
            updateNavigation(0);
        } else {
            ActivityManager.get().startHome(getActivity());
        }
    }

    @Override
    public void onDestroy() {
        // Both receivers registered in initData are unregistered here. unregisterReceiver throws
        // for a receiver that is not registered, so these calls must stay paired with the ones in
        // initData. Location stops for good, with the restart that may be pending.
        super.onDestroy();
        unregisterReceiver(gpsReceiver);
        unregisterReceiver(innerReceiver);
        JMessageClient.unRegisterEventReceiver(this);
        locationClient.stop();
        if (locationCountDown != null) {
            locationCountDown.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs every time the screen returns to the foreground, not only once, so a session that
        // arrives later is still picked up.
        autoLogin();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setSlideable(false);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent delivered to this existing activity always shows the message tab.
        updateNavigation(0);
    }

    private void hidePop() {
        popCardView.setVisibility(View.GONE);
        popTextView.setVisibility(View.GONE);
    }

    private void openScan() {
        hidePop();
        MNScanConfig config = new MNScanConfig.Builder()
                .isShowVibrate(false)
                .isShowBeep(true)
                .isShowPhotoAlbum(true)
                .setScanHintText("请将二维码置入方框内")
                .setScanColor("#48C11E")
                .builder();
        // The callback gets a result code and an intent. The decoded text or the error message is
        // read from the intent extras.
        MNScanManager.startScan(this, config, (i, intent) -> {
            // 0 = scan succeeded, 1 = scan failed
            if (i == 0) {
                String content = intent.getStringExtra("INTENT_KEY_RESULT_SUCCESS");
                handlerQRCode(content);
            } else if (i == 1) {
                String error = intent.getStringExtra("INTENT_KEY_RESULT_ERROR");
                ToastHelp.get().show(error);
            }
        });
    }

    private void autoLogin() {
        // With a member cached, logs into JMessage using its mobile and password and ignores the
        // result. Without one, this call only fetches and caches the member, so the JMessage login
        // happens on a later onResume.
        if (BaseApp.get().getMemberBean() != null) {
            JMessageClient.login(BaseApp.get().getMemberBean().getMemberMobile(), BaseApp.get().getMemberBean().getMemberPassword(), new BasicCallback() {
                @Override
                public void gotResult(int i, String s) {

                }
            });
        } else {
            MemberModel.get().getData(new HttpListener() {
                @Override
                public void onSuccess(String data) {
                    MemberBean bean = JsonUtil.json2Bean(data, MemberBean.class);
                    BaseApp.get().setMemberBean(bean);
                }

                @Override
                public void onFailure(String data) {
                    // Server text containing 令牌无效 (invalid token) counts as an expired session.
                    // The token is cleared in memory and in shared preferences, then the login
                    // screen opens and this activity finishes, so a stale token is not reused on
                    // the next launch.
                    if (data.contains("令牌无效")) {
                        HttpHelp.get().setToken("");
                        ToastHelp.get().show("登录信息已失效，请重新登录");
                        SharedHelp.get().putString("shared_token", "");
                        ActivityManager.get().start(getActivity(), LoginActivity.class);
                        ActivityManager.get().finish(getActivity());
                    } else {
                        ToastHelp.get().show(data);
                    }
                }
            });
        }
    }

    private void handlerQRCode(String qrCode) {
        // Decrypts the scanned text. If decryption yields an empty result, the raw scan is shown
        // as a toast, and the content is not treated as one of the app's cards.
        String desc = AesHelp.get().decrypt(qrCode, true);
        if (!TextUtils.isEmpty(desc)) {
            // A personal card has no "group" in it. Its mobile is everything after the first
            // colon, so "card|mobile:555" gives "555"; if the text has no colon, indexOf returns
            // -1 and the whole text is used.
            if (desc.contains("card") && desc.contains("mobile") && !desc.contains("group")) {
                String mobile = desc.substring(desc.indexOf(":") + 1);
                ActivityManager.get().startFriendDetailed(getActivity(), mobile, "2");
            }
            // For a group card, the text after the first colon must hold the mobile, a "|", then a
            // second colon before the group id. "card|mobile:555|group:42" gives string
            // "555|group:42", mobile "555" and groupId 42.
            if (desc.contains("card") && desc.contains("mobile") && desc.contains("group")) {
                String string = desc.substring(desc.indexOf(":") + 1);
                String mobile = string.substring(0, string.indexOf("|"));
                long groupId = Long.parseLong(string.substring(string.indexOf(":") + 1));
                handlerGroup(mobile, groupId);
            }
        } else {
            ToastHelp.get().show(qrCode);
        }
    }

    private void updateNavigation(int index) {
        // Resets every tab to the plain icon and secondary text color first, so exactly one tab
        // ends up highlighted. The index must be between 0 and 3, or the array reads throw.
        for (int i = 0; i < navigationTextView.length; i++) {
            navigationTextView[i].setTextColor(BaseApp.get().getColors(R.color.textTwo));
            navigationTextView[i].setCompoundDrawablesWithIntrinsicBounds(null, navigation[i], null, null);
        }
        mainViewPager.setCurrentItem(index);
        toolbarTextView.setText(title[index]);
        navigationTextView[index].setTextColor(BaseApp.get().getColors(R.color.accent));
        navigationTextView[index].setCompoundDrawablesWithIntrinsicBounds(null, navigationPress[index], null, null);
    }

    private void handlerGroup(String mobile, final long groupId) {
        // Every path below calls DialogHelp.get().cancel() to close this progress dialog before it
        // navigates or shows anything.
        DialogHelp.get().progress(getActivity());
        JMessageClient.getGroupIDList(new GetGroupIDListCallback() {
            @Override
            public void gotResult(int i, String s, List<Long> list) {
                // The user's group list is searched first; list.get(j) == groupId compares by
                // value because the Long is unboxed. A match opens the chat directly. A failed
                // lookup or no match falls through to a join request.
                if (i == 0) {
                    for (int j = 0; j < list.size(); j++) {
                        if (list.get(j) == groupId) {
                            DialogHelp.get().cancel();
                            ActivityManager.get().startChatGroup(getActivity(), groupId);
                            return;
                        }
                    }
                }
                JMessageClient.getGroupInfo(groupId, new GetGroupInfoCallback() {
                    @Override
                    public void gotResult(int i, String s, GroupInfo groupInfo) {
                        DialogHelp.get().cancel();
                        if (i == 0) {
                            // Confirming sends a join request to the server with the scanned
                            // mobile and the group id as a string. The cancel button has no
                            // listener, so it just closes the dialog.
                            DialogHelp.get().confrimYourChoice(getActivity(), "加入群组：" + groupInfo.getGroupName(), (dialog, which) -> MemberModel.get().addGroup(mobile, groupId + "", new HttpListener() {
                                @Override
                                public void onSuccess(String data) {
                                    ToastHelp.get().show("已提交申请~");
                                }

                                @Override
                                public void onFailure(String data) {
                                    ToastHelp.get().show(data);
                                }
                            }), null);
                        } else {
                            // On a failed group lookup, the SDK's response message is shown as a
                            // toast.
                            ToastHelp.get().show(s);
                        }
                    }
                });
            }
        });
    }

    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        // Type 2 shows the stored unread-message count on the message tab. A missing or empty
        // value counts as "0", which hides the badge.
        if (event.getType().equals("2")) {
            String number = SharedHelp.get().getString("shared_message_number");
            if (TextUtils.isEmpty(number)) {
                number = "0";
            }
            navigationDotTextView[0].setVisibility(number.equals("0") ? View.GONE : View.VISIBLE);
            navigationDotTextView[0].setText(number);
        }
        if (event.getType().equals("3")) {
            // Type 3 only toggles the friend badge: it is visible when the event carries a bean
            // and hidden when it does not.
            if (event.getBean() != null) {
                navigationDotTextView[1].setVisibility(View.VISIBLE);
            } else {
                navigationDotTextView[1].setVisibility(View.GONE);
            }
        }
        if (event.getType().equals("1")) {
            // Type 1 is a system notice. Both dialog buttons call logout, so any choice ends the
            // session.
            DialogHelp.get().query(getActivity(), "系统提示", event.getBean().getLogContent(), (dialog, which) -> logout(), (dialog, which) -> logout());
        } else if (event.getType().equals("4")) {
            if (event.getBean() != null) {
                String logContent = event.getBean().getLogContent();
                // Type 4 expects logContent to be "<groupId>|<username>": "42|alice" adds user
                // alice to group 42 through JMessage, with no callback.
                long groupId = Long.parseLong(logContent.substring(0, logContent.indexOf("|")));
                String username = logContent.substring(logContent.indexOf("|") + 1);
                List<String> list = new ArrayList<>();
                list.add(username);
                JMessageClient.addGroupMembers(groupId, list, null);
            }
        }
    }

    @Subscribe
    public void onDynamicEvent(DynamicEvent event) {
        // Ignores the event's content and shows the stored dynamic count on the dynamic tab; an
        // empty value is treated as "0" and hides the badge.
        String number = SharedHelp.get().getString("shared_dynamic_number");
        if (TextUtils.isEmpty(number)) {
            number = "0";
        }
        navigationDotTextView[2].setVisibility(number.equals("0") ? View.GONE : View.VISIBLE);
        navigationDotTextView[2].setText(number);
    }

    @Subscribe
    public void onNavigationEvent(NavigationEvent event) {
        // Lets fragments hide or show the bottom bar together with its divider line.
        if (event.isHide()) {
            lineView.setVisibility(View.GONE);
            navigationLinearLayout.setVisibility(View.GONE);
        } else {
            lineView.setVisibility(View.VISIBLE);
            navigationLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe
    public void onEventMainThread(NotificationClickEvent event) {
        Message message = event.getMessage();
        if (message.getTargetInfo() instanceof UserInfo) {
            UserInfo userInfo = message.getFromUser();
            ActivityManager.get().startChatSignle(getActivity(), userInfo.getUserName());
        } else {
            GroupInfo groupInfo = (GroupInfo) message.getTargetInfo();
            ActivityManager.get().startChatGroup(getActivity(), groupInfo.getGroupID());
        }
    }

    class GPSReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // requireNonNull throws if the intent has no action. matches treats GPS_ACTION as a
            // regular expression, and the exact action string matches it. A null locationClient
            // skips the restart.
            if (Objects.requireNonNull(intent.getAction()).matches(GPS_ACTION) && locationClient != null) {
                locationClient.start();
            }
        }

    }

}
