package top.norbetia.ptdx;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.otto.Subscribe;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import cn.jpush.im.android.api.ImStore;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.api.BasicCallback;
import stub.server.AppServer;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.BaseBusClient;
import top.norbetia.ptdx.base.BaseConstant;
import top.norbetia.ptdx.base.HttpListener;
import top.norbetia.ptdx.bean.DynamicBean;
import top.norbetia.ptdx.bean.DynamicNotifyBean;
import top.norbetia.ptdx.bean.FriendBean;
import top.norbetia.ptdx.bean.FriendNewBean;
import top.norbetia.ptdx.bean.GroupBean;
import top.norbetia.ptdx.bean.MemberBean;
import top.norbetia.ptdx.bean.MemberFaceBean;
import top.norbetia.ptdx.bean.MemberFavoriteBean;
import top.norbetia.ptdx.bean.MemberNearbyBean;
import top.norbetia.ptdx.event.MessageEvent;
import top.norbetia.ptdx.help.HttpHelp;
import top.norbetia.ptdx.model.BaseModel;
import top.norbetia.ptdx.model.DynamicModel;
import top.norbetia.ptdx.model.FriendModel;
import top.norbetia.ptdx.model.GroupModel;
import top.norbetia.ptdx.model.MemberFaceModel;
import top.norbetia.ptdx.model.MemberFavoriteModel;
import top.norbetia.ptdx.model.MemberModel;
import top.norbetia.ptdx.model.NearbyModel;
import top.norbetia.ptdx.util.JsonUtil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 3: each act of the server stand-in through the app's own models, HttpHelp and listeners,
 * with an error path each; uploaded files served back; the server's pushes reaching BaseReceiver.
 */
public class ServerTest extends AppTest {

    @Test
    public void base() {
        String mobile = newMobile();
        String msgId = ok(l -> BaseModel.get().getCaptcha("1", mobile, l));
        assertEquals("验证码错误", err(l -> BaseModel.get().memberRegister(mobile, msgId, "x", "secret1", l)));
        ok(l -> BaseModel.get().memberRegister(mobile, msgId, AppServer.captcha(mobile), "secret1", l));
        assertEquals("该手机号已注册", err(l -> BaseModel.get().getCaptcha("1", mobile, l)));
        assertEquals("账号或密码错误", err(l -> BaseModel.get().memberLogin(mobile, "wrong1", "", l)));
        String token = ok(l -> BaseModel.get().memberLogin(mobile, "secret1", "", l));
        String findId = ok(l -> BaseModel.get().getCaptcha("2", mobile, l));
        ok(l -> BaseModel.get().memberFindPass(mobile, findId, AppServer.captcha(mobile), "secret2", l));
        assertTrue(err(l -> BaseModel.get().memberLogin(mobile, "secret1", "", l)).contains("密码错误"));
        ok(l -> BaseModel.get().memberLogin(mobile, "secret2", "", l));
        // The reset password ends the old token.
        HttpHelp.get().setToken(token);
        assertTrue(err(l -> MemberModel.get().getData(l)).contains("令牌无效"));
    }

    @Test
    public void member() {
        String mobile = newMember();
        ok(l -> MemberModel.get().updateNickname("Nick", l));
        ok(l -> MemberModel.get().updateGender("2", l));
        String username = "u" + mobile;
        ok(l -> MemberModel.get().updateUsername(username, l));
        assertEquals("碰头号只能设置一次", err(l -> MemberModel.get().updateUsername("other" + mobile, l)));
        assertEquals("原密码错误", err(l -> MemberModel.get().modifyPassword("wrong1", "secret3", l)));
        ok(l -> MemberModel.get().modifyPassword("secret1", "secret3", l));
        MemberBean me = JsonUtil.json2Bean(ok(l -> MemberModel.get().getData(l)), MemberBean.class);
        assertEquals("Nick", me.getMemberNickname());
        assertEquals("女", me.getGenderName());
        assertEquals(username, me.getMemberUsername());
        // The IM user exists with the password getData returns, and its nickname follows.
        assertEquals("Nick", ImStore.user(mobile).getNickname());
        int[] code = {-1};
        JMessageClient.login(mobile, me.getMemberPassword(), new BasicCallback() {
            @Override
            public void gotResult(int c, String desc) {
                code[0] = c;
            }
        });
        until("the IM login", () -> code[0] != -1);
        assertEquals(0, code[0]);
        JMessageClient.logout();
        // The username logs in too.
        ok(l -> BaseModel.get().memberLogin(username, "secret3", "", l));
    }

