// Stand-in for the MNScanner library's com.google.zxing.client.android.MNScanManager: startScan opens ScanActivity
// and hands its outcome to the callback: 0 with the decoded text under "INTENT_KEY_RESULT_SUCCESS", 1 with a reason
// under "INTENT_KEY_RESULT_ERROR", 2 when the user leaves without scanning.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.client.android.model.MNScanConfig;

public class MNScanManager {

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAIL = 1;
    public static final int RESULT_CANCEL = 2;
    public static final String INTENT_KEY_RESULT_SUCCESS = "INTENT_KEY_RESULT_SUCCESS";
    public static final String INTENT_KEY_RESULT_ERROR = "INTENT_KEY_RESULT_ERROR";

    static final String EXTRA_CONFIG = "mnScan.config";

    private static MNScanCallback callback;

    public static void startScan(Activity activity, MNScanConfig config, MNScanCallback scanCallback) {
        callback = scanCallback;
        Intent intent = new Intent(activity, ScanActivity.class);
        intent.putExtra(EXTRA_CONFIG, config);
        activity.startActivity(intent);
    }

    static void deliver(int resultCode, Intent data) {
        MNScanCallback c = callback;
        callback = null;
        if (c != null) {
            c.onActivityResult(resultCode, data);
        }
    }

}
