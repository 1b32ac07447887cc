/*
 * Receives event codes, raw and encoded video and captured audio, and relays each to a
 * LiveCallback when one is set. It also runs a hardware VideoDecoder: onHWDecodeVideo creates it
 * lazily and feeds it frames, getHWDecodeVideo reads decoded frames into videoInfo, and the two
 * HWDecoder events close it so the next frame builds a fresh one. The decoder and observer belong
 * to each instance, while videoInfo is static and shared by all instances.
 */
package com.dortarix.vinnylive;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveObs {
    private static final String TAG = "LiveObs";

    public static final int OK_PublishConnect = 0;// 推流连接成功
    public static final int ERROR_PublishConnect = 1;// 推流连接失败
    public static final int OK_WatchConnect = 2;// 观看连接成功
    public static final int ERROR_WatchConnect = 3;

    public static final int StartBuffering = 4;// 缓冲开始
    public static final int StopBuffering = 5;// 缓冲结束

    public static final int ERROR_Param = 6;// 参数不合法
    public static final int ERROR_Recv = 7;// 读取错误
    public static final int ERROR_Send = 8;// 发送错误
    public static final int INFO_Speed_Upload = 9;// 直播上传速度
    public static final int INFO_Speed_Download = 10;// 直播下载速度
    public static final int INFO_NetWork_Status = 11;// 网络状况

    public static final int INFO_Decoded_Video = 12;// 解码视频信息
    public static final int INFO_Decoded_Audio = 13;// 解码音频信息

    public static final int Upload_Network_Exception = 14;// 信息上传失败
    public static final int Upload_Network_OK = 15;// 信息上传成功

    public static final int CDN_Start_Switch = 16;
    public static final int Recv_Stream_Type = 17;

    public static final int INFO_Record_Audio = 20;// 录制的声音数据

    public static final int HWDecoder_Video_Init = 101;
    public static final int HWDecoder_Video_Destory = 102;

    // callback专用
    private LiveCallback mObserver = null;
    private VideoDecoder mVideoDecoder = null;

    /**
     * Filled by VideoDecoder.GetDecodeVideoFrame; getHWDecodeVideo returns the same object for
     * every frame.
     */
    public static class DecodeVideoInfo {
        public int width;
        public int height;
        public int size = 0;
        public int mediaFormat = 0;// 媒体格式
        public long ts = 0;
        public byte[] data = null;
    }

    /**
     * Created by the first onHWDecodeVideo call of any instance.
     */
    public static DecodeVideoInfo videoInfo = null;

    public LiveObs(LiveCallback observer) {
        mObserver = observer;
    }

    public LiveObs() {
    }

    public void setCallback(LiveCallback observer) {
        mObserver = observer;
    }

    /**
     * Both HWDecoder codes close any open decoder before forwarding; for Init the content must
     * parse as JSON, or the decoder stays open. Every code, handled or not, goes to the observer
     * afterwards.
     */
    public void onEvent(int type, String content) {
        switch (type) {
            case HWDecoder_Video_Init:
                LogManager.i(TAG, "HWDecoder_Video_Init------------>" + content);
                try {
                    // Parsed only as a check; the result is discarded.
                    new JSONObject(content);
                    if (null != mVideoDecoder) {
                        LogManager.i(TAG, "HWDecoder_Video_Init will close");
                        mVideoDecoder.close();
                        mVideoDecoder = null;
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                break;
            case HWDecoder_Video_Destory:
                LogManager.i(TAG, "HWDecoder_Video_Destory------------>" + content);
                if (null != mVideoDecoder) {
                    mVideoDecoder.close();
                    mVideoDecoder = null;
                }
                break;
            default:
                break;
        }

        if (null != mObserver) mObserver.notifyEvent(type, content);
    }

    // YUV数据
    public void onRawVideo(byte[] yuv, int yuvLen, int width, int height) {
        if (null != mObserver) {
            mObserver.notifyVideoData(yuv);
        }
    }

    // 本地采集音频数据，回调到这
    public int onRawAudio(byte[] pcm, int pcmLen) {
        if (null != mObserver) {
            return mObserver.notifyAudioData(pcm, pcmLen);
        }
        return -1;
    }

    // 编码后的数据回调
    public void onH264Video(byte[] pbuf, int bufSize, int mimetype) {
        if (null != mObserver) mObserver.onH264Video(pbuf, bufSize, mimetype);
    }

    /**
     * Returns 1 when the decoder accepts the frame and 0 otherwise, including when no decoder
     * could be created.
     */
    public int onHWDecodeVideo(byte[] pbuf, int bufSize, int width, int height, long ts) {
        int iRet = 0;
        if (null == videoInfo) videoInfo = new DecodeVideoInfo();
        LogManager.d(TAG, "onHWDecodeVideo.");
        // The decoder is created lazily with the first frame's width and height, and kept until a
        // HWDecoder event closes it; one whose init fails is dropped, and the next frame tries again.
        if (null == mVideoDecoder) {
            mVideoDecoder = new VideoDecoder(width, height);
            iRet = mVideoDecoder.init();
            if (0 != iRet) {
                LogManager.d(TAG, "decoder init failed.");
                mVideoDecoder = null;
                // Reset so a failed init reports 0, the same as a rejected frame.
                iRet = 0;
            } else {
                LogManager.i(TAG, "VideoDecoder Init success");
            }
        }
        if (null != mVideoDecoder) {
            iRet = (mVideoDecoder.Decode(pbuf, ts) ? 1 : 0);
        }
        return iRet;
    }

    public Object getHWDecodeVideo() {
        // videoInfo is non-null here, since a decoder exists only after onHWDecodeVideo created
        // videoInfo. Returns null when no decoder is open or it reports a negative result.
        if (null != mVideoDecoder && mVideoDecoder.GetDecodeVideoFrame(videoInfo) >= 0) {
            LogManager.d(TAG, "getHWDecodeVideo successed.");
            return videoInfo;
        } else {
            LogManager.d(TAG, "getHWDecodeVideo failed.");
        }
        return null;
    }

    // 回调接口
    public static interface LiveCallback {
        void notifyEvent(int code, String content);

        void notifyVideoData(byte[] buffer);

        int notifyAudioData(byte[] buffer, int size);

        void onH264Video(byte[] pbuf, int bufSize, int mimetype);
    }
}
