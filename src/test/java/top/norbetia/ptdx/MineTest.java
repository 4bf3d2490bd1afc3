/*
 * Robolectric tests that drive the Me tab and the media and call screens by clicks, then check
 * toasts, started intents, list rows and server results. Members are created through the server
 * models, and the tests act as one of them by logging in; the shared session belongs to whoever
 * logged in last. Screens are reached either by clicking in a launched MainActivity and taking the
 * next started activity, or by building them directly. Nearby tests move the device by replacing
 * BaseApp's stored location, and restore it when other tests rely on it. Every member shares the
 * password PW.
 */
package top.norbetia.ptdx;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Environment;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.dmcbig.mediapicker.PickerActivity;
import com.google.zxing.client.android.utils.ZXingUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Collections;

import cc.shinichi.library.ImagePreviewActivity;
import cn.jiguang.jmrtc.api.JMRtcClient;
import cn.jiguang.jmrtc.api.JMSignalingMessage;
import cn.jpush.im.android.api.ContactManager;
import cn.jpush.im.android.api.ImStore;
import top.norbetia.ptdx.activity.base.ImageActivity;
import top.norbetia.ptdx.activity.base.MapActivity;
import top.norbetia.ptdx.activity.base.PlayerActivity;
import top.norbetia.ptdx.activity.chat.FriendSMActivity;
import top.norbetia.ptdx.activity.chat.SingleActivity;
import top.norbetia.ptdx.activity.chat.SingleVideoActivity;
import top.norbetia.ptdx.activity.friend.DetailedActivity;
import top.norbetia.ptdx.activity.main.MainActivity;
import top.norbetia.ptdx.activity.mine.CardActivity;
import top.norbetia.ptdx.activity.mine.FaceActivity;
import top.norbetia.ptdx.activity.mine.FavoriteActivity;
import top.norbetia.ptdx.activity.mine.NearbyActivity;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.BaseConstant;
import top.norbetia.ptdx.help.FileHelp;
import top.norbetia.ptdx.model.FriendModel;
import top.norbetia.ptdx.model.MemberFaceModel;
import top.norbetia.ptdx.model.MemberFavoriteModel;
import top.norbetia.ptdx.model.MemberModel;
import top.norbetia.ptdx.model.NearbyModel;
import top.norbetia.ptdx.view.PullRefreshView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Me tab and media jobs: QR card and scan, nearby, favourites, stickers, player and viewers, calls. */
public class MineTest extends AppTest {

    private static final String PW = "secret1";
    /** The stored location: this machine's setting for the location stand-in (baidu-location.properties). */
    private static final double LAT = 39.9155, LNG = 116.4170;

