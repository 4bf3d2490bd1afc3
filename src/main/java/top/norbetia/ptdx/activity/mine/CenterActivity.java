/*
 * Shows the signed-in member's profile and lets the member edit the avatar, nickname, username and
 * gender, open CardActivity, or log out. Each label is read from the app-wide member bean held by
 * BaseApp. An edit is written back to that bean only after its server request succeeds. An avatar
 * change takes two results: the picker returns under BaseConstant.CODE_ALBUM, which starts a UCrop
 * crop, and the crop returns under UCrop.REQUEST_CROP, which hands the cropped file to
 * updateAvatar for upload through JMessageClient. Otto events of types "1" and "4" are handled the
 * same way as in ChangeActivity.
 */
package top.norbetia.ptdx.activity.mine;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.GetAvatarBitmapCallback;
import cn.jpush.im.api.BasicCallback;

import com.dmcbig.mediapicker.entity.Media;
import com.squareup.otto.Subscribe;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import top.norbetia.miuidialog.MiuiInputDialog;
import top.norbetia.miuidialog.MiuiListDialog;
import top.norbetia.ptdx.R;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseActivity;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.BaseConstant;
import top.norbetia.ptdx.base.HttpListener;
import top.norbetia.ptdx.event.MessageEvent;
import top.norbetia.ptdx.help.DialogHelp;
import top.norbetia.ptdx.help.FileHelp;
import top.norbetia.ptdx.help.ImageHelp;
import top.norbetia.ptdx.help.ToastHelp;
import top.norbetia.ptdx.model.MemberModel;
import top.norbetia.ptdx.util.TimeUtil;

public class CenterActivity extends BaseActivity {

    /**
     * View fields are assigned in initView, and initData and initEven read them, so initView has
     * to have run before either.
     */
    private AppCompatImageView avatarImageView;
    private AppCompatTextView genderTextView;
    private AppCompatTextView logoutTextView;
    private AppCompatTextView nicknameTextView;
    private AppCompatTextView usernameTextView;
    private LinearLayoutCompat avatarLinearLayout;
    private LinearLayoutCompat genderLinearLayout;
    private LinearLayoutCompat nicknameLinearLayout;
    private LinearLayoutCompat qrcodeLinearLayout;
    private LinearLayoutCompat usernameLinearLayout;
    private Toolbar mainToolbar;

    @Override
    public void initView() {

        setContentView(R.layout.activity_mine_center);

        mainToolbar = findViewById(R.id.mainToolbar);
        avatarLinearLayout = findViewById(R.id.avatarLinearLayout);
        avatarImageView = findViewById(R.id.avatarImageView);
        nicknameLinearLayout = findViewById(R.id.nicknameLinearLayout);
        nicknameTextView = findViewById(R.id.nicknameTextView);
        usernameLinearLayout = findViewById(R.id.usernameLinearLayout);
        usernameTextView = findViewById(R.id.usernameTextView);
        genderLinearLayout = findViewById(R.id.genderLinearLayout);
        genderTextView = findViewById(R.id.genderTextView);
        qrcodeLinearLayout = findViewById(R.id.qrcodeLinearLayout);
        logoutTextView = findViewById(R.id.logoutTextView);

    }

    @Override
    public void initData() {

        setToolbar(mainToolbar, "个人信息");

        observeKeyborad(findViewById(R.id.mainLinearLayout));

        // The bitmap comes from the IM SDK's record of the current user and is drawn as a circle;
        // the status code and message arguments are not read.
        JMessageClient.getMyInfo().getAvatarBitmap(new GetAvatarBitmapCallback() {
            @Override
            public void gotResult(int i, String s, Bitmap bitmap) {
                ImageHelp.get().displayCircle(bitmap, avatarImageView);
            }
        });

        nicknameTextView.setText(BaseApp.get().getMemberBean().getMemberNickname());

        // An empty username shows the "未填写" placeholder, and the same empty check decides whether
        // the username row opens its dialog.
        if (!TextUtils.isEmpty(BaseApp.get().getMemberBean().getMemberUsername())) {
            usernameTextView.setText(BaseApp.get().getMemberBean().getMemberUsername());
        } else {
            usernameTextView.setText("未填写");
        }

        // The label uses getGenderName rather than the code, and updateGender keeps the name in
        // step with the "1"/"2" code.
        genderTextView.setText(BaseApp.get().getMemberBean().getGenderName());

    }

