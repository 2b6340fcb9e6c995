/*
 * Stand-in for the native engine library libbattlelogic_mj: no game logic and no native methods
 * here, only what makes it a loadable JNI library.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	return JNI_VERSION_1_6;
}
