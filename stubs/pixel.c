/* Stand-in pixel helpers shared by libDortarixLive and libvOzujni: plain YUV conversions. */
#include <string.h>
#include "pixel.h"

/* YV12 is Y, V, U planes; I420 is Y, U, V planes. */
void yv12_to_i420(const unsigned char *src, unsigned char *dst, int width, int height) {
	int ysize = width * height, csize = ysize / 4;
	memcpy(dst, src, ysize);
	memcpy(dst + ysize, src + ysize + csize, csize);
	memcpy(dst + ysize + csize, src + ysize, csize);
}

/* NV12 is Y, then U,V pairs. */
void yv12_to_nv12(const unsigned char *src, unsigned char *dst, int width, int height) {
	int ysize = width * height, csize = ysize / 4, i;
	memcpy(dst, src, ysize);
	for (i = 0; i < csize; i++) {
		dst[ysize + 2 * i] = src[ysize + csize + i];
		dst[ysize + 2 * i + 1] = src[ysize + i];
	}
}

/* NV21 is Y, then V,U pairs. */
void nv21_to_i420(const unsigned char *src, unsigned char *dst, int width, int height) {
	int ysize = width * height, csize = ysize / 4, i;
	memcpy(dst, src, ysize);
	for (i = 0; i < csize; i++) {
		dst[ysize + i] = src[ysize + 2 * i + 1];
		dst[ysize + csize + i] = src[ysize + 2 * i];
	}
}

void nv21_to_nv12(const unsigned char *src, unsigned char *dst, int width, int height) {
	int ysize = width * height, csize = ysize / 4, i;
	memcpy(dst, src, ysize);
	for (i = 0; i < csize; i++) {
		dst[ysize + 2 * i] = src[ysize + 2 * i + 1];
		dst[ysize + 2 * i + 1] = src[ysize + 2 * i];
	}
}

void pixel_jni(JNIEnv *env, jbyteArray src, jbyteArray dst, int width, int height, pixel_fn fn) {
	jbyte *s = (*env)->GetByteArrayElements(env, src, NULL);
	jbyte *d = (*env)->GetByteArrayElements(env, dst, NULL);
	fn((const unsigned char *) s, (unsigned char *) d, width, height);
	(*env)->ReleaseByteArrayElements(env, dst, d, 0);
	(*env)->ReleaseByteArrayElements(env, src, s, JNI_ABORT);
}