    /**
     * Covers the card and scan flow: save the card's QR image, share it, then scan it back and
     * scan a QR code that is not one of ours.
     */
    @Test
    public void cardIsSavedAndItsQrScannedOpensTheProfile() throws IOException {
        String me = member();
        login(me, PW);
        Activity main = launch();
        main.findViewById(R.id.qrCodeImageView).performClick();
        Activity card = next();
        assertTrue(card instanceof CardActivity);
        assertEquals(me, ((TextView) card.findViewById(R.id.nicknameTextView)).getText().toString());
        card.findViewById(R.id.toolbarImageView).performClick();
        assertEquals("二维码已保存到目录：Ptdx", toast());
        // The saved file name is "ptdx" plus the mobile, so each run's new member gives a file no
        // earlier run left behind.
        File saved = new File(FileHelp.get().getPtdxPath(), "ptdx" + me + ".jpg");
        assertTrue(saved.exists());
        card.findViewById(R.id.sendImageView).performClick();
        // The share button starts a screen whose content extra is "card|mobile:" followed by the
        // member's mobile; scanning the saved image reads that same text.
        assertEquals("card|mobile:" + me, shadowOf(card).getNextStartedActivity().getStringExtra("content"));

        // The saved card is among the device's pictures the scan screen lists.
        Intent profile = scan(main, saved.getName());
        assertEquals(DetailedActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(me, profile.getStringExtra("mobile"));

        // A QR code that is not ours is shown as it is.
        png(ZXingUtils.createQRCodeWithLogo("WIFI:S:guest;;", null), new File(Environment.getExternalStorageDirectory(), "Download/foreign.png"));
        // No profile is started for the foreign code, so the application has no next started
        // activity and scan returns null.
        assertEquals(null, scan(main, "foreign.png"));
        assertEquals("WIFI:S:guest;;", toast());
    }

    /**
     * Gender 1 is matched by the boy filter and gender 2 by the girl filter; the two members stand
     * at different distances, so the radius decides who is listed.
     */
    @Test
    public void nearbyListsMembersByGenderWithinTheRadius() throws ReflectiveOperationException {
        // Members of other tests stand at the stored location: these stand about 111 km north, where the device goes.
        String boy = member("1", LAT + 1.0003);   // about 33 m north of there
        String girl = member("2", LAT + 1.0135);  // about 1.5 km north of there
        String me = member("2", null);
        login(me, PW);
        Activity main = launch();
        // Only once MainActivity has a fix of its own is it replaced, through reflection on
        // BDLocation's six-argument constructor, by one exactly 1 degree north on the stored
        // longitude.
        until("the location", () -> BaseApp.get().getBdLocation() != null);
        Constructor<BDLocation> fix = BDLocation.class.getDeclaredConstructor(double.class, double.class,
                String.class, String.class, String.class, String.class);
        fix.setAccessible(true);
        BaseApp.get().setBdLocation(fix.newInstance(LAT + 1, LNG, null, null, null, null));
        // With location off, the Me tab asks to turn it on.
        ShadowLocationManager gps = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
        // The Robolectric location manager is switched off so the nearby click hits the GPS
        // prompt, then switched back on so the second click opens NearbyActivity.
        gps.setLocationEnabled(false);
        main.findViewById(R.id.nearbyTextView).performClick();
        assertEquals("需要您打开GPS才能使用位置", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        gps.setLocationEnabled(true);
        main.findViewById(R.id.nearbyTextView).performClick();
        Activity nearby = next();
        assertTrue(nearby instanceof NearbyActivity);
        RecyclerView list = ((PullRefreshView) nearby.findViewById(R.id.mainPullRefreshView)).getRecyclerView();

        filter(nearby, R.id.boyTextView, null);
        until("the boy", () -> row(list, "n" + boy) != null);
        // The boy is 0.0003 degrees north of the device, about 33 m at roughly 111 km per degree,
        // and the row shows whole metres.
        assertEquals("33米", text(row(list, "n" + boy), R.id.distanceTextView));

        filter(nearby, R.id.girlTextView, null);
        // Waiting for the boy's row to vanish shows that the girls' list has replaced the boys'
        // one before the girl's absence is checked.
        until("the girls' list", () -> row(list, "n" + boy) == null);
        // The girl is 0.0135 degrees away, about 1499 m, which is outside the radius the first
        // girl filter leaves in place; a radius of 2000 brings her in.
        assertEquals(null, row(list, "n" + girl));
        filter(nearby, R.id.girlTextView, "2000");
        until("the girl", () -> row(list, "n" + girl) != null);
        assertEquals(null, row(list, "n" + boy));
        // About 1499 m is shown in kilometres with one decimal, hence 1.5.
        assertEquals("1.5千米", text(row(list, "n" + girl), R.id.distanceTextView));
        row(list, "n" + girl).findViewById(R.id.mainRelativeLayout).performClick();
        Intent profile = shadowOf(nearby).getNextStartedActivity();
        assertEquals(girl, profile.getStringExtra("mobile"));

        nearby.findViewById(R.id.toolbarImageView).performClick();
        nearby.findViewById(R.id.resetTextView).performClick();
        // Reset puts the radius field back to 1000, whatever value was typed before.
        assertEquals("1000", ((EditText) nearby.findViewById(R.id.radiusEditText)).getText().toString());

        // MainActivity uploaded the stored location: the boy, searching 33 m from it, finds me (a girl) there.
        login(boy, PW);
        // The boy searches 0.0003 degrees north of the stored location. Me was registered without
        // a latitude, so the only place the server has for me is the one MainActivity uploaded.
        String found = call(l -> NearbyModel.get().getList("" + (LAT + 0.0003), "" + LNG, "100", "2", "1", l))[0];
        assertTrue(found.contains("\"" + me + "\""));
    }

    /** A main screen that is closed locates no more, not even when the five minutes to its next fix are up. */
    @Test
    public void closedMainScreenStopsLocating() throws ReflectiveOperationException {
        // launch gives a logged-in app; the MainActivity that is checked is a second one, built,
        // set up and then taken through pause, stop and destroy.
        login(member(), PW);
        launch();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause().stop().destroy();
        // The screen's locationClient field is read through reflection, and a counting listener is
        // added to it after the destroy.
        Field client = MainActivity.class.getDeclaredField("locationClient");
        client.setAccessible(true);
        int[] fixes = {0};
        ((LocationClient) client.get(main.get())).registerLocationListener(new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                fixes[0]++;
            }
        });
        // Time is moved past one full location interval plus two seconds, so any fix still
        // scheduled by the destroyed screen would have arrived.
        pass(BaseConstant.TIME_LOCATION + 2000);
        assertEquals(0, fixes[0]);
    }

