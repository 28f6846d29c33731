/*
 * Stand-in for the game's native library libFireJudge.so: not the game. AbstractSDK.sendToGame writes what
 * the game receives to the app's log (android.util.Log, tag FireJudge).
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_ralratia_util_AbstractSDK_sendToGame(JNIEnv *env, jclass cls, jobject argsmap) {
    jclass object = (*env)->FindClass(env, "java/lang/Object");
    jobject text = (*env)->CallObjectMethod(env, argsmap,
            (*env)->GetMethodID(env, object, "toString", "()Ljava/lang/String;"));
    jclass log = (*env)->FindClass(env, "android/util/Log");
    (*env)->CallStaticIntMethod(env, log,
            (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I"),
            (*env)->NewStringUTF(env, "FireJudge"), text);
}
