/*
 * Drives the friend screens end to end under Robolectric against a live server, checking what a
 * person sees and does on each screen. Each test registers fresh members with member(), then logs
 * each in through tokenOf; whoever logs in last owns the device and is the user launch() opens as.
 * Server state is set up through model calls: call() uses the device's token and as() borrows
 * another member's. Activities are then built or launched and their views read. HttpHelp's token
 * is one shared value, so every helper that swaps it puts the device's token back afterwards.
 */
package top.norbetia.ptdx;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.function.Consumer;

import cn.jpush.im.android.api.ImStore;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.api.BasicCallback;
import top.norbetia.ptdx.activity.chat.FriendCGActivity;
import top.norbetia.ptdx.activity.friend.ApplyActivity;
import top.norbetia.ptdx.activity.friend.ApplyDetailedActivity;
import top.norbetia.ptdx.activity.friend.DetailedActivity;
import top.norbetia.ptdx.activity.friend.GroupActivity;
import top.norbetia.ptdx.activity.main.FriendFragment;
import top.norbetia.ptdx.activity.main.MainActivity;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.HttpListener;
import top.norbetia.ptdx.help.HttpHelp;
import top.norbetia.ptdx.help.SharedHelp;
import top.norbetia.ptdx.model.DynamicModel;
import top.norbetia.ptdx.model.FriendModel;
import top.norbetia.ptdx.model.GroupModel;
import top.norbetia.ptdx.view.PullRefreshView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The friend jobs, each as a person uses it from its screen. */
public class FriendTest extends AppTest {

    /**
     * Every member registered here shares this password, so tokenOf can log in any of them again.
     */
    private static final String PW = "secret1";

    /** Friends tab: friends by group with remark, open state remembered, tap/long press, header menu, 新好友, dot, search. */
    @Test
    public void friendsTab() throws Exception {
        String a = member(), b = member(), c = member();
        // ta is fetched last so that a is logged in when launch() runs; with another order the tab
        // would open as b or c.
        String tb = tokenOf(b), tc = tokenOf(c), ta = tokenOf(a);
        // The returned friendship id is what modify renames later; the remark Bobby is what the
        // friend row must show.
        String id = befriend(a, ta, b, tb, "Bobby");
        // c sends a request to a with c's own token, so it appears under 新好友 on a's device.
        as(tc, l -> FriendModel.get().apply(a, "1", "hi", "", "", "1", "1", l));
        MainActivity main = (MainActivity) launch();
        FriendFragment fragment = fragment(main);
        PullRefreshView friends = field(fragment, "friendPullRefreshView");
        RecyclerView groups = friends.getRecyclerView();
        until("the friends", () -> groups.getAdapter().getItemCount() == 1);
        PullRefreshView chats = field(fragment, "groupPullRefreshView");
        until("the empty 群聊 list", () -> chats.getChildAt(2).getVisibility() == View.GONE);
        View header = row(main, groups, 0);
        assertEquals("我的好友", text(header, R.id.nameTextView));
        assertEquals("1", text(header, R.id.numberTextView));
        // The group starts collapsed; after the click the header row is fetched again because its
        // nested list is only shown and bound once it is open.
        assertEquals(View.GONE, header.findViewById(R.id.mainRecyclerView).getVisibility());
        header.findViewById(R.id.mainRelativeLayout).performClick();
        header = row(main, groups, 0);
        // Friend rows live in a RecyclerView nested inside the group header row, so row() is
        // applied twice.
        View friend = row(main, header.findViewById(R.id.mainRecyclerView), 0);
        assertEquals("Bobby", text(friend, R.id.nicknameTextView));
        friend.performClick();
        assertEquals(b, started(".friend.DetailedActivity").getStringExtra("mobile"));
        // A long press on a friend opens the chat, while a plain tap opens the profile.
        friend.performLongClick();
        assertEquals(b, started(".chat.SingleActivity").getStringExtra("mobile"));
        header.findViewById(R.id.mainRelativeLayout).performLongClick();
        // The header long press shows a popup whose child 0 is the toggle label and child 1 the
        // entry that opens group management.
        ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("关闭分组", ((TextView) menu.getChildAt(0)).getText().toString());
        menu.getChildAt(1).performClick();
        started(".friend.GroupActivity");
        // A pull reloads the list (the new remark shows) and the group is still open.
        call(l -> FriendModel.get().modify(id, "Robert", "", l));
        pull(friends);
        until("the reload", () -> "Robert".equals(text(row(main, row(main, groups, 0).findViewById(R.id.mainRecyclerView), 0), R.id.nicknameTextView)));
        // 新好友: c's request with its agree button, and the friend dot for the unread request.
        PullRefreshView news = field(fragment, "friendNewPullRefreshView");
        until("the requests", () -> news.getRecyclerView().getAdapter().getItemCount() == 2);
        View request = row(main, news.getRecyclerView(), 0);
        assertEquals(c, text(request, R.id.nicknameTextView));
        // The friend dot is on MainActivity, not the fragment, and must show while the request is
        // unread.
        assertEquals(View.VISIBLE, main.findViewById(R.id.friendDotTextView).getVisibility());
        request.findViewById(R.id.agreeTextView).performClick();
        // The agree button opens the agree screen for the requester directly; a tap on the row
        // itself opens the request detail by id.
        assertEquals(c, started(".ApplyAgreeActivity").getStringExtra("mobile"));
        request.performClick();
        assertNotNull(started(".ApplyDetailedActivity").getStringExtra("id"));
        // The search box filters the friends by remark.
        EditText search = fragment.getView().findViewById(R.id.searchEditText);
        RecyclerView results = fragment.getView().findViewById(R.id.searchRecyclerView);
        // The search filters BaseApp's user list, so the test waits for it to hold the one friend
        // before typing; typing earlier would match nothing.
        until("the user cache", () -> BaseApp.get().getUserArrayList().size() == 1);
        search.setText("Rob");
        // Rob matches the remark Robert set above, not a mobile, so this shows the filter works on
        // remarks.
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(1, results.getAdapter().getItemCount());
        search.setText("nobody");
        assertEquals(0, results.getAdapter().getItemCount());
        // Without an IM session a pull of 群聊 fails and offers the retry.
        JMessageClient.logout();
        pull(chats);
        until("the failure", chats::isFailure);
    }

