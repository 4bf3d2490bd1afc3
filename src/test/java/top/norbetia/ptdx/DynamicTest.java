/*
 * Drives the dynamics (friend posts) screens end to end under Robolectric against the local
 * server: the feed fragment in MainActivity, AddActivity with its media picker and its address and
 * visibility screens, DetailedActivity, ListActivity and NotifyActivity. Most tests first make two
 * friends with friends(), then post or comment as the other member through as(), which swaps
 * HttpHelp's token and puts it back, before launching the UI. Rows are found by their shown text
 * through row() and await(). Because a RecyclerView only holds views for bound rows, row() forces
 * a tall layout before every search, and lookups are repeated after each action instead of keeping
 * old views. Dialogs, popup menus and activities started for a result are reached through
 * Robolectric shadows and driven by hand.
 */
package top.norbetia.ptdx;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dmcbig.mediapicker.entity.Media;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import top.norbetia.ptdx.activity.base.PlayerActivity;
import top.norbetia.ptdx.activity.dynamic.AddActivity;
import top.norbetia.ptdx.activity.dynamic.AddressActivity;
import top.norbetia.ptdx.activity.dynamic.DetailedActivity;
import top.norbetia.ptdx.activity.dynamic.ListActivity;
import top.norbetia.ptdx.activity.dynamic.NotifyActivity;
import top.norbetia.ptdx.activity.dynamic.PowerActivity;
import top.norbetia.ptdx.activity.main.DynamicFragment;
import top.norbetia.ptdx.activity.main.MainActivity;
import top.norbetia.ptdx.bean.DynamicBean;
import top.norbetia.ptdx.help.HttpHelp;
import top.norbetia.ptdx.help.SharedHelp;
import top.norbetia.ptdx.model.DynamicModel;
import top.norbetia.ptdx.util.JsonUtil;
import top.norbetia.ptdx.view.PullRefreshView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Dynamics: the feed in MainActivity's 动态 tab, posting from the "+" menu, one post's
 * detail and one member's list, and the notifications of comments and forwards.
 */
public class DynamicTest extends AppTest {

    /** Two friends made through the request and agree screens as they start: {mobileA, tokenA, mobileB, tokenB}; A is logged in here. */
    private static String[] friends() {
        String a = newMobile(), b = newMobile();
        register(a, "secret1");
        register(b, "secret1");
        // B logs in first so its token can be saved. A logs in last, which leaves A as the stored
        // session that as() restores after every switch.
        login(b, "secret1");
        String tb = SharedHelp.get().getString("shared_token");
        login(a, "secret1");
        String ta = SharedHelp.get().getString("shared_token");
        // befriend gets both members' tokens because the request and the agreement are made by
        // different members.
        befriend(a, ta, b, tb, "");
        return new String[]{a, ta, b, tb};
    }

    /** Acts as another member "from another device", then goes back to the logged-in one. */
    private static void as(String token, Runnable r) {
        // Only HttpHelp's token changes. The stored shared_token stays A's, and that is what the
        // finally block puts back, even when r throws.
        HttpHelp.get().setToken(token);
        try {
            r.run();
        } finally {
            HttpHelp.get().setToken(SharedHelp.get().getString("shared_token"));
        }
    }

    private static String post(String content) {
        // Posts text only, with no images. Callers use the returned data as the new post's id, for
        // comments and for DetailedActivity's id extra.
        String[] reply = call(l -> DynamicModel.get().add(content, "", "0", "0", "all", "add", l));
        // The error text is also the assertion message, so a refused post shows the server's
        // reason.
        assertNull(reply[1], reply[1]);
        return reply[0];
    }

