/*
 * Tests the app's non-UI helpers against a local server: model calls that go through HttpHelp to
 * an endpoint and back to an HttpListener, AES round trips with the local and the server keys,
 * SharedHelp storage, JsonUtil bean and envelope parsing, push-receiver counting and Glide image
 * loading. Every model call goes through the inherited call helper. It returns a two-slot array:
 * slot 0 holds the data of a success and slot 1 the error text of a failure, and the unused slot
 * stays null. The tests that re-point HttpHelp's base URL or replace AesHelp's keys do so as their
 * last step, after every call that needs the normal settings.
 */
package top.norbetia.ptdx;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cn.jpush.android.api.JPushInterface;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.BaseConstant;
import top.norbetia.ptdx.base.BaseReceiver;
import top.norbetia.ptdx.base.HttpListener;
import top.norbetia.ptdx.bean.FriendBean;
import top.norbetia.ptdx.bean.MemberBean;
import top.norbetia.ptdx.help.AesHelp;
import top.norbetia.ptdx.help.FileHelp;
import top.norbetia.ptdx.help.HttpHelp;
import top.norbetia.ptdx.help.ImageHelp;
import top.norbetia.ptdx.help.SharedHelp;
import top.norbetia.ptdx.model.BaseModel;
import top.norbetia.ptdx.model.MemberModel;
import top.norbetia.ptdx.util.JsonUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The non-UI layer. A model call goes through HttpHelp and AES to the local server and
 * back through the reply envelope to its listener; AesHelp, SharedHelp and JsonUtil on their own.
 */
public class CoreTest extends AppTest {

    @Test
    public void modelCallReachesServerAndListener() {
        // The URL is also the assertion message, so a failure shows which base URL was configured;
        // every later check in this test depends on reaching the loopback server.
        assertTrue(BaseConstant.URL_API, BaseConstant.URL_API.startsWith("http://127.0.0.1:"));
        // Called from a lambda in another method: the endpoint is still the model method's own name.
        String[] reply = call(CoreTest::config);
        // A null error slot means onSuccess ran, and reply[0] then holds the envelope's data, here
        // a JSON array of config rows.
        assertNull(reply[1]);
        // Each row carries a config_name and a config_value, and the loop folds the rows into one
        // map. For example, the row {config_name: android_version_control, config_value: 1.0.0:1}
        // becomes the entry android_version_control -> 1.0.0:1.
        List<HashMap> rows = JsonUtil.json2ArrayList(reply[0], HashMap.class);
        HashMap<String, String> config = new HashMap<>();
        for (HashMap row : rows) {
            config.put((String) row.get("config_name"), (String) row.get("config_value"));
        }
        assertEquals("1.0.0:1", config.get("android_version_control"));
        // The APK link points at the same loopback server and not at an outside host.
        assertTrue(config.get("android_apk_url").startsWith("http://127.0.0.1:"));
        // A failed reply (the envelope's error) reaches onFailure, not onSuccess.
        reply = call(l -> BaseModel.get().memberLogin(newMobile(), "secret1", "", l));
        assertNull(reply[0]);
        assertEquals("账号不存在", reply[1]);
        // So does a failed request.
        HttpHelp.get().init("http://127.0.0.1:1/mobile/", new HashMap<>(), false);
        reply = call(CoreTest::config);
        assertNull(reply[0]);
        // Only non-null is checked, because the failure text depends on how the connection fails.
        assertNotNull(reply[1]);
    }

    /**
     * Wraps getConfig in a Runnable that runs inside this method, so the model call is made one
     * frame away from the method passed to call.
     */
    private static void config(HttpListener listener) {
        Runnable inner = () -> BaseModel.get().getConfig("android", listener);
        inner.run();
    }

    @Test
    public void aesAndSharedRoundTrips() {
        // The text mixes CJK characters, the word null and characters that are special in URLs and
        // form bodies (&, =, +), so each round trip checks that none of them is lost or changed.
        String text = "令牌 null & = + 1234567890 abcdefghijklmnopqrstuvwxyz";
        String local = AesHelp.get().encrypt(text, true);
        String server = AesHelp.get().encrypt(text, false);
        // The boolean picks the local or the server key set. The same text giving different
        // ciphertexts shows that the two key sets differ.
        assertNotEquals(local, server);
        assertEquals(text, AesHelp.get().decrypt(local, true));
        assertEquals(text, AesHelp.get().decrypt(server, false));
        // Empty input gives empty output, not a ciphertext.
        assertEquals("", AesHelp.get().encrypt("", false));

        SharedHelp.get().putString("shared_test", text);
        assertEquals(text, SharedHelp.get().getString("shared_test"));
        // Reads the raw stored value without going through SharedHelp. It equals the local-key
        // ciphertext, so SharedHelp stores values encrypted with the local keys.
        String stored = BaseApp.get().getSharedPreferences(BaseConstant.SHARED_NAME, Context.MODE_PRIVATE)
                .getString("shared_test", "");
        assertEquals(local, stored);
        SharedHelp.get().clear();
        // After clear, a missing key reads back as an empty string, not null.
        assertEquals("", SharedHelp.get().getString("shared_test"));
    }

