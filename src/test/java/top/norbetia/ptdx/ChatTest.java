/*
 * Robolectric tests that drive the messages tab and the one-to-one chat screen through their real
 * views, then check both what this device shows and what reached the peer's stored conversation.
 * Every test starts with friends(), which fills the fields me and peer, so peerSends(), peerSees()
 * and chat() only work after it. chat() opens SingleActivity for the peer and keeps its controller
 * in screen, which some tests use to drive the lifecycle. Rows are reached through row(), popup
 * menus through menu(), and screens started for a result are answered through result(), asked()
 * and handBack(). Messages from the other side are sent inside ImStore.asUser for that member.
 */
package top.norbetia.ptdx;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.jpush.im.android.api.ContactManager;
import cn.jpush.im.android.api.ImStore;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.CreateGroupCallback;
import cn.jpush.im.android.api.content.FileContent;
import cn.jpush.im.android.api.content.LocationContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.content.VideoContent;
import cn.jpush.im.android.api.content.VoiceContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;

import com.dmcbig.mediapicker.entity.Media;
import com.ess.filepicker.FilePickerActivity;

import top.norbetia.ptdx.activity.base.BrowserActivity;
import top.norbetia.ptdx.activity.base.MapActivity;
import top.norbetia.ptdx.activity.chat.AddressActivity;
import top.norbetia.ptdx.activity.chat.CameraActivity;
import top.norbetia.ptdx.activity.chat.FriendCGActivity;
import top.norbetia.ptdx.activity.chat.FriendSMActivity;
import top.norbetia.ptdx.activity.chat.RedpacketActivity;
import top.norbetia.ptdx.activity.chat.SingleActivity;
import top.norbetia.ptdx.activity.chat.SingleDTActivity;
import top.norbetia.ptdx.activity.main.MainActivity;
import top.norbetia.ptdx.activity.main.MessageFragment;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.model.FriendModel;
import top.norbetia.ptdx.view.PullRefreshView;
import top.norbetia.ptdx.voice.VoiceButton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The messages tab and the one-to-one chat, between two registered members who are
 * friends, seen by the first of them on this device.
 */
public class ChatTest extends AppTest {

    /**
     * Password given to every member these tests register, so each later login(...) call can reuse
     * it.
     */
    private static final String PW = "secret1";
    /**
     * Mobile of the member logged in on this device; null until friends() runs.
     */
    private String me;
    private String peer;
    /**
     * Controller of the chat last opened by chat(); tests use it to send a new intent or to pause,
     * stop and destroy that screen.
     */
    private ActivityController<SingleActivity> screen;

