/*
 * Shows the logged-in member's profile header and a set of entry rows that open other screens.
 * setData fills the nickname, a username line with a placeholder when it is empty, and the IM
 * avatar. It runs in initData and again on every onResume, so the header picks up changes made on
 * other screens. The nearby entry requires GPS and otherwise offers a dialog whose confirm action
 * calls BaseApp.openGPS. The pay-code entry launches an external app through a parsed intent URI.
 */
package top.norbetia.ptdx.activity.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.GetAvatarBitmapCallback;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.activity.mine.CardActivity;
import top.norbetia.ptdx.activity.mine.CenterActivity;
import top.norbetia.ptdx.activity.mine.ChangeActivity;
import top.norbetia.ptdx.activity.mine.FavoriteActivity;
import top.norbetia.ptdx.activity.mine.NearbyActivity;
import top.norbetia.ptdx.activity.mine.SettingActivity;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.BaseFragment;
import top.norbetia.ptdx.help.DialogHelp;
import top.norbetia.ptdx.help.ImageHelp;

@ContentView(R.layout.fragment_main_mine)
public class MineFragment extends BaseFragment {

    @ViewInject(R.id.headerRelativeLayout)
    private RelativeLayout headerRelativeLayout;
    @ViewInject(R.id.avatarImageView)
    private AppCompatImageView avatarImageView;
    @ViewInject(R.id.nicknameTextView)
    private AppCompatTextView nicknameTextView;
    @ViewInject(R.id.usernameTextView)
    private AppCompatTextView usernameTextView;
    @ViewInject(R.id.nearbyTextView)
    private AppCompatTextView nearbyTextView;
    @ViewInject(R.id.qrCodeImageView)
    private AppCompatImageView qrCodeImageView;
    @ViewInject(R.id.payCodeTextView)
    private AppCompatTextView payCodeTextView;
    @ViewInject(R.id.alipayTextView)
    private AppCompatTextView alipayTextView;
    @ViewInject(R.id.dynamicTextView)
    private AppCompatTextView dynamicTextView;
    @ViewInject(R.id.favoriteTextView)
    private AppCompatTextView favoriteTextView;
    @ViewInject(R.id.changeTextView)
    private AppCompatTextView changeTextView;
    @ViewInject(R.id.settingTextView)
    private AppCompatTextView settingTextView;

    @Override
    public void initData() {
        setData();
    }

    @Override
    public void initEven() {
        // Each entry only starts another screen through ActivityManager; no state is kept here.
        headerRelativeLayout.setOnClickListener(v -> ActivityManager.get().start(getActivity(), CenterActivity.class));
        // When GPS is off, confirm calls openGPS and cancel has a null action. Nothing reopens the
        // nearby screen afterwards, so the user taps it again once GPS is on.
        nearbyTextView.setOnClickListener(v -> {
            if (BaseApp.get().isOpenGPS()) {
                ActivityManager.get().start(getActivity(), NearbyActivity.class);
            } else {
                DialogHelp.get().query(
                        getActivity(),
                        "是否继续？",
                        "需要您打开GPS才能使用位置",
                        (dialog, which) -> BaseApp.get().openGPS(),
                        null
                );
            }
        });
        qrCodeImageView.setOnClickListener(v -> ActivityManager.get().start(getActivity(), CardActivity.class));
        payCodeTextView.setOnClickListener(v -> {
            try {
                // Intent.parseUri can throw URISyntaxException. That and any other exception in
                // this block are printed and otherwise ignored, so the tap then does nothing.
                Intent intent = Intent.parseUri("alipayqr://platformapi/startapp?saId=20000056", Intent.URI_INTENT_SCHEME);
                ActivityManager.get().start(getActivity(), intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Launches the other app by its package name through ActivityManager.startApp.
        alipayTextView.setOnClickListener(v -> ActivityManager.get().startApp(getActivity(), "com.eg.android.AlipayGphone"));
        // Opens the dynamic list for the current member, keyed by the member's mobile number.
        dynamicTextView.setOnClickListener(v -> ActivityManager.get().startDynamicList(getActivity(), BaseApp.get().getMemberBean().getMemberMobile()));
        favoriteTextView.setOnClickListener(v -> ActivityManager.get().start(getActivity(), FavoriteActivity.class));
        changeTextView.setOnClickListener(v -> ActivityManager.get().start(getActivity(), ChangeActivity.class));
        settingTextView.setOnClickListener(v -> ActivityManager.get().start(getActivity(), SettingActivity.class));
    }

    @Override
    public void onResume() {
        super.onResume();
        setData();
    }

    private void setData() {
        // Nothing is filled while no member bean exists, so the layout's default text and image
        // stay.
        if (BaseApp.get().getMemberBean() != null) {
            nicknameTextView.setText(BaseApp.get().getMemberBean().getMemberNickname());
            // setText resets the line before append, so repeated onResume calls don't pile up
            // text.
            usernameTextView.setText("碰头号：");
            if (!TextUtils.isEmpty(BaseApp.get().getMemberBean().getMemberUsername())) {
                usernameTextView.append(BaseApp.get().getMemberBean().getMemberUsername());
            } else {
                usernameTextView.append("未填写");
            }
            loadAvatar();
        }
    }

    private void loadAvatar() {
        // Skipped when the IM client has no current user. The fetch is asynchronous and draws a
        // circle-cropped bitmap only when the response code is 0.
        if (JMessageClient.getMyInfo() != null) {
            JMessageClient.getMyInfo().getAvatarBitmap(new GetAvatarBitmapCallback() {
                @Override
                public void gotResult(int responseCode, String responseMessage, Bitmap avatarBitmap) {
                    // A failed fetch keeps the picture shown; the next onResume asks again.
                    if (responseCode == 0) {
                        ImageHelp.get().displayCircle(avatarBitmap, avatarImageView);
                    }
                }
            });
        }
    }

}