    /** A friend whose IM account can't be found: the lists, choosing, the profile, a call and delete still work. */
    @Test
    public void friendWithoutImAccount() throws Exception {
        String a = member(), b = member(), d = member();
        // ta comes last so a owns the device; b and d both become a's friends below.
        String tb = tokenOf(b), td = tokenOf(d), ta = tokenOf(a);
        befriend(a, ta, b, tb, "");
        befriend(a, ta, d, td, "");
        MainActivity main = (MainActivity) launch();
        FriendFragment fragment = fragment(main);
        RecyclerView groups = ((PullRefreshView) field(fragment, "friendPullRefreshView")).getRecyclerView();
        RecyclerView news = ((PullRefreshView) field(fragment, "friendNewPullRefreshView")).getRecyclerView();
        until("the friends and requests", () -> groups.getAdapter().getItemCount() == 1 && news.getAdapter().getItemCount() == 2);
        // The default group is opened so that its nested friend list is bound and can be searched
        // by nickname.
        row(main, groups, 0).findViewById(R.id.mainRelativeLayout).performClick();
        RecyclerView friends = row(main, groups, 0).findViewById(R.id.mainRecyclerView);
        withoutIm(b, () -> {
            // A row that showed d, bound again to d and then to b before the lookups return (as scrolling
            // does), shows no avatar, neither d's nor the earlier one.
            for (RecyclerView list : new RecyclerView[]{friends, news}) {
                // Each list is checked in turn: a null drawable means neither d's late result nor
                // the avatar the row held before showed on b's row.
                assertNull(rebind(list, named(main, list, d), named(main, list, b)).getDrawable());
            }
            // Choosing friends for a group chat lists b too.
            Activity choose = Robolectric.buildActivity(FriendCGActivity.class).setup().get();
            // The layout is redone on every poll because the chooser's checkbox rows exist only
            // once layout has bound them.
            until("the friends to choose", () -> {
                layout(choose);
                return choose.findViewById(R.id.selectCheckBox) != null;
            });
            pass(100);
            // The profile: a tap on the avatar before it came and after it can't come opens nothing.
            DetailedActivity profile = profile(b);
            // This first tap comes before the profile has loaded; the second, after the wait,
            // comes once b's avatar can no longer arrive. Neither may start an activity.
            profile.findViewById(R.id.avatarImageView).performClick();
            until("the profile", () -> profile.findViewById(R.id.chatTextView).getVisibility() == View.VISIBLE);
            pass(100);
            profile.findViewById(R.id.avatarImageView).performClick();
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            // A call can't be placed: nothing is sent.
            profile.findViewById(R.id.callTextView).performClick();
            pass(100);
            // No single conversation exists for b, which shows the call attempt created and sent
            // nothing.
            assertNull(JMessageClient.getSingleConversation(b));
            Activity more = more(b);
            more.findViewById(R.id.deleteTextView).performClick();
            // null presses the positive button without typing anything, which here confirms the
            // delete.
            confirm(null);
            until("the delete", more::isFinishing);
            assertEquals("成功...", toast());
        });
    }

