/*
 * Shows the member's QR business card and lets the user save or send it. initData fills in the
 * name, gender icon, username and the avatar fetched from JMessage. It then builds a QR code from
 * an AES-encrypted card string, with the launcher icon as its logo. The toolbar button writes the
 * same QR image to the Ptdx folder. The send button opens FriendSMActivity with an unencrypted
 * card text.
 */
package top.norbetia.ptdx.activity.mine;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.GetAvatarBitmapCallback;
import cn.jpush.im.android.api.enums.ContentType;

import com.google.zxing.client.android.utils.ZXingUtils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.activity.chat.FriendSMActivity;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseActivity;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.event.MessageEvent;
import top.norbetia.ptdx.help.AesHelp;
import top.norbetia.ptdx.help.DialogHelp;
import top.norbetia.ptdx.help.FileHelp;
import top.norbetia.ptdx.help.ImageHelp;
import top.norbetia.ptdx.help.ToastHelp;

public class CardActivity extends BaseActivity {

    private RelativeLayout qrCodeRelativeLayout;
    private AppCompatImageView qrCodeImageView;
    private AppCompatImageView sendImageView;
    private AppCompatTextView nicknameTextView;
    private AppCompatTextView usernameTextView;
    private AppCompatImageView avatarImageView;
    private AppCompatImageView genderImageView;
    private Toolbar mainToolbar;
    private AppCompatImageView toolbarImageView;

    @Override
    public void initView() {
        setContentView(R.layout.activity_mine_card);
        mainToolbar = findViewById(R.id.mainToolbar);
        toolbarImageView = findViewById(R.id.toolbarImageView);
        avatarImageView = findViewById(R.id.avatarImageView);
        nicknameTextView = findViewById(R.id.nicknameTextView);
        genderImageView = findViewById(R.id.genderImageView);
        sendImageView = findViewById(R.id.sendImageView);
        usernameTextView = findViewById(R.id.usernameTextView);
        qrCodeRelativeLayout = findViewById(R.id.qrCodeRelativeLayout);
        qrCodeImageView = findViewById(R.id.qrCodeImageView);
    }

    @Override
    public void initData() {
        setToolbar(mainToolbar, "二维码名片");
        observeKeyborad(findViewById(R.id.mainLinearLayout));
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) qrCodeRelativeLayout.getLayoutParams();
        // The QR area's height is getWidth() minus dip2Px(64). With a width of 1080 and dip2Px(64)
        // returning 192, the height is 888.
        layoutParams.height = BaseApp.get().getWidth() - BaseApp.get().dip2Px(64);
        qrCodeRelativeLayout.setLayoutParams(layoutParams);
        toolbarImageView.setImageResource(R.drawable.ic_action_save);
        // Gender "1" selects the male icon; any other value, including empty, selects the female
        // one.
        if (BaseApp.get().getMemberBean().getMemberGender().equals("1")) {
            genderImageView.setImageResource(R.mipmap.ic_gender_man);
        } else {
            genderImageView.setImageResource(R.mipmap.ic_gender_woman);
        }
        // The avatar arrives asynchronously, and the bitmap is passed to displayCircle whatever
        // the status code.
        JMessageClient.getMyInfo().getAvatarBitmap(new GetAvatarBitmapCallback() {
            @Override
            public void gotResult(int i, String s, Bitmap bitmap) {
                ImageHelp.get().displayCircle(bitmap, avatarImageView);
            }
        });
        nicknameTextView.setText(BaseApp.get().getMemberBean().getMemberNickname());
        // The label starts as a fixed prefix and the username is appended. When the username is
        // empty, the whole label is replaced by a placeholder, so the prefix disappears.
        usernameTextView.setText("碰头号：");
        if (!TextUtils.isEmpty(BaseApp.get().getMemberBean().getMemberUsername())) {
            usernameTextView.append(BaseApp.get().getMemberBean().getMemberUsername());
        } else {
            usernameTextView.setText("未填写");
        }
        try {
            // The payload is "ptdx|card|mobile:" followed by the mobile, for example
            // "ptdx|card|mobile:123". It is encrypted with AesHelp before being encoded, so a
            // scanner must decrypt it. Any exception here leaves the QR view empty and is only
            // printed.
            String encodeText = "ptdx|card|mobile:" + BaseApp.get().getMemberBean().getMemberMobile();
            String s = AesHelp.get().encrypt(encodeText, true);
            Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            qrCodeImageView.setImageBitmap(ZXingUtils.createQRCodeWithLogo(s, logoBitmap));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initEven() {
        toolbarImageView.setOnClickListener(view -> {
            // Rebuilds the same encrypted payload as initData. It saves the image under
            // getPtdxPath with the name "ptdx" plus the mobile, so repeated saves for one member
            // reuse the same name.
            String encodeText = "ptdx|card|mobile:" + BaseApp.get().getMemberBean().getMemberMobile();
            String s = AesHelp.get().encrypt(encodeText, true);
            Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            FileHelp.get().createImage(FileHelp.get().getPtdxPath(), "ptdx" + BaseApp.get().getMemberBean().getMemberMobile(), ZXingUtils.createQRCodeWithLogo(s, logoBitmap));
            ToastHelp.get().show("二维码已保存到目录：Ptdx");
        });
        sendImageView.setOnClickListener(view -> {
            // The shared message is "card|mobile:" plus the mobile, without the ptdx prefix and
            // unencrypted. It is passed to FriendSMActivity together with a text content type.
            String content = "card|mobile:" + BaseApp.get().getMemberBean().getMemberMobile();
            Intent intent = new Intent(getActivity(), FriendSMActivity.class);
            intent.putExtra("type", ContentType.text);
            intent.putExtra("content", content);
            ActivityManager.get().start(getActivity(), intent);
        });
    }

    /**
     * Type "1" shows a dialog that logs out from either button. Type "4" parses "groupId|member"
     * log content and adds that member to the group.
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
