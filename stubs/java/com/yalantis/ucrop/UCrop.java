// Stand-in for the uCrop library's com.yalantis.ucrop.UCrop (the served one needs the old support library):
// of(source, destination).withAspectRatio(x, y).withMaxResultSize(w, h).start(activity) opens UCropActivity for
// request code 69; getOutput reads the cropped file's Uri from its result.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class UCrop {

    public static final int REQUEST_CROP = 69;

    /**
     * Unlike uCrop, whose extra keys all start with "com.yalantis.ucrop" (for example
     * "com.yalantis.ucrop.OutputUri"), these keys are the stub's own, so getOutput finds the Uri
     * only when the result was written under the same key.
     */
    static final String EXTRA_INPUT_URI = "uCrop.inputUri";
    static final String EXTRA_OUTPUT_URI = "uCrop.outputUri";
    static final String EXTRA_ASPECT_RATIO_X = "uCrop.aspectRatioX";
    static final String EXTRA_ASPECT_RATIO_Y = "uCrop.aspectRatioY";
    static final String EXTRA_MAX_SIZE_X = "uCrop.maxSizeX";
    static final String EXTRA_MAX_SIZE_Y = "uCrop.maxSizeY";

    private final Intent cropIntent = new Intent();

    private UCrop(Uri source, Uri destination) {
        cropIntent.putExtra(EXTRA_INPUT_URI, source);
        cropIntent.putExtra(EXTRA_OUTPUT_URI, destination);
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    public UCrop withAspectRatio(float x, float y) {
        cropIntent.putExtra(EXTRA_ASPECT_RATIO_X, x);
        cropIntent.putExtra(EXTRA_ASPECT_RATIO_Y, y);
        return this;
    }

    public UCrop withMaxResultSize(int width, int height) {
        cropIntent.putExtra(EXTRA_MAX_SIZE_X, width);
        cropIntent.putExtra(EXTRA_MAX_SIZE_Y, height);
        return this;
    }

    public void start(Activity activity) {
        cropIntent.setClass(activity, UCropActivity.class);
        activity.startActivityForResult(cropIntent, REQUEST_CROP);
    }

    public static Uri getOutput(Intent intent) {
        return intent.getParcelableExtra(EXTRA_OUTPUT_URI);
    }

}
