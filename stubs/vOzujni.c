/*
 * Stand-in for libvOzujni, the native side of OptimizationUtil. The Swap functions convert for
 * real; watermark blending is not rebuilt: InitWaterMarkPngFile checks the PNG signature,
 * InitWaterMark copies the frame unchanged.
 */
#include <stdio.h>
#include <string.h>
#include "pixel.h"

#define FN(name) Java_com_dortarix_vinnylive_OptimizationUtil_##name

static int wm_loaded = 0, wm_x = 0, wm_y = 0;
static double wm_alpha = 0;

PIXEL_SWAP_NATIVES(OptimizationUtil)

JNIEXPORT jboolean JNICALL FN(InitWaterMarkPngFile)(JNIEnv *env, jclass c, jstring file, jint x, jint y, jdouble alpha) {
	static const unsigned char sig[8] = {0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
	unsigned char head[8];
	const char *path = (*env)->GetStringUTFChars(env, file, NULL);
	FILE *f = fopen(path, "rb");
	(*env)->ReleaseStringUTFChars(env, file, path);
	wm_loaded = f != NULL && fread(head, 1, 8, f) == 8 && memcmp(head, sig, 8) == 0;
	if (f) fclose(f);
	wm_x = x;
	wm_y = y;
	wm_alpha = alpha;
	return wm_loaded ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(InitWaterMark)(JNIEnv *env, jclass c, jbyteArray src, jbyteArray dst, jint w, jint h, jint x, jint y, jdouble alpha) {
	jsize size = w * h * 3 / 2;
	jbyte *buf;
	if ((*env)->GetArrayLength(env, src) < size || (*env)->GetArrayLength(env, dst) < size) return JNI_FALSE;
	buf = (*env)->GetByteArrayElements(env, src, NULL);
	(*env)->SetByteArrayRegion(env, dst, 0, size, buf);
	(*env)->ReleaseByteArrayElements(env, src, buf, JNI_ABORT);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(UnInitWaterMark)(JNIEnv *env, jclass c) {
	wm_loaded = wm_x = wm_y = 0;
	wm_alpha = 0;
}
