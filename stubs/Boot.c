/*
 * Stand-in for the native Boot library behind com.ralratia.util.BootLib: not its encryption. Both calls hand
 * the bytes back unchanged, so assets/localVersion.xml ships as plain XML.
 */
#include <jni.h>

JNIEXPORT jbyteArray JNICALL Java_com_ralratia_util_BootLib_localEncrypt(JNIEnv *env, jclass cls, jbyteArray bytes) {
    return bytes;
}

JNIEXPORT jbyteArray JNICALL Java_com_ralratia_util_BootLib_localDecrypt(JNIEnv *env, jclass cls, jbyteArray bytes) {
    return bytes;
}
