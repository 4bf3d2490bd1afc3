// Stand-in for the file picker library's com.ess.filepicker.FilePicker: from(activity).chooseForMimeType()
// .setMaxCount(n).setFileTypes(extensions...).requestCode(rc).start() opens FilePickerActivity for a result.
package com.ess.filepicker;

import android.app.Activity;
import android.content.Intent;

public class FilePicker {

    static final String EXTRA_MAX_COUNT = "filePicker.maxCount";
    static final String EXTRA_FILE_TYPES = "filePicker.fileTypes";
    static final String EXTRA_RESULT_SELECTION = "extra_result_selection";

    private final Activity activity;

    private FilePicker(Activity activity) {
        this.activity = activity;
    }

    public static FilePicker from(Activity activity) {
        return new FilePicker(activity);
    }

    public SelectCreator chooseForMimeType() {
        return new SelectCreator(activity);
    }

    public static class SelectCreator {

        private final Activity activity;
        private int maxCount = 1;
        private String[] fileTypes = new String[0];
        private int requestCode;

        private SelectCreator(Activity activity) {
            this.activity = activity;
        }

        public SelectCreator setMaxCount(int maxCount) {
            this.maxCount = maxCount;
            return this;
        }

        public SelectCreator setFileTypes(String... fileTypes) {
            this.fileTypes = fileTypes;
            return this;
        }

        public SelectCreator requestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public void start() {
            Intent intent = new Intent(activity, FilePickerActivity.class);
            intent.putExtra(EXTRA_MAX_COUNT, maxCount);
            intent.putExtra(EXTRA_FILE_TYPES, fileTypes);
            activity.startActivityForResult(intent, requestCode);
        }

    }

}