    /** Search: the server search by mobile opens that member's profile; an unknown one shows the server's error. */
    @Test
    public void search() {
        String a = member(), b = member();
        // Only a logs in; b is registered but never logged in, and nobody plus b's mobile is a
        // number no one registered.
        login(a, PW);
        MainActivity main = (MainActivity) launch();
        main.findViewById(R.id.searchImageView).performClick();
        Activity search = next();
        EditText input = search.findViewById(R.id.searchEditText);
        input.setText("nobody" + b);
        // The header layout is the search button; the first attempt must end in the server's error
        // toast.
        search.findViewById(R.id.headerRelativeLayout).performClick();
        until("the error", () -> "用户不存在".equals(toast()));
        input.setText(b);
        search.findViewById(R.id.headerRelativeLayout).performClick();
        // On success the search screen finishes itself after starting the profile with from set to
        // 1.
        until("the profile", search::isFinishing);
        Intent started = started(".friend.DetailedActivity");
        assertEquals(b, started.getStringExtra("mobile"));
        assertEquals("1", started.getStringExtra("from"));
    }

    /** Profile: a non-friend with the add button, a friend with chat and more, one's own mobile opens CenterActivity. */
    @Test
    public void profile() {
        String a = member(), b = member(), c = member();
        // ta last makes a the device user, so c is a stranger to the device and b is a friend.
        String tb = tokenOf(b), ta = tokenOf(a);
        befriend(a, ta, b, tb, "Bobby");
        launch();
        Activity stranger = profile(c);
        // The prefix 昵称： is three characters, so a length above 3 means the mobile has been
        // appended after the load.
        until("the profile", () -> ((TextView) stranger.findViewById(R.id.nicknameTextView)).getText().length() > 3);
        assertEquals("昵称：" + c, text(stranger, R.id.nicknameTextView));
        // c never set a username, so the placeholder text shows after the prefix.
        assertEquals("碰头号：未填写", text(stranger, R.id.usernameTextView));
        assertEquals(View.VISIBLE, stranger.findViewById(R.id.addTextView).getVisibility());
        assertEquals(View.GONE, stranger.findViewById(R.id.chatTextView).getVisibility());
        stranger.findViewById(R.id.addTextView).performClick();
        assertEquals(c, started(".ApplyActivity").getStringExtra("mobile"));

        Activity friend = profile(b);
        until("the friend's profile", () -> friend.findViewById(R.id.chatTextView).getVisibility() == View.VISIBLE);
        assertEquals("Bobby", text(friend, R.id.remarkTextView));
        assertEquals(View.GONE, friend.findViewById(R.id.addTextView).getVisibility());
        friend.findViewById(R.id.chatTextView).performClick();
        assertEquals(b, started(".SingleActivity").getStringExtra("mobile"));
        friend.findViewById(R.id.shareTextView).performClick();
        // Sharing passes a card string built as card|mobile: followed by b's mobile to the
        // forwarding screen.
        assertEquals("card|mobile:" + b, started(".FriendSMActivity").getStringExtra("content"));

        Activity own = profile(a);
        // One's own mobile makes the profile finish during setup and start CenterActivity, so no
        // wait is needed.
        assertTrue(own.isFinishing());
        started(".mine.CenterActivity");
    }

