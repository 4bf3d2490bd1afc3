/*
 * Application subclass that initialises the app's SDKs and helpers when the process starts, then
 * acts as a process-wide singleton reached through get(). onCreate publishes the instance first
 * and loads the native library. It then initialises helpers in an order where later ones consume
 * earlier ones (file cache path, shared preferences, AES keys), and builds the common HTTP
 * parameters from device data and the stored token. It also holds in-memory session state shared
 * between screens: the logged-in member, location, refresh flags and cached user, group and
 * message lists. The login token and member remarks live in shared preferences instead. The
 * remaining methods are stateless UI and device helpers.
 */
package top.norbetia.ptdx.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.UserInfo;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.SDKInitializer;
import com.google.android.material.tabs.TabLayout;
import com.iflytek.cloud.SpeechUtility;
import com.tencent.bugly.crashreport.CrashReport;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;

import org.xutils.x;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.adapter.ViewPagerAdapter;
import top.norbetia.ptdx.bean.MemberBean;
import top.norbetia.ptdx.bean.MessageListBean;
import top.norbetia.ptdx.help.AesHelp;
import top.norbetia.ptdx.help.AnimHelp;
import top.norbetia.ptdx.help.FileHelp;
import top.norbetia.ptdx.help.HttpHelp;
import top.norbetia.ptdx.help.ImageHelp;
import top.norbetia.ptdx.help.LoggerHelp;
import top.norbetia.ptdx.help.SharedHelp;
import top.norbetia.ptdx.help.ToastHelp;
import top.norbetia.ptdx.util.TextUtil;
import top.norbetia.ptdx.voice.VoiceHelp;

@SuppressWarnings("ALL")
public class BaseApp extends Application {

    /**
     * Assigned in onCreate before any helper is initialised, so get() returns null only when
     * called before the Application has been created.
     */
    private static BaseApp instance;

    private Point point;
    /**
     * Null until setMemberBean is called; BaseReceiver checks for null before reading the member's
     * mobile.
     */
    private MemberBean memberBean;
    private BDLocation bdLocation;
    /**
     * Both refresh flags start true in onCreate, and setRefreshAll sets both back to true in one
     * call.
     */
    private boolean refreshFriend;
    private boolean refreshDynamic;
    private String currentSign;
    private SurfaceView mineSurfaceView;
    private SurfaceView friendSurfaceView;
    /**
     * The three cached lists start empty rather than null. The setters replace the list object, so
     * a caller holding an earlier reference keeps the old list.
     */
    private ArrayList<UserInfo> userArrayList;
    private ArrayList<GroupInfo> groupArrayList;
    private ArrayList<MessageListBean> messageArrayList;

    public static BaseApp get() {
        return instance;
    }

    /**
     * Native methods resolved from native-lib; they can only be called after System.loadLibrary in
     * onCreate, otherwise they throw UnsatisfiedLinkError.
     */
    private native String getLocalAesKey();

    private native String getServerAesKey();

    @Override
    public void onCreate() {
        super.onCreate();
        // Published before the helper inits so that any of them calling BaseApp.get() sees this
        // instance.
        instance = this;
        // Must precede the AES init below, which calls both native key getters.
        System.loadLibrary("native-lib");
        x.Ext.init(this);
        ActivityManager.get().init();
        JPushInterface.init(this);
        ToastHelp.get().init(this);
        ImageHelp.get().init(this);
        FileHelp.get().init(getPackageName());
        SDKInitializer.initialize(this);
        JMessageClient.init(this, true);
        AnimHelp.get().init(BaseConstant.TIME_ANIM);
        LoggerHelp.get().init(BaseConstant.SHARED_NAME);
        // Takes its cache path from FileHelp, so it depends on the FileHelp init above.
        VoiceHelp.get().init(FileHelp.get().getCachePath());
        AesHelp.get().init(getLocalAesKey(), getServerAesKey());
        JMessageClient.setNotificationFlag(Integer.MAX_VALUE);
        // SharedHelp is usable from here on. isLogin, getToken and the remark methods all read it,
        // so the token lookup for the HTTP map below must stay after this line.
        SharedHelp.get().init(getSharedPreferences(BaseConstant.SHARED_NAME, Context.MODE_PRIVATE));
        CrashReport.initCrashReport(getApplicationContext(), BaseConstant.BUGLY_APP_ID, false);
        SpeechUtility.createUtility(this, "appid=" + BaseConstant.XFYUN_APP_ID);

        // Common parameters handed to HttpHelp; the token entry holds the value that was stored
        // when the process started.
        HashMap<String, String> map = new HashMap<>();
        map.put("app_version", getVersion());
        map.put("device_id", getPhoneDeviceId());
        map.put("device_brand", android.os.Build.BRAND);
        map.put("device_model", android.os.Build.MODEL);
        map.put("device_system", "Android " + android.os.Build.VERSION.RELEASE);
        map.put(BaseConstant.DATA_TOKEN, getToken());
        HttpHelp.get().init(BaseConstant.URL_API, map, true);

        // Session state is reset on each process start, so only what is kept in shared preferences
        // survives a restart.
        point = new Point();
        memberBean = null;
        refreshFriend = true;
        refreshDynamic = true;
        currentSign = "";
        mineSurfaceView = null;
        friendSurfaceView = null;
        bdLocation = null;
        userArrayList = new ArrayList<>();
        groupArrayList = new ArrayList<>();
        messageArrayList = new ArrayList<>();

    }

