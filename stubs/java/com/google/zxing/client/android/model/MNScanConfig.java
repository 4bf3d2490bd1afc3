// Stand-in for the MNScanner library's com.google.zxing.client.android.model.MNScanConfig and its Builder: the
// options of the scan screen (hint text and its colour are shown; the camera-only options are kept).
package com.google.zxing.client.android.model;

import java.io.Serializable;

public class MNScanConfig implements Serializable {

    private boolean showVibrate;
    private boolean showBeep;
    private boolean showPhotoAlbum;
    private String scanHintText;
    private String scanColor;

    private MNScanConfig() {
    }

    public String getScanHintText() {
        return scanHintText;
    }

    public String getScanColor() {
        return scanColor;
    }

    public static class Builder {

        private final MNScanConfig config = new MNScanConfig();

        public Builder isShowVibrate(boolean showVibrate) {
            config.showVibrate = showVibrate;
            return this;
        }

        public Builder isShowBeep(boolean showBeep) {
            config.showBeep = showBeep;
            return this;
        }

        public Builder isShowPhotoAlbum(boolean showPhotoAlbum) {
            config.showPhotoAlbum = showPhotoAlbum;
            return this;
        }

        public Builder setScanHintText(String scanHintText) {
            config.scanHintText = scanHintText;
            return this;
        }

        public Builder setScanColor(String scanColor) {
            config.scanColor = scanColor;
            return this;
        }

        public MNScanConfig builder() {
            return config;
        }

    }

}