    @Test
    public void messagesTab() {
        MainActivity main = friends();
        // A third member, so the tab holds a second conversation that is not with the peer.
        String other = newMobile();
        register(other, PW);
        // An incoming card from the peer, then a later message of mine to someone else.
        peerSends("card|mobile:" + other);
        send(other, "hi");
        // Picks the MessageFragment out of the main activity's fragments; if none matches, tab
        // stays null and the next line throws a NullPointerException.
        MessageFragment tab = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MessageFragment) {
                tab = (MessageFragment) f;
            }
        }
        RecyclerView list = ((PullRefreshView) tab.getView().findViewById(R.id.mainPullRefreshView)).getRecyclerView();
        // Two rows: the peer's conversation holding the card and the conversation with the other
        // member holding "hi".
        until("both conversations listed", () -> list.getAdapter().getItemCount() == 2);
        TextView badge = main.findViewById(R.id.messageDotTextView);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // Only the peer's card counts as unread, because the "hi" was sent by this member, so the
        // badge shows 1 rather than 2.
        assertEquals("1", badge.getText().toString());
        // The unread conversation comes first although the other one is newer.
        View row = row(main, list, 0);
        // The card is previewed as the bracketed label, not as its raw "card|mobile:..." text.
        assertEquals("[名片]", text(row, R.id.contentTextView));
        assertEquals(View.VISIBLE, row.findViewById(R.id.tipsTextView).getVisibility());
        assertEquals("hi", text(row(main, list, 1), R.id.contentTextView));
        // Long press: pin the other conversation, then it leads.
        row(main, list, 1).findViewById(R.id.mainRelativeLayout).performLongClick();
        menu("聊天置顶");
        // Lets the work queued by the menu click run before the rows are read again in their new
        // order.
        pass(0);
        assertEquals("hi", text(row(main, list, 0), R.id.contentTextView));
        // Tap the peer's conversation: the chat opens and the conversation is read.
        row(main, list, 1).findViewById(R.id.mainRelativeLayout).performClick();
        // getNextStartedActivity takes the intent off the queue, so a later call sees only
        // activities started after this one.
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(SingleActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(peer, chat.getStringExtra("mobile"));
        // Opening the chat clears the unread count, so the badge hides instead of showing 0.
        until("read", () -> badge.getVisibility() == View.GONE);
        assertEquals(View.GONE, row(main, list, 1).findViewById(R.id.tipsTextView).getVisibility());
        // Mark unread again by the menu, then delete the conversation.
        row(main, list, 1).findViewById(R.id.mainRelativeLayout).performLongClick();
        menu("标记未读");
        pass(0);
        assertEquals(View.VISIBLE, row(main, list, 1).findViewById(R.id.tipsTextView).getVisibility());
        assertEquals("1", badge.getText().toString());
        // The voice-reply icon sends the recognised words there.
        row(main, list, 1).findViewById(R.id.voiceImageView).performClick();
        // The voice-reply dialog's first content child holds the recognised words and its third
        // child sends them; the test writes the words directly instead of recording.
        ViewGroup words = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        ((TextView) words.getChildAt(0)).setText("好的");
        words.getChildAt(2).performClick();
        // Two messages in the peer's conversation: the card the peer sent and this reply.
        until("the reply to reach the peer", () -> peerSees().size() == 2);
        assertEquals("好的", text(row(main, list, 1), R.id.contentTextView));
        row(main, list, 1).findViewById(R.id.mainRelativeLayout).performLongClick();
        menu("删除聊天");
        pass(0);
        // Only the conversation with the other member is left after the delete.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("hi", text(row(main, list, 0), R.id.contentTextView));
    }

    @Test
    public void singleChatSendsEveryKind() throws IOException {
        friends();
        SingleActivity chat = chat();
        RecyclerView list = list(chat);
        // Text with a link: the link opens the browser.
        ((TextView) chat.findViewById(R.id.contentEditText)).setText("see http://127.0.0.1/a");
        chat.findViewById(R.id.sendImageView).performClick();
        until("the text to reach the peer", () -> peerSees().size() == 1);
        // Row 0 is the text just sent, so it binds into the mine-side view.
        TextView bubble = row(chat, list, 0).findViewById(R.id.mineContentTextView);
        ((Spanned) bubble.getText()).getSpans(0, bubble.length(), ClickableSpan.class)[0].onClick(bubble);
        // The first ClickableSpan in the bubble is the link; clicking it must start
        // BrowserActivity.
        assertEquals(BrowserActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        // An image and a video from the picker.
        String mp4 = file("clip.mp4");
        // The clip's first frame as the platform's retriever reads it.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(mp4), 1, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        chat.findViewById(R.id.photoImageView).performClick();
        ArrayList<Media> picked = new ArrayList<>();
        // One picker result carrying an image and a video yields two messages, in this order.
        picked.add(new Media(png(), "a.png", Media.MEDIA_TYPE_IMAGE, 1));
        picked.add(new Media(mp4, "clip.mp4", Media.MEDIA_TYPE_VIDEO, 1));
        // The media picker's selection comes back under the "select_result" extra, as a list of
        // Media.
        result(chat, new Intent().putParcelableArrayListExtra("select_result", picked));
        // A photo taken with the camera screen.
        chat.findViewById(R.id.cameraImageView).performClick();
        // asked() builds the camera screen from the intent the chat started for a result, without
        // taking that intent off the queue.
        Activity camera = asked(chat, CameraActivity.class);
        ((ViewGroup) camera.findViewById(R.id.mainJCameraView)).getChildAt(0).performClick();
        // Requires the camera screen to have finished with RESULT_OK after the capture click, then
        // delivers its result intent to the chat.
        handBack(chat, camera);
        // A file checked in the file picker, which lists the device's storage.
        File notes = new File(Environment.getExternalStorageDirectory(), "Download/notes.txt");
        notes.getParentFile().mkdirs();
        Files.write(notes.toPath(), "notes".getBytes());
        chat.findViewById(R.id.fileLinearLayout).performClick();
        Activity picker = asked(chat, FilePickerActivity.class);
        // The picker's root layout keeps the file list as its second child and the confirm control
        // as its first.
        ViewGroup layout = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        tap((ListView) layout.getChildAt(1), "notes.txt");
        layout.getChildAt(0).performClick();
        handBack(chat, picker);
        // A location (GPS on): the nearest of the places around, as the address screen lists them.
        shadowOf((LocationManager) chat.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        chat.findViewById(R.id.addressLinearLayout).performClick();
        Activity address = asked(chat, AddressActivity.class);
        RecyclerView places = address.findViewById(R.id.mainRecyclerView);
        until("the nearby places", () -> places.getAdapter().getItemCount() > 0);
        // Row 0 is the first of the listed places; its name is checked on the location bubble
        // below.
        row(address, places, 0).findViewById(R.id.mainRelativeLayout).performClick();
        handBack(chat, address);
        // A contact card.
        chat.findViewById(R.id.cardLinearLayout).performClick();
        // The card is chosen by answering the contact picker with the peer's mobile.
        result(chat, new Intent().putExtra("mobile", peer));
        // Seven messages in send order: text, picked image, picked video, camera photo, file,
        // location and card; the card is sent as text, which is why the last kind below is text.
        until("all to reach the peer", () -> peerSees().size() == 7);
        ContentType[] kinds = {ContentType.text, ContentType.image, ContentType.video, ContentType.image,
                ContentType.file, ContentType.location, ContentType.text};
        for (int i = 0; i < kinds.length; i++) {
            assertEquals(kinds[i], peerSees().get(i).getContentType());
        }
        // The location row opens the map; the card row opens the friend's details.
        row(chat, list, 5).findViewById(R.id.mainRelativeLayout).performClick();
        assertEquals(MapActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        // Row indices follow the send order, so the location is row 5, the file row 4 and the card
        // row 6.
        assertEquals("王府井步行街", text(row(chat, list, 5), R.id.mineAddressNameTextView));
        assertEquals("notes.txt", text(row(chat, list, 4), R.id.mineFileTextView));
        View card = row(chat, list, 6);
        assertEquals(View.VISIBLE, card.findViewById(R.id.mineCardRelativeLayout).getVisibility());
        card.findViewById(R.id.mainRelativeLayout).performClick();
        Intent detail = shadowOf(chat).getNextStartedActivity();
        assertEquals(peer, detail.getStringExtra("mobile"));
        // Every one of the seven sends also shows as its own row here.
        assertEquals(7, list.getAdapter().getItemCount());
    }

    @Test
    public void stickerIsAddedAndSent() {
        friends();
        SingleActivity chat = chat();
        RecyclerView faces = chat.findViewById(R.id.faceRecyclerView);
        chat.findViewById(R.id.faceImageView).performClick();
        // Clicking the first grid item starts the media picker, answered just below with one
        // image.
        row(chat, faces, 0).findViewById(R.id.mainImageView).performClick();
        ArrayList<Media> picked = new ArrayList<>();
        picked.add(new Media(png(), "s.png", Media.MEDIA_TYPE_IMAGE, 1));
        result(chat, new Intent().putParcelableArrayListExtra("select_result", picked));
        // The grid reaches three items once the new sticker is added, and the new sticker is the
        // one clicked at index 2.
        until("the sticker in the grid", () -> faces.getAdapter().getItemCount() == 3);
        row(chat, faces, 2).findViewById(R.id.mainImageView).performClick();
        until("the sticker to reach the peer", () -> peerSees().size() == 1);
        // A sticker travels to the peer as image content.
        assertEquals(ContentType.image, peerSees().get(0).getContentType());
    }

    @Test
    public void peerMessageArrivesLiveWithTipAndTyping() {
        friends();
        // Twelve earlier messages give the chat history to scroll away from, so a new one arrives
        // while the newest row is out of view.
        for (int i = 0; i < 12; i++) {
            peerSends("old " + i);
        }
        pass(0);
        SingleActivity chat = chat();
        RecyclerView list = list(chat);
        // Gives the opening scroll to the newest message time to settle before scrolling back up.
        pass(600);
        // Scrolled up, a new message bumps the tip.
        list.smoothScrollToPosition(0);
        // Each poll lays the activity out again so the smooth scroll keeps moving until it goes
        // idle.
        until("scrolled up", () -> {
            layout(chat);
            return list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE;
        });
        peerSends("new one");
        // Thirteen rows: the twelve old messages plus the new one.
        until("the message to arrive", () -> list.getAdapter().getItemCount() == 13);
        TextView tip = chat.findViewById(R.id.tipsTextView);
        assertEquals(View.VISIBLE, tip.getVisibility());
        // While scrolled up the new message is counted in the tip; here the count is 1.
        assertEquals("您有 1 条新消息未读", tip.getText().toString());
        assertEquals("new one", text(row(chat, list, 12), R.id.friendContentTextView));
        // The peer types: the title says so for two seconds.
        ImStore.sendCommand(peer, me, "cmd_type_input");
        until("the typing title", () -> "正在输入中...".equals(text(chat.getWindow().getDecorView(), R.id.toolbarTextView)));
        // 2100 ms passes the two seconds the typing title lasts, after which the title is the
        // peer's nickname again.
        pass(2100);
        assertEquals(ImStore.user(peer).getNickname(), text(chat.getWindow().getDecorView(), R.id.toolbarTextView));
    }

    @Test
    public void longPressMenus() {
        friends();
        peerSends("from peer");
        pass(0);
        SingleActivity chat = chat();
        RecyclerView list = list(chat);
        ((TextView) chat.findViewById(R.id.contentEditText)).setText("mine");
        chat.findViewById(R.id.sendImageView).performClick();
        // The camera request is answered straight away with a "path" extra instead of running
        // CameraActivity.
        chat.findViewById(R.id.cameraImageView).performClick();
        result(chat, new Intent().putExtra("path", png()));
        // Three messages: the peer's text, this member's text and the photo.
        until("both sent", () -> peerSees().size() == 3);
        // The peer's text: copy, favourite, no retract.
        row(chat, list, 0).findViewById(R.id.friendContentTextView).performLongClick();
        // menu(null) lists the items without clicking any; the peer's text offers no retract item.
        assertEquals("[复制文字, 发送给朋友, 收藏文字, 删除消息]", menu(null).toString());
        menu("复制文字");
        ClipboardManager clip = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying puts the bubble's text on the clipboard as the first item of the primary clip.
        assertEquals("from peer", clip.getPrimaryClip().getItemAt(0).getText().toString());
        row(chat, list, 0).findViewById(R.id.friendContentTextView).performLongClick();
        menu("收藏文字");
        until("favourite", () -> "已收藏".equals(toast()));
        // My image: save and add as sticker.
        row(chat, list, 2).findViewById(R.id.mainRelativeLayout).performLongClick();
        // Row 2 is the photo this member sent.
        menu("保存图片");
        until("saved", () -> String.valueOf(toast()).startsWith("已保存到"));
        row(chat, list, 2).findViewById(R.id.mainRelativeLayout).performLongClick();
        menu("添加表情");
        until("sticker added", () -> "已添加".equals(toast()));
        // Delete the image here only; retract my text on both sides.
        row(chat, list, 2).findViewById(R.id.mainRelativeLayout).performLongClick();
        menu("删除消息");
        pass(0);
        // Deleting only here drops the photo row, leaving the peer's text and this member's text.
        assertEquals(2, list.getAdapter().getItemCount());
        // Row 1 is now this member's text.
        row(chat, list, 1).findViewById(R.id.mineContentTextView).performLongClick();
        menu("撤回消息");
        until("retracted", () -> "撤回成功".equals(toast()));
        // Retracting removes the row here, and in the peer's conversation that message becomes a
        // prompt.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(ContentType.prompt, peerSees().get(1).getContentType());
        // The peer retracts theirs: it disappears here too.
        Message theirs = peerSees().get(0);
        // The peer retracts its own text from its side; the row here must then disappear too.
        ImStore.asUser(peer, () -> Conversation.createSingleConversation(me).retractMessage(theirs, null));
        until("the peer's retraction", () -> list.getAdapter().getItemCount() == 0);
    }

    @Test
    public void forwardVoiceAndVideoKeepLengthAndThumbnail() throws IOException {
        friends();
        String other = newMobile();
        register(other, PW);
        // Gives this member a recent conversation with the other member to forward into.
        send(other, "hello");
        String voice = file("v.amr");
        ImStore.asUser(peer, () -> {
            try {
                // Voice length 4 is checked again on the forwarded copy below.
                JMessageClient.sendMessage(JMessageClient.createSingleVoiceMessage(me, new File(voice), 4));
                // A video with an 8 by 8 thumbnail and length 3; the forwarded copy must still
                // carry a thumbnail path.
                JMessageClient.sendMessage(JMessageClient.createSingleVideoMessage(me, "",
                        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "", new File(file("c.mp4")), "", 3));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        pass(0);
        SingleActivity chat = chat();
        RecyclerView list = list(chat);
        // Forward the voice to the recent conversation with the other member.
        row(chat, list, 0).findViewById(R.id.friendVoiceImageView).performLongClick();
        menu("发送给朋友");
        FriendSMActivity forward = (FriendSMActivity) awaitNext();
        RecyclerView recent = ((PullRefreshView) forward.findViewById(R.id.mainPullRefreshView)).getRecyclerView();
        // Stays -1 when no recent conversation matches, and row() then fails for want of a holder.
        int at = -1;
        for (int i = 0; i < recent.getAdapter().getItemCount(); i++) {
            // Row i is matched through the entry at the same index of BaseApp's message list, so
            // this relies on the forward screen listing recent conversations in that list's order.
            if (other.equals(BaseApp.get().getMessageArrayList().get(i).getSign())) {
                at = i;
            }
        }
        row(forward, recent, at).findViewById(R.id.selectCheckBox).performClick();
        forward.findViewById(R.id.toolbarImageView).performClick();
        until("sent", () -> "发送成功".equals(toast()));
        // Forward the video to a friend found by the search.
        until("the friends loaded", () -> !BaseApp.get().getUserArrayList().isEmpty());
        row(chat, list, 1).findViewById(R.id.mainRelativeLayout).performLongClick();
        menu("发送给朋友");
        FriendSMActivity forward2 = (FriendSMActivity) awaitNext();
        ((TextView) forward2.findViewById(R.id.searchEditText)).setText(peer.substring(3));
        row(forward2, forward2.findViewById(R.id.searchRecyclerView), 0).findViewById(R.id.selectCheckBox).performClick();
        forward2.findViewById(R.id.toolbarImageView).performClick();
        // The other member then has "hello" and the forwarded voice, and the peer has its voice,
        // its video and the forwarded video.
        until("both forwarded", () -> seenBy(other, me).size() == 2 && peerSees().size() == 3);
        // Index 1 of the other member's conversation is the forwarded voice, which keeps the
        // length 4 it was sent with.
        assertEquals(4, ((VoiceContent) seenBy(other, me).get(1).getContent()).getDuration());
        assertNotNull(((VideoContent) peerSees().get(2).getContent()).getThumbLocalPath());
    }

    @Test
    public void chatSettings() {
        MainActivity main = friends();
        peerSends("to be cleared");
        pass(0);
        SingleActivity chat = chat();
        // The toolbar icon opens the chat's settings screen.
        chat.findViewById(R.id.toolbarImageView).performClick();
        SingleDTActivity settings = (SingleDTActivity) awaitNext();
        // The profile opens the friend's details.
        settings.findViewById(R.id.nicknameTextView).performClick();
        assertEquals(peer, shadowOf(settings).getNextStartedActivity().getStringExtra("mobile"));
        // Pin and do-not-disturb.
        settings.findViewById(R.id.topLinearLayout).performClick();
        // Tapping the whole pin row toggles its switch on.
        assertTrue(((SwitchCompat) settings.findViewById(R.id.topSwitch)).isChecked());
        settings.findViewById(R.id.noDisturbLinearLayout).performClick();
        until("do-not-disturb set", () -> "设置成功".equals(toast()));
        // Start a group with this friend.
        settings.findViewById(R.id.addTextView).performClick();
        Intent group = shadowOf(settings).getNextStartedActivity();
        assertEquals(FriendCGActivity.class.getName(), group.getComponent().getClassName());
        assertEquals(peer, group.getStringExtra("mobile"));
        // Clear the history: the chat is empty when it comes back.
        settings.findViewById(R.id.clearTextView).performClick();
        // Confirms the clear-history dialog with its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pass(0);
        assertEquals("聊天记录已清空", toast());
        // The open chat keeps its one row until onResume reloads the now empty history.
        assertEquals(1, list(chat).getAdapter().getItemCount());
        chat.onResume();
        assertEquals(0, list(chat).getAdapter().getItemCount());
        // The pin is stored in shared preferences under a key ending in the peer's mobile, with
        // the value "1".
        assertEquals("1", top.norbetia.ptdx.help.SharedHelp.get().getString("shared_message_list_top_" + peer));
        // Out of the chat, the muted peer's next message counts unread but adds no notification to the first one's.
        screen.pause().stop().destroy();
        peerSends("quiet");
        until("unread", () -> "1".equals(text(main.getWindow().getDecorView(), R.id.messageDotTextView)));
        // The total stays at one notification, so the muted peer's message added none.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications().size());
    }

    @Test
    public void voiceMessageRecordSendPlay() throws IOException {
        friends();
        SingleActivity chat = chat();
        RecyclerView list = list(chat);
        // Switches the input to voice mode, which shows the hold-to-talk button.
        chat.findViewById(R.id.voiceImageView).performClick();
        VoiceButton button = chat.findViewById(R.id.voiceButton);
        assertEquals(View.VISIBLE, button.getVisibility());
        // Lays the screen out so the button has a size before touch events are sent to it.
        layout(chat);
        long down = SystemClock.uptimeMillis();
        // The press lands at (5, 5), inside the button; the same down time is reused for the
        // release.
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Held: the long press starts the recorder into the cache path.
        until("recording", () -> top.norbetia.ptdx.voice.VoiceHelp.get().getFilePath() != null
                && "松开结束".contentEquals(button.getText()));
        // The recorder's target path, read once recording has started.
        String path = top.norbetia.ptdx.voice.VoiceHelp.get().getFilePath();
        long start = System.currentTimeMillis();
        // Holding for more than two seconds makes the recorded length at least 2.
        until("two seconds", () -> System.currentTimeMillis() - start > 2000);
        // The microphone's bytes (the recorder stand-in writes none).
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(new byte[]{'#', '!', 'A', 'M', 'R', '\n'});
        }
        // Releasing ends the recording and sends it as a voice message.
        button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        until("the voice to reach the peer", () -> peerSees().size() == 1);
        int length = ((VoiceContent) peerSees().get(0).getContent()).getDuration();
        // The upper bound of 5 allows for time lost to polling on both sides of the two-second
        // hold.
        assertTrue("length " + length, length >= 2 && length <= 5);
        View row = row(chat, list, 0);
        // The bubble shows the length followed by a space and a double quote, for example "3 \""
        // for three seconds.
        assertEquals(length + " \"", text(row, R.id.mineVoiceTextView));
        // Tap to play: the bubble animates.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(length * 1000, 0));
        // The player is told the clip lasts length * 1000 ms, for example 3000 ms when the length
        // is 3.
        android.widget.ImageView icon = row.findViewById(R.id.mineVoiceImageView);
        icon.performClick();
        pass(300);
        // Shortly after the tap the icon's drawable is no longer the one created from
        // ic_voice_anim_mine_3, which shows the playback animation has replaced it.
        assertFalse(shadowOf(icon.getDrawable()).getCreatedFromResId() == R.mipmap.ic_voice_anim_mine_3);
    }

    @Test
    public void forwardEachKindToGroupAndFriend() throws IOException {
        friends();
        // A one-element array so the callback can hand the new group's id back; 0 means not
        // created yet.
        long[] group = new long[1];
        JMessageClient.createGroup("Team", "Team", null, "", new CreateGroupCallback() {
            @Override
            public void gotResult(int code, String desc, long id) {
                // The peer is added as soon as the group exists, so its group message below has
                // somewhere to go.
                JMessageClient.addGroupMembers(id, Collections.singletonList(peer), null);
                group[0] = id;
            }
        });
        until("the group", () -> group[0] != 0);
        String doc = file("notes.txt");
        ImStore.asUser(peer, () -> {
            try {
                JMessageClient.sendMessage(JMessageClient.createSingleTextMessage(me, "words"));
                JMessageClient.sendMessage(JMessageClient.createSingleImageMessage(me, new File(png())));
                JMessageClient.sendMessage(JMessageClient.createSingleFileMessage(me, "", new File(doc), ""));
                JMessageClient.sendMessage(JMessageClient.createSingleLocationMessage(me, "", 30.5, 114.3, 16, "Park|1 Road"));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        until("the friends loaded", () -> !BaseApp.get().getUserArrayList().isEmpty());
        SingleActivity chat = chat();
        RecyclerView list = list(chat);
        // The peer's group message stays out of this chat.
        ImStore.asUser(peer, () -> JMessageClient.sendMessage(JMessageClient.createGroupTextMessage(group[0], "in the group")));
        // The group message from the peer lands in the group conversation, so the chat still holds
        // only the four single messages.
        pass(0);
        assertEquals(4, list.getAdapter().getItemCount());
        // Each kind goes to the group (a recent conversation) and to the peer (found by the search).
        for (int k = 0; k < 4; k++) {
            row(chat, list, k).findViewById(R.id.mainRelativeLayout).performLongClick();
            menu("发送给朋友");
            FriendSMActivity forward = (FriendSMActivity) awaitNext();
            RecyclerView recent = list(forward);
            for (int i = 0; i < recent.getAdapter().getItemCount(); i++) {
                // A group's recent conversation is recognised by a sign equal to the group id as
                // text.
                if (String.valueOf(group[0]).equals(BaseApp.get().getMessageArrayList().get(i).getSign())) {
                    row(forward, recent, i).findViewById(R.id.selectCheckBox).performClick();
                }
            }
            ((TextView) forward.findViewById(R.id.searchEditText)).setText(peer.substring(3));
            row(forward, forward.findViewById(R.id.searchRecyclerView), 0).findViewById(R.id.selectCheckBox).performClick();
            forward.findViewById(R.id.toolbarImageView).performClick();
            // The forward screen finishes once the sends are done; its success toast is checked
            // next.
            until("forwarded " + k, forward::isFinishing);
            assertEquals("发送成功", toast());
        }
        List<Message> inGroup = new ArrayList<>();
        ImStore.asUser(peer, () -> inGroup.addAll(Conversation.createGroupConversation(group[0]).getAllMessage()));
        // The image has no text, file name or place, so it is shown by its kind; the file appears
        // under its timestamped name, not as "notes.txt".
        String expected = "[words, image, " + new File(doc).getName() + ", Park|1 Road@30.5,114.3]";
        // The group's last four messages are the forwards, in row order.
        assertEquals(expected, shown(inGroup.subList(inGroup.size() - 4, inGroup.size())));
        // In the peer's conversation the four originals come first and the four forwards follow at
        // 4 to 7.
        assertEquals(expected, shown(peerSees().subList(4, 8)));
    }

    @Test
    public void videoImageFileLocationMenus() throws IOException {
        friends();
        String clip = file("c.mp4");
        ImStore.asUser(peer, () -> {
            try {
                JMessageClient.sendMessage(JMessageClient.createSingleVideoMessage(me, "",
                        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "", new File(clip), "", 3));
                JMessageClient.sendMessage(JMessageClient.createSingleImageMessage(me, new File(png())));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        // This member sends the file and the location, so they become rows 2 and 3, after the
        // peer's video and image.
        JMessageClient.sendMessage(JMessageClient.createSingleFileMessage(peer, "", new File(file("notes.txt")), ""));
        JMessageClient.sendMessage(JMessageClient.createSingleLocationMessage(peer, "", 30.5, 114.3, 16, "Park|1 Road"));
        pass(0);
        SingleActivity chat = chat();
        RecyclerView list = list(chat);
        // The peer's video: save; the peer's image: favourite.
        row(chat, list, 0).findViewById(R.id.mainRelativeLayout).performLongClick();
        menu("保存视频");
        // Saving the video reports the file's own path in the toast.
        until("saved", () -> ("已保存到：" + clip).equals(toast()));
        row(chat, list, 1).findViewById(R.id.mainRelativeLayout).performLongClick();
        menu("收藏图片");
        until("favourite", () -> "已收藏".equals(toast()));
        // My file: retract; my location: delete.
        row(chat, list, 2).findViewById(R.id.mainRelativeLayout).performLongClick();
        // This member's file offers forward, delete and retract, with no copy or favourite item.
        assertEquals("[发送给朋友, 删除消息, 撤回消息]", menu(null).toString());
        menu("撤回消息");
        until("retracted", () -> "撤回成功".equals(toast()));
        // The retracted file is index 2 of the peer's conversation, now a prompt.
        assertEquals(ContentType.prompt, peerSees().get(2).getContentType());
        // Three rows remain: video, image and location, with no row for the retracted file.
        assertEquals(3, list.getAdapter().getItemCount());
        row(chat, list, 2).findViewById(R.id.mainRelativeLayout).performLongClick();
        menu("删除消息");
        pass(0);
        // Deleting the location row leaves two rows.
        assertEquals(2, list.getAdapter().getItemCount());
        // The local conversation still holds the retracted file as a prompt, while the deleted
        // location is gone from it as well as from the list.
        assertEquals("[video, image, prompt]", shown(Conversation.createSingleConversation(peer).getAllMessage()));
    }

    @Test
    public void rowsBindWhenDownloadsAndLookupsFail() throws IOException {
        friends();
        String kept = png();
        File lost = new File(png());
        // A card for a newly made mobile that was never registered, so looking that member up
        // fails.
        String card = "card|mobile:" + newMobile();
        // Holds the video message so its thumbnail path can be read after the send.
        Message[] video = new Message[1];
        ImStore.asUser(peer, () -> {
            try {
                JMessageClient.sendMessage(JMessageClient.createSingleImageMessage(me, new File(kept)));
                JMessageClient.sendMessage(JMessageClient.createSingleImageMessage(me, lost));
                video[0] = JMessageClient.createSingleVideoMessage(me, "",
                        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "", new File(file("c.mp4")), "", 3);
                JMessageClient.sendMessage(video[0]);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            JMessageClient.sendMessage(JMessageClient.createSingleTextMessage(me, card));
            // Text in the "link|home" form binds as a link row showing "home".
            JMessageClient.sendMessage(JMessageClient.createSingleTextMessage(me, "link|home"));
        });
        // This member's copies of the lost image, the card and the link become rows 5 to 7, after
        // the peer's five rows.
        JMessageClient.sendMessage(JMessageClient.createSingleImageMessage(peer, lost));
        send(peer, card);
        send(peer, "link|home");
        // The image and the thumbnail are gone by the time the rows download them.
        assertTrue(lost.delete());
        assertTrue(new File(((VideoContent) video[0].getContent()).getThumbLocalPath()).delete());
        pass(0);
        SingleActivity chat = chat();
        RecyclerView list = list(chat);
        // Binds each of the eight rows in turn and lets its queued work run before the next, so
        // any failing download or lookup runs while its row is bound.
        for (int i = 0; i < 8; i++) {
            row(chat, list, i);
            pass(0);
        }
        assertEquals("home", text(row(chat, list, 4), R.id.friendUrlTextView));
        assertEquals("home", text(row(chat, list, 7), R.id.mineUrlTextView));
        ImageView shown = row(chat, list, 0).findViewById(R.id.friendContentImageView);
        until("the kept image", () -> shown.getDrawable() != null);
        // A row showing the kept image is reused for the lost one before its download calls back.
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // A fresh holder of view type 0 is bound first to the kept image's row and then, before
        // queued work runs, to the lost image's row.
        RecyclerView.ViewHolder reused = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(reused, 0);
        adapter.bindViewHolder(reused, 1);
        pass(0);
        // The reused row must end with no drawable, so the kept image arriving late does not
        // appear in the row now bound to the lost image.
        assertNull(((ImageView) reused.itemView.findViewById(R.id.friendContentImageView)).getDrawable());
    }

    @Test
    public void chatScreensOnMissingOrPartialInput() throws IOException {
        friends();
        File voice = new File(file("v.amr"));
        ImStore.asUser(peer, () -> {
            try {
                JMessageClient.sendMessage(JMessageClient.createSingleVoiceMessage(me, voice, 2));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        // Removed after sending, so the voice row has no file to play.
        assertTrue(voice.delete());
        SingleActivity chat = chat();
        // Delivers a new intent for the same peer to the chat already open.
        screen.newIntent(new Intent(RuntimeEnvironment.getApplication(), SingleActivity.class).putExtra("mobile", peer));
        // The voice's file is gone: tapping it says so.
        row(chat, list(chat), 0).findViewById(R.id.mainRelativeLayout).performClick();
        // Tapping the voice row with its file gone reports "file missing" in a toast.
        until("the download's failure", () -> "file missing".equals(toast()));
        // A lone decimal point as the red packet's amount counts as none.
        Activity red = Robolectric.buildActivity(RedpacketActivity.class).setup().get();
        ((TextView) red.findViewById(R.id.moneyEditText)).setText(".");
        // With only "." as the amount, sending asks for an amount instead of going on.
        red.findViewById(R.id.sendTextView).performClick();
        assertEquals("请输入红包金额", toast());
        // Opened with no peer, the chat closes.
        assertTrue(Robolectric.buildActivity(SingleActivity.class).create().get().isFinishing());
    }

    // ---- helpers ----

    /** Two registered members, friends on the server and in IM; the first is logged in on the main screen. */
    private MainActivity friends() {
        // Fresh mobiles on each call, so no state carries over between tests.
        me = newMobile();
        peer = newMobile();
        register(me, PW);
        register(peer, PW);
        login(me, PW);
        // The first value the callback gives is the friend application's id, which the peer's
        // agreement below needs.
        String id = call(l -> FriendModel.get().apply(peer, "1", "", "", "", "1", "1", l))[0];
        // The IM friendship is requested alongside the server-side one, in this member's own IM
        // session.
        ImStore.asUser(me, () -> ContactManager.sendInvitationRequest(peer, "", "", null));
        // Logging in as the peer is needed to agree to the application.
        login(peer, PW);
        assertEquals("ok", call(l -> FriendModel.get().applyAgree(id, "", "", "1", "1", l))[0]);
        ImStore.asUser(peer, () -> ContactManager.acceptInvitation(me, "", null));
        // This member logs back in, so the app launched next runs as them.
        login(me, PW);
        MainActivity main = (MainActivity) launch();
        // Waits until the IM session belongs to this member; while getMyInfo() is null that counts
        // as not logged in yet.
        until("the IM login", () -> me.equals(JMessageClient.getMyInfo() == null ? null : JMessageClient.getMyInfo().getUserName()));
        return main;
    }

    private SingleActivity chat() {
        // setup() takes the chat through create, start and resume, with the peer's mobile as the
        // "mobile" extra.
        screen = Robolectric.buildActivity(SingleActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SingleActivity.class).putExtra("mobile", peer)).setup();
        // Lays the chat out so its rows can be found right after it opens.
        layout(screen.get());
        return screen.get();
    }

    private void peerSends(String text) {
        // Sends as the peer, inside its own session, to this member.
        ImStore.asUser(peer, () -> JMessageClient.sendMessage(JMessageClient.createSingleTextMessage(me, text)));
    }

    private static void send(String to, String text) {
        // Sends from the member logged in on this device.
        JMessageClient.sendMessage(JMessageClient.createSingleTextMessage(to, text));
    }

    private List<Message> peerSees() {
        // The peer's copy of its conversation with this member, in message order.
        return seenBy(peer, me);
    }

    /** What each message carries: the text, the file name, the place; else its kind. */
    private static String shown(List<Message> messages) {
        List<String> out = new ArrayList<>();
        for (Message m : messages) {
            if (m.getContent() instanceof TextContent) {
                out.add(((TextContent) m.getContent()).getText());
            } else if (m.getContent() instanceof FileContent) {
                out.add(((FileContent) m.getContent()).getFileName());
            } else if (m.getContent() instanceof LocationContent) {
                LocationContent place = (LocationContent) m.getContent();
                out.add(place.getAddress() + "@" + place.getLatitude() + "," + place.getLongitude());
            } else {
                out.add(m.getContentType().toString());
            }
        }
        return out.toString();
    }

    private static List<Message> seenBy(String owner, String with) {
        // The list is passed out of the lambda through box, so box.get(0) relies on asUser running
        // the block before it returns.
        List<List<Message>> box = new ArrayList<>();
        ImStore.asUser(owner, () -> box.add(Conversation.createSingleConversation(with).getAllMessage()));
        return box.get(0);
    }

    private static RecyclerView list(Activity chat) {
        // The chat and the forward screen both hold their message list inside the same
        // PullRefreshView id.
        return ((PullRefreshView) chat.findViewById(R.id.mainPullRefreshView)).getRecyclerView();
    }


    private static View row(Activity activity, RecyclerView list, int i) {
        // Lays out, scrolls the row into view and lays out again, so a holder is bound at that
        // position before it is looked up.
        layout(activity);
        list.scrollToPosition(i);
        layout(activity);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
        // Fails naming the position when no holder is bound there, for example when i is past the
        // end.
        assertNotNull("row " + i, holder);
        return holder.itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Clicks the item of the open FloatMenu, or (item null) lists its items. */
    private static List<String> menu(String item) {
        // Reads the last popup window the application opened; each child of its content view is
        // one item's TextView.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("a menu", popup);
        ViewGroup items = (ViewGroup) popup.getContentView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            String name = ((TextView) items.getChildAt(i)).getText().toString();
            names.add(name);
            // Stops at the first item with that name, so with items [a, b, c], menu("b") clicks b
            // and returns [a, b] only.
            if (name.equals(item)) {
                items.getChildAt(i).performClick();
                return names;
            }
        }
        // A named item that is not in the menu fails the test with the names that were found.
        if (item != null) {
            fail("no menu item " + item + " in " + names);
        }
        return names;
    }

    /** Answers the activity the chat started for a result. */
    private static void result(Activity activity, Intent data) {
        // Takes the next intent started for a result off the queue and answers it with RESULT_OK,
        // then lets the queued work run.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, data);
        pass(0);
    }

    /** Starts the screen the activity asked a result of, as the system would. */
    private static Activity asked(Activity activity, Class<? extends Activity> screen) {
        // Peeks instead of taking, so result() can later consume the same intent when the screen
        // hands back.
        return Robolectric.buildActivity(screen, shadowOf(activity).peekNextStartedActivityForResult().intent).setup().get();
    }

    /** The screen has finished with RESULT_OK: its result reaches the activity. */
    private static void handBack(Activity activity, Activity screen) {
        // The screen must already be finishing with RESULT_OK before its result intent is passed
        // on.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        result(activity, shadowOf(screen).getResultIntent());
    }

    private static String png() {
        // A nanosecond timestamp in the name gives each image its own path, so deleting one never
        // touches another.
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "p" + System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A blank 16 by 16 bitmap saved as a PNG, so the file is a readable image.
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return f.getPath();
    }

    private static String file(String name) throws IOException {
        // The timestamp is prefixed to the name, so file("notes.txt") yields a name ending in
        // "notes.txt" but not equal to it.
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), System.nanoTime() + name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The content is 64 zero bytes; only the file's existence and path matter to the
            // callers.
            out.write(new byte[64]);
        }
        return f.getPath();
    }
}