    @Test
    public void nearbyRowOfAMemberWithoutChatAccount() throws ReflectiveOperationException {
        // About 222 km north of the stored location, where no other test's members stand.
        String near = member("1", LAT + 2.0003);
        // The two members are 0.0003 and 0.0006 degrees north of the device, within a few tens of
        // metres, so both rows appear on the first page.
        String lost = member("2", LAT + 2.0006);
        login(member("2", null), PW);
        Constructor<BDLocation> fix = BDLocation.class.getDeclaredConstructor(double.class, double.class,
                String.class, String.class, String.class, String.class);
        fix.setAccessible(true);
        // The stored location is kept so the finally block can put it back; other tests place
        // their members relative to it.
        BDLocation stored = BaseApp.get().getBdLocation();
        BaseApp.get().setBdLocation(fix.newInstance(LAT + 2, LNG, null, null, null, null));
        // The member has no chat account: their row shows no avatar, also when it is reused from another's.
        try {
            withoutIm(lost, () -> {
                Activity nearby = Robolectric.buildActivity(NearbyActivity.class).setup().get();
                RecyclerView list = ((PullRefreshView) nearby.findViewById(R.id.mainPullRefreshView)).getRecyclerView();
                until("the rows", () -> row(list, "n" + near) != null && row(list, "n" + lost) != null);
                // The row bound for near is rebound with lost's data; lost has no chat account, so
                // the avatar image must come back empty instead of keeping near's picture.
                assertEquals(null, rebind(list, row(list, "n" + near), row(list, "n" + lost)).getDrawable());
            });
        } finally {
            BaseApp.get().setBdLocation(stored);
        }
    }

