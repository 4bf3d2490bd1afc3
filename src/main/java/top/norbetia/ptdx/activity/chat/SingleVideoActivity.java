/*
 * Shows one call state per instance, chosen by the "model" extra: calling, incoming with an answer
 * button, connected with both video surfaces, peer offline, or ended. The static current field
 * links the instances one after another: each new one finishes the one before and takes its place.
 * Hanging up, by the button or by back, ends the call through the RTC client and closes the
 * screen. Answering only accepts the call and leaves the next event to bring the connected screen.
 */
package top.norbetia.ptdx.activity.chat;

import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import cn.jiguang.jmrtc.api.JMRtcClient;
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

/**
 * The call screen. BaseActivity starts it for every call event with the event name in "model";
 * each new one replaces the one before, so one call shows one screen.
 */
public class SingleVideoActivity extends BaseActivity {

    /**
     * The instance now shown, or null. It is shared by all instances and read in initData and
     * onDestroy.
     */
    private static SingleVideoActivity current;

    private RelativeLayout surfaceRelativeLayout;
    private AppCompatTextView stateTextView;
    private AppCompatTextView hangupTextView;
    private AppCompatTextView answerTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A slide would close the screen without ending the call.
        setSlideable(false);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_single_video);
        surfaceRelativeLayout = findViewById(R.id.surfaceRelativeLayout);
        stateTextView = findViewById(R.id.stateTextView);
        hangupTextView = findViewById(R.id.hangupTextView);
        answerTextView = findViewById(R.id.answerTextView);
    }

    @Override
    public void initData() {
        // The previous screen is finished before this one records itself, so at most one call
        // screen stays open.
        if (current != null && current != this) {
            ActivityManager.get().finish(current);
        }
        current = this;
        String model = getIntent().getStringExtra("model");
        if (model == null) {
            model = "";
        }
        // A model that matches no case leaves the screen with its layout defaults, where only
        // hang-up works.
        switch (model) {
            case "onCallOutgoing":
                stateTextView.setText("正在呼叫...");
                break;
            case "onCallInviteReceived":
                stateTextView.setText("来电...");
                answerTextView.setVisibility(View.VISIBLE);
                break;
            case "onCallConnected":
            case "onCallMemberJoin":
                stateTextView.setText("通话中");
                // The friend's video fills the screen and the own preview sits on top of it.
                addSurface(BaseApp.get().getFriendSurfaceView(), false);
                addSurface(BaseApp.get().getMineSurfaceView(), true);
                break;
            case "onCallMemberOffline":
                stateTextView.setText("对方已离线");
                break;
            case "onCallDisconnected":
                stateTextView.setText("通话已结束");
                // The surfaces belong to the finished call.
                BaseApp.get().setMineSurfaceView(null);
                BaseApp.get().setFriendSurfaceView(null);
                ActivityManager.get().finish(getActivity());
                break;
        }
    }

    @Override
    public void initEven() {
        hangupTextView.setOnClickListener(v -> hangup());
        // The call connects and its events bring the "通话中" screen.
        answerTextView.setOnClickListener(v -> JMRtcClient.getInstance().accept(null));
    }

    @Override
    public void onReturn() {
        hangup();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A replacing screen sets current before this one's onDestroy runs. This check keeps that
        // newer reference from being cleared.
        if (current == this) {
            current = null;
        }
    }

    private void hangup() {
        JMRtcClient.getInstance().hangup(null);
        ActivityManager.get().finish(getActivity());
    }

    /**
     * A surface still shown by the screen this one replaced is moved over.
     */
    private void addSurface(SurfaceView surfaceView, boolean onTop) {
        if (surfaceView == null) {
            return;
        }
        // A view can have only one parent, so it is detached from the old screen's layout first;
        // otherwise addView would throw.
        if (surfaceView.getParent() != null) {
            ((ViewGroup) surfaceView.getParent()).removeView(surfaceView);
        }
        // true lets the own preview draw above the friend's surface, which is added first with
        // false.
        surfaceView.setZOrderMediaOverlay(onTop);
        surfaceRelativeLayout.addView(surfaceView);
    }

    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        // Type "1" shows a dialog whose two buttons both log out, so no choice keeps the member
        // signed in.
        if (event.getType().equals("1")) {
            DialogHelp.get().query(getActivity(), "系统提示", event.getBean().getLogContent(), (dialog, which) -> logout(),
                    (dialog, which) -> logout());
        } else if (event.getType().equals("4") && event.getBean() != null) {
            String content = event.getBean().getLogContent();
            // The log content is a group id and a username split at the first "|". For example,
            // "12|alice" adds alice to group 12.
            long groupId = Long.parseLong(content.substring(0, content.indexOf("|")));
            String username = content.substring(content.indexOf("|") + 1);
            List<String> list = new ArrayList<>();
            list.add(username);
            JMessageClient.addGroupMembers(groupId, list, null);
        }
    }

}
