/*
 * Drives the account features end to end. Each test builds real screens under Robolectric, types
 * and clicks as a user would, and waits on the in-process server's replies with the until, next
 * and awaitNext helpers inherited from AppTest. The tests check what the user sees (dialogs,
 * toasts, started intents) and what the app keeps afterwards: the member in BaseApp, the token,
 * mobiles and passwords in SharedHelp, and the IM user. Private helpers sign in and follow
 * start-up, find the mine tab, click rows of the account list, and carry a picture through the
 * picker and crop screens by handing each result back by hand. Tests that change server config
 * reset it in a finally block.
 */
package top.norbetia.ptdx;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.yalantis.ucrop.UCrop;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.GetAvatarBitmapCallback;
import stub.server.AppServer;
import top.norbetia.ptdx.activity.base.FindPassActivity;
import top.norbetia.ptdx.activity.base.LoadActivity;
import top.norbetia.ptdx.activity.base.LoginActivity;
import top.norbetia.ptdx.activity.base.RegisterActivity;
import top.norbetia.ptdx.activity.main.MainActivity;
import top.norbetia.ptdx.activity.main.MineFragment;
import top.norbetia.ptdx.activity.mine.AccountActivity;
import top.norbetia.ptdx.activity.mine.AddActivity;
import top.norbetia.ptdx.activity.mine.CenterActivity;
import top.norbetia.ptdx.activity.mine.ChangeActivity;
import top.norbetia.ptdx.activity.mine.PasswordActivity;
import top.norbetia.ptdx.activity.mine.SettingActivity;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.BaseConstant;
import top.norbetia.ptdx.help.FileHelp;
import top.norbetia.ptdx.help.HttpHelp;
import top.norbetia.ptdx.help.SharedHelp;
import top.norbetia.ptdx.model.BaseModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Account jobs through their screens: start-up checks, login, register, find password, logout and the
 * forced re-login push, add and switch account, change password, profile.
 */
public class AccountTest extends AppTest {

    /**
     * The password every test member is registered with. It has seven characters, so it passes the
     * local length check that rejects "12345".
     */
    private static final String PASSWORD = "secret1";

