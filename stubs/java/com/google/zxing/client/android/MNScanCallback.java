// Stand-in for the MNScanner library's scan-result callback (com.google.zxing.client.android): the code's lambda
// (resultCode, data) given to MNScanManager.startScan.
package com.google.zxing.client.android;

import android.content.Intent;

public interface MNScanCallback {

    void onActivityResult(int resultCode, Intent data);

}
