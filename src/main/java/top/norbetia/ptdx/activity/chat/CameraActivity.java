/*
 * Full-screen camera screen that takes a photo or records a video, hands the result back through
 * setResult, then finishes. Both paths save a bitmap through FileHelp under a timestamp name and
 * return its file path; a video also returns its url. The camera view is resumed and paused along
 * with the activity. Bus messages of type 1 and 4 are handled as in AddressActivity.
 */
package top.norbetia.ptdx.activity.chat;

import android.content.Intent;
import android.graphics.Bitmap;

import cn.jpush.im.android.api.JMessageClient;

import com.cjt2325.cameralibrary.JCameraView;
import com.cjt2325.cameralibrary.listener.JCameraListener;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.base.BaseActivity;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.event.MessageEvent;
import top.norbetia.ptdx.help.DialogHelp;
import top.norbetia.ptdx.help.FileHelp;
import top.norbetia.ptdx.util.TimeUtil;

/**
 * 拍照录像界面
 */
public class CameraActivity extends BaseActivity {

    private JCameraView mainJCameraView;

    @Override
    public void initView() {
        setContentView(R.layout.activity_chat_camera);
        mainJCameraView = findViewById(R.id.mainJCameraView);
    }

    @Override
    public void initData() {
        BaseApp.get().setFullScreen(getActivity());
        observeKeyborad(findViewById(R.id.mainJCameraView));
        // Recorded videos are written under the FileHelp cache path.
        mainJCameraView.setSaveVideoPath(FileHelp.get().getCachePath());
        mainJCameraView.setMediaQuality(1600000);
    }

    @Override
    public void initEven() {
        mainJCameraView.setJCameraLisenter(new JCameraListener() {

            @Override
            public void captureSuccess(Bitmap bitmap) {
                // The photo is saved with the current timestamp as its name, and only its path
                // goes back to the caller.
                File file = FileHelp.get().createImage("" + TimeUtil.getStamp(), bitmap);
                Intent intent = new Intent();
                intent.putExtra("path", file.getPath());
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void recordSuccess(String url, Bitmap firstFrame) {
                // For a video, the first frame is saved as the image, so path points at that frame
                // and url points at the recording.
                File file = FileHelp.get().createImage("" + TimeUtil.getStamp(), firstFrame);
                Intent intent = new Intent();
                intent.putExtra("path", file.getPath());
                intent.putExtra("url", url);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera view follows the activity's lifecycle: it resumes after the activity resumes
        // and pauses after the activity pauses.
        mainJCameraView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mainJCameraView.onPause();
    }

    @Subscribe
    public void onMessageEvent(MessageEvent item) {
        if (item.getType().equals("1")) {
            // Type 1 shows the bean's log text in a dialog whose two buttons both call logout.
            DialogHelp.get().query(getActivity(), "系统提示", item.getBean().getLogContent(), (dialog, which) -> logout(), (dialog, which) -> logout());
            return;
        }
        if (item.getType().equals("4") && item.getBean() != null) {
            // Type 4 content must contain a pipe with a long group id before it. The text after
            // the pipe is the account added to that group.
            String content = item.getBean().getLogContent();
            long groupId = Long.parseLong(content.substring(0, content.indexOf("|")));
            String account = content.substring(content.indexOf("|") + 1);
            List<String> accountArray = new ArrayList<>();
            accountArray.add(account);
            JMessageClient.addGroupMembers(groupId, accountArray, null);
        }
    }

}