    @Test
    public void jsonUtilOnBeansAndEnvelope() {
        // The unknown field is ignored, is_friend stays the string "true", and a field absent from
        // the JSON (member_sign) reads as an empty string.
        MemberBean member = JsonUtil.json2Bean("{\"member_mobile\":\"13800000001\",\"member_nickname\":\"Nick\","
                + "\"member_password\":\"im\",\"is_friend\":\"true\",\"unknown\":1}", MemberBean.class);
        assertEquals("13800000001", member.getMemberMobile());
        assertEquals("im", member.getMemberPassword());
        assertEquals("true", member.getIsFriend());
        assertEquals("", member.getMemberSign());
        // A JSON array where an object is expected gives null instead of an exception.
        assertNull(JsonUtil.json2Bean("[1]", MemberBean.class));

        // The nested friend_data arrays become lists of beans. The second group has no group_name
        // and an empty friend_data, which gives a list of size zero.
        ArrayList<FriendBean> groups = JsonUtil.json2ArrayList("[{\"group_id\":\"1\",\"group_name\":\"我的好友\",\"friend_data\":"
                + "[{\"member_mobile\":\"13800000002\",\"member_remark\":\"R\"}]},{\"group_id\":\"2\",\"friend_data\":[]}]", FriendBean.class);
        assertEquals(2, groups.size());
        assertEquals("我的好友", groups.get(0).getGroupName());
        assertEquals("R", groups.get(0).getFriendData().get(0).getMemberRemark());
        assertEquals("", groups.get(0).getFriendData().get(0).getMemberNickname());
        assertEquals(0, groups.get(1).getFriendData().size());

        // An envelope holds either error or data, and the missing one reads as an empty string.
        // Array data comes back as its JSON text, and input that isn't JSON gives an empty string.
        assertEquals("令牌无效", JsonUtil.getError("{\"error\":\"令牌无效\"}"));
        assertEquals("", JsonUtil.getData("{\"error\":\"令牌无效\"}"));
        assertEquals("", JsonUtil.getError("{\"data\":\"ok\"}"));
        assertEquals("ok", JsonUtil.getData("{\"data\":\"ok\"}"));
        assertEquals("[{\"a\":\"1\"}]", JsonUtil.getData("{\"data\":[{\"a\":\"1\"}]}"));
        assertEquals("", JsonUtil.getData("not json"));
    }

    @Test
    public void repliesWithNullInTextOrUnreadableReachTheListener() {
        // The letters "null" in a member's text are kept as they are.
        String mobile = newMobile();
        // Registers and logs in a fresh member, so the update and the read both use that member's
        // token.
        register(mobile, "secret1");
        login(mobile, "secret1");
        // The nickname Knull contains the letters null; reading it back unchanged shows that no
        // step turns them into a null value.
        call(l -> MemberModel.get().updateNickname("Knull", l));
        MemberBean member = JsonUtil.json2Bean(call(l -> MemberModel.get().getData(l))[0], MemberBean.class);
        assertEquals("Knull", member.getMemberNickname());
        // A reply that can't be read (another server key) is a failure.
        AesHelp.get().init("0123456789abcdef", "fedcba9876543210");
        assertEquals("数据错误！", call(CoreTest::config)[1]);
    }

    @Test
    public void openedDynamicNotificationCountsOnce() {
        // Starts from an empty stored count, so one opened notification must leave it at 1, not 2.
        SharedHelp.get().putString(BaseConstant.SHARED_DYNAMIC_NUMBER, "");
        // Calls the receiver directly with the opened-notification action and the alert text that
        // a friend's new post carries.
        new BaseReceiver().onReceive(BaseApp.get(), new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED)
                .putExtra(JPushInterface.EXTRA_ALERT, "好友发布了新动态"));
        assertEquals("1", SharedHelp.get().getString(BaseConstant.SHARED_DYNAMIC_NUMBER));
    }

    @Test
    public void imageLoadReachesItsListener() throws IOException {
        // Writes an 8x8 PNG into the app's cache, so Glide loads a real local file.
        File file = new File(FileHelp.get().getCachePath(), "listener.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A one-element array lets the anonymous listener set a flag that the test's wait reads.
        boolean[] ready = new boolean[1];
        ImageHelp.get().display(file.getPath(), new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // Returning false lets Glide go on with its default handling.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                ready[0] = true;
                return false;
            }
        });
        // Waits for onResourceReady to set the flag; a failed load never sets it.
        until("the image's listener", () -> ready[0]);
    }
}