    @Override
    public void initEven() {

        // The request code must match the check in onActivityResult. The 1 passed here is the
        // picker's argument, and only the first returned item is used.
        avatarLinearLayout.setOnClickListener(v -> ActivityManager.get().startImagePicker(getActivity(), 1, BaseConstant.CODE_ALBUM));

        // The dialog is prefilled with the current nickname; confirming an empty value only shows
        // a toast and sends no request.
        nicknameLinearLayout.setOnClickListener(v -> new MiuiInputDialog.Builder(getActivity())
                .setTitle("昵称")
                .setContent(BaseApp.get().getMemberBean().getMemberNickname())
                .setPositiveButton("确认", s -> {
                    if (TextUtils.isEmpty(s)) {
                        ToastHelp.get().show("请输入昵称");
                        return;
                    }
                    updateNickname(s);
                })
                .setNegativeButton("取消", s -> {
                })
                .show());

        // The dialog opens only while no username is set, so once updateUsername succeeds the row
        // no longer responds to taps.
        usernameLinearLayout.setOnClickListener(v -> {
            if (TextUtils.isEmpty(BaseApp.get().getMemberBean().getMemberUsername())) {
                new MiuiInputDialog.Builder(getActivity())
                        .setTitle("碰头号")
                        .setContent(BaseApp.get().getMemberBean().getMemberUsername())
                        .setPositiveButton("确认", s -> {
                            if (TextUtils.isEmpty(s)) {
                                ToastHelp.get().show("请输入碰头号");
                                return;
                            }
                            updateUsername(s);
                        })
                        .setNegativeButton("取消", s -> {
                        })
                        .show();
            }
        });

        genderLinearLayout.setOnClickListener(v -> {
            ArrayList<String> data = new ArrayList<>();
            data.add("男");
            data.add("女");
            // Row 0 (男) maps to code "1" and row 1 (女) to "2". The preselected row is 0 only for
            // code "1"; any other code, such as "2", preselects 1.
            new MiuiListDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle("请选择")
                    .setList(data)
                    .setSelector(!BaseApp.get().getMemberBean().getMemberGender().equals("1") ? 1 : 0)
                    .setListListener((index, position) -> {
                        // Only onSuccess changes the bean and the gender label, so a failed
                        // request leaves both showing the old value.
                        updateGender(index == 0 ? "1" : "2");
                    })
                    .setPositiveButton("取消", (index, position) -> {
                    })
                    .show();
        });

        qrcodeLinearLayout.setOnClickListener(v -> ActivityManager.get().start(getActivity(), CardActivity.class));

        // The button is disabled and relabeled before logout() runs, so it cannot be pressed
        // again; nothing in this class re-enables it.
        logoutTextView.setOnClickListener(v -> {
            logoutTextView.setEnabled(false);
            logoutTextView.setText("处理中");
            logout();
        });

    }

    @Override
    public void onResume() {

        super.onResume();

        // The avatar is fetched again whenever the screen returns to the foreground, including
        // after the picker and crop screens close.
        JMessageClient.getMyInfo().getAvatarBitmap(new GetAvatarBitmapCallback() {
            @Override
            public void gotResult(int i, String s, Bitmap bitmap) {
                ImageHelp.get().displayCircle(bitmap, avatarImageView);
            }
        });


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or data-less result from either the picker or the crop screen is ignored.
        if (resultCode != RESULT_OK || data == null)
            return;

        if (requestCode == BaseConstant.CODE_ALBUM) {

            // requireNonNull throws if the "select_result" list is missing, and get(0) expects at
            // least one picked item.
            ArrayList<Media> list = data.getParcelableArrayListExtra("select_result");
            Uri uri = Uri.fromFile(new File(Objects.requireNonNull(list).get(0).path));

            // The crop goes to a new file in the cache, so the picked file is kept. The result is
            // 1:1 and at most 400x400.
            UCrop.of(uri, Uri.fromFile(new File(FileHelp.get().getCachePath(), "crop" + TimeUtil.getStampAll() + ".jpg")))
                    .withAspectRatio(1F, 1F)
                    .withMaxResultSize(400, 400)
                    .start(this);

        } else if (requestCode == UCrop.REQUEST_CROP) {
            // UCrop.getOutput returns the destination Uri set when the crop was started, so the
            // path passed on is the cropped cache file.
            updateAvatar(Objects.requireNonNull(UCrop.getOutput(data)).getPath());
        }

    }

