/*
 * Common base for the app tests. Before each test it starts the in-process server, resets the
 * static bus and IM registrations that earlier tests leave behind, and grants the permissions.
 * Server replies arrive on other threads, so every waiting helper goes through until, which runs
 * the main looper in 20 ms steps and polls a condition. next, awaitNext and launch start
 * activities from the intents the app queued, as the system would. Other helpers drive the server
 * through the app's own models (call, register, login, befriend), reach private fields by
 * reflection to take away a member's IM account or the server's address, and make mobiles no test
 * has used.
 */
package top.norbetia.ptdx;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cn.jpush.im.android.api.ImStore;

import stub.server.AppServer;
import top.norbetia.ptdx.activity.base.LoadActivity;
import top.norbetia.ptdx.activity.friend.ApplyActivity;
import top.norbetia.ptdx.activity.friend.ApplyAgreeActivity;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.BaseBusClient;
import top.norbetia.ptdx.base.HttpListener;
import top.norbetia.ptdx.help.HttpHelp;
import top.norbetia.ptdx.help.SharedHelp;
import top.norbetia.ptdx.model.BaseModel;
import top.norbetia.ptdx.model.FriendModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the app runs under Robolectric with the server stand-in (stubs/) in-process,
 * as the start does. Replies come from other threads, so the tests idle the main looper until
 * what they wait for has happened.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void startServer() throws ReflectiveOperationException {
        AppServer.start();
        // Screens of earlier tests are never stopped: drop their bus and IM registrations, as a new process would.
        Field bus = BaseBusClient.class.getDeclaredField("instance");
        bus.setAccessible(true);
        bus.set(null, null);
        // ImStore's receivers list is static as well; clearing it keeps old screens from reacting
        // to this test's messages.
        Field receivers = ImStore.class.getDeclaredField("receivers");
        receivers.setAccessible(true);
        ((List<?>) receivers.get(null)).clear();
        // The user grants what LoadActivity asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Runs the main looper, its clock going with real time, until the condition holds, or fails after 10 s. */
    public static void until(String what, BooleanSupplier condition) {
        // The deadline is wall-clock time, so replies from other threads get a full 10 s; each
        // round also runs the looper 20 ms ahead.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            pass(20);
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // Sleeping as long as the looper advanced keeps the looper clock roughly in step
                // with real time while other threads work.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the looper for the given time (timers, count-downs). */
    public static void pass(long millis) {
        // idleFor moves the looper's clock forward, so delayed posts due within that time run;
        // pass(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Starts the activity of the next started intent, as the system would; null when none was started. */
    @SuppressWarnings("unchecked")
    public static Activity next() {
        // Idling first lets posted startActivity calls happen before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent, so each started activity is built once.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // The activity is built with the started intent itself, so it gets the extras.
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the next started activity and starts it. */
    public static Activity awaitNext() {
        Activity[] started = new Activity[1];
        // next() consumes the intent, so the lambda keeps the activity in the array instead of
        // calling next twice.
        until("an activity to be started", () -> (started[0] = next()) != null);
        return started[0];
    }

    /** Boots the app the way a launcher does and follows LoadActivity's start-up to the screen it chooses. */
    public static Activity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(LoadActivity.class, intent).setup().get();
        // Each LoadActivity must finish after it starts the next screen, so a start-up that passes
        // through several is followed to the end.
        while (activity instanceof LoadActivity) {
            Activity load = activity;
            activity = awaitNext();
            // Runs what was posted before the finish is checked.
            pass(0);
            until("LoadActivity to finish", load::isFinishing);
        }
        return activity;
    }

    /** Measures and lays the screen out at 480x800, so that its lists bind their rows. */
    public static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    /** Runs the action while the member has no chat account (as when their IM sign-up failed): IM lookups of them fail. */
    @SuppressWarnings("unchecked")
    public static void withoutIm(String mobile, Runnable action) {
        Map<String, String> passwords;
        try {
            Field field = ImStore.class.getDeclaredField("passwords");
            field.setAccessible(true);
            // ImStore's private static passwords map is read by reflection; removing the member's
            // entry is what makes IM lookups of them fail.
            passwords = (Map<String, String>) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        String password;
        synchronized (ImStore.class) {
            password = passwords.remove(mobile);
        }
        try {
            action.run();
        } finally {
            synchronized (ImStore.class) {
                // Put back in finally, so the member's IM account returns even when the action
                // throws.
                passwords.put(mobile, password);
            }
        }
    }

    /**
     * Scrolls the list to its end with the server out of reach, which tells the error once, then scrolls there
     * again, which loads the next page: waits for the list to hold that many rows.
     */
    public static void loadMoreAfterAFailure(Activity screen, RecyclerView list, int rows) {
        layout(screen);
        ShadowToast.reset();
        try {
            // Swaps HttpHelp's private url for an address nothing answers on, so the next page
            // request fails; the old url is restored in finally before the retry.
            Field url = HttpHelp.class.getDeclaredField("url");
            url.setAccessible(true);
            Object old = url.get(HttpHelp.get());
            url.set(HttpHelp.get(), "http://127.0.0.1:1/mobile/");
            try {
                // A scroll far past the end reaches the last row, whatever the list's length.
                list.scrollBy(0, 100000);
                until("the error", () -> ShadowToast.shownToastCount() > 0);
            } finally {
                url.set(HttpHelp.get(), old);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Exactly one toast: the failure is told once.
        assertEquals(1, ShadowToast.shownToastCount());
        // Scrolling up a little and back to the end asks for the next page again, now with the
        // server reachable.
        list.scrollBy(0, -100);
        list.scrollBy(0, 100000);
        until("the next page", () -> list.getAdapter().getItemCount() == rows);
    }

    /**
     * Once the row's avatar is shown, binds the row to its item again and at once to the item of the other row, as a
     * fast scroll reuses a row before its avatar arrives; returns the row's avatar view after a second of callbacks.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static ImageView rebind(RecyclerView list, View row, View other) {
        ImageView avatar = row.findViewById(R.id.avatarImageView);
        until("the avatar", () -> avatar.getDrawable() != null);
        RecyclerView.Adapter adapter = list.getAdapter();
        // Binding the holder to its own position and then at once to the other row's position
        // leaves two avatar loads going for one view; the caller checks which image is shown at
        // the end.
        adapter.onBindViewHolder(list.getChildViewHolder(row), list.getChildAdapterPosition(row));
        adapter.onBindViewHolder(list.getChildViewHolder(row), list.getChildAdapterPosition(other));
        long end = System.currentTimeMillis() + 1000;
        // until with a wall-clock deadline lets a second of callbacks run on the looper.
        until("a second", () -> System.currentTimeMillis() > end);
        return avatar;
    }

    /** Taps the list's item of that name (a picker's list of file names); fails when it isn't listed. */
    public static void tap(ListView list, String name) {
        int i = 0;
        // Compares the name with each item in turn; i ends at getCount when none matches.
        while (i < list.getCount() && !name.equals(list.getItemAtPosition(i))) {
            i++;
        }
        assertTrue(name + " is listed", i < list.getCount());
        // The position is passed as the id too.
        list.performItemClick(null, i, i);
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Calls a model method and waits for its reply: [0] data or null, [1] error or null. */
    public static String[] call(java.util.function.Consumer<HttpListener> model) {
        // reply[0] gets the data and reply[1] the error. done is an array so the anonymous
        // listener can set it.
        String[] reply = new String[2];
        boolean[] done = new boolean[1];
        model.accept(new HttpListener() {
            @Override
            public void onSuccess(String result) {
                reply[0] = result;
                done[0] = true;
            }

            @Override
            public void onFailure(String error) {
                reply[1] = error;
                done[0] = true;
            }
        });
        // Fails after until's 10 s when neither callback was called.
        until("the server's reply", () -> done[0]);
        return reply;
    }

    /** Registers a member through the app's models (captcha, then register). */
    public static void register(String mobile, String password) {
        // The captcha request's data is the message id that memberRegister needs along with the
        // code.
        String msgId = call(l -> BaseModel.get().getCaptcha("1", mobile, l))[0];
        String[] reply = call(l -> BaseModel.get().memberRegister(mobile, msgId, AppServer.captcha(mobile), password, l));
        // Any error from the server fails the test with its text.
        if (reply[1] != null) {
            throw new AssertionError(reply[1]);
        }
    }

    /** Logs in as LoginActivity does: the token goes to HttpHelp and the preferences. */
    public static void login(String mobile, String password) {
        String[] reply = call(l -> BaseModel.get().memberLogin(mobile, password,
                cn.jpush.android.api.JPushInterface.getRegistrationID(BaseApp.get()), l));
        if (reply[1] != null) {
            throw new AssertionError(reply[1]);
        }
        // The token goes where the app's requests and start-up look for it.
        HttpHelp.get().setToken(reply[0]);
        SharedHelp.get().putString("shared_token", reply[0]);
    }

    /**
     * a asks b from ApplyActivity (typing a remark for b), b agrees from ApplyAgreeActivity, each with their own token
     * and the switches as the screens start them; IM friends too. Returns the friend id.
     */
    public static String befriend(String a, String ta, String b, String tb, String remark) {
        // a's token is active while a's screen sends the request.
        HttpHelp.get().setToken(ta);
        Activity apply = Robolectric.buildActivity(ApplyActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ApplyActivity.class).putExtra("mobile", b).putExtra("from", "1")).setup().get();
        ((EditText) apply.findViewById(R.id.remarkEditText)).setText(remark);
        submit(apply, R.id.addTextView, a);
        HttpHelp.get().setToken(tb);
        // With b's token the new friend requests are fetched; the first one's friend_id is taken,
        // so b must have no other pending request.
        String id = JsonParser.parseString(call(l -> FriendModel.get().getNew(l))[0]).getAsJsonArray().get(0)
                .getAsJsonObject().get("friend_id").getAsString();
        submit(Robolectric.buildActivity(ApplyAgreeActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ApplyAgreeActivity.class).putExtra("id", id).putExtra("mobile", a)).setup().get(), R.id.agreeTextView, b);
        // Restores the token saved in the preferences, whoever the test signed in as.
        HttpHelp.get().setToken(SharedHelp.get().getString("shared_token"));
        return id;
    }

    /** Taps the screen's button once its friend groups are loaded and waits for it to finish, acting in IM as user. */
    private static void submit(Activity screen, int button, String user) {
        // The click waits until the group spinner has an adapter, which the screen sets when the
        // groups have arrived.
        until("the friend groups", () -> ((Spinner) screen.findViewById(R.id.groupSpinner)).getAdapter() != null);
        screen.findViewById(button).performClick();
        // The wait runs with ImStore acting as that member, so the IM side of the request or
        // agreement is done as them.
        ImStore.asUser(user, () -> until("the screen to finish", screen::isFinishing));
    }

    /**
     * Added to the time, so two calls in the same microsecond still differ.
     */
    private static int serial;

    /** A mobile number no earlier test used (the server keeps its members for the whole run). */
    public static String newMobile() {
        // Microseconds plus the counter, kept to eight zero-padded digits after 138. For example,
        // 1234567890123 µs with serial 1 gives 1234567890124, whose last eight digits make
        // 13867890124.
        return "138" + String.format("%08d", (System.nanoTime() / 1000 + ++serial) % 100000000);
    }
}
