/* Stand-in for the app's native audio engine (libcargus_engine), which is not rebuilt here:
 * nativeSetOutput only prints the output device id it is given. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL
Java_com_example_cargus_1guitar_1os_UsbDirectAudio_nativeSetOutput(JNIEnv *env, jobject self, jint deviceId)
{
    fprintf(stderr, "cargus_engine: nativeSetOutput(%d)\n", (int) deviceId);
}
