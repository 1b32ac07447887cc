/* Stand-in pixel helpers shared by libDortarixLive and libvOzujni: plain YUV conversions. */
#ifndef PIXEL_H
#define PIXEL_H

#include <jni.h>

typedef void (*pixel_fn)(const unsigned char *src, unsigned char *dst, int width, int height);

void yv12_to_i420(const unsigned char *src, unsigned char *dst, int width, int height);
void yv12_to_nv12(const unsigned char *src, unsigned char *dst, int width, int height);
void nv21_to_i420(const unsigned char *src, unsigned char *dst, int width, int height);
void nv21_to_nv12(const unsigned char *src, unsigned char *dst, int width, int height);

/* Runs fn on the bytes of two Java arrays, writing dst back. */
void pixel_jni(JNIEnv *env, jbyteArray src, jbyteArray dst, int width, int height, pixel_fn fn);

/* The four Swap natives of a Java class, on the conversions above. */
#define PIXEL_SWAP_NATIVES(cls) \
	JNIEXPORT void JNICALL Java_com_dortarix_vinnylive_##cls##_SwapYV122YuvPlanar(JNIEnv *env, jclass c, jbyteArray s, jbyteArray d, jint w, jint h) { \
		pixel_jni(env, s, d, w, h, yv12_to_i420); } \
	JNIEXPORT void JNICALL Java_com_dortarix_vinnylive_##cls##_SwapYV122SemiPlanar(JNIEnv *env, jclass c, jbyteArray s, jbyteArray d, jint w, jint h) { \
		pixel_jni(env, s, d, w, h, yv12_to_nv12); } \
	JNIEXPORT void JNICALL Java_com_dortarix_vinnylive_##cls##_SwapNV212YuvPlanar(JNIEnv *env, jclass c, jbyteArray s, jbyteArray d, jint w, jint h) { \
		pixel_jni(env, s, d, w, h, nv21_to_i420); } \
	JNIEXPORT void JNICALL Java_com_dortarix_vinnylive_##cls##_SwapNV212SemiPlanar(JNIEnv *env, jclass c, jbyteArray s, jbyteArray d, jint w, jint h) { \
		pixel_jni(env, s, d, w, h, nv21_to_nv12); }

#endif