    /**
     * Three favourites of different kinds each open their own row menu; the menu item indices
     * follow the order of the popup's children.
     */
    @Test
    public void favouritesOpenCopySendViewSaveAndDelete() {
        String me = member();
        login(me, PW);
        File image = new File(FileHelp.get().getCachePath(), "fav.png");
        png(ZXingUtils.createQRCodeWithLogo("fav", null), image);
        call(l -> MemberFavoriteModel.get().add("hello favourite", l));
        call(l -> MemberFavoriteModel.get().add("link|Ptdx|http://127.0.0.1:18765/page", l));
        // The image favourite is a QR bitmap written to the cache folder, so a real picture file
        // is uploaded.
        call(l -> MemberFavoriteModel.get().add(image, l));
        Activity fav = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        RecyclerView list = ((PullRefreshView) fav.findViewById(R.id.mainPullRefreshView)).getRecyclerView();
        // With newest first, position 0 is the image, 1 the link and 2 the text.
        until("the favourites", () -> list.getAdapter().getItemCount() == 3);
        // Newest first: image, link, text.
        menu(fav, list, 1, 0);
        // Item 0 of the link's menu opens a screen whose WebView loads the URL after the second
        // '|' of the favourite text.
        WebView page = next().findViewById(R.id.mainWebView);
        assertEquals("http://127.0.0.1:18765/page", shadowOf(page).getLastLoadedUrl());

        menu(fav, list, 2, 0);
        ClipboardManager clipboard = (ClipboardManager) fav.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello favourite", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Item 0 of the text's menu copies it to the clipboard; item 1 passes it as content to
        // FriendSMActivity.
        menu(fav, list, 2, 1);
        Intent send = shadowOf(fav).getNextStartedActivity();
        assertEquals(FriendSMActivity.class.getName(), send.getComponent().getClassName());
        assertEquals("hello favourite", send.getStringExtra("content"));

        menu(fav, list, 0, 0);
        Intent[] preview = new Intent[1];
        until("the preview", () -> (preview[0] = shadowOf(fav).getNextStartedActivity()) != null);
        assertEquals(ImagePreviewActivity.class.getName(), preview[0].getComponent().getClassName());
        // The Ptdx folder is shared with other tests, so the save is checked as one more file than
        // before, not as a fixed count.
        int before = count(FileHelp.get().getPtdxPath());
        menu(fav, list, 0, 1);
        until("the image saved", () -> "图片已保存到目录：Ptdx".equals(toast()));
        assertEquals(before + 1, count(FileHelp.get().getPtdxPath()));

        // Item 3 of the image's menu deletes it, and only the link and the text remain.
        menu(fav, list, 0, 3);
        until("the list without the image", () -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void favouritesLoadMoreAgainAfterAFailedPage() {
        login(member(), PW);
        // Twenty-one notes fill a first page of 20 with one left over, so there is a second page
        // to load.
        for (int i = 0; i < 21; i++) {
            String text = "note " + i;
            call(l -> MemberFavoriteModel.get().add(text, l));
        }
        Activity fav = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        RecyclerView list = ((PullRefreshView) fav.findViewById(R.id.mainPullRefreshView)).getRecyclerView();
        until("the first page", () -> list.getAdapter().getItemCount() == 20);
        // The helper is given 21 as the count the list must reach once loading more succeeds after
        // a failed attempt.
        loadMoreAfterAFailure(fav, list, 21);
    }

    @Test
    public void stickerAddedFromTheChatGridThenTickedAndDeleted() throws IOException {
        String friend = member();
        String me = member();
        login(me, PW);
        Activity main = launch();
        Activity chat = open(main, SingleActivity.class, "mobile", friend);
        chat.findViewById(R.id.faceImageView).performClick();
        RecyclerView grid = chat.findViewById(R.id.faceRecyclerView);
        layout(chat);
        // Cell 0 of the sticker grid starts the media picker for a result.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.mainImageView).performClick();

        // The picker lists the pictures on the device: the member ticks the new one.
        File picture = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/smile.png");
        png(ZXingUtils.createQRCodeWithLogo("smile", null), picture);
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(PickerActivity.class, pick.intent).setup().get();
        // The picker's views have no ids in use here: under its content root, child 1 is the file
        // list and child 0 is the button that confirms the ticked files.
        ListView files = (ListView) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        files.performItemClick(null, 0, 0);
        ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
        assertTrue(picker.isFinishing());
        // The picker was built apart from the chat, so its result is handed back to the chat by
        // hand, as the system would do.
        shadowOf(chat).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The grid reaching three cells is taken as the new sticker having been added.
        until("the sticker in the grid", () -> grid.getAdapter().getItemCount() == 3);

        layout(chat);
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.mainImageView).performClick();
        Activity faces = next();
        assertTrue(faces instanceof FaceActivity);
        RecyclerView list = ((PullRefreshView) faces.findViewById(R.id.mainPullRefreshView)).getRecyclerView();
        until("the stickers", () -> list.getAdapter().getItemCount() == 1);
        faces.findViewById(R.id.toolbarImageView).performClick();
        // Pressing the toolbar button with nothing ticked only toasts and leaves the screen open.
        assertEquals("未选中表情", toast());
        layout(faces);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.mainRelativeLayout).performClick();
        faces.findViewById(R.id.toolbarImageView).performClick();
        until("the screen to close", faces::isFinishing);
        // After the only sticker is ticked and deleted, the server's sticker list is empty; spaces
        // are removed so the comparison does not depend on JSON formatting.
        assertEquals("[]", call(l -> MemberFaceModel.get().getList(l))[0].replace(" ", ""));
    }

