/*
 * Drives the group chat screens under Robolectric the way members would use them. Each test
 * registers fresh members, makes them friends or builds a group through the IM client, logs one
 * member in, taps through the screens, and then checks toasts, view texts and what another
 * member's copy of the group holds. The helpers at the bottom keep no state between tests beyond
 * the shared password: group and befriend set up server data, latest reads one member's view of a
 * group, and result, input and menu answer the pickers, dialogs and popup menus that the screens
 * open. The data has to exist before open logs a member in and launches the main screen, because
 * the screens load it as they start.
 */
package top.norbetia.ptdx;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dmcbig.mediapicker.entity.Media;
import com.ess.filepicker.model.EssFile;
import com.google.android.material.tabs.TabLayout;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.im.android.api.ImStore;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.CreateGroupCallback;
import cn.jpush.im.android.api.content.FileContent;
import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.content.VideoContent;
import cn.jpush.im.android.api.content.VoiceContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.Message;
import top.norbetia.ptdx.activity.chat.DGroupActivity;
import top.norbetia.ptdx.activity.chat.FriendCGActivity;
import top.norbetia.ptdx.activity.chat.FriendIGActivity;
import top.norbetia.ptdx.activity.chat.FriendSMActivity;
import top.norbetia.ptdx.activity.chat.GroupActivity;
import top.norbetia.ptdx.activity.chat.GroupCDActivity;
import top.norbetia.ptdx.activity.chat.GroupDTActivity;
import top.norbetia.ptdx.activity.chat.SFriendActivity;
import top.norbetia.ptdx.activity.main.MainActivity;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.help.FileHelp;
import top.norbetia.ptdx.help.SharedHelp;
import top.norbetia.ptdx.model.FriendModel;
import top.norbetia.ptdx.model.MemberFaceModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Group chats: create, chat, forward, settings, QR join and the main screen's group list,
 * each as a member uses it, with registered members who are friends through the server.
 */
public class GroupChatTest extends AppTest {

    /**
     * Every member registered here shares one password, so befriend and open can log in as any of
     * them with only the mobile number.
     */
    private static final String PW = "secret1";

    @Test
    public void createGroupFromTickedFriends() {
        // a is friends with both b and c. The chooser must first refuse a confirm with nothing
        // ticked, then build a three-person group once both boxes are ticked.
        String a = member(), b = member(), c = member();
        befriend(a, b, "");
        befriend(a, c, "");
        Activity main = open(a);
        main.findViewById(R.id.addImageView).performClick();
        main.findViewById(R.id.popGroupTextView).performClick();
        Activity choose = awaitNext();
        assertTrue(choose instanceof FriendCGActivity);
        // The friend list fills in after the screen opens, so the test waits for exactly one box
        // per friend before tapping anything.
        until("the friends to be listed", () -> views(choose, R.id.selectCheckBox).size() == 2);
        choose.findViewById(R.id.toolbarImageView).performClick();
        // With no box ticked, confirming only toasts and opens no chat. The awaitNext below would
        // otherwise pick up the wrong screen.
        assertEquals("请选择好友", toast());
        for (View box : views(choose, R.id.selectCheckBox)) {
            box.performClick();
        }
        choose.findViewById(R.id.toolbarImageView).performClick();
        Activity chat = awaitNext();
        assertTrue(chat instanceof GroupActivity);
        assertTrue(choose.isFinishing());
        // The default name is a's mobile followed by the suffix for three people, because the
        // owner counts together with the two ticked friends.
        String name = a + "等3人的群聊";
        assertEquals(name, text(chat, R.id.toolbarTextView));
        // The opened chat carries the group id as the "id" extra, and latest uses that id to look
        // at the group from b's and c's side.
        long id = chat.getIntent().getLongExtra("id", 0);
        // The name is read from b's copy of the group info, so it must have reached the server and
        // not only a's toolbar.
        assertEquals(name, ((GroupInfo) latest(b, id).getTargetInfo()).getGroupName());
        assertNotNull(latest(c, id));
    }