    private static DynamicFragment feed(MainActivity main) {
        // Clicking the tab shows the fragment, which is then picked out from the fragment
        // manager's list.
        main.findViewById(R.id.dynamicRelativeLayout).performClick();
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DynamicFragment) return (DynamicFragment) f;
        }
        throw new AssertionError("no DynamicFragment");
    }

    private static RecyclerView list(View root) {
        // The rows live in the RecyclerView inside PullRefreshView, not in PullRefreshView itself.
        return ((PullRefreshView) root.findViewById(R.id.mainPullRefreshView)).getRecyclerView();
    }

    /** The row of the post whose shown text is this, after a layout; null when none. */
    private static View row(Activity a, RecyclerView rv, String content) {
        // Lays out again on every search because clicks and replies change the data, and
        // findViewHolderForAdapterPosition only returns rows that are bound.
        layoutTall(a);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(i);
            // Matches the whole shown text exactly. A hidden content view reads as empty, so it
            // never matches a non-empty string.
            if (vh != null && content.equals(text(vh.itemView.findViewById(R.id.contentTextView)))) return vh.itemView;
        }
        return null;
    }

    /** Lays the screen out tall enough for every row to bind. */
    private static void layoutTall(Activity a) {
        View decor = a.getWindow().getDecorView();
        // A 480 by 4000 pixel window, both EXACTLY, gives these small lists room to bind every
        // row; rows beyond that height would not be bound and row() would miss them.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 4000);
    }

    private static View await(Activity a, RecyclerView rv, String content) {
        View[] found = new View[1];
        // The assignment inside the condition keeps the last row found, so await returns the very
        // view on which the wait succeeded.
        until("the post \"" + content + "\"", () -> (found[0] = row(a, rv, content)) != null);
        return found[0];
    }

    /** The visible text under a view. */
    private static String text(View v) {
        // Gone or invisible views contribute nothing, so hidden like or comment lists read as
        // empty.
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            // The texts of the children are joined with spaces, so contains checks match a piece
            // of text anywhere in a row's subtree.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i))).append(' ');
        }
        return sb.toString();
    }

    private static View child(View list, int i) {
        // Position i must be bound, so callers run row() or layoutTall() before they call this.
        return ((RecyclerView) list).findViewHolderForAdapterPosition(i).itemView;
    }

    private static void send(View screen, String text) {
        ((EditText) screen.findViewById(R.id.contentEditText)).setText(text);
        screen.findViewById(R.id.sendImageView).performClick();
        // Waits for the success toast, then resets the toasts so the next wait can only match a
        // new one.
        until("评论成功", () -> "评论成功".equals(toast()));
        ShadowToast.reset();
    }

    private static void confirm() {
        // The pass before lets the dialog appear before it is read, and the pass after lets the
        // work started by its positive button run.
        pass(0);
        ok(ShadowDialog.getLatestDialog());
        pass(0);
    }

    private static void ok(Dialog d) {
        // The dialog is either the AndroidX AlertDialog or the platform one, and each type has its
        // own getButton.
        if (d instanceof AlertDialog) ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Picks the popup menu's item (FloatMenu). */
    private static void menu(int item) {
        pass(0);
        // The latest popup window's content view holds the menu items as children in order, so
        // item is the index of the item to pick.
        ViewGroup items = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        items.getChildAt(item).performClick();
        pass(0);
    }

    @Test
    public void feed() {
        String[] t = friends();
        String[] id = new String[1];
        // B posts and then comments on its own post, so A's feed holds a friend's post that
        // already carries B's comment at index 0 of its comment list.
        as(t[3], () -> {
            id[0] = post("hello from b");
            call(l -> DynamicModel.get().commit(id[0], "", "first!", l));
        });
        post("my own post");
        MainActivity main = (MainActivity) launch();
        View screen = feed(main).getView();
        RecyclerView rv = list(screen);

        // Like and unlike one's own post: the names of who liked it are shown.
        View own = await(main, rv, "my own post");
        // A like adds A's mobile to the likers and turns the button text into 取消; a second tap
        // brings back 赞 and empties the liker list.
        own.findViewById(R.id.likeTextView).performClick();
        until("the like", () -> text(row(main, rv, "my own post").findViewById(R.id.likeRecyclerView)).contains(t[0]));
        assertEquals("取消", text(row(main, rv, "my own post").findViewById(R.id.likeTextView)));
        row(main, rv, "my own post").findViewById(R.id.likeTextView).performClick();
        until("the unlike", () -> text(row(main, rv, "my own post").findViewById(R.id.likeTextView)).equals("赞"));
        assertEquals("", text(row(main, rv, "my own post").findViewById(R.id.likeRecyclerView)));

        // Comment on the friend's post: the input row opens and the tab bar hides while typing.
        row(main, rv, "hello from b").findViewById(R.id.commitTextView).performClick();
        // Tapping comment opens the input row and hides the bottom tab bar; after the send, the
        // bar is shown again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.inputLinearLayout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.navigationLinearLayout).getVisibility());
        send(screen, "nice");
        assertEquals(View.VISIBLE, main.findViewById(R.id.navigationLinearLayout).getVisibility());
        until("the comment", () -> text(row(main, rv, "hello from b").findViewById(R.id.commitRecyclerView)).contains("nice"));

        // Reply to the friend's comment.
        View comments = row(main, rv, "hello from b").findViewById(R.id.commitRecyclerView);
        // Tapping B's comment turns the next send into a reply to B, and the hint shows 回复
        // followed by B's mobile.
        child(comments, 0).performClick();
        assertEquals("回复" + t[2], ((EditText) screen.findViewById(R.id.contentEditText)).getHint().toString());
        send(screen, "thanks");
        // A reply is shown as the replier, 回复, the member replied to, a full-width colon and then
        // the text.
        until("the reply", () -> text(row(main, rv, "hello from b").findViewById(R.id.commitRecyclerView)).contains(t[0] + "回复" + t[2] + "：thanks"));

        // Delete one's own comment from its long-press menu.
        comments = row(main, rv, "hello from b").findViewById(R.id.commitRecyclerView);
        // Index 1 is checked to hold nice before the delete, so the long press can't hit another
        // comment.
        assertTrue(text(child(comments, 1)).contains("nice"));
        child(comments, 1).performLongClick();
        // Item 1 of the comment's long-press menu deletes the comment, as the next check shows.
        menu(1);
        assertFalse(text(row(main, rv, "hello from b").findViewById(R.id.commitRecyclerView)).contains("nice"));

        // Delete one's own post; the friend's post has no delete.
        assertEquals(View.GONE, row(main, rv, "hello from b").findViewById(R.id.deleteTextView).getVisibility());
        row(main, rv, "my own post").findViewById(R.id.deleteTextView).performClick();
        // Deleting a post asks for confirmation first; the row is gone once the positive button
        // has been pressed.
        confirm();
        assertNull(row(main, rv, "my own post"));

        // Forward the friend's post with a message.
        row(main, rv, "hello from b").findViewById(R.id.forwardTextView).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The forward dialog's only text field is found by walking its view tree; its text becomes
        // the new post's content.
        editText(dialog.getWindow().getDecorView()).setText("look");
        ok(dialog);
        until("转发成功", () -> "转发成功".equals(toast()));
        View forward = await(main, rv, "look");
        // The forward row shows the original post's text in its own fContentTextView.
        assertTrue(text(forward.findViewById(R.id.fContentTextView)).contains("hello from b"));

        // The server agrees: the own post and comment are gone.
        String mine = call(l -> DynamicModel.get().getMine(t[0], "1", l))[0];
        assertFalse(mine, mine.contains("my own post"));
        String friends = call(l -> DynamicModel.get().getList(id[0], "1", l))[0];
        assertFalse(friends, friends.contains("nice"));
    }

    @Test
    public void emptyCommentRefused() {
        friends();
        post("quiet");
        MainActivity main = (MainActivity) launch();
        View screen = feed(main).getView();
        // An empty comment is refused and the input row stays open.
        await(main, list(screen), "quiet").findViewById(R.id.commitTextView).performClick();
        // Sending with the field empty shows 请输入内容 and leaves the input row open.
        screen.findViewById(R.id.sendImageView).performClick();
        assertEquals("请输入内容", toast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.inputLinearLayout).getVisibility());
    }

    /** The result an activity started for a result gives back to its caller, as the system hands it on. */
    private static Activity forResult(Activity caller) {
        // Robolectric only records a start for a result, so the recorded intent is built into a
        // real activity of its class; setup() runs it through create, start and resume.
        pass(0);
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void handBack(Activity caller, Activity called) {
        // The called screen must have finished itself; its result code and data are then delivered
        // to the caller's onActivityResult.
        assertTrue(called.isFinishing());
        shadowOf(caller).receiveResult(called.getIntent(), shadowOf(called).getResultCode(), shadowOf(called).getResultIntent());
    }

    private static File image(String name) throws IOException {
        // Writes an 8x8 PNG into the cache directory, so the picker result points at a real file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void post() throws IOException {
        String[] t = friends();
        MainActivity main = (MainActivity) launch();
        main.findViewById(R.id.addImageView).performClick();
        main.findViewById(R.id.popDynamicTextView).performClick();
        AddActivity add = (AddActivity) awaitNext();

        // An empty post is refused.
        add.findViewById(R.id.toolbarImageView).performClick();
        assertEquals("文字图片视频至少选一样哦~", toast());

        ((EditText) add.findViewById(R.id.contentEditText)).setText("trip photos");
        RecyclerView grid = add.findViewById(R.id.mainRecyclerView);
        layoutTall(add);
        // In an empty grid, tile 0 is the add tile; tapping it starts the media picker for a
        // result.
        child(grid, 0).findViewById(R.id.mainImageView).performClick();
        ArrayList<Media> picked = new ArrayList<>();
        for (String name : new String[]{"one.png", "two.png"}) {
            File f = image(name);
            picked.add(new Media(f.getPath(), name, Media.MEDIA_TYPE_IMAGE, f.length()));
        }
        pass(0);
        Intent picker = shadowOf(add).getNextStartedActivityForResult().intent;
        // Delivers the picker's result by hand under the select_result key; two images plus the
        // add tile make 3 items.
        shadowOf(add).receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("select_result", picked));
        assertEquals(3, grid.getAdapter().getItemCount());

        add.findViewById(R.id.addressTextView).performClick();
        Activity address = forResult(add);
        assertTrue(address instanceof AddressActivity);
        // Tapping the city item picks that city and finishes the screen; after the result is
        // handed back, the address field shows it.
        address.findViewById(R.id.cityTextView).performClick();
        handBack(add, address);
        assertEquals("北京市", text(add.findViewById(R.id.addressTextView)));

        add.findViewById(R.id.powerTextView).performClick();
        Activity power = forResult(add);
        assertTrue(power instanceof PowerActivity);
        // The mine option shows 仅自己可见 in the field and is sent to the server as power mine.
        power.findViewById(R.id.mineTextView).performClick();
        handBack(add, power);
        assertEquals("仅自己可见", text(add.findViewById(R.id.powerTextView)));

        add.findViewById(R.id.toolbarImageView).performClick();
        // The looper's clock goes with real time: a loop of bare passes would run it minutes ahead, into the main
        // screen's five-minute location uploads.
        until("the post to be sent", add::isFinishing);
        assertEquals("发表成功", toast());
        String mine = call(l -> DynamicModel.get().getMine(t[0], "1", l))[0];
        // A has posted nothing else, so index 0 is this post. Reading it into DynamicBeanView
        // exposes the raw stored values.
        DynamicBeanView posted = JsonUtil.json2ArrayList(mine, DynamicBeanView.class).get(0);
        assertEquals("trip photos", posted.dynamic_content);
        assertEquals("北京市", posted.dynamic_address);
        assertEquals("mine", posted.dynamic_power);
        assertEquals(2, posted.image_data.size());
        // Only the author sees an "only me" post.
        as(t[3], () -> assertFalse(call(l -> DynamicModel.get().getList("", "1", l))[0].contains("trip photos")));

        // Leaving with something typed asks to discard it.
        AddActivity again = Robolectric.buildActivity(AddActivity.class).setup().get();
        ((EditText) again.findViewById(R.id.contentEditText)).setText("draft");
        // A back key-up with typed text opens a confirmation dialog instead of finishing; the
        // screen finishes only after the positive button.
        again.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        assertFalse(again.isFinishing());
        confirm();
        assertTrue(again.isFinishing());
    }

    @Test
    public void videoPost() throws IOException {
        String[] t = friends();
        MainActivity main = (MainActivity) launch();
        DynamicFragment feed = feed(main);
        RecyclerView rv = list(feed.getView());
        main.findViewById(R.id.addImageView).performClick();
        main.findViewById(R.id.popDynamicTextView).performClick();
        AddActivity add = (AddActivity) awaitNext();
        ((EditText) add.findViewById(R.id.contentEditText)).setText("my clip");
        layoutTall(add);
        child(add.findViewById(R.id.mainRecyclerView), 0).findViewById(R.id.mainImageView).performClick();
        // The picked video: Robolectric decodes no media, so its shadow gives what a decoder reads from it (a frame, 7 s).
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        // Writes a few bytes so that a file exists at the path and has a length; the shadow
        // entries below supply the frame and a duration of 7000 ms.
        Files.write(video.toPath(), new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "7000");
        ArrayList<Media> picked = new ArrayList<>();
        picked.add(new Media(video.getPath(), "clip.mp4", Media.MEDIA_TYPE_VIDEO, video.length()));
        pass(0);
        Intent picker = shadowOf(add).getNextStartedActivityForResult().intent;
        shadowOf(add).receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("select_result", picked));
        // A picked video hides the image grid and shows its length as mm:ss: 7000 ms is 7 s, which
        // shows as 00:07.
        assertEquals(View.GONE, add.findViewById(R.id.mainRecyclerView).getVisibility());
        assertEquals("00:07", text(add.findViewById(R.id.videoTextView)));

        // Send: the post, then the video with its length, then its cover.
        add.findViewById(R.id.toolbarImageView).performClick();
        until("the post to be sent", add::isFinishing);
        assertEquals("发表成功", toast());
        DynamicBean.VideoDataBean sent = JsonUtil.json2ArrayList(call(l -> DynamicModel.get().getMine(t[0], "1", l))[0],
                DynamicBean.class).get(0).getVideoData();
        // The server receives the length in whole seconds, so 7000 ms is sent as 7.
        assertEquals("7", sent.getVideoLength());
        assertTrue(sent.getVideoUrl(), sent.getVideoUrl().endsWith(".mp4"));
        assertFalse(sent.getImageUrl().isEmpty());

        // Back on the feed (resumed as the system would): it shows the thumbnail and length; a tap plays the video.
        feed.onResume();
        View row = await(main, rv, "my clip");
        assertEquals("00:07", text(row.findViewById(R.id.videoTextView)));
        until("the thumbnail", () -> ((ImageView) row(main, rv, "my clip").findViewById(R.id.videoImageView)).getDrawable() != null);
        row(main, rv, "my clip").findViewById(R.id.videoRelativeLayout).performClick();
        // The tap starts PlayerActivity with the video's URL in the path extra.
        Intent player = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(sent.getVideoUrl(), player.getStringExtra("path"));
    }

    /** What the server sent, as read back for the checks. */
    static class DynamicBeanView {
        String dynamic_content, dynamic_address, dynamic_power;
        /**
         * The images are only counted, so their entries stay untyped Objects.
         */
        java.util.List<Object> image_data;
    }

    @Test
    public void detailAndList() {
        String[] t = friends();
        String[] id = new String[1];
        as(t[3], () -> id[0] = post("b's day"));
        post("a's day");
        MainActivity main = (MainActivity) launch();

        // DetailedActivity gets the post id in the id extra and lists only that post, as the final
        // count of 1 shows.
        DetailedActivity detail = Robolectric.buildActivity(DetailedActivity.class,
                new Intent(main, DetailedActivity.class).putExtra("id", id[0])).setup().get();
        RecyclerView rv = list(detail.getWindow().getDecorView());
        await(detail, rv, "b's day").findViewById(R.id.likeTextView).performClick();
        until("the like", () -> text(row(detail, rv, "b's day").findViewById(R.id.likeRecyclerView)).contains(t[0]));
        row(detail, rv, "b's day").findViewById(R.id.commitTextView).performClick();
        // The comment is spoken: the recogniser dialog's words fill the field.
        detail.findViewById(R.id.voiceImageView).performClick();
        // The recogniser dialog is reached through the view tagged textlink: its parent holds the
        // result field at child 0 and, at child 2, the button that puts the words into the comment
        // field.
        ViewGroup speech = (ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("textlink").getParent();
        ((EditText) speech.getChildAt(0)).setText("great");
        speech.getChildAt(2).performClick();
        assertEquals("great", text(detail.findViewById(R.id.contentEditText)));
        // send sets the same text again, then sends and waits for the success toast.
        send(detail.getWindow().getDecorView(), "great");
        until("the comment", () -> text(row(detail, rv, "b's day").findViewById(R.id.commitRecyclerView)).contains("great"));
        assertEquals(1, rv.getAdapter().getItemCount());

        // A friend's list, from their profile: only their posts.
        ListActivity friend = Robolectric.buildActivity(ListActivity.class,
                new Intent(main, ListActivity.class).putExtra("mobile", t[2])).setup().get();
        // With another member's mobile in the mobile extra, ListActivity takes the title 好友动态 and
        // lists only that member's posts.
        assertEquals("好友动态", text(friend.findViewById(R.id.toolbarTextView)));
        RecyclerView frv = list(friend.getWindow().getDecorView());
        await(friend, frv, "b's day");
        assertEquals(1, frv.getAdapter().getItemCount());

        // One's own list, from the Me tab.
        main.findViewById(R.id.mineRelativeLayout).performClick();
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            // The Me tab's dynamicTextView opens ListActivity on one's own posts, with the title
            // 我发的动态.
            if (f instanceof top.norbetia.ptdx.activity.main.MineFragment) f.getView().findViewById(R.id.dynamicTextView).performClick();
        }
        ListActivity mine = (ListActivity) awaitNext();
        assertEquals("我发的动态", text(mine.findViewById(R.id.toolbarTextView)));
        RecyclerView mrv = list(mine.getWindow().getDecorView());
        await(mine, mrv, "a's day");
        assertEquals(1, mrv.getAdapter().getItemCount());
    }

    @Test
    public void notifications() {
        String[] t = friends();
        String id = post("my news");
        MainActivity main = (MainActivity) launch();

        // A friend posts: the push "5" counts up on the dynamic tab's dot, from the first one.
        TextView dot = main.findViewById(R.id.dynamicDotTextView);
        // The dot starts hidden, and each push from a friend's post adds one.
        assertEquals(View.GONE, dot.getVisibility());
        as(t[3], () -> post("fresh from b"));
        until("the dot", () -> dot.getVisibility() == View.VISIBLE);
        assertEquals("1", dot.getText().toString());
        as(t[3], () -> post("more from b"));
        until("the count", () -> !dot.getText().toString().equals("1"));
        // The wait ends as soon as the count leaves 1; pass(500) then lets any late push land, so
        // the checked 2 is the settled count.
        pass(500);
        assertEquals("2", dot.getText().toString());

        // The friend comments on and forwards one's post: the feed tells "<n>条新消息".
        as(t[3], () -> {
            call(l -> DynamicModel.get().commit(id, "", "cool", l));
            call(l -> DynamicModel.get().forward(id, "wow", "0", "0", "all", "add", l));
            call(l -> DynamicModel.get().commit(id, "", "again", l));
        });
        // A new MainActivity loads the unread count of the friend's comments and forwards: two
        // comments and one forward give 3条新消息.
        main = (MainActivity) launch();
        View screen = feed(main).getView();
        until("the banner", () -> screen.findViewById(R.id.notifyRelativeLayout).getVisibility() == View.VISIBLE);
        pass(500);
        assertEquals("3条新消息", text(screen.findViewById(R.id.notifyTextView)));

        // The banner opens the notifications; a row opens its post.
        screen.findViewById(R.id.notifyRelativeLayout).performClick();
        NotifyActivity notify = (NotifyActivity) awaitNext();
        RecyclerView rv = list(notify.getWindow().getDecorView());
        until("the notifications", () -> rv.getAdapter().getItemCount() == 3);
        layoutTall(notify);
        // Notifications are listed newest first, so the forward is at index 1 and the first
        // comment, cool, at index 2.
        assertEquals("转发了动态：wow", text(child(rv, 1).findViewById(R.id.contentTextView)));
        assertEquals("评论了动态：cool", text(child(rv, 2).findViewById(R.id.contentTextView)));
        child(rv, 2).findViewById(R.id.mainRelativeLayout).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DetailedActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(id, opened.getStringExtra("id"));
        // Seen: the count and the dot go back to none.
        assertEquals(View.GONE, ((TextView) main.findViewById(R.id.dynamicDotTextView)).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.notifyRelativeLayout).getVisibility());
    }

    @Test
    public void rowsOfAMemberWithoutChatAccount() {
        String[] t = friends();
        // A third member, C, befriends A, so A's feed holds posts and comments from two friends.
        String c = newMobile();
        register(c, "secret1");
        login(c, "secret1");
        String tc = SharedHelp.get().getString("shared_token");
        login(t[0], "secret1");
        befriend(t[0], t[1], c, tc, "");
        String id = post("mine");
        as(t[3], () -> {
            post("from b");
            call(l -> DynamicModel.get().commit(id, "", "b says", l));
        });
        as(tc, () -> {
            post("from c");
            call(l -> DynamicModel.get().commit(id, "", "c says", l));
        });
        // b has no chat account: b's rows show no avatar, also in a row reused from c's.
        withoutIm(t[2], () -> {
            MainActivity main = (MainActivity) launch();
            RecyclerView rv = list(feed(main).getView());
            await(main, rv, "from b");
            // The check goes through a view that was first bound to C's row, so an avatar left
            // over from C would show up as a non-null drawable.
            assertNull(rebind(rv, await(main, rv, "from c"), row(main, rv, "from b")).getDrawable());

            NotifyActivity notify = Robolectric.buildActivity(NotifyActivity.class).setup().get();
            RecyclerView nrv = list(notify.getWindow().getDecorView());
            await(notify, nrv, "评论了动态：b says");
            assertNull(rebind(nrv, await(notify, nrv, "评论了动态：c says"), row(notify, nrv, "评论了动态：b says")).getDrawable());
        });
    }

    @Test
    public void feedAndListLoadMoreAgainAfterAFailedPage() {
        String me = newMobile();
        register(me, "secret1");
        login(me, "secret1");
        // 21 posts fill the first page of 20 and leave one for the next page.
        for (int i = 0; i < 21; i++) {
            post("day " + i);
        }
        MainActivity main = (MainActivity) launch();
        RecyclerView rv = list(feed(main).getView());
        until("the feed's first page", () -> rv.getAdapter().getItemCount() == 20);
        // 21 is the count the list must reach once loading more works again.
        loadMoreAfterAFailure(main, rv, 21);
        ListActivity mine = Robolectric.buildActivity(ListActivity.class,
                new Intent(main, ListActivity.class).putExtra("mobile", me)).setup().get();
        RecyclerView mrv = list(mine.getWindow().getDecorView());
        until("the list's first page", () -> mrv.getAdapter().getItemCount() == 20);
        loadMoreAfterAFailure(mine, mrv, 21);
    }

    @Test
    public void deletingFromAFullGridBringsBackTheAddTile() throws IOException {
        AddActivity add = Robolectric.buildActivity(AddActivity.class).setup().get();
        RecyclerView grid = add.findViewById(R.id.mainRecyclerView);
        layoutTall(add);
        child(grid, 0).findViewById(R.id.mainImageView).performClick();
        ArrayList<Media> picked = new ArrayList<>();
        // Nine images fill the grid with no add tile, which gives 9 items, not 10.
        for (int i = 0; i < 9; i++) {
            File f = image("full" + i + ".png");
            picked.add(new Media(f.getPath(), f.getName(), Media.MEDIA_TYPE_IMAGE, f.length()));
        }
        pass(0);
        Intent picker = shadowOf(add).getNextStartedActivityForResult().intent;
        shadowOf(add).receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("select_result", picked));
        assertEquals(9, grid.getAdapter().getItemCount());
        layoutTall(add);
        child(grid, 0).findViewById(R.id.mainImageView).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        pass(0);
        // Eight images and the add tile, which opens the picker again.
        assertEquals(9, grid.getAdapter().getItemCount());
        layoutTall(add);
        // Position 8, after the eight images left, is the add tile again.
        child(grid, 8).findViewById(R.id.mainImageView).performClick();
        pass(0);
        assertNotNull(shadowOf(add).getNextStartedActivityForResult());
    }

    /**
     * Searches depth first and returns the first EditText found, or null when there is none.
     */
    private static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = editText(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }
}
