// Stand-in for the media picker library's com.dmcbig.mediapicker.PickerActivity: lists the image and/or video files
// (per the "select_mode" extra: 100 images, 101 both, 102 videos) found under the device's external storage folders
// DCIM, Pictures, Movies and Download, newest first; at most "max_select_count" can be checked. The done button
// returns RESULT_OK with the checked files as the "select_result" ArrayList<Media> extra.
package com.dmcbig.mediapicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Formatter;
import android.util.SparseBooleanArray;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.dmcbig.mediapicker.entity.Media;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class PickerActivity extends Activity {

    private static final List<String> IMAGE_TYPES = Arrays.asList("jpg", "jpeg", "png", "gif", "webp", "bmp");
    private static final List<String> VIDEO_TYPES = Arrays.asList("mp4", "3gp", "webm", "mkv");
    private static final String[] FOLDERS = {Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES,
            Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_DOWNLOADS};

    private final List<Media> mediaList = new ArrayList<>();
    private int selectMode;
    private int maxSelectCount;
    private ListView listView;
    private Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectMode = getIntent().getIntExtra(PickerConfig.SELECT_MODE, PickerConfig.PICKER_IMAGE_VIDEO);
        maxSelectCount = getIntent().getIntExtra(PickerConfig.MAX_SELECT_COUNT, 1);

        File root = Environment.getExternalStorageDirectory();
        for (String folder : FOLDERS) {
            collect(new File(root, folder));
        }
        Collections.sort(mediaList, (a, b) -> Long.compare(new File(b.path).lastModified(), new File(a.path).lastModified()));
        List<String> labels = new ArrayList<>();
        for (Media media : mediaList) {
            labels.add(media.name + "  " + Formatter.formatFileSize(this, media.size));
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        doneButton = new Button(this);
        doneButton.setOnClickListener(v -> done());
        layout.addView(doneButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, labels));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (listView.getCheckedItemCount() > maxSelectCount) {
                listView.setItemChecked(position, false);
                Toast.makeText(this, "最多选择" + maxSelectCount + "个", Toast.LENGTH_SHORT).show();
            }
            updateDoneButton();
        });
        layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
        updateDoneButton();
    }

    private void collect(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                collect(file);
                continue;
            }
            String name = file.getName();
            String suffix = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            if (selectMode != PickerConfig.PICKER_VIDEO && IMAGE_TYPES.contains(suffix)) {
                mediaList.add(new Media(file.getAbsolutePath(), name, Media.MEDIA_TYPE_IMAGE, file.length()));
            } else if (selectMode != PickerConfig.PICKER_IMAGE && VIDEO_TYPES.contains(suffix)) {
                mediaList.add(new Media(file.getAbsolutePath(), name, Media.MEDIA_TYPE_VIDEO, file.length()));
            }
        }
    }

    private void updateDoneButton() {
        doneButton.setText("完成(" + listView.getCheckedItemCount() + "/" + maxSelectCount + ")");
    }

    private void done() {
        ArrayList<Media> selected = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < mediaList.size(); i++) {
            if (checked.get(i)) {
                selected.add(mediaList.get(i));
            }
        }
        if (selected.isEmpty()) {
            Toast.makeText(this, "请选择文件", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra(PickerConfig.EXTRA_RESULT, selected);
        setResult(RESULT_OK, intent);
        finish();
    }

}
