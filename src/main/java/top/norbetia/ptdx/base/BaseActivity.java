/*
 * Base for the app's screens that ties each one into shared services. onCreate adds the screen to
 * ActivityManager, runs the subclass hooks initView, initData and initEven in that order, and then
 * sets up the call engine, which is set up again on every resume. The screen is on the event bus
 * only between onStart and onStop. The back key and toolbar back both go through onReturn, which
 * does nothing while the showKeyboard flag is set by observeKeyborad or setShowKeyboard; otherwise
 * it finishes the screen through ActivityManager so the list stays in step.
 */
package top.norbetia.ptdx.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import cn.jiguang.jmrtc.api.JMRtcClient;
import cn.jiguang.jmrtc.api.JMRtcListener;
import cn.jiguang.jmrtc.api.JMRtcSession;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.UserInfo;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.activity.base.LoadActivity;
import top.norbetia.ptdx.activity.chat.SingleVideoActivity;
import top.norbetia.ptdx.activity.main.MainActivity;
import top.norbetia.ptdx.help.HttpHelp;
import top.norbetia.ptdx.help.SharedHelp;
import top.norbetia.ptdx.help.ToastHelp;
import top.norbetia.ptdx.view.SlideBackActivity;

public abstract class BaseActivity extends SlideBackActivity {