    @Test
    public void friend() {
        String a = newMember(), b = newMember();
        as(a);
        assertEquals("不能添加自己为好友", err(l -> FriendModel.get().apply(a, "1", "hi", "", "", "1", "1", l)));
        String id = ok(l -> FriendModel.get().apply(b, "1", "hi", "Bee", "", "1", "1", l));
        as(b);
        FriendNewBean asked = JsonUtil.json2ArrayList(ok(l -> FriendModel.get().getNew(l)), FriendNewBean.class).get(0);
        assertEquals(id, asked.getFriendId());
        assertEquals("1", asked.getFriendState());
        assertEquals(a, asked.getMemberData().getMemberMobile());
        ok(l -> FriendModel.get().applyDetailed(id, l));
        ok(l -> FriendModel.get().applyReply(id, "who?", l));
        ok(l -> FriendModel.get().applyAgree(id, "Ay", "", "1", "1", l));
        assertEquals("该申请已处理", err(l -> FriendModel.get().applyRefuse(id, l)));
        as(a);
        FriendBean group = JsonUtil.json2ArrayList(ok(l -> FriendModel.get().getList(l)), FriendBean.class).get(0);
        assertEquals(b, group.getFriendData().get(0).getMemberMobile());
        assertEquals("Bee", group.getFriendData().get(0).getMemberRemark());
        assertEquals(b, ok(l -> FriendModel.get().search(b, l)));
        MemberBean info = JsonUtil.json2Bean(ok(l -> FriendModel.get().info(b, l)), MemberBean.class);
        assertEquals("true", info.getIsFriend());
        assertEquals(id, info.getFriendId());
        ok(l -> FriendModel.get().power(id, "2", "1", l));
        ok(l -> FriendModel.get().modify(id, "B2", "", l));
        FriendNewBean detailed = JsonUtil.json2Bean(ok(l -> FriendModel.get().detailed(id, l)), FriendNewBean.class);
        assertEquals(b, detailed.getTargetMobile());
        assertEquals("2", detailed.getMemberCirclePower());
        assertEquals("B2", detailed.getMemberRemark());
        ok(l -> FriendModel.get().delete(id, l));
        assertEquals("false", JsonUtil.json2Bean(ok(l -> FriendModel.get().info(b, l)), MemberBean.class).getIsFriend());
        // A new request, cancelled by the one who made it; the other can't refuse it then.
        String again = ok(l -> FriendModel.get().apply(b, "1", "", "", "", "1", "1", l));
        ok(l -> FriendModel.get().applyCancel(again, l));
        as(b);
        assertEquals("该申请已处理", err(l -> FriendModel.get().applyRefuse(again, l)));
    }

    @Test
    public void group() {
        String a = newMember(), b = newMember();
        befriend(a, b);
        as(a);
        List<GroupBean> groups = JsonUtil.json2ArrayList(ok(l -> GroupModel.get().getList(l)), GroupBean.class);
        assertEquals(1, groups.size());
        assertEquals("1", groups.get(0).getIsDefault());
        String work = ok(l -> GroupModel.get().add("Work", l));
        assertEquals("分组名称已存在", err(l -> GroupModel.get().add("Work", l)));
        ok(l -> GroupModel.get().modify(work, "Team", l));
        ok(l -> GroupModel.get().update(work + "," + groups.get(0).getGroupId(), "1,2", l));
        groups.clear();
        groups.addAll(JsonUtil.json2ArrayList(ok(l -> GroupModel.get().getList(l)), GroupBean.class));
        assertEquals("Team", groups.get(0).getGroupName());
        assertEquals("默认分组不能删除", err(l -> GroupModel.get().delete(groups.get(1).getGroupId(), l)));
        // b goes into Team, then back to the default group when Team is deleted.
        String friendId = JsonUtil.json2Bean(ok(l -> FriendModel.get().info(b, l)), MemberBean.class).getFriendId();
        ok(l -> FriendModel.get().modify(friendId, "", work, l));
        assertEquals(1, JsonUtil.json2ArrayList(ok(l -> FriendModel.get().getList(l)), FriendBean.class).get(0).getFriendData().size());
        ok(l -> GroupModel.get().delete(work, l));
        List<FriendBean> list = JsonUtil.json2ArrayList(ok(l -> FriendModel.get().getList(l)), FriendBean.class);
        assertEquals(1, list.size());
        assertEquals(b, list.get(0).getFriendData().get(0).getMemberMobile());
    }

