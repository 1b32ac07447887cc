/*
 * Shared constants: camera ids, requested-orientation codes, the three quality levels that select
 * the video size, CRF presets and the capture format (16 kHz, 16-bit PCM, mono).
 */
package com.dortarix.vinnylive;

import android.media.AudioFormat;

// 一些常量
public interface Constants {
	int CAMERA_FRONT = 1, CAMERA_BACK = 0;
	int Screen_orientation_landscape = 0, Screen_orientation_portrait = 1; // 横竖屏

	int TYPE_HDPI = 1, TYPE_XHDPI = 2, TYPE_XXHDPI = 3; // 画质

	float CRF_DEFAULT = 30;// 默认视频配置

	float CRF_WIFI = 28;// WIFI配置

	float CRF_2G3G = 32;// 2G3G配置

	int SAMPLE_RATE = 16000;
	int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	// mono 单声道
	int CHANNEL_ID = AudioFormat.CHANNEL_IN_MONO;
	int CHANNEL_NUM = 1;// 双声道则为2
	int AUDIO_BITRATE = 16000;// 录音码率

}
