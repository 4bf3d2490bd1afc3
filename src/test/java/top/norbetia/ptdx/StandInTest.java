package top.norbetia.ptdx;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ess.filepicker.FilePickerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import top.norbetia.ptdx.activity.chat.AddressActivity;
import top.norbetia.ptdx.activity.chat.CameraActivity;
import top.norbetia.ptdx.activity.chat.SingleActivity;
import top.norbetia.ptdx.activity.dynamic.DetailedActivity;
import top.norbetia.ptdx.model.DynamicModel;
import top.norbetia.ptdx.view.PullRefreshView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stand-ins' behaviours the jobs rest on that no job test reaches, each through the app's own code where it calls
 * the stand-in: the iFlytek dialog, the POI search, the file picker and the camera view.
 */
public class StandInTest extends AppTest {

    private static final String PW = "secret1";

    /** The recogniser dialog hands the typed words through XFVoiceDialog to the comment field of a post. */
    @Test
    public void spokenWordsFillTheCommentField() {
        String me = newMobile();
        register(me, PW);
        login(me, PW);
        String id = call(l -> DynamicModel.get().add("a walk", "", "", "", "1", "1", l))[0];
        Activity main = launch();
        main.startActivity(new Intent(main, DetailedActivity.class).putExtra("id", id));
        Activity post = next();
        post.findViewById(R.id.voiceImageView).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup layout = (ViewGroup) dialog.getWindow().getDecorView().findViewWithTag("textlink").getParent();
        ((EditText) layout.getChildAt(0)).setText("你好世界");
        layout.getChildAt(2).performClick();
        assertEquals("你好世界", ((TextView) post.findViewById(R.id.contentEditText)).getText().toString());
    }

    /**
     * From a chat: the address screen lists the POIs within 1000 m of here, nearest first; the file picker and the
     * camera hand back what the chat reads. Each becomes a message.
     */
    @Test
    public void chatAddressFileAndCameraBecomeMessages() throws IOException {
        String friend = newMobile();
        register(friend, PW);
        String me = newMobile();
        register(me, PW);
        login(me, PW);
        Activity main = launch();
        main.startActivity(new Intent(main, SingleActivity.class).putExtra("mobile", friend));
        Activity chat = next();

        chat.findViewById(R.id.addressLinearLayout).performClick();
        ShadowActivity.IntentForResult request = shadowOf(chat).getNextStartedActivityForResult();
        Activity address = Robolectric.buildActivity(AddressActivity.class, request.intent).setup().get();
        RecyclerView pois = address.findViewById(R.id.mainRecyclerView);
        until("the nearby places", () -> pois.getAdapter().getItemCount() > 0);
        // 10 of the 14 places of baidu-poi.txt lie within 1000 m of the machine's location.
        assertEquals(10, pois.getAdapter().getItemCount());
        layout(address);
        View first = pois.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("王府井步行街", ((TextView) first.findViewById(R.id.nameTextView)).getText().toString());
        first.findViewById(R.id.mainRelativeLayout).performClick();
        handBack(chat, request, address);

        File notes = new File(Environment.getExternalStorageDirectory(), "Download/notes.txt");
        notes.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(notes)) {
            out.write("notes".getBytes());
        }
        chat.findViewById(R.id.fileLinearLayout).performClick();
        request = shadowOf(chat).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(FilePickerActivity.class, request.intent).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ((ListView) layout.getChildAt(1)).performItemClick(null, 0, 0);
        layout.getChildAt(0).performClick();
        handBack(chat, request, picker);

        chat.findViewById(R.id.cameraImageView).performClick();
        request = shadowOf(chat).getNextStartedActivityForResult();
        Activity camera = Robolectric.buildActivity(CameraActivity.class, request.intent).setup().get();
        ((ViewGroup) camera.findViewById(R.id.mainJCameraView)).getChildAt(0).performClick();
        handBack(chat, request, camera);

        RecyclerView messages = ((PullRefreshView) chat.findViewById(R.id.mainPullRefreshView)).getRecyclerView();
        until("the three messages", () -> messages.getAdapter().getItemCount() == 3);
        layout(chat);
        assertEquals("王府井步行街", text(messages, 0, R.id.mineAddressNameTextView));
        assertEquals("notes.txt", text(messages, 1, R.id.mineFileTextView));
        assertEquals(View.VISIBLE, messages.findViewHolderForAdapterPosition(2).itemView
                .findViewById(R.id.mineContentImageView).getVisibility());
    }

    /** The screen has finished with RESULT_OK: its result reaches the chat as the system would deliver it. */
    private static void handBack(Activity chat, ShadowActivity.IntentForResult request, Activity screen) {
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(chat).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

}
