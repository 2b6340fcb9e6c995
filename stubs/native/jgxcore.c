/*
 * Stand-in for the native engine libjgxcore: no game logic, each native method of the
 * com.zennobex.android.jgxcore classes prints its call (nativeUpdate, nativeDraw and
 * nativeCopyBuffer, which run every frame or buffer, print nothing).
 */
#include <string.h>
#include "engine.h"

#define JGX(cls, method) JNIEXPORT void JNICALL Java_com_zennobex_android_jgxcore_##cls##_##method

/* JNIApp */
JGX(JNIApp, nativeOnPause)(JNIEnv *env, jobject self)
{
	engine_print(env, "JNIApp.nativeOnPause", "");
}

JGX(JNIApp, nativeOnResume)(JNIEnv *env, jobject self)
{
	engine_print(env, "JNIApp.nativeOnResume", "");
}

JGX(JNIApp, nativeOnFileOpened)(JNIEnv *env, jobject self, jstring filepath, jint length)
{
	engine_print(env, "JNIApp.nativeOnFileOpened", "si", filepath, length);
}

JGX(JNIApp, nativeOnLineInput)(JNIEnv *env, jobject self, jint buttonindex, jstring utf8str)
{
	engine_print(env, "JNIApp.nativeOnLineInput", "is", buttonindex, utf8str);
}

JGX(JNIApp, nativeOnMoviePlayDone)(JNIEnv *env, jobject self)
{
	engine_print(env, "JNIApp.nativeOnMoviePlayDone", "");
}

JGX(JNIApp, nativeOnMovieTouched)(JNIEnv *env, jobject self)
{
	engine_print(env, "JNIApp.nativeOnMovieTouched", "");
}

JGX(JNIApp, nativeInit)(JNIEnv *env, jobject self, jint width, jint height, jint orientation)
{
	engine_print(env, "JNIApp.nativeInit", "iii", width, height, orientation);
}

JGX(JNIApp, nativeFree)(JNIEnv *env, jobject self)
{
	engine_print(env, "JNIApp.nativeFree", "");
}

JGX(JNIApp, nativeUpdate)(JNIEnv *env, jobject self)
{
	/* runs every frame: the stand-in has no game state to advance */
}

JGX(JNIApp, nativeDraw)(JNIEnv *env, jobject self)
{
	/* runs every frame: the stand-in draws nothing */
}

JGX(JNIApp, nativeKeyEvent)(JNIEnv *env, jobject self, jint type, jint code)
{
	engine_print(env, "JNIApp.nativeKeyEvent", "ii", type, code);
}

JGX(JNIApp, nativePenEvent)(JNIEnv *env, jobject self, jint penId, jint type, jint x, jint y, jint pressure)
{
	engine_print(env, "JNIApp.nativePenEvent", "iiiii", penId, type, x, y, pressure);
}

JGX(JNIApp, nativeAccEvent)(JNIEnv *env, jobject self, jdouble x, jdouble y, jdouble z)
{
	engine_print(env, "JNIApp.nativeAccEvent", "ddd", x, y, z);
}

JGX(JNIApp, nativeAddProperty)(JNIEnv *env, jobject self, jstring key, jstring value)
{
	engine_print(env, "JNIApp.nativeAddProperty", "ss", key, value);
}

/* JNIAudio: the stand-in mixes no sound, it hands back silence */
JGX(JNIAudio, nativeCopyBuffer)(JNIEnv *env, jobject self, jbyteArray buf)
{
	jsize n = (*env)->GetArrayLength(env, buf);
	void *p = (*env)->GetPrimitiveArrayCritical(env, buf, NULL);
	memset(p, 0, n);
	(*env)->ReleasePrimitiveArrayCritical(env, buf, p, 0);
}