    @Test
    public void groupChatSendsAndReceivesLive() throws IOException {
        String a = member(), b = member();
        long id = group(a, "聊天群", b);
        // Twelve earlier texts from b give the message list enough rows that scrolling to position
        // 0 later moves the view away from the newest message.
        for (int i = 0; i < 12; i++) {
            // The loop counter is copied to an effectively final local because the lambda cannot
            // capture the changing i.
            int n = i;
            ImStore.asUser(b, () -> JMessageClient.sendMessage(JMessageClient.createGroupTextMessage(id, "早" + n)));
        }
        Activity main = open(a);
        ActivityManager.get().startChatGroup(main, id);
        Activity chat = awaitNext();
        assertEquals("聊天群", text(chat, R.id.toolbarTextView));
        // text, typed and sent
        ((EditText) chat.findViewById(R.id.contentEditText)).setText("大家好");
        chat.findViewById(R.id.sendImageView).performClick();
        // latest returns null while b is not a member, and isText treats null as false, so the
        // wait simply continues until the text arrives.
        until("b to get the text", () -> isText(latest(b, id), "大家好"));
        // a picture from the picker
        chat.findViewById(R.id.photoImageView).performClick();
        // The picker answers with a list of Media under the "select_result" key. The path points
        // at a real PNG that picture writes.
        ArrayList<Media> media = new ArrayList<>(Arrays.asList(new Media(picture("p.png"), "p.png", Media.MEDIA_TYPE_IMAGE, 1)));
        // result answers the start-for-result that the photo tap just made. Without that tap there
        // would be no pending request and result would fail.
        result(chat, new Intent().putParcelableArrayListExtra("select_result", media));
        until("b to get the picture", () -> latest(b, id).getContent() instanceof ImageContent);
        // a file from the file picker
        chat.findViewById(R.id.fileLinearLayout).performClick();
        // The file picker answers under "extra_result_selection". Even though the chosen file is a
        // PNG, b must receive FileContent, not ImageContent.
        ArrayList<EssFile> files = new ArrayList<>(Arrays.asList(new EssFile(picture("doc.png"))));
        result(chat, new Intent().putParcelableArrayListExtra("extra_result_selection", files));
        until("b to get the file", () -> latest(b, id).getContent() instanceof FileContent);
        // a friend's card
        chat.findViewById(R.id.cardLinearLayout).performClick();
        // The card result carries only a mobile. b receives it as plain text in the form
        // card|mobile:<mobile>.
        result(chat, new Intent().putExtra("mobile", b));
        until("b to get the card", () -> isText(latest(b, id), "card|mobile:" + b));
        // scrolled up, a message from b arrives live with the unread tip
        layout(chat);
        pass(600);
        RecyclerView list = ((top.norbetia.ptdx.view.PullRefreshView) chat.findViewById(R.id.mainPullRefreshView)).getRecyclerView();
        int before = list.getAdapter().getItemCount();
        // Scrolling to the first row leaves the reader away from the bottom. That is the case in
        // which a new arrival raises the unread tip.
        list.smoothScrollToPosition(0);
        pass(2000);
        ImStore.asUser(b, () -> JMessageClient.sendMessage(JMessageClient.createGroupTextMessage(id, "新消息")));
        until("the tip", () -> chat.findViewById(R.id.tipsTextView).getVisibility() == View.VISIBLE);
        // One message arrived while the list was scrolled up, so the tip reports 1 and the adapter
        // grows by exactly one row.
        assertEquals("您有 1 条新消息未读", text(chat, R.id.tipsTextView));
        assertEquals(before + 1, list.getAdapter().getItemCount());
    }

