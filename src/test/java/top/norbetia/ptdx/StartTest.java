/*
 * Launches the app through launch() and checks where start-up lands: LoginActivity on a fresh
 * start, and MainActivity with four fragments once a user has registered and logged in. print and
 * shot then turn the screen it landed on into console text and a PNG.
 */
package top.norbetia.ptdx;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import top.norbetia.ptdx.activity.base.LoginActivity;
import top.norbetia.ptdx.activity.main.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The start (README): boots the app as a launcher does, lets LoadActivity run its start-up, then
 * prints the screen it lands on with its view tree and writes a screenshot to target/screenshots.
 */
public class StartTest extends AppTest {

    @Test
    public void start() throws IOException {
        Activity shown = launch();
        System.out.println("Shown: " + shown.getClass().getName());
        View root = shown.getWindow().getDecorView();
        print(root, "");
        shot(shown, shown.getClass().getSimpleName());
        assertTrue(shown instanceof LoginActivity);
    }

    @Test
    public void startLoggedIn() throws IOException {
        String mobile = newMobile();
        register(mobile, "secret1");
        login(mobile, "secret1");
        // The launch comes after the login, so start-up sees a logged-in user and takes a
        // different path than in start().
        Activity shown = launch();
        assertTrue(shown instanceof MainActivity);
        shot(shown, "MainActivity");
        assertEquals(4, ((MainActivity) shown).getSupportFragmentManager().getFragments().size());
    }

    static void print(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Ids of 0 or below are skipped; View.NO_ID is -1, and getResourceEntryName throws for an
        // id that has no resource entry.
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        // Children are printed in child order, indented two more spaces per level.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    static void shot(Activity activity, String name) throws IOException {
        layout(activity);
        View root = activity.getWindow().getDecorView();
        // The canvas is a fixed 480x800, so anything the view tree draws outside it is cut off.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The ptdx.shots system property overrides the default folder; if mkdirs cannot create it,
        // opening the file throws and the test fails.
        File dir = new File(System.getProperty("ptdx.shots", "target/screenshots"));
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