/* JNIDataChannel */
JGX(JNIDataChannel, nativeOnRecvData)(JNIEnv *env, jobject self, jint aObject, jbyteArray aBuf, jint atotal)
{
	engine_print(env, "JNIDataChannel.nativeOnRecvData", "ibi", aObject, aBuf, atotal);
}

JGX(JNIDataChannel, nativeOnStateChange)(JNIEnv *env, jobject self, jint aObject, jint aStatus)
{
	engine_print(env, "JNIDataChannel.nativeOnStateChange", "ii", aObject, aStatus);
}

/* JNIMusicPlayer */
JGX(JNIMusicPlayer, nativeMusicPlayDone)(JNIEnv *env, jobject self, jstring url)
{
	engine_print(env, "JNIMusicPlayer.nativeMusicPlayDone", "s", url);
}

/* JNIFaceBook */
JGX(JNIFaceBook, nativeOnFaceBookEvent)(JNIEnv *env, jobject self, jint event, jint reason, jstring accessToken, jlong expiresAt)
{
	engine_print(env, "JNIFaceBook.nativeOnFaceBookEvent", "iisj", event, reason, accessToken, expiresAt);
}

JGX(JNIFaceBook, nativeOnFaceBookRequestDone)(JNIEnv *env, jobject self, jint requestId, jint status, jstring response)
{
	engine_print(env, "JNIFaceBook.nativeOnFaceBookRequestDone", "iis", requestId, status, response);
}

JGX(JNIFaceBook, nativeOnFaceBookDialogDone)(JNIEnv *env, jobject self, jint status)
{
	engine_print(env, "JNIFaceBook.nativeOnFaceBookDialogDone", "i", status);
}

/* JNIHttpHub */
JGX(JNIHttpHub, nativeHttpStubOpen)(JNIEnv *env, jobject self, jint jgpvt)
{
	engine_print(env, "JNIHttpHub.nativeHttpStubOpen", "i", jgpvt);
}

JGX(JNIHttpHub, nativeHttpStubDone)(JNIEnv *env, jobject self, jint jgpvt)
{
	engine_print(env, "JNIHttpHub.nativeHttpStubDone", "i", jgpvt);
}

JGX(JNIHttpHub, nativeHttpStubError)(JNIEnv *env, jobject self, jint jgpvt)
{
	engine_print(env, "JNIHttpHub.nativeHttpStubError", "i", jgpvt);
}

JGX(JNIHttpHub, nativeHttpStubCancel)(JNIEnv *env, jobject self, jint jgpvt)
{
	engine_print(env, "JNIHttpHub.nativeHttpStubCancel", "i", jgpvt);
}

/* JNIFileLoader */
JGX(JNIFileLoader, nativeOnFileDone)(JNIEnv *env, jobject self, jint cobj, jbyteArray data, jint length)
{
	engine_print(env, "JNIFileLoader.nativeOnFileDone", "ibi", cobj, data, length);
}

JGX(JNIFileLoader, nativeOnFileError)(JNIEnv *env, jobject self, jint cobj, jint status)
{
	engine_print(env, "JNIFileLoader.nativeOnFileError", "ii", cobj, status);
}

/* KZPurchase */
JGX(KZPurchase, nativeOnPurchaseDone)(JNIEnv *env, jobject self, jint status, jstring orderId, jstring userData)
{
	engine_print(env, "KZPurchase.nativeOnPurchaseDone", "iss", status, orderId, userData);
}

/* GPPurchase */
JGX(GPPurchase, nativeOnPurchaseStateChange)(JNIEnv *env, jobject self, jint state, jstring productId, jstring orderId, jstring userData)
{
	engine_print(env, "GPPurchase.nativeOnPurchaseStateChange", "isss", state, productId, orderId, userData);
}

JGX(GPPurchase, nativeOnRequestPurchaseResponse)(JNIEnv *env, jobject self, jstring productId, jint responseCode)
{
	engine_print(env, "GPPurchase.nativeOnRequestPurchaseResponse", "si", productId, responseCode);
}