    @Test
    public void forwardFromGroupChat() throws IOException {
        String a = member(), b = member();
        long id = group(a, "转发群", b);
        String picture = picture("f.png");
        // b sends four attachments in this order: image, 3-second voice, video with an 8x8
        // thumbnail, file. The loop below walks the last four rows in the same order.
        ImStore.asUser(b, () -> {
            try {
                Conversation g = Conversation.createGroupConversation(id);
                JMessageClient.sendMessage(g.createSendImageMessage(new File(picture)));
                // picture always writes the same PNG bytes, so every attachment here is that
                // content under a different extension.
                JMessageClient.sendMessage(g.createSendVoiceMessage(new File(picture("v.amr")), 3));
                JMessageClient.sendMessage(g.createSendMessage(new VideoContent(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "", new File(picture("m.mp4")), "", 2)));
                JMessageClient.sendMessage(g.createSendFileMessage(new File(picture("d.txt")), ""));
            } catch (IOException e) {
                // The IOException from the content constructors is rethrown unchecked, so the test
                // fails with the original cause attached.
                throw new AssertionError(e);
            }
        });
        Activity main = open(a);
        ActivityManager.get().startChatGroup(main, id);
        Activity chat = awaitNext();
        layout(chat);
        RecyclerView list = ((top.norbetia.ptdx.view.PullRefreshView) chat.findViewById(R.id.mainPullRefreshView)).getRecyclerView();
        // count is read once. Rows count-4 to count-1 hold the four messages; for example, with 10
        // rows the image is at 6 and the file at 9. Forwarded copies land after them, so these
        // indices stay valid.
        int count = list.getAdapter().getItemCount();
        ContentType[] types = {ContentType.image, ContentType.voice, ContentType.video, ContentType.file};
        for (int i = 0; i < types.length; i++) {
            ContentType type = types[i];
            // findViewHolderForAdapterPosition returns null for a row without a bound holder.
            // Scrolling to the row and laying out first gives it one.
            list.scrollToPosition(count - 4 + i);
            layout(chat);
            list.findViewHolderForAdapterPosition(count - 4 + i).itemView.findViewById(R.id.mainRelativeLayout).performLongClick();
            menu("发送给朋友");
            Activity send = awaitNext();
            assertTrue(send instanceof FriendSMActivity);
            // The send screen must still be open. If it finished at once, forwarding this content
            // type was turned down.
            assertFalse(type + " forward closed", send.isFinishing());
            until("the recent chats", () -> views(send, R.id.selectCheckBox).size() > 0);
            // The first recent chat is ticked. The wait below expects the copy to land in this
            // same group, sent by a rather than b.
            views(send, R.id.selectCheckBox).get(0).performClick();
            send.findViewById(R.id.toolbarImageView).performClick();
            // The copy counts only when b's latest message has the expected type and comes from
            // someone other than b, so b's originals never satisfy the wait.
            until(type + " to be forwarded", () -> latest(b, id).getContentType() == type && !latest(b, id).getFromUser().getUserName().equals(b));
            assertEquals("发送成功", toast());
            Message got = latest(b, id);
            // The forward must keep the voice's 3-second duration and must give the video a local
            // thumbnail.
            if (type == ContentType.voice) assertEquals(3, ((VoiceContent) got.getContent()).getDuration());
            if (type == ContentType.video) assertNotNull(((VideoContent) got.getContent()).getThumbLocalPath());
        }
    }

