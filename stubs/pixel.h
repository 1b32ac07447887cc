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

#endif