    /** Request: sent from ApplyActivity, the other gets push "3" (notification, 新好友, dot), agrees and both are friends. */
    @Test
    public void friendRequest() throws Exception {
        String a = member(), b = member();
        String ta = tokenOf(a), tb = tokenOf(b);
        MainActivity main = (MainActivity) launch();   // b on this device
        FriendFragment fragment = fragment(main);
        PullRefreshView news = field(fragment, "friendNewPullRefreshView");
        until("the empty request list", () -> news.getChildAt(2).getVisibility() == View.GONE);
        // a sends the request from ApplyActivity on a's phone (a's token goes into each request as it is made).
        // Its groups fail to load at first (no token): add asks for a group until the retry loads them.
        HttpHelp.get().setToken("");
        Intent intent = new Intent(main, ApplyActivity.class).putExtra("mobile", b).putExtra("from", "1");
        ApplyActivity apply = Robolectric.buildActivity(ApplyActivity.class, intent).setup().get();
        HttpHelp.get().setToken(tb);
        ((EditText) apply.findViewById(R.id.messageEditText)).setText("I am a");
        ((EditText) apply.findViewById(R.id.remarkEditText)).setText("Bee");
        // The retry runs with ta, so the groups that load are a's; the device token tb is restored
        // afterwards.
        groupsFailed(apply, R.id.addTextView, ta, tb);
        until("a's groups", () -> ((AppCompatSpinner) apply.findViewById(R.id.groupSpinner)).getAdapter() != null);
        // Only the add click runs with a's token, so the request is sent as a; b's token comes
        // back straight after.
        HttpHelp.get().setToken(ta);
        apply.findViewById(R.id.addTextView).performClick();
        HttpHelp.get().setToken(tb);
        ImStore.asUser(a, () -> until("the request to be sent", apply::isFinishing));
        // b's phone: the notification, the friend dot and the request under 新好友.
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        until("the notification", () -> shadowOf(nm).getAllNotifications().size() == 1);
        // The notification's PendingIntent holds the intent the tap would send; it is reused below
        // to open the detail as b would.
        Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(ApplyDetailedActivity.class.getName(), open.getComponent().getClassName());
        until("the request under 新好友", () -> news.getRecyclerView().getAdapter().getItemCount() == 1);
        assertEquals(a, text(row(main, news.getRecyclerView(), 0), R.id.nicknameTextView));
        assertEquals(View.VISIBLE, row(main, news.getRecyclerView(), 0).findViewById(R.id.agreeTextView).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.friendDotTextView).getVisibility());
        // b opens the notification and agrees.
        ApplyDetailedActivity detailed = Robolectric.buildActivity(ApplyDetailedActivity.class, open).setup().get();
        // The state text reaches the waiting value only once the detail has loaded from the
        // server.
        until("the request", () -> "等待验证".equals(text(detailed, R.id.stateTextView)));
        assertEquals("对方：I am a", text(detailed, R.id.memberMessageTextView));
        detailed.findViewById(R.id.agreeTextView).performClick();
        // An empty token while next() opens the agree screen makes its group load fail, so the
        // retry path is exercised again, this time entirely with tb.
        HttpHelp.get().setToken("");
        Activity agree = next();
        HttpHelp.get().setToken(tb);
        ((EditText) agree.findViewById(R.id.remarkEditText)).setText("Ann");
        groupsFailed(agree, R.id.agreeTextView, tb, tb);
        until("b's groups", () -> ((AppCompatSpinner) agree.findViewById(R.id.groupSpinner)).getAdapter() != null);
        agree.findViewById(R.id.agreeTextView).performClick();
        until("the agreement", agree::isFinishing);
        // Each side reads its own list: b named a Ann here and a named b Bee when sending, so each
        // remark lands on the other's entry.
        assertEquals("Ann", firstFriend(tb).getString("member_remark"));
        assertEquals("Bee", firstFriend(ta).getString("member_remark"));
        // Both are IM friends too: b can remove a.
        assertEquals(0, unfriend(a));
    }

    /** ApplyDetailedActivity: the receiver replies (empty refused) and refuses; the sender cancels another. */
    @Test
    public void applyDetailedReplyRefuseCancel() throws Exception {
        String a = member(), b = member();
        String ta = tokenOf(a);
        tokenOf(b);
        // as() returns the reply whose first slot is the new request's id; tokenOf(b) above makes
        // b the device user.
        String id = as(ta, l -> FriendModel.get().apply(b, "1", "hello", "", "", "1", "1", l))[0];
        launch();   // b
        ApplyDetailedActivity detailed = applyDetailed(id);
        detailed.findViewById(R.id.replyTextView).performClick();
        // An empty reply is refused with a toast before any server call; the next click opens a
        // fresh dialog for the real reply.
        confirm("");
        assertEquals("请输入回复内容", toast());
        detailed.findViewById(R.id.replyTextView).performClick();
        confirm("who?");
        until("the reply", () -> "我的回复：who?".equals(text(detailed, R.id.targetMessageTextView)));
        detailed.findViewById(R.id.refuseTextView).performClick();
        confirm(null);
        until("the refusal", () -> "已拒绝".equals(text(detailed, R.id.stateTextView)));
        assertEquals(View.GONE, detailed.findViewById(R.id.refuseTextView).getVisibility());
        // The sender cancels a new request.
        String id2 = as(ta, l -> FriendModel.get().apply(b, "1", "again", "", "", "1", "1", l))[0];
        // Switching the device to a, the sender, makes the detail screen offer cancel instead of
        // agree and refuse.
        login(a, PW);
        launch();
        ApplyDetailedActivity mine = applyDetailed(id2);
        until("the sender's view", () -> mine.findViewById(R.id.cancelTextView).getVisibility() == View.VISIBLE);
        mine.findViewById(R.id.cancelTextView).performClick();
        confirm(null);
        until("the cancel", mine::isFinishing);
        // The cancel is checked on the server with a's token, which is now the device's.
        assertEquals("已取消", new JSONObject(call(l -> FriendModel.get().applyDetailed(id2, l))[0]).getString("state_name"));
    }

    /** Remark and group (ModifyActivity): an empty remark is refused; a remark and a group are saved and shown. */
    @Test
    public void remarkAndGroup() throws Exception {
        String a = member(), b = member();
        String tb = tokenOf(b), ta = tokenOf(a);
        befriend(a, ta, b, tb, "");
        // Work is added for a, the device user, so a has two groups: the default and Work.
        call(l -> GroupModel.get().add("Work", l));
        launch();
        Activity friend = profile(b);
        until("the friend's profile", () -> friend.findViewById(R.id.groupTextView).getVisibility() == View.VISIBLE);
        friend.findViewById(R.id.groupTextView).performClick();
        Activity modify = next();
        AppCompatSpinner spinner = modify.findViewById(R.id.groupSpinner);
        // Two entries means the default group and Work; the default is preselected for a friend
        // not yet moved.
        until("the groups", () -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == 2);
        assertEquals("我的好友", spinner.getSelectedItem());
        // The toolbar button saves, and with the remark still empty it is refused.
        modify.findViewById(R.id.toolbarImageView).performClick();
        assertEquals("请输入备注", toast());
        ((EditText) modify.findViewById(R.id.remarkEditText)).setText("Bobby");
        spinner.setSelection(1);
        pass(10);
        modify.findViewById(R.id.toolbarImageView).performClick();
        until("the save", modify::isFinishing);
        assertEquals("Bobby", BaseApp.get().getMobileRemark(b));
        JSONArray groups = new JSONArray(call(l -> FriendModel.get().getList(l))[0]);
        // After the save b is no longer in the default group at index 0 and sits in Work at index
        // 1.
        assertEquals(0, groups.getJSONObject(0).getJSONArray("friend_data").length());
        JSONObject moved = groups.getJSONObject(1).getJSONArray("friend_data").getJSONObject(0);
        assertEquals("Bobby", moved.getString("member_remark"));
        Activity again = profile(b);
        until("the new title", () -> "Bobby".equals(text(again, R.id.remarkTextView)));
    }

    /** More: the privacy switches load (saving nothing); delete removes the friend, the IM conversation and the IM friend. */
    @Test
    public void moreAndDelete() throws Exception {
        String a = member(), b = member();
        String tb = tokenOf(b), ta = tokenOf(a);
        befriend(a, ta, b, tb, "");
        launch();
        // A conversation with a message gives delete something to remove on the IM side.
        Conversation.createSingleConversation(b).createSendTextMessage("hi");
        assertNotNull(JMessageClient.getSingleConversation(b));
        PrintStream out = System.out;
        ByteArrayOutputStream traffic = new ByteArrayOutputStream();
        System.setOut(new PrintStream(traffic, true));   // the server's log of the calls
        Activity more = more(b);
        SwitchCompat power = more.findViewById(R.id.powerSwitch), see = more.findViewById(R.id.powerSeeSwitch);
        // stdout is restored in finally so that a failed wait does not leave the rest of the run
        // captured.
        try {
            until("the switches", () -> power.isChecked() && see.isChecked());
            // After the switches show, the wait goes on for 500 ms more so that any save call made
            // late would still reach the captured log.
            long end = System.currentTimeMillis() + 500;
            until("any call the load makes", () -> System.currentTimeMillis() > end);
        } finally {
            System.setOut(out);
        }
        assertFalse("loading the switches saves nothing", traffic.toString().contains("/friend/power/"));
        more.findViewById(R.id.deleteTextView).performClick();
        confirm(null);
        until("the delete", more::isFinishing);
        // The default group's friend list is empty once the delete has reached the server.
        assertEquals(0, new JSONArray(call(l -> FriendModel.get().getList(l))[0]).getJSONObject(0).getJSONArray("friend_data").length());
        assertNull(JMessageClient.getSingleConversation(b));
        // ERR_NOT_FRIEND shows the delete also removed b from a's IM friend list.
        assertEquals(ImStore.ERR_NOT_FRIEND, unfriend(b));
    }

    /** More: friends made as the screens start see each other's posts; each switch turned off hides one side's and shows off again. */
    @Test
    public void moreSwitchesHidePosts() {
        String a = member(), b = member();
        String tb = tokenOf(b), ta = tokenOf(a);
        befriend(a, ta, b, tb, "");
        // Both posts are visible to all; b posts with b's token and a with the device's.
        as(tb, l -> DynamicModel.get().add("b's post", "", "0", "0", "all", "add", l));
        call(l -> DynamicModel.get().add("a's post", "", "0", "0", "all", "add", l));
        // Both feeds must show the other's post before any switch is changed, or the later checks
        // would prove nothing.
        assertTrue(feed(ta).contains("b's post"));
        assertTrue(feed(tb).contains("a's post"));
        launch();
        // a lets b see a's posts no more: b's feed loses them, a's keeps b's.
        Activity more = more(b);
        until("the switches", () -> ((SwitchCompat) more.findViewById(R.id.powerSwitch)).isChecked());
        // Turning powerSwitch off hides a's posts from b while leaving a's view of b's posts
        // alone.
        more.findViewById(R.id.powerSwitch).performClick();
        until("a's post hidden from b", () -> !feed(tb).contains("a's post"));
        assertTrue(feed(ta).contains("b's post"));
        // Opened again it shows off; a stops seeing b's posts and lets b see again.
        Activity again = more(b);
        SwitchCompat power = again.findViewById(R.id.powerSwitch), see = again.findViewById(R.id.powerSeeSwitch);
        // On reopening, see is still on and power stays off, which shows the earlier change was
        // saved.
        until("the switches", see::isChecked);
        assertFalse(power.isChecked());
        // Turning see off hides b's posts from a; turning power back on lets b see a's posts
        // again.
        see.performClick();
        until("b's post hidden from a", () -> !feed(ta).contains("b's post"));
        power.performClick();
        until("a's post shown to b", () -> feed(tb).contains("a's post"));
        Activity last = more(b);
        // The final screen must show exactly the last state: power on and see off.
        until("the switches", ((SwitchCompat) last.findViewById(R.id.powerSwitch))::isChecked);
        assertFalse(((SwitchCompat) last.findViewById(R.id.powerSeeSwitch)).isChecked());
    }

    /** Friend groups: add (empty refused), rename, delete (not the default; friends move to it), drag to reorder. */
    @Test
    public void manageGroups() throws Exception {
        String a = member(), b = member();
        String tb = tokenOf(b), ta = tokenOf(a);
        // The id of Work is kept so that modify can move b into it.
        String work = call(l -> GroupModel.get().add("Work", l))[0];
        String id = befriend(a, ta, b, tb, "");
        // b gets a remark and moves to Work, so deleting Work later has a friend to move back.
        call(l -> FriendModel.get().modify(id, "Bob", work, l));
        launch();
        GroupActivity groups = Robolectric.buildActivity(GroupActivity.class).setup().get();
        RecyclerView list = groups.findViewById(R.id.mainRecyclerView);
        until("the groups", () -> list.getAdapter().getItemCount() == 2);
        // The default group at row 0 has no delete button.
        assertEquals(View.GONE, row(groups, list, 0).findViewById(R.id.deleteImageView).getVisibility());
        groups.findViewById(R.id.toolbarImageView).performClick();
        confirm("");
        assertEquals("请输入分组名称", toast());
        groups.findViewById(R.id.toolbarImageView).performClick();
        confirm("Family");
        until("the new group", () -> list.getAdapter().getItemCount() == 3);
        // A tap on a group row opens a rename dialog; row 2 is Family, renamed to Home.
        row(groups, list, 2).findViewById(R.id.mainRelativeLayout).performClick();
        confirm("Home");
        until("the new name", () -> "Home".equals(text(row(groups, list, 2), R.id.nameTextView)));
        // Drag Home above Work.
        ItemTouchHelper.Callback drag = field(field(groups, "itemTouchHelper"), "mCallback");
        drag.onMove(list, list.findViewHolderForAdapterPosition(2), list.findViewHolderForAdapterPosition(1));
        // The order is read from the server, so this shows the drag was saved and not only shown.
        until("the new order", () -> groupNames().equals("我的好友,Home,Work"));
        // Delete Work: b moves to the default group.
        row(groups, list, 2).findViewById(R.id.deleteImageView).performClick();
        confirm(null);
        until("the delete", () -> groupNames().equals("我的好友,Home"));
        // After Work is gone, b is the first friend of the default group.
        assertEquals(b, new JSONArray(call(l -> FriendModel.get().getList(l))[0]).getJSONObject(0)
                .getJSONArray("friend_data").getJSONObject(0).getString("member_mobile"));
    }

    /**
     * Registers a fresh mobile with the shared password; it does not log in.
     */
    private static String member() {
        String mobile = newMobile();
        register(mobile, PW);
        return mobile;
    }

    /** Logs in as the member and returns the token; the last one logged in owns this device. */
    private static String tokenOf(String mobile) {
        login(mobile, PW);
        // The token is read from SharedHelp, where login leaves the device's token.
        return SharedHelp.get().getString("shared_token");
    }

    /** A call made with another member's token (that member on their own phone). */
    private static String[] as(String token, Consumer<HttpListener> model) {
        // The device's token is restored before the assert, so a failing reply still leaves the
        // device token in place.
        HttpHelp.get().setToken(token);
        String[] reply = call(model);
        HttpHelp.get().setToken(SharedHelp.get().getString("shared_token"));
        // The second slot holds the error; null means success, so every as() call fails the test
        // on a server error.
        assertNull(reply[1]);
        return reply;
    }

    /** The friend's 更多 (MoreActivity), opened from the profile's toolbar. */
    private static Activity more(String mobile) {
        Activity friend = profile(mobile);
        // The toolbar button only becomes visible once the profile shows a friend, so the wait
        // also confirms the friendship.
        until("the friend's profile", () -> friend.findViewById(R.id.toolbarImageView).getVisibility() == View.VISIBLE);
        friend.findViewById(R.id.toolbarImageView).performClick();
        return next();
    }

    /** The screen's groups failed to load: its button asks for a group; the retry, with token, loads them. */
    private static void groupsFailed(Activity screen, int button, String token, String device) {
        // The failed group load shows a dialog; the test waits until it is showing.
        until("the load error", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        screen.findViewById(button).performClick();
        // Clicking the button before any group exists is refused with this toast.
        assertEquals("请选择分组", toast());
        // The retry is confirmed under the given token so the reload carries it; then the device's
        // token is set back.
        HttpHelp.get().setToken(token);
        confirm(null);
        HttpHelp.get().setToken(device);
    }

    /** The IM result code of removing this user from the logged-in user's IM friends. */
    private static int unfriend(String username) {
        // The array lets the callback store the code; -1 means no reply yet, so the wait ends once
        // the callback has written one.
        int[] code = {-1};
        ImStore.user(username).removeFromFriendList(new BasicCallback() {
            @Override
            public void gotResult(int i, String s) {
                code[0] = i;
            }
        });
        until("the IM reply", () -> code[0] != -1);
        return code[0];
    }

    /** The row of the list whose nickname is the given text. */
    private static View named(Activity activity, RecyclerView list, String nickname) {
        // The scan starts at row 0; if no row has the nickname, row() finds no holder past the end
        // and the test fails with an exception.
        int i = 0;
        while (!nickname.equals(text(row(activity, list, i), R.id.nicknameTextView))) {
            i++;
        }
        return row(activity, list, i);
    }

    private static JSONObject firstFriend(String token) throws Exception {
        // Reads the first friend of the first group, as seen by the member whose token is given.
        return new JSONArray(as(token, l -> FriendModel.get().getList(l))[0]).getJSONObject(0)
                .getJSONArray("friend_data").getJSONObject(0);
    }

    /** The feed (dynamic/getList) as the member with this token loads it. */
    private static String feed(String token) {
        return as(token, l -> DynamicModel.get().getList("", "1", l))[0];
    }

    private static String groupNames() {
        StringBuilder names = new StringBuilder();
        // Joins the group names in server order with commas between them, for example
        // 我的好友,Home,Work.
        for (JsonElement g : JsonParser.parseString(call(l -> GroupModel.get().getList(l))[0]).getAsJsonArray()) {
            names.append(names.length() > 0 ? "," : "").append(g.getAsJsonObject().get("group_name").getAsString());
        }
        return names.toString();
    }

    private static DetailedActivity profile(String mobile) {
        // setup() runs the activity through create, start and resume, so its loads begin before
        // this returns.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailedActivity.class)
                .putExtra("mobile", mobile).putExtra("from", "4");
        return Robolectric.buildActivity(DetailedActivity.class, intent).setup().get();
    }

    private static ApplyDetailedActivity applyDetailed(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApplyDetailedActivity.class).putExtra("id", id);
        return Robolectric.buildActivity(ApplyDetailedActivity.class, intent).setup().get();
    }

    private static FriendFragment fragment(MainActivity main) {
        // get() throws if MainActivity holds no FriendFragment, failing the test there.
        return (FriendFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FriendFragment).findFirst().get();
    }

    /** The next started intent; its activity's name ends with the given one. */
    private static Intent started(String name) {
        pass(0);
        // Each call consumes the next started intent, so calls must follow the order the
        // activities were started; nothing started fails the assert.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("an activity to be started", intent);
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().endsWith(name));
        return intent;
    }

    /** Lays the screen out so that the list binds its rows, and returns row i. */
    private static View row(Activity activity, RecyclerView list, int i) {
        // The decor view is laid out first; the list is then laid out alone only if it still has
        // no width, as on a pager page not shown.
        for (View view : new View[]{activity.getWindow().getDecorView(), list}) {   // list: a pager page not shown
            if (view == list && list.getWidth() > 0) break;
            // A fixed 480 by 1600 exact size gives every screen the same room, so the same rows
            // get bound each time.
            view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 480, 1600);
        }
        // A holder exists only for a position that this layout bound; otherwise this throws.
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(Object in, int id) {
        // Accepts either an activity or a view as the place to search, so row views and whole
        // screens share one helper.
        View view = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** Pulls the list down as a finger does. */
    private static void pull(View view) {
        // The finger goes down at y 10 and moves to 100 and then 600 before lifting, a 590 pixel
        // pull downward over 30 ms.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 600, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 600, 0));
    }

    /** Confirms the latest dialog, typing the text first into its input when one is given. */
    private static void confirm(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog is searched for its first EditText only when text is given; null presses the
        // button alone.
        if (text != null) editText(dialog.getWindow().getDecorView()).setText(text);
        (dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        pass(10);
    }

    private static EditText editText(View view) {
        // Depth first: children are searched before the view itself, and the first EditText found
        // wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return view instanceof EditText ? (EditText) view : null;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object object, String name) {
        try {
            // getDeclaredField searches only the runtime class, so a field declared on a
            // superclass is not found and fails as an AssertionError.
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