    @Test
    public void dynamic() throws IOException {
        String a = newMember(), b = newMember(), c = newMember();
        befriend(a, b);
        as(a);
        String id = ok(l -> DynamicModel.get().add("Hello", "Here", "30.1", "120.2", "all", "add", l));
        File image = image();
        ok(l -> DynamicModel.get().uploadImage(id, image, l));
        String secret = ok(l -> DynamicModel.get().add("Only me", "", "", "", "mine", "add", l));
        String clip = ok(l -> DynamicModel.get().add("Clip", "", "", "", "all", "add", l));
        String videoId = ok(l -> DynamicModel.get().uploadVideo(clip, image, "12", l));
        ok(l -> DynamicModel.get().uploadVideoI(videoId, image, l));
        as(b);
        List<DynamicBean> feed = JsonUtil.json2ArrayList(ok(l -> DynamicModel.get().getList("", "1", l)), DynamicBean.class);
        assertEquals(2, feed.size());
        assertEquals("12", feed.get(0).getVideoData().getVideoLength());
        assertTrue(feed.get(0).getVideoData().getImageUrl().startsWith("http://127.0.0.1"));
        assertEquals(1, feed.get(1).getImageData().size());
        assertEquals("无权查看该动态", err(l -> DynamicModel.get().like(secret, l)));
        ok(l -> DynamicModel.get().like(id, l));
        String commitId = ok(l -> DynamicModel.get().commit(id, "", "Nice", l));
        ok(l -> DynamicModel.get().forward(id, "Look", "", "", "all", "add", l));
        assertEquals("forward|" + id + "|Look",
                JsonUtil.json2ArrayList(ok(l -> DynamicModel.get().getMine(b, "1", l)), DynamicBean.class).get(0).getDynamicContent());
        as(c);
        assertEquals("无权查看该动态", err(l -> DynamicModel.get().getList(id, "1", l)));
        as(a);
        String replyId = ok(l -> DynamicModel.get().commit(id, commitId, "Thanks", l));
        DynamicBean post = JsonUtil.json2ArrayList(ok(l -> DynamicModel.get().getList(id, "1", l)), DynamicBean.class).get(0);
        assertEquals(b, post.getLikeData().get(0).getMemberMobile());
        assertEquals("Nice", post.getCommitData().get(1).getReplyData().getCommitContent());
        assertEquals("2", ok(l -> DynamicModel.get().notifyNewCount(l)));
        List<DynamicNotifyBean> notes = JsonUtil.json2ArrayList(ok(l -> DynamicModel.get().notifyList("1", l)), DynamicNotifyBean.class);
        assertEquals("3", notes.get(0).getNotifyType());
        assertEquals("2", notes.get(1).getNotifyType());
        assertEquals("Hello", notes.get(1).getDynamicData().getDynamicContent());
        assertEquals("0", ok(l -> DynamicModel.get().notifyNewCount(l)));
        ok(l -> DynamicModel.get().deleteCommit(replyId, l));
        ok(l -> DynamicModel.get().delete(id, l));
        as(b);
        assertEquals("动态不存在", err(l -> DynamicModel.get().commit(id, "", "Gone?", l)));
    }

    @Test
    public void favoriteAndFace() throws IOException {
        newMember();
        File image = image();
        ok(l -> MemberFavoriteModel.get().add("A note", l));
        assertEquals("收藏成功", ok(l -> MemberFavoriteModel.get().add(image, l)));
        List<MemberFavoriteBean> favorites = JsonUtil.json2ArrayList(ok(l -> MemberFavoriteModel.get().getList("1", l)), MemberFavoriteBean.class);
        assertEquals("图片", favorites.get(0).getTypeName());
        assertEquals("文本", favorites.get(1).getTypeName());
        assertEquals("A note", favorites.get(1).getFavoriteContent());
        assertArrayEquals(Files.readAllBytes(image.toPath()), fetch(favorites.get(0).getFavoriteContent()));
        ok(l -> MemberFavoriteModel.get().delete(favorites.get(1).getFavoriteId(), l));
        assertEquals("收藏不存在", err(l -> MemberFavoriteModel.get().delete(favorites.get(1).getFavoriteId(), l)));
        assertEquals(1, JsonUtil.json2ArrayList(ok(l -> MemberFavoriteModel.get().getList("1", l)), MemberFavoriteBean.class).size());

        ok(l -> MemberFaceModel.get().add(image, l));
        ok(l -> MemberFaceModel.get().add(image, l));
        List<MemberFaceBean> faces = JsonUtil.json2ArrayList(ok(l -> MemberFaceModel.get().getList(l)), MemberFaceBean.class);
        assertEquals(2, faces.size());
        assertArrayEquals(Files.readAllBytes(image.toPath()), fetch(faces.get(0).getFaceUrl()));
        assertEquals("表情不存在", err(l -> MemberFaceModel.get().delete("0", l)));
        ok(l -> MemberFaceModel.get().delete(faces.get(0).getFaceId() + "," + faces.get(1).getFaceId(), l));
        assertEquals("[]", ok(l -> MemberFaceModel.get().getList(l)));
    }

