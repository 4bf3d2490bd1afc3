// Stand-in for iFlytek MSC's com.iflytek.cloud.SpeechError (a recognition error: code and description).
package com.iflytek.cloud;

public class SpeechError extends Exception {

    /**
     * The code is stored but has no getter here, unlike MSC's SpeechError, which has
     * getErrorCode() and getErrorDescription().
     */
    private final int errorCode;

    public SpeechError(int errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
    }

}