    @Test
    public void playerSavesImageViewerPagesMapOpens() throws IOException {
        // The nanoTime in the name makes the copy under Ptdx new on every run, so its existence
        // check cannot pass on a leftover file.
        File video = new File(FileHelp.get().getCachePath(), "clip" + System.nanoTime() + ".mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        Activity player = Robolectric.buildActivity(PlayerActivity.class,
                new Intent().putExtra("path", video.getPath())).setup().get();
        // The player saves the file given in the path extra into the Ptdx folder under the same
        // name.
        player.findViewById(R.id.saveImageView).performClick();
        assertEquals("视频已保存到目录：Ptdx", toast());
        assertTrue(new File(FileHelp.get().getPtdxPath(), video.getName()).exists());

        Activity images = Robolectric.buildActivity(ImageActivity.class,
                new Intent().putExtra("content", "a.png,b.png,c.png").putExtra("position", 1)).setup().get();
        TextView title = images.findViewById(R.id.titleTextView);
        assertEquals("2/3", title.getText().toString());
        assertEquals(1, ((ViewPager) images.findViewById(R.id.mainViewPager)).getCurrentItem());
        ((ViewPager) images.findViewById(R.id.mainViewPager)).setCurrentItem(2);
        // Moving the pager to page 2 updates the title to 3/3, so the title follows page changes
        // and not only the start position.
        assertEquals("3/3", title.getText().toString());

        Activity map = Robolectric.buildActivity(MapActivity.class,
                new Intent().putExtra("latitude", LAT).putExtra("longitude", LNG)).setup().get();
        // The map screen is only checked to stay open with the stored coordinates.
        assertFalse(map.isFinishing());
    }

    @Test
    public void callsFromProfileAndChat() {
        String friend = member();
        String me = member();
        befriend(me, friend);
        login(me, PW);
        Activity main = launch();
        // The friend is marked online in ImStore so the call button starts a call; later the same
        // flag is cleared to get the offline toasts.
        ImStore.setOnline(friend, true);
        Activity profile = open(main, DetailedActivity.class, "mobile", friend);
        until("the profile", () -> profile.findViewById(R.id.operaLinearLayout).getVisibility() == View.VISIBLE);
        profile.findViewById(R.id.callTextView).performClick();
        // Once the friend joins, the call screen shows two SurfaceViews in its surface layout.
        Activity call = callScreen("onCallMemberJoin");
        assertEquals("通话中", state(call));
        ViewGroup surfaces = call.findViewById(R.id.surfaceRelativeLayout);
        assertEquals(2, surfaces.getChildCount());
        assertTrue(surfaces.getChildAt(0) instanceof SurfaceView && surfaces.getChildAt(1) instanceof SurfaceView);
        call.findViewById(R.id.hangupTextView).performClick();
        assertTrue(call.isFinishing());
        // Hanging up closes the screen at once; the disconnect event then opens another call
        // screen that shows the ended state and closes itself.
        Activity ended = callScreen("onCallDisconnected");
        assertEquals("通话已结束", state(ended));
        assertTrue(ended.isFinishing());

        // The call record is in the chat with its label.
        Activity chat = open(main, SingleActivity.class, "mobile", friend);
        RecyclerView messages = ((PullRefreshView) chat.findViewById(R.id.mainPullRefreshView)).getRecyclerView();
        until("the call record", () -> messages.getAdapter().getItemCount() == 1);
        layout(chat);
        // The chat's only message is the call record, and its row shows the call label view.
        assertEquals(View.VISIBLE, messages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.mineRTCallTextView).getVisibility());