    @Test
    public void nearby() {
        String far = newMember();
        ok(l -> MemberModel.get().updateLocation("31.0", "121.0", l));
        String near = newMember();
        ok(l -> MemberModel.get().updateGender("1", l));
        ok(l -> MemberModel.get().updateLocation("30.001", "120.001", l));
        String me = newMember();
        assertEquals("坐标错误", err(l -> MemberModel.get().updateLocation("x", "120", l)));
        List<String> found = new ArrayList<>();
        for (MemberNearbyBean m : JsonUtil.json2ArrayList(ok(l -> NearbyModel.get().getList("30.0", "120.0", "5000", "1", "1", l)),
                MemberNearbyBean.class)) {
            found.add(m.getMemberMobile());
            if (m.getMemberMobile().equals(near)) assertEquals("147米", m.getDistance());
        }
        assertTrue(found.contains(near));
        assertFalse(found.contains(far) || found.contains(me));
        assertFalse(ok(l -> NearbyModel.get().getList("30.0", "120.0", "5000", "2", "1", l)).contains(near));
        assertEquals("坐标或范围错误", err(l -> NearbyModel.get().getList("", "", "5000", "0", "1", l)));
    }

    /** The server's pushes ("3" friend apply, "5" new dynamic, "4" add to group) reach BaseReceiver on this device. */
    @Test
    public void pushReachesReceiver() {
        String a = newMember(), b = newMember();
        BaseApp.get().setMemberBean(JsonUtil.json2Bean(ok(l -> MemberModel.get().getData(l)), MemberBean.class));
        List<MessageEvent> events = new ArrayList<>();
        Object subscriber = new Object() {
            @Subscribe
            public void on(MessageEvent event) {
                events.add(event);
            }
        };
        BaseBusClient.get().register(subscriber);
        try {
            as(a);
            String id = ok(l -> FriendModel.get().apply(b, "1", "hi", "", "", "1", "1", l));
            until("the push", () -> !events.isEmpty());
            assertEquals("3", events.get(0).getType());
            assertEquals(b, events.get(0).getBean().getMemberMobile());
            assertEquals(id, events.get(0).getBean().getOther());
            Notification shown = shadowOf((NotificationManager) BaseApp.get().getSystemService(Context.NOTIFICATION_SERVICE))
                    .getAllNotifications().get(0);
            assertEquals("您有新的好友请求消息", shown.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(id, shadowOf(shown.contentIntent).getSavedIntent().getStringExtra(BaseConstant.DATA_ID));
            as(b);
            ok(l -> FriendModel.get().applyAgree(id, "", "", "1", "1", l));
            as(a);
            ok(l -> DynamicModel.get().add("New", "", "", "", "all", "add", l));
            until("the dynamic push", () -> events.size() == 2);
            assertEquals("5", events.get(1).getType());
            ok(l -> MemberModel.get().addGroup(b, "1001", l));
            until("the group push", () -> events.size() == 3);
            assertEquals("4", events.get(2).getType());
            assertEquals("1001|" + a, events.get(2).getBean().getLogContent());
        } finally {
            BaseBusClient.get().unregister(subscriber);
        }
    }

    // ---- helpers ----

    private static final java.util.Map<String, String> TOKENS = new java.util.HashMap<>();

    /** A new member, registered and logged in on this device; calls go as this member. */
    private static String newMember() {
        String mobile = newMobile();
        register(mobile, "secret1");
        login(mobile, "secret1");
        TOKENS.put(mobile, BaseApp.get().getToken());
        return mobile;
    }

    private static void as(String mobile) {
        HttpHelp.get().setToken(TOKENS.get(mobile));
    }

    private static void befriend(String a, String b) {
        as(a);
        String id = ok(l -> FriendModel.get().apply(b, "1", "", "", "", "1", "1", l));
        as(b);
        ok(l -> FriendModel.get().applyAgree(id, "", "", "1", "1", l));
    }

    private static String ok(Consumer<HttpListener> model) {
        String[] reply = call(model);
        assertNull(reply[1], reply[1]);
        return reply[0];
    }

    private static String err(Consumer<HttpListener> model) {
        String[] reply = call(model);
        assertNotNull("an error", reply[1]);
        return reply[1];
    }

    private static File image() throws IOException {
        File file = File.createTempFile("image", ".png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static byte[] fetch(String url) throws IOException {
        assertTrue(url, url.startsWith("http://127.0.0.1"));
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
