/*
 * Stand-in for libDortarixLive, the native live engine behind NativeLive. It is no RTMP engine:
 * it is engine and media server in one process. Instances live in a small table; a publisher
 * holds a url, and what it pushes is handed, on the caller's thread, to the LiveObs of every
 * player that has joined that url. The static pixel helpers convert for real.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "pixel.h"

#define FN(name) Java_com_dortarix_vinnylive_NativeLive_##name
#define MAX_LIVES 16
#define LOG(...) do { if (debug) { fprintf(stderr, "DortarixLive: " __VA_ARGS__); fputc('\n', stderr); } } while (0)

/* LiveObs event codes */
enum { OK_PublishConnect = 0, OK_WatchConnect = 2, ERROR_WatchConnect = 3, ERROR_Param = 6,
	HWDecoder_Video_Init = 101, HWDecoder_Video_Destory = 102 };

typedef struct {
	int used;
	jobject obs;
	char *param, *url;
	int publishing, receiving;
} Live;

static Live lives[MAX_LIVES];
static int debug = 0;

static Live *live_at(int index) {
	return index >= 0 && index < MAX_LIVES && lives[index].used ? &lives[index] : NULL;
}

/* The integer after "key": in the parameter string, or def. */
static int param_int(const Live *l, const char *key, int def) {
	char quoted[64];
	const char *p;
	if (l->param == NULL) return def;
	snprintf(quoted, sizeof quoted, "\"%s\"", key);
	p = strstr(l->param, quoted);
	if (p == NULL || (p = strchr(p + strlen(quoted), ':')) == NULL) return def;
	return atoi(p + 1);
}

