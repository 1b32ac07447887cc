/*
 * LiveObs.LiveCallback for tests. It appends each event as "code content", and a private copy of
 * each video, audio and H.264 buffer, to lists the tests read.
 */
package com.dortarix.vinnylive;

import java.util.ArrayList;
import java.util.List;

/** A LiveCallback that keeps what reaches it. */
class Recorder implements LiveObs.LiveCallback {
	final List<String> events = new ArrayList<String>();
	final List<byte[]> video = new ArrayList<byte[]>();
	final List<byte[]> audio = new ArrayList<byte[]>();
	final List<byte[]> h264 = new ArrayList<byte[]>();

	public void notifyEvent(int code, String content) {
		events.add(code + " " + content);
	}

	public void notifyVideoData(byte[] buffer) {
		// Cloning means later writes to the caller's array cannot change what was recorded.
		video.add(buffer.clone());
	}

	public int notifyAudioData(byte[] buffer, int size) {
		// Only the first size bytes are kept.
		audio.add(java.util.Arrays.copyOf(buffer, size));
		return size;
	}

	public void onH264Video(byte[] pbuf, int bufSize, int mimetype) {
		h264.add(java.util.Arrays.copyOf(pbuf, bufSize));
	}
}
