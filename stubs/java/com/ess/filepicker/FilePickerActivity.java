// Stand-in for the file picker library's picking screen: lists the files under the device's external storage whose
// extension is one of the asked types; at most the asked count can be checked. The done button returns RESULT_OK
// with the checked files as the "extra_result_selection" ArrayList<EssFile> extra.
package com.ess.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.ess.filepicker.model.EssFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class FilePickerActivity extends Activity {

    private final List<File> fileList = new ArrayList<>();
    private List<String> fileTypes;
    private int maxCount;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        maxCount = getIntent().getIntExtra(FilePicker.EXTRA_MAX_COUNT, 1);
        String[] types = getIntent().getStringArrayExtra(FilePicker.EXTRA_FILE_TYPES);
        fileTypes = new ArrayList<>();
        for (String type : types == null ? new String[0] : types) {
            fileTypes.add(type.toLowerCase(Locale.ROOT));
        }

        collect(Environment.getExternalStorageDirectory());
        Collections.sort(fileList, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        List<String> labels = new ArrayList<>();
        for (File file : fileList) {
            labels.add(file.getName());
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button doneButton = new Button(this);
        doneButton.setText("确定");
        doneButton.setOnClickListener(v -> done());
        layout.addView(doneButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, labels));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (listView.getCheckedItemCount() > maxCount) {
                listView.setItemChecked(position, false);
                Toast.makeText(this, "最多选择" + maxCount + "个文件", Toast.LENGTH_SHORT).show();
            }
        });
        layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
    }

    private void collect(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (name.startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                collect(file);
            } else if (fileTypes.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT))) {
                fileList.add(file);
            }
        }
    }

    private void done() {
        ArrayList<EssFile> selected = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < fileList.size(); i++) {
            if (checked.get(i)) {
                selected.add(new EssFile(fileList.get(i).getAbsolutePath()));
            }
        }
        if (selected.isEmpty()) {
            Toast.makeText(this, "请选择文件", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra(FilePicker.EXTRA_RESULT_SELECTION, selected);
        setResult(RESULT_OK, intent);
        finish();
    }

}