    /**
     * A non-empty stored token means logged in; a missing or empty token counts as logged out.
     */
    public boolean isLogin() {
        return !TextUtils.isEmpty(SharedHelp.get().getString(BaseConstant.SHARED_TOKEN));
    }

    public String getToken() {
        return SharedHelp.get().getString(BaseConstant.SHARED_TOKEN);
    }

    public MemberBean getMemberBean() {
        return memberBean;
    }

    public void setMemberBean(MemberBean memberBean) {
        this.memberBean = memberBean;
    }

    public Point getPoint() {
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
    }

    public String getCurrentSign() {
        return currentSign;
    }

    public void setCurrentSign(String currentSign) {
        this.currentSign = currentSign;
    }

    public BDLocation getBdLocation() {
        return bdLocation;
    }

    public void setBdLocation(BDLocation bdLocation) {
        this.bdLocation = bdLocation;
    }

    /**
     * Remarks are stored per phone number under the prefix followed by the number, e.g. mobile 123
     * uses key shared_member_remark_123.
     */
    public String getMobileRemark(String mobile) {
        return SharedHelp.get().getString(BaseConstant.SHARED_MEMBER_REMARK + mobile);
    }

    public void setMobileRemark(String mobile, String remark) {
        SharedHelp.get().putString(BaseConstant.SHARED_MEMBER_REMARK + mobile, remark);
    }

    public SurfaceView getMineSurfaceView() {
        return mineSurfaceView;
    }

    public void setMineSurfaceView(SurfaceView mineSurfaceView) {
        this.mineSurfaceView = mineSurfaceView;
    }

    public SurfaceView getFriendSurfaceView() {
        return friendSurfaceView;
    }

    public void setFriendSurfaceView(SurfaceView friendSurfaceView) {
        this.friendSurfaceView = friendSurfaceView;
    }

    public ArrayList<UserInfo> getUserArrayList() {
        return userArrayList;
    }

    public void setUserArrayList(ArrayList<UserInfo> userArrayList) {
        this.userArrayList = userArrayList;
    }

    public ArrayList<GroupInfo> getGroupArrayList() {
        return groupArrayList;
    }

    public void setGroupArrayList(ArrayList<GroupInfo> groupArrayList) {
        this.groupArrayList = groupArrayList;
    }

    public ArrayList<MessageListBean> getMessageArrayList() {
        return messageArrayList;
    }

    public void setMessageArrayList(ArrayList<MessageListBean> messageArrayList) {
        this.messageArrayList = messageArrayList;
    }

    public boolean isRefreshFriend() {
        return refreshFriend;
    }

    public void setRefreshFriend(boolean refreshFriend) {
        this.refreshFriend = refreshFriend;
    }

    public boolean isRefreshDynamic() {
        return refreshDynamic;
    }

    public void setRefreshDynamic(boolean refreshDynamic) {
        this.refreshDynamic = refreshDynamic;
    }

    public void setRefreshAll() {
        refreshFriend = true;
        refreshDynamic = true;
    }

    /**
     * Builds an id from the current time to the minute (yyyyMMddHHmm, 12 digits) followed by a
     * random suffix. nextInt(900) yields 0 to 899, plus 100 gives 100 to 999, so the result is
     * always 15 digits.
     */
    public String getOrderId() {
        @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
        return simpleDateFormat.format(Calendar.getInstance().getTime()) + (new Random().nextInt(900) + 100);
    }

