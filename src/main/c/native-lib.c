/*
 * native-lib: the two AES keys of BaseApp (16 bytes each), this project's settings.
 * The server stand-in in stubs/ uses the same server key.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_top_norbetia_ptdx_base_BaseApp_getLocalAesKey(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "Ptdx-Local-Key16");
}

JNIEXPORT jstring JNICALL
Java_top_norbetia_ptdx_base_BaseApp_getServerAesKey(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "Ptdx-ServerKey16");
}