    @Test
    public void startUpUpgradeDownloadsAndInstalls() throws IOException {
        // This config value makes start-up ask for an upgrade. It is set back to null in finally,
        // so later tests start without the question.
        AppServer.setConfig("android_version_control", "0.9.0:1,1.0.0:0");
        try {
            // The built LoadActivity is kept because the installer intent is read from its own
            // started-activity queue.
            Activity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
            until("the upgrade question", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("当前版本已弃用，是否升级？", shadowOf(dialog).getMessage().toString());
            // The positive button accepts the upgrade, which starts the download and then the
            // installer.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Intent[] install = new Intent[1];
            // The one-element array lets the lambda keep the intent it polled, because
            // getNextStartedActivity removes it from the queue.
            until("the installer", () -> (install[0] = shadowOf(load).getNextStartedActivity()) != null);
            assertEquals("android.intent.action.INSTALL_PACKAGE", install[0].getAction());
            assertEquals("application/vnd.android.package-archive", install[0].getType());
            assertEquals("top.norbetia.ptdx.fileprovider", install[0].getData().getAuthority());
            // The installer can read the package through the content URI only when the
            // read-permission flag is set.
            assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            // The downloaded file is found in the download directory by the URI's last path
            // segment, so the provider URI must end in the file's name.
            File apk = new File(FileHelp.get().getDownPath(), install[0].getData().getLastPathSegment());
            assertEquals("ptdx stand-in apk", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
        } finally {
            AppServer.setConfig("android_version_control", null);
        }
    }

    @Test
    public void startUpUpgradeWhoseDownloadFailsIsAskedAgain() {
        AppServer.setConfig("android_version_control", "0.9.0:1,1.0.0:0");
        // Pointing the download at a file the server does not have makes it fail. The same
        // question must then come back rather than start-up going on.
        AppServer.setConfig("android_apk_url", "http://127.0.0.1:18765/files/missing.apk");
        try {
            Robolectric.buildActivity(LoadActivity.class).setup();
            until("the upgrade question", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
            first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Compares against the first dialog object, so only a newly shown dialog ends the
            // wait.
            until("the question again", () -> ShadowAlertDialog.getLatestAlertDialog() != first);
            assertEquals("当前版本已弃用，是否升级？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            AppServer.setConfig("android_version_control", null);
            AppServer.setConfig("android_apk_url", null);
        }
    }

    @Test
    public void startUpUpdateDeclinedThenDeadTokenGoesToLogin() {
        AppServer.setConfig("android_app_version", "1.0.1");
        try {
            // A token the server does not know is put both in HttpHelp and in the preferences, so
            // start-up tries it and the server refuses it.
            HttpHelp.get().setToken("dead");
            SharedHelp.get().putString("shared_token", "dead");
            Robolectric.buildActivity(LoadActivity.class).setup();
            until("the update offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("发现新版本，是否更新？", shadowOf(dialog).getMessage().toString());
            // Declining the update lets start-up go on to check the token.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertTrue(awaitNext() instanceof LoginActivity);
            // The refusal is told to the user as a toast while the login screen opens.
            assertEquals("登录信息已失效，请重新登录", toast());
            // A refused token is overwritten with an empty string rather than removed.
            assertEquals("", SharedHelp.get().getString("shared_token"));
        } finally {
            AppServer.setConfig("android_app_version", null);
        }
    }

    @Test
    public void startUpAsksForPermissions() {
        // startServer granted every permission; denying the camera here makes it the only one
        // LoadActivity still requests.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        LoadActivity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(load).getLastRequestedPermission();
        assertEquals(Collections.singletonList(Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));
        // Drops the intents started so far, so the intent read next is the one the refusal starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Refused: the app's settings open.
        load.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // Read from the activity's own queue, where the refusal's settings intent lands.
        Intent settings = shadowOf(load).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent names this app's package.
        assertEquals("package:top.norbetia.ptdx", settings.getDataString());
        // Granted: start-up goes on (no token: the login screen).
        load.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(awaitNext() instanceof LoginActivity);
    }

    @Test
    public void loginStoresAccountAndOpensMain() {
        String mobile = newMobile();
        // signIn registers the member, logs in through the screen and returns the screen start-up
        // ends on.
        Activity main = signIn(mobile);
        assertTrue(main instanceof MainActivity);
        assertEquals(mobile, BaseApp.get().getMemberBean().getMemberMobile());
        assertEquals(mobile, SharedHelp.get().getString("shared_mobile"));
        assertEquals(PASSWORD, SharedHelp.get().getString("shared_password"));
        // Only that a token was stored is checked; its value comes from the server.
        assertFalse(SharedHelp.get().getString("shared_token").isEmpty());
        // Sign-in also logs in to IM, with the mobile as the user name.
        assertEquals(mobile, JMessageClient.getMyInfo().getUserName());
    }

    @Test
    public void loginRefusals() {
        String mobile = newMobile();
        register(mobile, PASSWORD);
        // The member exists, so only the wrong password reaches the server. The three refusals
        // before it are asserted without waiting, because the screen checks them locally before
        // any request.
        Activity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View button = screen.findViewById(R.id.loginTextView);
        button.performClick();
        assertEquals("账号不能为空", toast());
        type(screen, R.id.mobileEditText, mobile);
        button.performClick();
        assertEquals("密码不能为空", toast());
        type(screen, R.id.passwordEditText, "12345");
        button.performClick();
        assertEquals("请输入6位以上长度密码", toast());
        type(screen, R.id.passwordEditText, "wrong12");
        button.performClick();
        // The server's refusal arrives on another thread, so this one is awaited.
        until("the server's refusal", () -> "账号或密码错误".equals(toast()));
        // After the refusal the button is enabled again so the user can retry, and no screen was
        // started.
        assertTrue(button.isEnabled());
        assertNull(next());
    }

    @Test
    public void registerWithCaptchaThenLogin() {
        Activity screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        TextView get = screen.findViewById(R.id.getTextView);
        // Seven digits fail the local format check, told at once by a toast.
        type(screen, R.id.mobileEditText, "1381234");
        get.performClick();
        assertEquals("手机号码格式不正确", toast());
        String mobile = newMobile();
        type(screen, R.id.mobileEditText, mobile);
        get.performClick();
        // The countdown text appears only after the captcha request went through.
        until("the countdown", () -> get.getText().toString().endsWith(" S"));
        // The first shown value is 59, one below the sixty seconds the countdown lasts, and the
        // button stays disabled meanwhile.
        assertEquals("59 S", get.getText().toString());
        assertFalse(get.isEnabled());
        // AppServer.captcha returns the code the server issued for this mobile, the one a user
        // would read from a message.
        type(screen, R.id.captchaEditText, AppServer.captcha(mobile));
        type(screen, R.id.passwordEditText, PASSWORD);
        screen.findViewById(R.id.registerTextView).performClick();
        // The screen closes itself once the server accepts the registration.
        until("the screen to close", screen::isFinishing);
        // Sixty seconds of looper time run the countdown out even though the screen has finished;
        // afterwards the button reads 获取 again and can be clicked.
        pass(60000);
        assertEquals("获取", get.getText().toString());
        assertTrue(get.isEnabled());
        // login throws an AssertionError if the new member cannot sign in with the chosen
        // password.
        login(mobile, PASSWORD);
    }

    @Test
    public void findPasswordFromLogin() {
        String mobile = newMobile();
        register(mobile, PASSWORD);
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The find-password link on the login screen starts FindPassActivity, which next() builds
        // as the system would.
        login.findViewById(R.id.findPassTextView).performClick();
        Activity screen = next();
        assertTrue(screen instanceof FindPassActivity);
        type(screen, R.id.mobileEditText, mobile);
        screen.findViewById(R.id.getTextView).performClick();
        // The same button id is looked up again inside the lambda, and its countdown text shows
        // the captcha was sent.
        until("the countdown", () -> ((TextView) screen.findViewById(R.id.getTextView)).getText().toString().endsWith(" S"));
        type(screen, R.id.captchaEditText, AppServer.captcha(mobile));
        type(screen, R.id.passwordEditText, "secret2");
        screen.findViewById(R.id.findTextView).performClick();
        // The screen finishes once the server has set the new password.
        until("the screen to close", screen::isFinishing);
        // The old password must now be refused. Index 1 of call's reply is the error text.
        assertEquals("账号或密码错误", call(l -> BaseModel.get().memberLogin(mobile, PASSWORD, "", l))[1]);
        // The new password must log in.
        login(mobile, "secret2");
    }

    @Test
    public void logoutFromProfile() {
        Activity main = signIn(newMobile());
        // The header of the mine tab opens the profile screen.
        mine(main).findViewById(R.id.headerRelativeLayout).performClick();
        Activity center = next();
        assertTrue(center instanceof CenterActivity);
        center.findViewById(R.id.logoutTextView).performClick();
        // Logout must start LoadActivity and finish both the profile screen and the main screen
        // behind it.
        assertLoggedOut(center, main);
    }

    @Test
    public void forcedReloginPushLogsOut() {
        String mobile = newMobile();
        Activity main = signIn(mobile);
        // The same member signs in on another device: the server pushes type "1" to this one.
        call(l -> BaseModel.get().memberLogin(mobile, PASSWORD, "another-device", l));
        until("the re-login notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您的账号已在其他设备登录，请重新登录", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // pass(0) runs what the click posted before the logged-out state is checked.
        pass(0);
        // Here the main screen itself starts LoadActivity, so it is passed as both arguments.
        assertLoggedOut(main, main);
    }

    @Test
    public void addAndSwitchAccount() {
        String first = newMobile();
        String second = newMobile();
        // Only the second member is registered here; signIn registers the first.
        register(second, PASSWORD);
        Activity main = signIn(first);
        mine(main).findViewById(R.id.changeTextView).performClick();
        Activity change = next();
        assertTrue(change instanceof ChangeActivity);
        // With one saved account the list has two rows, that account and the add row. row(change,
        // -1) clicks the add row.
        assertEquals(2, row(change, -1));
        // The last row adds an account.
        Activity add = next();
        assertTrue(add instanceof AddActivity);
        // The find-password link on the add screen opens FindPassActivity; the test then goes on
        // typing into the add screen itself.
        add.findViewById(R.id.findPassTextView).performClick();
        assertTrue(next() instanceof FindPassActivity);
        type(add, R.id.mobileEditText, second);
        type(add, R.id.passwordEditText, PASSWORD);
        add.findViewById(R.id.loginTextView).performClick();
        // Logging in from the add screen passes through LoadActivity, which follow skips; the
        // class name is the failure message if another screen comes out.
        main = follow();
        assertTrue(main.getClass().getName(), main instanceof MainActivity);
        assertEquals(second, BaseApp.get().getMemberBean().getMemberMobile());
        // Saved mobiles are joined with ",," in the order they signed in: the first, then the
        // second.
        assertEquals(first + ",," + second, SharedHelp.get().getString("shared_mobile"));
        // Switch back to the first.
        mine(main).findViewById(R.id.changeTextView).performClick();
        change = next();
        // Now three rows, both accounts and the add row; position 0 is the first account.
        assertEquals(3, row(change, 0));
        main = follow();
        assertTrue(main instanceof MainActivity);
        assertEquals(first, BaseApp.get().getMemberBean().getMemberMobile());
        // Switching also changes the IM user back to the first member.
        assertEquals(first, JMessageClient.getMyInfo().getUserName());
        // A saved account the IM lookup doesn't find is listed all the same.
        SharedHelp.get().putString("shared_mobile", first + ",," + newMobile());
        SharedHelp.get().putString("shared_password", PASSWORD + ",," + PASSWORD);
        mine(main).findViewById(R.id.changeTextView).performClick();
        change = next();
        // layout makes the list bind its rows, and the short pass gives the IM lookups time to
        // reply.
        layout(change);
        pass(50);
        // Still three rows: the first account, the unknown one and the add row.
        assertEquals(3, ((RecyclerView) change.findViewById(R.id.mainRecyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void changePassword() {
        String mobile = newMobile();
        register(mobile, PASSWORD);
        login(mobile, PASSWORD);
        // Built directly. It relies on login having put the token into HttpHelp and the
        // preferences.
        Activity screen = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        View button = screen.findViewById(R.id.modifyTextView);
        type(screen, R.id.oldEditText, PASSWORD);
        type(screen, R.id.passwordEditText, PASSWORD);
        button.performClick();
        assertEquals("新密码不能与旧密码一致", toast());
        // Only the new password changes; the old field still holds PASSWORD, so now the length
        // check is the one that fails.
        type(screen, R.id.passwordEditText, "12345");
        button.performClick();
        assertEquals("新密码不能低于6位", toast());
        // Both fields pass the local checks, so only the server can refuse the wrong old password.
        type(screen, R.id.oldEditText, "wrong12");
        type(screen, R.id.passwordEditText, "secret2");
        button.performClick();
        until("the server's refusal", () -> "原密码错误".equals(toast()));
        // Retries with the right old password while the new field still holds secret2.
        type(screen, R.id.oldEditText, PASSWORD);
        button.performClick();
        until("the screen to close", screen::isFinishing);
        // The server must now refuse the old password.
        assertEquals("账号或密码错误", call(l -> BaseModel.get().memberLogin(mobile, PASSWORD, "", l))[1]);
        login(mobile, "secret2");
    }

    @Test
    public void profileEditsShowInMineAndAccount() throws IOException {
        String mobile = newMobile();
        Activity main = signIn(mobile);
        mine(main).findViewById(R.id.headerRelativeLayout).performClick();
        Activity center = next();
        // Avatar: media picker, then crop, then the IM avatar.
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/face" + mobile + ".png");
        picture.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Runs the whole chain: the avatar row, the picker, the crop screen, each result handed
        // back.
        pickAvatar(center);
        // The picked file keeps its width, so the crop did not overwrite it.
        assertEquals(600, BitmapFactory.decodeFile(picture.getPath()).getWidth());
        ImageView avatar = center.findViewById(R.id.avatarImageView);
        // The profile shows the new avatar once the upload has finished.
        until("the new avatar", () -> avatar.getDrawable() != null);
        Bitmap[] im = new Bitmap[1];
        // The IM avatar is read back through the SDK callback into a one-element array that until
        // polls.
        JMessageClient.getMyInfo().getAvatarBitmap(new GetAvatarBitmapCallback() {
            @Override
            public void gotResult(int code, String message, Bitmap b) {
                im[0] = b;
            }
        });
        until("the IM avatar", () -> im[0] != null);
        // The crop makes a square, so the uploaded avatar's width equals its height.
        assertEquals(im[0].getWidth(), im[0].getHeight());
        // Nickname, username (once), gender.
        center.findViewById(R.id.nicknameLinearLayout).performClick();
        // answer types into the input dialog the click opened and confirms it.
        answer("新昵称");
        until("the nickname", () -> "新昵称".equals(text(center, R.id.nicknameTextView)));
        center.findViewById(R.id.usernameLinearLayout).performClick();
        answer("pt" + mobile);
        until("the username", () -> ("pt" + mobile).equals(text(center, R.id.usernameTextView)));
        // Remembers the username dialog. The second click must open no new dialog, because the
        // username can be set only once.
        Dialog last = ShadowDialog.getLatestDialog();
        center.findViewById(R.id.usernameLinearLayout).performClick();
        assertSame(last, ShadowDialog.getLatestDialog());
        center.findViewById(R.id.genderLinearLayout).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        until("the gender", () -> "女".equals(text(center, R.id.genderTextView)));
        // The mine tab and Setting -> Account show them.
        View mine = mine(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals("新昵称", ((TextView) mine.findViewById(R.id.nicknameTextView)).getText().toString());
        // The mine tab puts the label 碰头号： before the username.
        assertEquals("碰头号：pt" + mobile, ((TextView) mine.findViewById(R.id.usernameTextView)).getText().toString());
        until("the avatar in the mine tab", () -> ((ImageView) mine.findViewById(R.id.avatarImageView)).getDrawable() != null);
        mine.findViewById(R.id.settingTextView).performClick();
        Activity setting = next();
        assertTrue(setting instanceof SettingActivity);
        // Setting leads to the account screen, which must show the username and the mobile.
        setting.findViewById(R.id.accountTextView).performClick();
        Activity account = next();
        assertTrue(account instanceof AccountActivity);
        assertEquals("pt" + mobile, text(account, R.id.usernameTextView));
        assertEquals(mobile, text(account, R.id.mobileTextView));
        // Failures change nothing: a gender the server didn't take, an avatar the IM service didn't.
        HttpHelp.get().init("http://127.0.0.1:1/mobile/", new HashMap<>(), false);
        // Clears earlier toasts, so only the failure's toast ends the wait.
        ShadowToast.reset();
        center.findViewById(R.id.genderLinearLayout).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        until("the failure", () -> toast() != null);
        // The stored gender is still 女, so the failed request left the member unchanged.
        assertEquals("女", BaseApp.get().getMemberBean().getGenderName());
        // With IM logged out, the picture still goes through picker and crop, but the upload is
        // refused.
        JMessageClient.logout();
        pickAvatar(center);
        // The toast shows the upload's error text as given.
        until("the upload's failure", () -> "not logged in".equals(toast()));
    }

    // ---- helpers ----

    /** Registers the member and logs in through the login screen, following start-up to the screen it lands on. */
    private static Activity signIn(String mobile) {
        register(mobile, PASSWORD);
        // The login screen is built directly, as if the user had opened it.
        Activity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(screen, R.id.mobileEditText, mobile);
        type(screen, R.id.passwordEditText, PASSWORD);
        screen.findViewById(R.id.loginTextView).performClick();
        // follow returns the screen start-up ends on, normally MainActivity.
        return follow();
    }

    /** Follows the next started screens through LoadActivity to the one it chooses. */
    private static Activity follow() {
        Activity activity = awaitNext();
        // Loops because start-up may go through more than one LoadActivity before it starts the
        // screen it chooses.
        while (activity instanceof LoadActivity) {
            activity = awaitNext();
        }
        return activity;
    }

    private static void assertLoggedOut(Activity screen, Activity main) {
        // Reads the intent the given screen started itself, not the application-wide queue that
        // next() reads.
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoadActivity.class.getName(), started.getComponent().getClassName());
        // Both screens must be finishing, so no screen of the old session stays open.
        assertTrue(screen.isFinishing());
        assertTrue(main.isFinishing());
        // A logged-out app keeps an empty token, no member and no IM user.
        assertEquals("", SharedHelp.get().getString("shared_token"));
        assertNull(BaseApp.get().getMemberBean());
        assertNull(JMessageClient.getMyInfo());
    }

    /** The mine tab's view. */
    private static View mine(Activity main) {
        // Looks through the main screen's fragments for the mine tab.
        for (Fragment fragment : ((MainActivity) main).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MineFragment) {
                return fragment.getView();
            }
        }
        // Fails the test when the mine tab was never added.
        throw new AssertionError("no mine tab");
    }

    /** Lays out the account list, clicks a row (-1 = the last) and returns the number of rows. */
    private static int row(Activity change, int position) {
        View decor = change.getWindow().getDecorView();
        // Lays out at 480x800 as AppTest.layout does, so the list has view holders for
        // findViewHolderForAdapterPosition to find.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        RecyclerView rows = change.findViewById(R.id.mainRecyclerView);
        int count = rows.getAdapter().getItemCount();
        // -1 picks count - 1; with two rows that is position 1, the add row.
        rows.findViewHolderForAdapterPosition(position < 0 ? count - 1 : position).itemView.performClick();
        return count;
    }

    /** Picks the first picture in the media picker and crops it. */
    private static void pickAvatar(Activity center) {
        center.findViewById(R.id.avatarLinearLayout).performClick();
        // The avatar row starts the picker for CODE_ALBUM, and the test builds that picker itself.
        Activity picker = forResult(center, BaseConstant.CODE_ALBUM);
        // The first item of the picker's list is clicked and its first button confirms.
        find(picker.getWindow().getDecorView(), ListView.class).performItemClick(null, 0, 0);
        find(picker.getWindow().getDecorView(), Button.class).performClick();
        // The picker's result goes back to the profile screen, which then starts the crop screen
        // for UCrop.REQUEST_CROP.
        giveResult(center, picker, BaseConstant.CODE_ALBUM);
        Activity crop = forResult(center, UCrop.REQUEST_CROP);
        // The crop screen's first button confirms the crop.
        find(crop.getWindow().getDecorView(), Button.class).performClick();
        giveResult(center, crop, UCrop.REQUEST_CROP);
    }

    /** Starts the activity the screen started for this request code. */
    private static Activity forResult(Activity screen, int requestCode) {
        // Takes the next intent the screen started for a result and fails when there is none or
        // its request code differs.
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(requestCode, started.requestCode);
        // Builds the activity with that very intent, so its extras reach it.
        return Robolectric.buildActivity(resolve(started.intent), started.intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> resolve(Intent intent) {
        try {
            // Turns the intent's component name into the class to build; an unknown class fails
            // the test.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the finished activity's result back to the screen that asked for it. */
    private static void giveResult(Activity screen, Activity finished, int requestCode) {
        // The activity must have finished, which is what makes its result final.
        assertTrue(finished.isFinishing());
        // receiveResult is given a new intent naming the finished activity's class, together with
        // that activity's result code and data.
        shadowOf(screen).receiveResult(new Intent(screen, finished.getClass()), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /** Types into the latest input dialog and confirms it. */
    private static void answer(String text) {
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Walks the dialog's views for its first EditText.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Depth-first: returns the view itself when it has the type, else the first match among its
     * children in order, else null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The first match in child order wins, and a null from one child goes on to the
                // next.
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Replaces the field's whole text.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
