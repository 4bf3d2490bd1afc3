package top.norbetia.ptdx.activity.base;

import android.net.Uri;
import android.text.TextUtils;

import androidx.appcompat.widget.AppCompatImageView;

import com.dueeeke.videocontroller.StandardVideoController;
import com.dueeeke.videoplayer.player.IjkVideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseActivity;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.help.FileHelp;
import top.norbetia.ptdx.help.ToastHelp;

public class PlayerActivity extends BaseActivity {

    private AppCompatImageView backImageView;
    private AppCompatImageView saveImageView;
    private IjkVideoView mainVideoPlayer;
    private File file;

    @Override
    public void initView() {
        setContentView(R.layout.activity_base_player);
        backImageView = findViewById(R.id.backImageView);
        saveImageView = findViewById(R.id.saveImageView);
        mainVideoPlayer = findViewById(R.id.mainVideoPlayer);
    }

    @Override
    public void initData() {
        String path = getIntent().getStringExtra("path");
        // A missing or empty path shows a data error and closes the screen, returning before any
        // player setup.
        if (TextUtils.isEmpty(path)) {
            ToastHelp.get().showDataError();
            ActivityManager.get().finish(getActivity());
            return;
        }
        observeKeyborad(findViewById(R.id.mainRelativeLayout));
        StandardVideoController controller = new StandardVideoController(this);
        controller.setTitle("");
        // Any path containing "http" is passed through as is; for other paths, file is set here
        // and used later by save.
        if (!path.contains("http")) {
            file = new File(path);
            if (file.exists()) {
                path = Uri.parse("file://" + file.getAbsolutePath()).toString();
            }
        }
        mainVideoPlayer.setVideoController(controller);
        BaseApp.get().setFullScreen(getActivity());
        mainVideoPlayer.setUrl(path);
        mainVideoPlayer.start();
    }

    @Override
    public void initEven() {
        backImageView.setOnClickListener(v -> ActivityManager.get().finish(getActivity()));
        saveImageView.setOnClickListener(v -> save());
    }

    @Override
    public void onPause() {
        super.onPause();
        mainVideoPlayer.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mainVideoPlayer.resume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mainVideoPlayer.release();
    }

    @Override
    public void onBackPressed() {
        // The activity's own back handling runs only when the player's onBackPressed returns
        // false.
        if (!mainVideoPlayer.onBackPressed()) {
            super.onBackPressed();
        }
    }

    private void save() {
        try {
            // Copies in 1444-byte chunks to getPtdxPath() plus the original file name. The success
            // toast is shown whenever no exception occurs, including when the file does not exist,
            // and exceptions are only printed.
            if (file.exists()) {
                InputStream inStream = new FileInputStream(file.getPath());
                FileOutputStream fs = new FileOutputStream(FileHelp.get().getPtdxPath() + file.getName());
                int byteRead;
                byte[] buffer = new byte[1444];
                while ((byteRead = inStream.read(buffer)) != -1) {
                    fs.write(buffer, 0, byteRead);
                }
                inStream.close();
                fs.close();
            }
            ToastHelp.get().show("视频已保存到目录：Ptdx");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
