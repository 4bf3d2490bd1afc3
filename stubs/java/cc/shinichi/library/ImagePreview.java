// Stand-in for the BigImageViewer library's cc.shinichi.library.ImagePreview: a builder that opens
// ImagePreviewActivity paging the given images (local paths or URLs) from the given index.
package cc.shinichi.library;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Only the context, index and image list are taken here; BigImageViewer's builder has many more
 * options, such as a download button.
 */
public class ImagePreview {

    static final String EXTRA_IMAGES = "imagePreview.images";
    static final String EXTRA_INDEX = "imagePreview.index";

    private static final ImagePreview instance = new ImagePreview();

    private Activity context;
    private int index;
    private List<String> imageList;

    public static ImagePreview getInstance() {
        return instance;
    }

    public ImagePreview setContext(Activity context) {
        this.context = context;
        return this;
    }

    public ImagePreview setIndex(int index) {
        this.index = index;
        return this;
    }

    public ImagePreview setImageList(List<String> imageList) {
        this.imageList = imageList;
        return this;
    }

    public void start() {
        Intent intent = new Intent(context, ImagePreviewActivity.class);
        intent.putStringArrayListExtra(EXTRA_IMAGES, new ArrayList<>(imageList));
        intent.putExtra(EXTRA_INDEX, index);
        context.startActivity(intent);
        context = null;
    }

}
