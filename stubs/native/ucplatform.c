/*
 * Stand-in for the native engine library libucplatform: no game logic, each native method
 * of com.zennobex.android.ucplatform.UCPlatform prints its call.
 */
#include "engine.h"

#define UCP(method) JNIEXPORT void JNICALL Java_com_zennobex_android_ucplatform_UCPlatform_##method

UCP(nativeOnLoginDone)(JNIEnv *env, jobject self, jint loginStatus)
{
	engine_print(env, "UCPlatform.nativeOnLoginDone", "i", loginStatus);
}

UCP(nativeOnPurchaseDone)(JNIEnv *env, jobject self, jint status, jstring productId, jstring orderId, jstring userData)
{
	engine_print(env, "UCPlatform.nativeOnPurchaseDone", "isss", status, productId, orderId, userData);
}

UCP(setJavaObject)(JNIEnv *env, jobject self)
{
	engine_print(env, "UCPlatform.setJavaObject", "");
}