    /**
     * Raw pixel sizes taken from the resources' display metrics.
     */
    public int getWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public int getHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The int cast truncates, e.g. 3 at density 1.5 gives 4.5, which becomes 4.
     */
    public int dip2Sp(int dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, dpValue, getResources().getDisplayMetrics());
    }

    /**
     * Converts dp to pixels with the same truncation, e.g. 10 dp at density 2.75 is 27.5 and
     * returns 27.
     */
    public int dip2Px(int dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, getResources().getDisplayMetrics());
    }

    public int getColors(int id) {
        return ContextCompat.getColor(this, id);
    }

    /**
     * Vibrates for 100 milliseconds, which needs the VIBRATE permission.
     */
    public void setVibrator() {
        ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
    }

    /**
     * Both focusable flags are set first, because requestFocus fails on a view that is not
     * focusable, and focus in touch mode also needs focusableInTouchMode.
     */
    public void setFocus(View view) {
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.requestFocusFromTouch();
    }

    /**
     * Looks up the input service through the view's own context. SHOW_FORCED keeps the keyboard
     * open until it is hidden explicitly, for example through hideKeyboard.
     */
    public void showKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Enables JavaScript, DOM storage, databases and file access. LOAD_NO_CACHE makes pages load
     * from the network rather than from the cache.
     */
    public void setWebView(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(false);
    }

    /**
     * Replaces the primary clip with plain text through the legacy setText call.
     */
    public void setClipboard(String text) {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setText(text);
    }

    /**
     * Hides the keyboard using the activity's decor view window token; the isActive check skips
     * the call when the input method has no active view.
     */
    public void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null && inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(activity.getWindow().peekDecorView().getWindowToken(), 0);
        }
    }

    /**
     * Does nothing below API 21. On newer versions it clears the translucent bar flags and lets
     * content lay out under both the status and navigation bars. It also makes both bars
     * transparent, and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is what lets those colours apply.
     */
    public void setFullScreen(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setNavigationBarColor(Color.TRANSPARENT);
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Rewrites root-relative image paths as absolute ones, because the base URL given to the
     * WebView is null. For example src="/system/a.png" becomes URL followed by system/a.png, which
     * is why URL must end with a slash.
     */
    public void loadHtml(WebView webView, String content) {
        content = content.replace("src=\"/system", "src=\"" + BaseConstant.URL + "system");
        webView.loadDataWithBaseURL(null, TextUtil.encodeHtml(content), "text/html", "UTF-8", null);
    }

    public void setStatusBarColor(Activity activity, int color) {
        Window window = activity.getWindow();
        // A translucent status bar overrides any colour set below, so that flag is cleared first.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // setStatusBarColor has no visible effect without this flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    /**
     * The adapter is attached before setupWithViewPager, which builds the tabs from it. Unselected
     * tab text uses textTwo, the selected tab and its indicator use accent, and tabs scroll
     * instead of stretching to fit.
     */
    public void setTabLayout(TabLayout tabLayout, ViewPagerAdapter viewPagerAdapter, ViewPager viewPager) {
        viewPager.setAdapter(viewPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabsFromPagerAdapter(viewPagerAdapter);
        tabLayout.setSelectedTabIndicatorColor(get().getColors(R.color.accent));
        tabLayout.setTabTextColors(get().getColors(R.color.textTwo), get().getColors(R.color.accent));
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
    }

    /**
     * Sets up a vertical linear list with a fixed size and no item animations. Nested scrolling is
     * turned off so the list moves with an enclosing scroll container, and the view itself is made
     * non-focusable.
     */
    public void setRecyclerView(Context context, RecyclerView recyclerView, RecyclerView.Adapter<?> adapter) {
        recyclerView.setFocusableInTouchMode(false);
        recyclerView.setFocusable(false);
        recyclerView.requestFocus();
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(null);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
    }

    /**
     * Same setup as the Context overload, with the activity as the layout manager's context.
     */
    public void setRecyclerView(Activity activity, RecyclerView recyclerView, RecyclerView.Adapter<?> adapter) {
        recyclerView.setFocusableInTouchMode(false);
        recyclerView.setFocusable(false);
        recyclerView.requestFocus();
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(null);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
    }

    /**
     * NEW_TASK is required because the settings screen is started from the application context,
     * not from an activity.
     */
    public void openGPS() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Location counts as on when either the GPS or the network provider is enabled.
     */
    public boolean isOpenGPS() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gps || network;
    }

    /**
     * Falls back to "0.0" when the package lookup throws; the result is also sent as app_version
     * in the HTTP parameters.
     */
    public String getVersion() {
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0.0";
    }

    /**
     * Any exception from the telephony call, such as a missing phone-state permission, is logged
     * and turned into an empty string.
     */
    @SuppressLint("HardwareIds")
    public String getPhoneDeviceId() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Wraps the drawable so tinting works on older platform versions, then tints it; callers must
     * use the returned wrapper rather than the original.
     */
    public Drawable getDrawable(Drawable drawable, int color) {
        Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrappedDrawable, color);
        return wrappedDrawable;
    }

    /**
     * Solid-colour rectangle with every corner rounded by radius, given in pixels.
     */
    public GradientDrawable getGradientDrawable(float radius, int color) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(color);
        gradientDrawable.setCornerRadius(radius);
        return gradientDrawable;
    }

}
