// Stand-in for the media picker library's com.dmcbig.mediapicker.PickerConfig: the extra names and select modes
// PickerActivity understands.
package com.dmcbig.mediapicker;

public class PickerConfig {

    public static final String SELECT_MODE = "select_mode";
    public static final String MAX_SELECT_COUNT = "max_select_count";
    public static final String EXTRA_RESULT = "select_result";

    public static final int PICKER_IMAGE = 100;
    public static final int PICKER_IMAGE_VIDEO = 101;
    public static final int PICKER_VIDEO = 102;

}
