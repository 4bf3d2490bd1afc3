// Stand-in for iFlytek MSC's com.iflytek.cloud.RecognizerResult: one chunk of recognised text as JSON
// ({"ws":[{"cw":[{"w":"..."}]}]}).
package com.iflytek.cloud;

public class RecognizerResult {

    private final String resultString;

    public RecognizerResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }

}