    /**
     * Set to this in onCreate and used by the listeners and helpers that need the screen as an
     * Activity.
     */
    private Activity activity;
    /**
     * True while the soft keyboard is judged open, which makes onReturn ignore back.
     */
    boolean showKeyboard = false;

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering here pairs with registering in onStart, so only started screens get bus
        // events.
        BaseBusClient.get().unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        BaseBusClient.get().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen in front takes the call events again, so they never go to a destroyed one.
        initJMRTC();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen joins ActivityManager's list first, so finish(Class) and exit() can reach it
        // from here on.
        ActivityManager.get().add(this);
        activity = this;
        // Hooks run in a fixed order: views, then data, then listeners.
        initView();
        initData();
        initEven();
        initJMRTC();
    }

    @Override
    public void setContentView(int contentView) {
        // Inflating with no parent drops the root's layout_ attributes; setContentView(View) then
        // sizes the view to fill the window.
        View view = LayoutInflater.from(this).inflate(contentView, null);
        this.setContentView(view);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is acted on at key release and consumed, so onReturn runs once per press and the
        // default back handling never runs.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            onReturn();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // The raw screen coordinates of each touch-down go into BaseApp's shared point, and
            // the event itself passes on unchanged.
            BaseApp.get().getPoint().x = (int) ev.getRawX();
            BaseApp.get().getPoint().y = (int) ev.getRawY();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            onReturn();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void logout() {
        // Sign-out clears the messaging session, saved preferences, HTTP token and cached member
        // before leaving.
        JMessageClient.logout();
        SharedHelp.get().clear();
        HttpHelp.get().setToken("");
        BaseApp.get().setRefreshAll();
        BaseApp.get().setMemberBean(null);
        // The loading screen is started before the main screen and this one finish, so the task is
        // not left without a screen.
        ActivityManager.get().start(getActivity(), LoadActivity.class);
        ActivityManager.get().finish(MainActivity.class);
        ActivityManager.get().finish(getActivity());
    }

    public void onReturn() {
        // While the keyboard flag is set, back does nothing.
        if (showKeyboard) {
            return;
        }
        // Closing through ActivityManager keeps its list in step with the open screens.
        ActivityManager.get().finish(activity);
    }

    public abstract void initView();

    public abstract void initData();

    public abstract void initEven();

    public Activity getActivity() {
        return activity;
    }

    public void observeKeyborad(View view) {
        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // A change counts only when bottom moves by more than a third of BaseApp's height;
            // with a height of 1920 the limit is 640, so bottom going from 1920 to 1100 (a drop of
            // 820) sets the flag.
            int height = BaseApp.get().getHeight() / 3;
            // Zero bottoms are skipped, so the first layout pass, where oldBottom is 0, is not
            // read as a keyboard change.
            if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom) > height) {
                showKeyboard = true;
            } else if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom) > height) {
                // When bottom rises by more than the limit, the flag is cleared only when this
                // CountDown finishes, not at once, so back stays ignored until then.
                new CountDown(200, 100) {
                    @Override
                    public void onFinish() {
                        super.onFinish();
                        showKeyboard = false;
                    }
                }.start();
            }
        });
    }


    public void setToolbar(Toolbar toolbar) {
        // The built-in title is blanked; the titled variants write into the view with id
        // toolbarTextView instead.
        toolbar.setTitle("");
        toolbar.setContentInsetStartWithNavigation(0);
        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        setSupportActionBar(toolbar);
        // Toolbar back goes through onReturn, with the same keyboard guard as the back key.
        toolbar.setNavigationOnClickListener(v -> onReturn());
    }

    public void setToolbar(Toolbar toolbar, int title) {
        toolbar.setTitle("");
        toolbar.setContentInsetStartWithNavigation(0);
        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        // Looked up on the whole screen, so the layout must contain a toolbarTextView or setText
        // throws.
        AppCompatTextView textView = findViewById(R.id.toolbarTextView);
        textView.setText(title);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onReturn());
    }

    public void setToolbar(Toolbar toolbar, String title) {
        toolbar.setTitle("");
        toolbar.setContentInsetStartWithNavigation(0);
        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        AppCompatTextView textView = findViewById(R.id.toolbarTextView);
        textView.setText(title);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onReturn());
    }

    public void setShowKeyboard(boolean showKeyboard) {
        this.showKeyboard = showKeyboard;
    }

    private void initJMRTC() {
        // Runs on every BaseActivity creation and resume. Each callback starts SingleVideoActivity
        // from this activity, with the event name passed in "model".
        JMRtcClient.getInstance().initEngine(new JMRtcListener() {
            @Override
            public void onCallError(int i, String s) {
                super.onCallError(i, s);
                // Shows the engine's error text as a toast.
                ToastHelp.get().show(s);
            }

            @Override
            public void onCallOutgoing(JMRtcSession jmRtcSession) {
                super.onCallOutgoing(jmRtcSession);
                Intent intent = new Intent(getActivity(), SingleVideoActivity.class);
                intent.putExtra("model", "onCallOutgoing");
                ActivityManager.get().start(getActivity(), intent);
            }

            @Override
            public void onCallInviteReceived(JMRtcSession jmRtcSession) {
                super.onCallInviteReceived(jmRtcSession);
                Intent intent = new Intent(getActivity(), SingleVideoActivity.class);
                intent.putExtra("model", "onCallInviteReceived");
                ActivityManager.get().start(getActivity(), intent);
            }

            @Override
            public void onCallMemberOffline(UserInfo userInfo, JMRtcClient.DisconnectReason disconnectReason) {
                super.onCallMemberOffline(userInfo, disconnectReason);
                Intent intent = new Intent(getActivity(), SingleVideoActivity.class);
                intent.putExtra("model", "onCallMemberOffline");
                ActivityManager.get().start(getActivity(), intent);
            }

            @Override
            public void onCallDisconnected(JMRtcClient.DisconnectReason disconnectReason) {
                super.onCallDisconnected(disconnectReason);
                Intent intent = new Intent(getActivity(), SingleVideoActivity.class);
                intent.putExtra("model", "onCallDisconnected");
                ActivityManager.get().start(getActivity(), intent);
            }

            @Override
            public void onCallConnected(JMRtcSession jmRtcSession, SurfaceView surfaceView) {
                super.onCallConnected(jmRtcSession, surfaceView);
                if (surfaceView != null) {
                    // The own camera view becomes a 96 by 120 dp box pinned top right with 16 dp
                    // margins and is kept in BaseApp.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(BaseApp.get().dip2Px(96), BaseApp.get().dip2Px(120));
                    params.setMargins(BaseApp.get().dip2Px(16), BaseApp.get().dip2Px(16), BaseApp.get().dip2Px(16), BaseApp.get().dip2Px(16));
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    surfaceView.setLayoutParams(params);
                    BaseApp.get().setMineSurfaceView(surfaceView);
                }
                Intent intent = new Intent(getActivity(), SingleVideoActivity.class);
                intent.putExtra("model", "onCallConnected");
                ActivityManager.get().start(getActivity(), intent);
            }

            @Override
            public void onCallMemberJoin(UserInfo userInfo, SurfaceView surfaceView) {
                super.onCallMemberJoin(userInfo, surfaceView);
                if (surfaceView != null) {
                    // The other member's view is set to fill its parent and kept in BaseApp.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    surfaceView.setLayoutParams(params);
                    BaseApp.get().setFriendSurfaceView(surfaceView);
                }
                Intent intent = new Intent(getActivity(), SingleVideoActivity.class);
                intent.putExtra("model", "onCallMemberJoin");
                ActivityManager.get().start(getActivity(), intent);
            }
        });
    }

}