        ImStore.setOnline(friend, false);
        profile.findViewById(R.id.videoTextView).performClick();
        // Video from the profile and from the chat give different offline toasts, so each one is
        // waited for by its own text.
        until("the offline toast", () -> "对方不在线，无法视频通话".equals(toast()));
        chat.findViewById(R.id.videoLinearLayout).performClick();
        until("the chat's offline toast", () -> "对方不在线".equals(toast()));
    }

    @Test
    public void incomingCallIsRefusedOrAnswered() {
        String friend = member();
        String me = member();
        befriend(me, friend);
        login(me, PW);
        launch();
        // Hanging up while it rings refuses the call: it ends here and for the friend, who can call again.
        ring(friend, me).findViewById(R.id.hangupTextView).performClick();
        assertEquals("通话已结束", state(callScreen("onCallDisconnected")));
        ring(friend, me).findViewById(R.id.answerTextView).performClick();
        Activity call = callScreen("onCallMemberJoin");
        assertEquals("通话中", state(call));
        // After answering, the answer button is hidden, and the friend hanging up on their side
        // ends the call here too.
        assertEquals(View.GONE, call.findViewById(R.id.answerTextView).getVisibility());
        ImStore.asUser(friend, () -> JMRtcClient.getInstance().hangup(null));
        assertEquals("通话已结束", state(callScreen("onCallDisconnected")));
    }

    /**
     * Checks that a cell's tick belongs to the sticker bound to it, not to the reused view.
     */
    @Test
    public void tickedStickerCellRecycledForAnotherShowsThatOne() {
        login(member(), PW);
        for (String name : new String[]{"a.png", "b.png"}) {
            File face = new File(FileHelp.get().getCachePath(), System.nanoTime() + name);
            png(ZXingUtils.createQRCodeWithLogo(name, null), face);
            call(l -> MemberFaceModel.get().add(face, l));
        }
        Activity faces = Robolectric.buildActivity(FaceActivity.class).setup().get();
        RecyclerView list = ((PullRefreshView) faces.findViewById(R.id.mainPullRefreshView)).getRecyclerView();
        until("the stickers", () -> list.getAdapter().getItemCount() == 2);
        layout(faces);
        RecyclerView.ViewHolder cell = list.findViewHolderForAdapterPosition(0);
        cell.itemView.findViewById(R.id.mainRelativeLayout).performClick();
        // The list recycles the ticked cell for the second sticker, which is not ticked.
        list.getAdapter().bindViewHolder(cell, 1);
        assertFalse(((android.widget.CheckBox) cell.itemView.findViewById(R.id.mainCheckBox)).isChecked());
    }

    // ---- helpers ----

    private static String member() {
        // Registers a fresh mobile with the shared password; the member is not logged in by this
        // helper.
        String mobile = newMobile();
        register(mobile, PW);
        return mobile;
    }

    /** A member with nickname "n"+mobile and the gender, at the latitude (on the stored longitude) when given. */
    private static String member(String gender, Double latitude) {
        // The new member is left logged in, so callers log in again as whoever they act for next.
        String mobile = member();
        login(mobile, PW);
        call(l -> MemberModel.get().updateNickname("n" + mobile, l));
        call(l -> MemberModel.get().updateGender(gender, l));
        if (latitude != null) {
            // The latitude is written as its decimal text, and the longitude is always LNG.
            call(l -> MemberModel.get().updateLocation("" + latitude, "" + LNG, l));
        }
        return mobile;
    }

    /** a asks b, b agrees, on the server and in IM. */
    private static void befriend(String a, String b) {
        login(a, PW);
        // The server apply call returns the application id as its first result, which b then needs
        // in order to agree.
        String id = call(l -> FriendModel.get().apply(b, "4", "", "", "", "1", "1", l))[0];
        ImStore.asUser(a, () -> ContactManager.sendInvitationRequest(b, "", "", null));
        login(b, PW);
        call(l -> FriendModel.get().applyAgree(id, "", "", "1", "1", l));
        ImStore.asUser(b, () -> ContactManager.acceptInvitation(a, "", null));
        // Waits a short time once both sides have been linked in IM.
        pass(10);
    }

    private static Activity open(Activity from, Class<? extends Activity> cls, String key, String value) {
        // Every screen opened this way also gets the extra from set to 1.
        from.startActivity(new Intent(from, cls).putExtra(key, value).putExtra("from", "1"));
        return next();
    }

    /** Starts the call screens the call events open, up to the one of the given event. */
    private static Activity callScreen(String model) {
        // Started screens are taken one by one; a started call screen for an earlier event is
        // skipped until one with the wanted model extra comes up.
        Activity[] shown = new Activity[1];
        until("the call screen " + model, () -> {
            Activity a = next();
            if (a instanceof SingleVideoActivity && model.equals(a.getIntent().getStringExtra("model"))) {
                shown[0] = a;
            }
            return shown[0] != null;
        });
        return shown[0];
    }

    /** The caller (on another device) calls the callee logged in here: the call screen rings with 接听. */
    private static Activity ring(String caller, String callee) {
        // The caller starts a video call in ImStore to the callee's IM user, and the callee's
        // ringing screen is the one returned.
        ImStore.asUser(caller, () -> JMRtcClient.getInstance().call(Collections.singletonList(ImStore.user(callee)), JMSignalingMessage.MediaType.VIDEO, null));
        Activity call = callScreen("onCallInviteReceived");
        assertEquals("来电...", state(call));
        assertEquals(View.VISIBLE, call.findViewById(R.id.answerTextView).getVisibility());
        return call;
    }

    private static String state(Activity call) {
        return ((TextView) call.findViewById(R.id.stateTextView)).getText().toString();
    }

    /** Main's "+" → 扫一扫, the picture of that name tapped in the scan screen's list; returns the screen the result started, if any. */
    private static Intent scan(Activity main, String name) {
        // Opens the plus popup and its scan item, then taps the named picture in the scan screen's
        // list, child 3 under its content root.
        main.findViewById(R.id.addImageView).performClick();
        main.findViewById(R.id.popScanTextView).performClick();
        Activity scan = next();
        tap((ListView) ((ViewGroup) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(3), name);
        assertTrue(scan.isFinishing());
        // Time is passed so work the scan screen posts runs before the application's next started
        // activity is read; null means the scan started nothing.
        pass(0);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens the nearby filter, picks the gender and radius, confirms. */
    private static void filter(Activity nearby, int gender, String radius) {
        // The same toolbar button opens the filter; a null radius leaves whatever the radius field
        // already holds.
        nearby.findViewById(R.id.toolbarImageView).performClick();
        nearby.findViewById(gender).performClick();
        if (radius != null) {
            ((EditText) nearby.findViewById(R.id.radiusEditText)).setText(radius);
        }
        nearby.findViewById(R.id.confirmTextView).performClick();
    }

    /** The bound row whose nickname is the given text, or null. */
    private static View row(RecyclerView list, String nickname) {
        // Only laid-out children are bound, so the list is laid out first, and null means no bound
        // row has that nickname.
        layout((Activity) list.getContext());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (nickname.equals(text(row, R.id.nicknameTextView))) {
                return row;
            }
        }
        return null;
    }

    /** Taps the row and the menu item of the FloatMenu it shows. */
    private static void menu(Activity activity, RecyclerView list, int position, int item) {
        // The row's click shows a popup whose content view holds the menu items as children in
        // order; the latest popup of the application is the one just shown.
        layout(activity);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.mainRelativeLayout).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) popup.getContentView()).getChildAt(item).performClick();
        // Time is passed so the item's effect, such as a started screen or a request, runs before
        // the caller checks it.
        pass(0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int count(String dir) {
        // File.list returns null for a folder that does not exist yet, which counts as empty.
        String[] names = new File(dir).list();
        return names == null ? 0 : names.length;
    }


    private static void png(Bitmap bitmap, File file) {
        // Parent folders such as Download or Pictures may not exist on the test storage, so they
        // are created first.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // The IOException is turned into an AssertionError so tests fail with its cause and
            // callers need no throws clause.
            throw new AssertionError(e);
        }
    }
}
