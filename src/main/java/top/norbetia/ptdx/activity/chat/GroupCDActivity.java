/*
 * Shows a group's QR card and lets the user save it as an image. initData reads the group ID from
 * the intent and fetches the group info asynchronously to fill in the name and avatar. It also
 * draws a QR code from an encrypted string holding the member's mobile and the group ID, with the
 * launcher icon as its logo. The save button rebuilds the same code from the fetched info and
 * writes it under FileHelp.getPtdxPath(), so it does nothing until the fetch has stored groupInfo.
 */
package top.norbetia.ptdx.activity.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.GetAvatarBitmapCallback;
import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.api.model.GroupInfo;

import com.google.zxing.client.android.utils.ZXingUtils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseActivity;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.event.MessageEvent;
import top.norbetia.ptdx.help.AesHelp;
import top.norbetia.ptdx.help.DialogHelp;
import top.norbetia.ptdx.help.FileHelp;
import top.norbetia.ptdx.help.ImageHelp;
import top.norbetia.ptdx.help.ToastHelp;

public class GroupCDActivity extends BaseActivity {

    /**
     * Set only by the getGroupInfo callback; it stays null until a successful reply arrives.
     */
    private GroupInfo groupInfo;
    private Toolbar mainToolbar;
    private AppCompatImageView toolbarImageView;
    private AppCompatImageView avatarImageView;
    private AppCompatTextView nicknameTextView;
    private RelativeLayout qrCodeRelativeLayout;
    private AppCompatImageView qrCodeImageView;

    @Override
    public void initView() {
        setContentView(R.layout.activity_chat_group_cd);
        mainToolbar = findViewById(R.id.mainToolbar);
        toolbarImageView = findViewById(R.id.toolbarImageView);
        avatarImageView = findViewById(R.id.avatarImageView);
        nicknameTextView = findViewById(R.id.nicknameTextView);
        qrCodeRelativeLayout = findViewById(R.id.qrCodeRelativeLayout);
        qrCodeImageView = findViewById(R.id.qrCodeImageView);
    }

    @Override
    public void initData() {
        long id = getIntent().getLongExtra("id", 0);
        // 0 is the default for a missing extra, so an absent ID closes the screen before any
        // fetch.
        if (id == 0) {
            ToastHelp.get().showDataError();
            ActivityManager.get().finish(getActivity());
            return;
        }
        setToolbar(mainToolbar, "群二维码");
        observeKeyborad(findViewById(R.id.mainLinearLayout));
        toolbarImageView.setImageResource(R.drawable.ic_action_save);
        // Sets the QR area's height from the width: when dip2Px(64) gives 192 and the width is
        // 1080, the height becomes 888.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) qrCodeRelativeLayout.getLayoutParams();
        lp.height = BaseApp.get().getWidth() - BaseApp.get().dip2Px(64);
        qrCodeRelativeLayout.setLayoutParams(lp);
        JMessageClient.getGroupInfo(id, new GetGroupInfoCallback() {
            @Override
            public void gotResult(int status, String desc, GroupInfo groupInfo) {
                // On failure the info is null: the reason is shown and the field stays unset.
                if (status != 0) {
                    ToastHelp.get().show(desc);
                    return;
                }
                GroupCDActivity.this.groupInfo = groupInfo;
                nicknameTextView.setText(groupInfo.getGroupName());
                // The avatar comes from a second asynchronous call, and its status is not checked
                // before display.
                groupInfo.getAvatarBitmap(new GetAvatarBitmapCallback() {
                    @Override
                    public void gotResult(int i, String s, Bitmap bitmap) {
                        ImageHelp.get().displayCircle(bitmap, avatarImageView);
                    }
                });
            }
        });
        try {
            // The payload has the form "ptdx|card|mobile:<mobile>|group:<id>"; for group 1001 it
            // ends in "|group:1001". It is encrypted before being drawn into the code.
            String content = "ptdx|card|mobile:" + BaseApp.get().getMemberBean().getMemberMobile()
                    + "|group:" + id;
            content = AesHelp.get().encrypt(content, true);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            Bitmap qrCodeBitmap = ZXingUtils.createQRCodeWithLogo(content, bitmap);
            qrCodeImageView.setImageBitmap(qrCodeBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initEven() {
        toolbarImageView.setOnClickListener(v -> {
            // The file is named after the group, which is known once its info has come.
            if (groupInfo == null) {
                return;
            }
            String content = "ptdx|card|mobile:" + BaseApp.get().getMemberBean().getMemberMobile()
                    + "|group:" + groupInfo.getGroupID();
            content = AesHelp.get().encrypt(content, true);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            Bitmap qrCodeBitmap = ZXingUtils.createQRCodeWithLogo(content, bitmap);
            // The file name is "ptdx" followed by the group name.
            FileHelp.get().createImage(FileHelp.get().getPtdxPath(), "ptdx" + groupInfo.getGroupName(), qrCodeBitmap);
            ToastHelp.get().show("二维码已保存到目录：Ptdx");
        });
    }

    /**
     * Handles the same events in the same way as FriendSMActivity: type "1" logs out from either
     * dialog button, and type "4" adds one member to a group.
     */
    @Subscribe
    public void onMessageEvent(MessageEvent bean) {
        if (bean.getType().equals("1")) {
            DialogHelp.get().query(
                    getActivity(), "系统提示", bean.getBean().getLogContent(), (dialog, which) -> logout(), (dialog, which) -> logout());
        } else if (bean.getType().equals("4") && bean.getBean() != null) {
            String content = bean.getBean().getLogContent();
            long groupId = Long.parseLong(content.substring(0, content.indexOf("|")));
            String mobile = content.substring(content.indexOf("|") + 1);
            List<String> usernameArrayList = new ArrayList<>();
            usernameArrayList.add(mobile);
            JMessageClient.addGroupMembers(groupId, usernameArrayList, null);
        }
    }

}
