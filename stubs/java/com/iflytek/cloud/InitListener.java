// Stand-in for iFlytek MSC's com.iflytek.cloud.InitListener: the type of RecognizerDialog's second constructor
// argument (the app passes null).
package com.iflytek.cloud;

/**
 * MSC's InitListener declares onInit(int code) for the start-up result; this stub declares no
 * method.
 */
public interface InitListener {
}