    @Test
    public void groupSettings() throws IOException {
        String a = member(), b = member(), c = member();
        // a gives b the remark 老同学, so a's member grid shows b by that remark. c is a friend of a
        // but stays outside the group until invited.
        befriend(a, b, "老同学");
        befriend(a, c, "");
        long id = group(a, "设置群", b);
        Activity main = open(a);
        ActivityManager.get().startChatGroup(main, id);
        Activity chat = awaitNext();
        chat.findViewById(R.id.toolbarImageView).performClick();
        Activity dt = awaitNext();
        assertTrue(dt instanceof GroupDTActivity);
        RecyclerView grid = dt.findViewById(R.id.mainRecyclerView);
        // Three cells are expected: owner a, member b, and the trailing invite entry.
        until("the member grid", () -> grid.getAdapter().getItemCount() == 3);
        layout(dt);
        // The owner shows by mobile, b shows by a's remark, and the last cell opens the invite
        // screen.
        assertEquals(Arrays.asList(a, "老同学", "邀请"), Arrays.asList(cell(grid, 0), cell(grid, 1), cell(grid, 2)));
        // invite: members are ticked and locked, c is added
        grid.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.mainLinearLayout).performClick();
        Activity invite = awaitNext();
        assertTrue(invite instanceof FriendIGActivity);
        until("the friends", () -> views(invite, R.id.selectCheckBox).size() == 2);
        // Both friends are listed. b is already a member, so b's box is disabled. c's box is the
        // only enabled one and becomes free.
        View locked = null, free = null;
        for (View box : views(invite, R.id.selectCheckBox)) {
            if (box.isEnabled()) free = box; else locked = box;
        }
        // The disabled box must also be pre-ticked, so existing members count as chosen without
        // being added again.
        assertTrue(((android.widget.CheckBox) locked).isChecked());
        free.performClick();
        invite.findViewById(R.id.toolbarImageView).performClick();
        until("the invitation", () -> "邀请成功".equals(toast()));
        // latest returns null for non-members, so a non-null result proves c has joined.
        assertNotNull(latest(c, id));
        // name and notice
        dt.findViewById(R.id.nameLinearLayout).performClick();
        input("新群名");
        until("the new name", () -> "新群名".equals(text(dt, R.id.nameTextView)));
        dt.findViewById(R.id.noticeTextView).performClick();
        input("明天开会");
        until("the notice", () -> "明天开会".equals(text(dt, R.id.noticeTextView)));
        // The notice is read from b's copy of the group, so the edit must have reached the server.
        GroupInfo info = (GroupInfo) latest(b, id).getTargetInfo();
        assertEquals("明天开会", info.getGroupDescription());
        // avatar: picker, then the crop screen
        dt.findViewById(R.id.avatarLinearLayout).performClick();
        ArrayList<Media> media = new ArrayList<>(Arrays.asList(new Media(picture("avatar.png"), "avatar.png", Media.MEDIA_TYPE_IMAGE, 1)));
        result(dt, new Intent().putParcelableArrayListExtra("select_result", media));
        // Confirming the picked image starts the uCrop screen for a result under
        // UCrop.REQUEST_CROP instead of uploading at once.
        ShadowActivity.IntentForResult crop = shadowOf(dt).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        // The test builds the crop activity from the very intent dt sent, so the crop screen
        // receives the source and destination dt chose.
        Activity cropper = Robolectric.buildActivity(com.yalantis.ucrop.UCropActivity.class, crop.intent).setup().get();
        // Each Button on the crop screen is tapped in turn. Whatever result code and intent the
        // cropper has set afterwards are handed back to dt as the crop's answer.
        for (View button : views(cropper.getWindow().getDecorView(), Button.class)) button.performClick();
        shadowOf(dt).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // A one-slot array carries the bitmap out of the anonymous callback. Each round of the
        // wait asks for the avatar again until one arrives.
        Bitmap[] avatar = new Bitmap[1];
        until("the new avatar", () -> {
            info.getAvatarBitmap(new cn.jpush.im.android.api.callback.GetAvatarBitmapCallback() {
                @Override
                public void gotResult(int i, String s, Bitmap bitmap) {
                    avatar[0] = bitmap;
                }
            });
            // The short pass gives the callback a chance to run before the slot is checked.
            pass(10);
            return avatar[0] != null;
        });
        // pin and do-not-disturb
        dt.findViewById(R.id.topLinearLayout).performClick();
        // Pinning is stored at once as "1" under shared_message_list_top_ plus the id, so it needs
        // no wait. Do-not-disturb is checked only after its toast.
        assertEquals("1", SharedHelp.get().getString("shared_message_list_top_" + id));
        dt.findViewById(R.id.noDisturbLinearLayout).performClick();
        until("do-not-disturb", () -> "设置成功".equals(toast()));
        assertEquals("1", SharedHelp.get().getString("shared_message_no_disturb_" + id));
        // exit
        dt.findViewById(R.id.deleteTextView).performClick();
        // Leaving asks for confirmation first. The positive button confirms, and the app then
        // returns to the main screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity back = awaitNext();
        assertTrue(back instanceof MainActivity);
        assertEquals("退出成功", toast());
        // After leaving, a is no longer in the group's members, so latest returns null even if old
        // messages remain.
        assertNull(latest(a, id));
    }

    @Test
    public void groupQrJoin() {
        String a = member(), b = member();
        // The group has only its owner, so b must join through the QR code.
        long id = group(a, "扫码群");
        Activity main = open(a);
        ActivityManager.get().startGroupDetailed(main, id);
        awaitNext().findViewById(R.id.qrCodeLinearLayout).performClick();
        Activity qr = awaitNext();
        assertTrue(qr instanceof GroupCDActivity);
        until("the group name", () -> "扫码群".equals(text(qr, R.id.nicknameTextView)));
        qr.findViewById(R.id.toolbarImageView).performClick();
        assertEquals("二维码已保存到目录：Ptdx", toast());
        // The toast names the Ptdx directory. The saved file is "ptdx" plus the group name plus
        // ".jpg" in FileHelp's Ptdx path.
        File saved = new File(FileHelp.get().getPtdxPath(), "ptdx扫码群.jpg");
        assertTrue(saved.isFile());
        // b scans it on this device
        Activity mainB = open(b);
        mainB.findViewById(R.id.addImageView).performClick();
        mainB.findViewById(R.id.popScanTextView).performClick();
        // The scan screen is driven without a camera: its first EditText gets the saved image's
        // path and its first Button submits it.
        Activity scan = awaitNext();
        ((EditText) views(scan.getWindow().getDecorView(), EditText.class).get(0)).setText(saved.getPath());
        views(scan.getWindow().getDecorView(), Button.class).get(0).performClick();
        // ProgressDialog is itself an AlertDialog, so the wait skips it and stops only at the join
        // question that is actually showing.
        until("the join question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing() && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the question sends a join request, and the toast confirms it was submitted.
        until("the request", () -> "已提交申请~".equals(toast()));
        // the inviter's device gets the server's push "4" and adds b; one that names another member is not for it
        open(a);
        // The push extras hold member_mobile, log_content as the group id and the applicant joined
        // by "|", and other as the group id. String.format fills in member_mobile for each push.
        String extras = "{\"member_mobile\":\"%s\",\"log_content\":\"" + id + "|" + b + "\",\"other\":\"" + id + "\"}";
        // The first push names b, not a, who is the device's user, so nothing may happen. After a
        // short pause b is still not a member.
        JPushInterface.sendCustomMessage(JPushInterface.getRegistrationID(BaseApp.get()), "4", String.format(extras, b));
        pass(50);
        assertNull(latest(b, id));
        // The same push naming a makes a's device add b, which latest then sees.
        JPushInterface.sendCustomMessage(JPushInterface.getRegistrationID(BaseApp.get()), "4", String.format(extras, a));
        until("b to be in the group", () -> latest(b, id) != null);
    }

    @Test
    public void memberRules() {
        String a = member(), b = member();
        // b is friends with a, so b's invite list holds only a, who is already in the group.
        befriend(b, a, "");
        long id = group(a, "规则群", b);
        Activity main = open(b);
        ActivityManager.get().startGroupDetailed(main, id);
        Activity dt = awaitNext();
        RecyclerView grid = dt.findViewById(R.id.mainRecyclerView);
        until("the member grid", () -> grid.getAdapter().getItemCount() == 3);
        // The extra pass lets the screen learn that b is not the owner before the notice is
        // tapped.
        pass(50);
        // only the owner edits the notice
        dt.findViewById(R.id.noticeTextView).performClick();
        // b is a member but not the owner, so the notice tap only toasts and opens no dialog.
        assertEquals("只有群主能修改公告", toast());
        // inviting nobody new is refused
        layout(dt);
        grid.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.mainLinearLayout).performClick();
        Activity invite = awaitNext();
        // The single listed friend is a. a is already a member, so nothing new can be ticked and
        // confirming is refused like an empty choice.
        until("the friends", () -> views(invite, R.id.selectCheckBox).size() == 1);
        invite.findViewById(R.id.toolbarImageView).performClick();
        assertEquals("请选择好友", toast());
        // a member scanning the group's QR code goes straight to the chat
        dt.findViewById(R.id.qrCodeLinearLayout).performClick();
        // The QR screen opens and its toolbar tap saves ptdx规则群.jpg into the Ptdx path. The scan
        // below reads that file.
        awaitNext().findViewById(R.id.toolbarImageView).performClick();
        main.findViewById(R.id.addImageView).performClick();
        main.findViewById(R.id.popScanTextView).performClick();
        // b's main screen is still the one first opened, so the scan entry comes from its add
        // menu.
        Activity scan = awaitNext();
        ((EditText) views(scan.getWindow().getDecorView(), EditText.class).get(0)).setText(new File(FileHelp.get().getPtdxPath(), "ptdx规则群.jpg").getPath());
        views(scan.getWindow().getDecorView(), Button.class).get(0).performClick();
        // b is already in the group, so the scan skips the join question and opens the chat with
        // the group's id.
        Activity chat = awaitNext();
        assertTrue(chat instanceof GroupActivity);
        assertEquals(id, chat.getIntent().getLongExtra("id", 0));
    }

    @Test
    public void groupListOnMainScreen() {
        String a = member(), b = member();
        long id = group(a, "列表群", b);
        Activity main = open(a);
        // The fragment at index 1 of the main screen holds the page with the tab layout, and tab 1
        // shows the groups.
        View friends = ((MainActivity) main).getSupportFragmentManager().getFragments().get(1).getView();
        TabLayout tabs = friends.findViewById(R.id.mainTabLayout);
        tabs.getTabAt(1).select();
        RecyclerView[] list = new RecyclerView[1];
        // Each round lays the screen out and scans every RecyclerView on the page, keeping the one
        // whose adapter is a GroupListAdapter with exactly one row. The wait ends once that row
        // has a bound holder.
        until("the group list", () -> {
            layout(main);
            for (View v : views(friends, RecyclerView.class)) {
                RecyclerView rv = (RecyclerView) v;
                if (rv.getAdapter() instanceof top.norbetia.ptdx.adapter.GroupListAdapter && rv.getAdapter().getItemCount() == 1) list[0] = rv;
            }
            return list[0] != null && list[0].findViewHolderForAdapterPosition(0) != null;
        });
        // The row's nickname shows the group name. Tapping it opens the chat and long-pressing it
        // opens the detail screen, both with the group's id.
        View row = list[0].findViewHolderForAdapterPosition(0).itemView;
        assertEquals("列表群", ((TextView) row.findViewById(R.id.nicknameTextView)).getText().toString());
        row.findViewById(R.id.mainRelativeLayout).performClick();
        Activity chat = next();
        assertTrue(chat instanceof GroupActivity);
        assertEquals(id, chat.getIntent().getLongExtra("id", 0));
        row.findViewById(R.id.mainRelativeLayout).performLongClick();
        Activity dt = next();
        assertTrue(dt instanceof GroupDTActivity);
        assertEquals(id, dt.getIntent().getLongExtra("id", 0));
    }

    @Test
    public void groupScreensWithoutTheirGroup() {
        open(member());
        // Opened without a group (or member list), the screens close.
        for (Class<? extends Activity> cls : Arrays.asList(GroupActivity.class, GroupDTActivity.class, FriendIGActivity.class)) {
            // create() runs without any extras. Each of these screens must already be finishing by
            // the end of onCreate.
            assertTrue(cls.getSimpleName(), Robolectric.buildActivity(cls).create().get().isFinishing());
        }
        // A group the IM service doesn't know: the lookups fail with their reason, and taps wait for the group.
        Activity members = Robolectric.buildActivity(DGroupActivity.class, unknownGroup(DGroupActivity.class)).setup().get();
        pass(10);
        assertEquals("no such group", toast());
        // The failed lookup leaves the member list empty instead of half filled.
        assertEquals(0, ((RecyclerView) members.findViewById(R.id.mainRecyclerView)).getAdapter().getItemCount());
        Activity qr = Robolectric.buildActivity(GroupCDActivity.class, unknownGroup(GroupCDActivity.class)).setup().get();
        pass(10);
        qr.findViewById(R.id.toolbarImageView).performClick();
        assertEquals("no such group", toast());
        Activity dt = Robolectric.buildActivity(GroupDTActivity.class, unknownGroup(GroupDTActivity.class)).setup().get();
        pass(10);
        // With no group loaded these taps must change nothing: no dialog opens, the do-not-disturb
        // switch stays off and the grid stays empty.
        dt.findViewById(R.id.nameLinearLayout).performClick();
        dt.findViewById(R.id.noticeTextView).performClick();
        dt.findViewById(R.id.noDisturbLinearLayout).performClick();
        assertFalse(((android.widget.CompoundButton) dt.findViewById(R.id.noDisturbSwitch)).isChecked());
        assertEquals(0, ((RecyclerView) dt.findViewById(R.id.mainRecyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void chatTurnedToAnotherGroupStillAnswersTaps() throws IOException {
        String a = member(), b = member();
        // Two groups with the same members. b's voice message goes only to the second.
        long first = group(a, "甲群", b), second = group(a, "乙群", b);
        File voice = new File(picture("v.amr"));
        ImStore.asUser(b, () -> {
            try {
                JMessageClient.sendMessage(Conversation.createGroupConversation(second).createSendVoiceMessage(voice, 2));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        // The voice file is deleted after sending, so a's later attempt to fetch it fails with
        // "file missing".
        assertTrue(voice.delete());
        Activity main = open(a);
        ActivityManager.get().startChatGroup(main, first);
        // The chat opens on the first group and is then handed a new intent for the second. The
        // toolbar must follow the switch.
        Activity chat = awaitNext();
        ((GroupActivity) chat).onNewIntent(new Intent().putExtra("id", second));
        assertEquals("乙群", text(chat, R.id.toolbarTextView));
        // The voice's file is gone: tapping it says so.
        layout(chat);
        RecyclerView list = ((top.norbetia.ptdx.view.PullRefreshView) chat.findViewById(R.id.mainPullRefreshView)).getRecyclerView();
        // The last row is b's voice message. Tapping it starts the fetch that fails.
        list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView.findViewById(R.id.mainRelativeLayout).performClick();
        until("the download's failure", () -> "file missing".equals(toast()));
        // A gif added as a sticker goes up as it is.
        chat.findViewById(R.id.faceImageView).performClick();
        layout(chat);
        ((RecyclerView) chat.findViewById(R.id.faceRecyclerView)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.mainImageView).performClick();
        // The nanoTime prefix keeps the name unique, so repeated runs never hit an existing file
        // or sticker name.
        File gif = new File(RuntimeEnvironment.getApplication().getCacheDir(), System.nanoTime() + "smile.gif");
        // The sticker's bytes are written to that .gif file, and the picker result below points at
        // it.
        Files.write(gif.toPath(), java.util.Base64.getDecoder().decode("R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw=="));
        result(chat, new Intent().putParcelableArrayListExtra("select_result",
                new ArrayList<>(Arrays.asList(new Media(gif.getPath(), gif.getName(), Media.MEDIA_TYPE_IMAGE, 1)))));
        String[] faces = new String[1];
        // The member's sticker list is fetched again and again until its text mentions face_name.
        // The assignment inside the condition keeps the last response for the failure message.
        until("the sticker on the server", () -> (faces[0] = call(l -> MemberFaceModel.get().getList(l))[0]).contains("face_name"));
        // The sticker must be stored under the local file's name, which shows the file went up
        // without being renamed.
        assertTrue(faces[0], faces[0].contains("\"face_name\":\"" + gif.getName() + "\""));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void forwardOfAGoneFileSaysItFailed() {
        String a = member(), b = member();
        befriend(a, b, "");
        long id = group(a, "转发失败群", b);
        ImStore.asUser(b, () -> JMessageClient.sendMessage(JMessageClient.createGroupTextMessage(id, "hi")));
        open(a);
        // Each case pairs a send screen with a content type. The content path /gone/<type> names
        // no file, so each send must fail.
        Object[][] cases = {{FriendSMActivity.class, ContentType.image}, {FriendSMActivity.class, ContentType.video}, {SFriendActivity.class, ContentType.image}};
        for (Object[] c : cases) {
            Class<? extends Activity> cls = (Class<? extends Activity>) c[0];
            // Toasts are cleared so that toast() reads this case's result and not one left from
            // the previous case.
            ShadowToast.reset();
            // Each screen is built straight from an intent carrying the type and content extras,
            // the same keys a forward from the chat would pass.
            Activity send = Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)
                    .putExtra("type", (ContentType) c[1]).putExtra("content", "/gone/" + c[1])).setup().get();
            until("the list", () -> views(send, R.id.selectCheckBox).size() > 0);
            views(send, R.id.selectCheckBox).get(0).performClick();
            send.findViewById(R.id.toolbarImageView).performClick();
            // The failure toast is checked per case, and the message names the screen and type
            // that went wrong.
            assertEquals(cls.getSimpleName() + " " + c[1], "失败...", toast());
            // After a failure, the latest dialog (the progress shown while sending) must not stay
            // open.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    // ---- helpers ----------------------------------------------------------------------------

    private static String member() {
        // Each member is a fresh mobile from newMobile registered with PW, so no two tests share
        // an account.
        String mobile = newMobile();
        register(mobile, PW);
        return mobile;
    }

    /** a asks b to be friends (with a remark for b), b agrees. */
    private static void befriend(String a, String b, String remark) {
        // a logs in to apply. Slot 0 of the apply call's result is taken as the application id,
        // and b uses it to agree.
        login(a, PW);
        String friendId = call(l -> FriendModel.get().apply(b, "1", "", remark, "", "1", "1", l))[0];
        // befriend ends with b logged in, so callers log in again, through open, before using a
        // screen.
        login(b, PW);
        // The second slot of the agree call's result must be null for the friendship to count as
        // made.
        assertNull(call(l -> FriendModel.get().applyAgree(friendId, "", "", "1", "1", l))[1]);
    }

    /** A group made by owner (from their device) with the others added. */
    private static long group(String owner, String name, String... others) {
        // The callback writes the id into a one-slot array. 0 means no answer yet, so until waits
        // for a non-zero id.
        long[] id = new long[1];
        ImStore.asUser(owner, () -> JMessageClient.createGroup(name, "", null, "", new CreateGroupCallback() {
            @Override
            public void gotResult(int code, String desc, long groupId) {
                id[0] = groupId;
            }
        }));
        until("the group", () -> id[0] != 0);
        // Members are added only when some are given. The add call passes no callback, so only the
        // short pass that follows gives it time.
        if (others.length > 0) {
            ImStore.asUser(owner, () -> JMessageClient.addGroupMembers(id[0], Arrays.asList(others), null));
        }
        pass(10);
        return id[0];
    }

    private static Intent unknownGroup(Class<? extends Activity> screen) {
        // Id 1 serves as a group the IM service doesn't know, which the last screens are opened
        // with.
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("id", 1L);
    }

    private static Activity open(String mobile) {
        // Logging in before launch makes the main screen start as that member.
        login(mobile, PW);
        return launch();
    }

    /** The latest message of user's conversation in the group; null when user is not a member. */
    private static Message latest(String user, long groupId) {
        // Both reads happen inside asUser, so the conversation and its member list are the user's
        // own view. The arrays carry the results out of the lambda.
        Message[] m = new Message[1];
        boolean[] in = new boolean[1];
        ImStore.asUser(user, () -> {
            Conversation c = Conversation.createGroupConversation(groupId);
            // Membership is taken from the group's member list, not from whether a conversation
            // exists, because createGroupConversation also answers for a group the user has left.
            in[0] = ((GroupInfo) c.getTargetInfo()).members().contains(user);
            m[0] = c.getLatestMessage();
        });
        // A non-member gets null even if older messages remain. The exit, invite and join checks
        // depend on this.
        return in[0] ? m[0] : null;
    }

    private static boolean isText(Message m, String text) {
        // Null-safe, so it can sit directly in a wait while latest still returns null.
        return m != null && m.getContent() instanceof TextContent && ((TextContent) m.getContent()).getText().equals(text);
    }

    private static String picture(String name) throws IOException {
        // The nanoTime prefix keeps each call's file distinct even when the same name is asked for
        // twice.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), System.nanoTime() + name);
        // The file always holds a 40x40 red PNG, whatever extension the name gives it.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** Answers the activity's latest request for a result with RESULT_OK and data. */
    private static void result(Activity activity, Intent data) {
        // The activity's next start-for-result is answered with its own intent, so the request
        // code the screen expects matches. A screen that started nothing fails here.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        pass(10);
    }

    /** Types into the latest input dialog and confirms. */
    private static void input(String text) {
        // The latest dialog is expected to be an androidx AlertDialog. Its first EditText gets the
        // text and then the positive button is pressed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) views(dialog.getWindow().getDecorView(), EditText.class).get(0)).setText(text);
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Taps the item of the open float menu. */
    private static void menu(String item) {
        // The open popup's content view is read as a row of TextViews. The first whose text
        // matches is clicked, and a missing item fails the test.
        ViewGroup items = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getChildCount(); i++) {
            if (((TextView) items.getChildAt(i)).getText().toString().equals(item)) {
                items.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }


    private static String text(Activity activity, int id) {
        // The view with that id must be a TextView on the activity's screen, or the cast fails.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String cell(RecyclerView grid, int position) {
        // The cell at that position must already have a bound holder, so callers lay out the grid
        // first.
        return ((TextView) grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.nicknameTextView)).getText().toString();
    }

    /** The views with this id on the laid-out screen. */
    private static List<View> views(Activity activity, int id) {
        // Laying out first makes views added since the last pass, such as list rows, findable.
        layout(activity);
        List<View> found = new ArrayList<>();
        // Views are matched by id anywhere under the window's decor view, dialogs' own windows
        // excluded.
        collect(activity.getWindow().getDecorView(), v -> v.getId() == id, found);
        return found;
    }

    private static List<View> views(View root, Class<?> type) {
        List<View> found = new ArrayList<>();
        // Matching by class includes subclasses, so a ProgressDialog's views or an AppCompat
        // button also count.
        collect(root, type::isInstance, found);
        return found;
    }

    private static void collect(View view, java.util.function.Predicate<View> which, List<View> found) {
        // The walk is depth-first with each parent before its children, so results come in tree
        // order and get(0) means the first such view on screen.
        if (which.test(view)) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), which, found);
        }
    }
}