    /**
     * A reduced copy, named by the current timestamp, is uploaded. The label shows the cropped
     * file at path once the upload succeeds; a failure is shown as a toast.
     */
    private void updateAvatar(final String path) {

        ToastHelp.get().showHandler();

        JMessageClient.updateUserAvatar(FileHelp.get().createImage((TimeUtil.getStamp() + ""), ImageHelp.get().getSmall(path)), new BasicCallback() {
            @Override
            public void gotResult(int i, String s) {
                // Status 0 is the IM SDK's success code; any other code comes with its message in
                // s.
                if (i == 0) {
                    ImageHelp.get().displayCircle(path, avatarImageView);
                } else {
                    ToastHelp.get().show(s);
                }
            }
        });

    }

    /**
     * Expects "1" or "2". On success the code and its name ("1" gives 男, any other value gives 女)
     * are stored in the shared bean before the label is refreshed, so later reads of the bean
     * agree with the screen.
     */
    private void updateGender(String gender) {
        MemberModel.get().updateGender(gender, new HttpListener() {
            @Override
            public void onSuccess(String result) {
                BaseApp.get().getMemberBean().setMemberGender(gender);
                BaseApp.get().getMemberBean().setGenderName(gender.equals("1") ? "男" : "女");
                genderTextView.setText(BaseApp.get().getMemberBean().getGenderName());
            }

            @Override
            public void onFailure(String message) {
                ToastHelp.get().show(message);
            }
        });
    }

    /**
     * The bean and the label change only after the server accepts the new nickname; on failure the
     * server message is shown as a toast and the old nickname stays.
     */
    private void updateNickname(final String nickname) {
        MemberModel.get().updateNickname(nickname, new HttpListener() {
            @Override
            public void onSuccess(String result) {
                BaseApp.get().getMemberBean().setMemberNickname(nickname);
                nicknameTextView.setText(nickname);
            }

            @Override
            public void onFailure(String message) {
                ToastHelp.get().show(message);
            }
        });
    }

    /**
     * As with the nickname, the bean changes only on success, and a non-empty username then stops
     * the username row from opening its dialog.
     */
    private void updateUsername(final String username) {
        MemberModel.get().updateUsername(username, new HttpListener() {
            @Override
            public void onSuccess(String result) {
                BaseApp.get().getMemberBean().setMemberUsername(username);
                usernameTextView.setText(username);
            }

            @Override
            public void onFailure(String message) {
                ToastHelp.get().show(message);
            }
        });
    }

    /**
     * Otto delivers events here. Type "1" shows a system dialog with the event's log content, and
     * either button logs out. Type "4" adds one user to an IM group.
     */
    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        if (event.getType().equals("1")) {
            DialogHelp.get().query(getActivity(), "系统提示", event.getBean().getLogContent(), (dialog, which) -> logout(), (dialog, which) -> logout());
        } else if (event.getType().equals("4")) {
            if (event.getBean() == null) {
                return;
            }
            // The content has the form "groupId|username": "1001|alice" gives group 1001 and user
            // "alice". Without a '|', indexOf returns -1 and substring(0, -1) throws; a
            // non-numeric id makes parseLong throw NumberFormatException.
            String message = event.getBean().getLogContent();
            long groupId = Long.parseLong(message.substring(0, message.indexOf("|")));
            String username = message.substring(message.indexOf("|") + 1);
            List<String> list = new ArrayList<>();
            list.add(username);
            // The callback is null, so the result of the add is not observed.
            JMessageClient.addGroupMembers(groupId, list, null);
        }
    }

}