static char *dup_string(JNIEnv *env, jstring s) {
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

static jmethodID obs_method(JNIEnv *env, const Live *l, const char *name, const char *sig) {
	jclass cls = (*env)->GetObjectClass(env, l->obs);
	jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
	(*env)->DeleteLocalRef(env, cls);
	return m;
}

static void event(JNIEnv *env, const Live *l, int type, const char *content) {
	jstring s;
	if (l->obs == NULL) return;
	s = (*env)->NewStringUTF(env, content);
	(*env)->CallVoidMethod(env, l->obs, obs_method(env, l, "onEvent", "(ILjava/lang/String;)V"), type, s);
	(*env)->DeleteLocalRef(env, s);
}

static int hardware(const Live *l) {
	return param_int(l, "video_decoder_mode", 1) == 2;
}

static Live *publisher_of(const char *url) {
	int i;
	for (i = 0; i < MAX_LIVES; i++)
		if (lives[i].used && lives[i].publishing && strcmp(lives[i].url, url) == 0) return &lives[i];
	return NULL;
}

typedef void (*deliver_fn)(JNIEnv *env, const Live *pub, const Live *player, jbyteArray data, int size, int type, jlong ts);

/* Hands a push to every player joined to the publisher's url. */
static int relay(JNIEnv *env, int index, jbyteArray data, int size, int type, jlong ts, deliver_fn fn) {
	Live *pub = live_at(index);
	int i;
	if (pub == NULL || !pub->publishing) return -1;
	for (i = 0; i < MAX_LIVES; i++) {
		Live *p = &lives[i];
		if (p->used && p->receiving && p->obs != NULL && strcmp(p->url, pub->url) == 0 && !(*env)->ExceptionCheck(env))
			fn(env, pub, p, data, size, type, ts);
	}
	return 0;
}

static void deliver_video(JNIEnv *env, const Live *pub, const Live *p, jbyteArray data, int size, int type, jlong ts) {
	(*env)->CallVoidMethod(env, p->obs, obs_method(env, p, "onRawVideo", "([BIII)V"), data, size,
		param_int(pub, "width", 640), param_int(pub, "height", 480));
}

static void deliver_audio(JNIEnv *env, const Live *pub, const Live *p, jbyteArray data, int size, int type, jlong ts) {
	(*env)->CallIntMethod(env, p->obs, obs_method(env, p, "onRawAudio", "([BI)I"), data, size);
}

static void deliver_h264(JNIEnv *env, const Live *pub, const Live *p, jbyteArray data, int size, int type, jlong ts) {
	jobject info;
	jclass cls;
	if (!hardware(p)) {
		(*env)->CallVoidMethod(env, p->obs, obs_method(env, p, "onH264Video", "([BII)V"), data, size, type);
		return;
	}
	(*env)->CallIntMethod(env, p->obs, obs_method(env, p, "onHWDecodeVideo", "([BIIIJ)I"), data, size,
		param_int(pub, "width", 640), param_int(pub, "height", 480), ts);
	if ((*env)->ExceptionCheck(env)) return;
	info = (*env)->CallObjectMethod(env, p->obs, obs_method(env, p, "getHWDecodeVideo", "()Ljava/lang/Object;"));
	if (info == NULL) return;
	cls = (*env)->GetObjectClass(env, info);
	(*env)->CallVoidMethod(env, p->obs, obs_method(env, p, "onRawVideo", "([BIII)V"),
		(*env)->GetObjectField(env, info, (*env)->GetFieldID(env, cls, "data", "[B")),
		(*env)->GetIntField(env, info, (*env)->GetFieldID(env, cls, "size", "I")),
		(*env)->GetIntField(env, info, (*env)->GetFieldID(env, cls, "width", "I")),
		(*env)->GetIntField(env, info, (*env)->GetFieldID(env, cls, "height", "I")));
	(*env)->DeleteLocalRef(env, cls);
	(*env)->DeleteLocalRef(env, info);
}

static void deliver_none(JNIEnv *env, const Live *pub, const Live *p, jbyteArray data, int size, int type, jlong ts) {
}

JNIEXPORT jint JNICALL FN(CreateDortarixLive)(JNIEnv *env, jobject self, jint type) {
	int i;
	LOG("CreateDortarixLive(%d)", type);
	if (type != 0 && type != 1) return -1;
	for (i = 0; i < MAX_LIVES; i++) {
		if (!lives[i].used) {
			memset(&lives[i], 0, sizeof lives[i]);
			lives[i].used = 1;
			return i;
		}
	}
	return -2;
}

JNIEXPORT jstring JNICALL FN(GetVersion)(JNIEnv *env, jobject self) {
	LOG("GetVersion");
	return (*env)->NewStringUTF(env, "DortarixLive stand-in 1.0");
}

JNIEXPORT jint JNICALL FN(AddObs)(JNIEnv *env, jobject self, jobject obs, jint index) {
	Live *l = live_at(index);
	LOG("AddObs(%d)", index);
	if (l == NULL) return -1;
	if (l->obs != NULL) (*env)->DeleteGlobalRef(env, l->obs);
	l->obs = obs == NULL ? NULL : (*env)->NewGlobalRef(env, obs);
	return 0;
}

JNIEXPORT jint JNICALL FN(SetParam)(JNIEnv *env, jobject self, jstring param, jint index) {
	Live *l = live_at(index);
	LOG("SetParam(%d)", index);
	if (l == NULL || param == NULL) return -1;
	free(l->param);
	l->param = dup_string(env, param);
	return 0;
}

JNIEXPORT jint JNICALL FN(StartPublish)(JNIEnv *env, jobject self, jstring url, jint index) {
	Live *l = live_at(index);
	LOG("StartPublish(%d)", index);
	if (l == NULL) return -1;
	if (url == NULL || (*env)->GetStringUTFLength(env, url) == 0) {
		event(env, l, ERROR_Param, "empty url");
		return -2;
	}
	free(l->url);
	l->url = dup_string(env, url);
	l->publishing = 1;
	event(env, l, OK_PublishConnect, l->url);
	return 0;
}

JNIEXPORT jint JNICALL FN(StopPublish)(JNIEnv *env, jobject self, jint index) {
	Live *l = live_at(index);
	LOG("StopPublish(%d)", index);
	if (l == NULL) return -1;
	l->publishing = 0;
	return 0;
}

JNIEXPORT jint JNICALL FN(StartRecv)(JNIEnv *env, jobject self, jstring url, jint index) {
	Live *l = live_at(index), *pub;
	char size[64];
	LOG("StartRecv(%d)", index);
	if (l == NULL || url == NULL) return -1;
	free(l->url);
	l->url = dup_string(env, url);
	pub = publisher_of(l->url);
	if (pub == NULL) {
		event(env, l, ERROR_WatchConnect, l->url);
		return -2;
	}
	l->receiving = 1;
	event(env, l, OK_WatchConnect, l->url);
	if (hardware(l)) {
		snprintf(size, sizeof size, "{\"width\":%d,\"height\":%d}", param_int(pub, "width", 640), param_int(pub, "height", 480));
		event(env, l, HWDecoder_Video_Init, size);
	}
	return 0;
}

JNIEXPORT jint JNICALL FN(StopRecv)(JNIEnv *env, jobject self, jint index) {
	Live *l = live_at(index);
	LOG("StopRecv(%d)", index);
	if (l == NULL) return -1;
	if (l->receiving && hardware(l)) event(env, l, HWDecoder_Video_Destory, "{}");
	l->receiving = 0;
	return 0;
}

JNIEXPORT jint JNICALL FN(PushVideoData)(JNIEnv *env, jobject self, jbyteArray data, jint rotate, jlong ts, jint index) {
	LOG("PushVideoData(%d)", index);
	return relay(env, index, data, data == NULL ? 0 : (*env)->GetArrayLength(env, data), 0, ts, deliver_video);
}

JNIEXPORT jint JNICALL FN(PushAudioData)(JNIEnv *env, jobject self, jbyteArray data, jint size, jint index) {
	LOG("PushAudioData(%d)", index);
	return relay(env, index, data, size, 0, 0, deliver_audio);
}

JNIEXPORT jint JNICALL FN(PushH264Data)(JNIEnv *env, jobject self, jbyteArray data, jint size, jint type, jint index) {
	LOG("PushH264Data(%d)", index);
	return relay(env, index, data, size, type, 0, deliver_h264);
}

JNIEXPORT jint JNICALL FN(PushH264DataTs)(JNIEnv *env, jobject self, jbyteArray data, jint size, jint type, jlong ts, jint index) {
	LOG("PushH264DataTs(%d)", index);
	return relay(env, index, data, size, type, ts, deliver_h264);
}

JNIEXPORT jint JNICALL FN(PushAACData)(JNIEnv *env, jobject self, jbyteArray data, jint size, jint index) {
	LOG("PushAACData(%d)", index);
	return relay(env, index, data, size, 0, 0, deliver_none);
}

JNIEXPORT jint JNICALL FN(PushAACDataTs)(JNIEnv *env, jobject self, jbyteArray data, jint size, jlong ts, jint index) {
	LOG("PushAACDataTs(%d)", index);
	return relay(env, index, data, size, 0, ts, deliver_none);
}

JNIEXPORT void JNICALL FN(DestoryDortarixLive)(JNIEnv *env, jobject self, jint index) {
	Live *l = live_at(index);
	LOG("DestoryDortarixLive(%d)", index);
	if (l == NULL) return;
	if (l->obs != NULL) (*env)->DeleteGlobalRef(env, l->obs);
	free(l->param);
	free(l->url);
	memset(l, 0, sizeof *l);
}

JNIEXPORT jint JNICALL FN(GetRealityBufferTime)(JNIEnv *env, jobject self, jint index) {
	LOG("GetRealityBufferTime(%d)", index);
	return live_at(index) == NULL ? -1 : 0;
}

JNIEXPORT void JNICALL FN(EnableDebug)(JNIEnv *env, jclass c, jboolean enable) {
	debug = enable;
	LOG("EnableDebug(%d)", enable);
}

PIXEL_SWAP_NATIVES(NativeLive)

/* R,G,B,A bytes to NV21, BT.601 integer coefficients; chroma from each 2x2 block's top-left pixel. */
static void abgr_to_nv21(const unsigned char *src, unsigned char *dst, int width, int height) {
	unsigned char *vu = dst + width * height;
	int i, j;
	for (j = 0; j < height; j++) {
		for (i = 0; i < width; i++) {
			const unsigned char *px = src + (j * width + i) * 4;
			int r = px[0], g = px[1], b = px[2];
			dst[j * width + i] = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
			if ((j & 1) == 0 && (i & 1) == 0) {
				unsigned char *p = vu + (j / 2) * width + i;
				p[0] = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
				p[1] = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
			}
		}
	}
}

JNIEXPORT void JNICALL FN(ConvertABGR8888ToYUV420SP)(JNIEnv *env, jclass c, jbyteArray s, jbyteArray d, jint w, jint h) {
	pixel_jni(env, s, d, w, h, abgr_to_nv21);
}

JNIEXPORT void JNICALL FN(ConvertABGRPlaneToData)(JNIEnv *env, jclass c, jbyteArray src, jbyteArray dst, jint w, jint h, jint wBytes, jint offset) {
	jbyte *s = (*env)->GetByteArrayElements(env, src, NULL);
	int row;
	for (row = 0; row < h; row++)
		(*env)->SetByteArrayRegion(env, dst, row * w * 4, w * 4, s + offset + row * wBytes);
	(*env)->ReleaseByteArrayElements(env, src, s, JNI_ABORT);
}

/* NV21 width x height to height x width: format 0 turns clockwise, 1 counter-clockwise. */
JNIEXPORT void JNICALL FN(YUV420spRotate90)(JNIEnv *env, jclass c, jbyteArray src, jbyteArray dst, jint w, jint h, jint format) {
	unsigned char *s = (unsigned char *) (*env)->GetByteArrayElements(env, src, NULL);
	unsigned char *d = (unsigned char *) (*env)->GetByteArrayElements(env, dst, NULL);
	int i, j, k, cw = w / 2, ch = h / 2;
	/* row i, column j of the turned picture */
	for (i = 0; i < w; i++)
		for (j = 0; j < h; j++)
			d[i * h + j] = format == 0 ? s[(h - 1 - j) * w + i] : s[j * w + (w - 1 - i)];
	for (i = 0; i < cw; i++)
		for (j = 0; j < ch; j++)
			for (k = 0; k < 2; k++)
				d[w * h + (i * ch + j) * 2 + k] = format == 0 ? s[w * h + ((ch - 1 - j) * cw + i) * 2 + k]
					: s[w * h + (j * cw + (cw - 1 - i)) * 2 + k];
	(*env)->ReleaseByteArrayElements(env, dst, (jbyte *) d, 0);
	(*env)->ReleaseByteArrayElements(env, src, (jbyte *) s, JNI_ABORT);
}
