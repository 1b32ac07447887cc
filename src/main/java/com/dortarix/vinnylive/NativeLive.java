/*
 * Binds Java to the DortarixLive native library. The constructor asks it to create a publisher or
 * a player and keeps the returned index, and each public instance method passes that index to a
 * private native overload. The static natives handle debug logging and pixel-format conversion and
 * need no instance. DestoryDortarixLive frees the native side and sets the index back to -1.
 */
package com.dortarix.vinnylive;

/**
 * Wraps one native live instance, identified by the index that CreateDortarixLive returns. Every
 * public call forwards that index.
 */
public class NativeLive {
	
	/**
	 * getValue gives the int the constructor takes as livetype: 0 for publishing, 1 for playing.
	 */
	public enum LiveCreateType {

	    kLivePublish(0),
	    kLivePlayer(1);

	    private int _value;

	    LiveCreateType(int value) {
	        _value = value;
	    }

	    public int getValue() {
	        return _value;
	    }
	};

	static {
		// ffmpeg is loaded before DortarixLive; keep this order.
		System.loadLibrary("ffmpeg");
		System.loadLibrary("DortarixLive");
	}
	/**
	 * -1 marks that there is no native instance: before creation succeeds, after it fails, and
	 * after DestoryDortarixLive. Calls made in that state still forward -1.
	 */
	private int index = -1;
	
	/**
	 * A negative result is only logged and no exception is thrown, so a failed creation shows up
	 * later as -1 being passed to every call.
	 */
	public NativeLive(int livetype) {
		super();
		int ret = CreateDortarixLive(livetype);
		if(ret>=0) {
			index = ret;
			LogManager.d("CreateDortarixLive(livetype) index:"+index);
		} else {
			LogManager.e("CreateDortarixLive(livetype) Error Code:"+ret);
		}
	}
	
	private NativeLive() {
		super();
	}

	/**
	 * Releases the native instance when the object is collected. After an explicit
	 * DestoryDortarixLive, this passes -1 a second time.
	 */
	@Override
    protected void finalize() throws Throwable {
		DestoryDortarixLive();
		super.finalize();
	}
    
    private native int CreateDortarixLive(int livetype);
    
    public native String GetVersion();
    
    /**
     * The observer is passed as a plain Object together with the index, with no type check on the
     * Java side.
     */
    public int AddObs(Object obs) {
    	return AddObs(obs, index);
    }
    private native int AddObs(Object obs,int index);
    
    public int SetParam(String param) {
    	return SetParam(param, index);
    }
    private native int SetParam(String param,int index);
    
    public int StartPublish(String url) {
    	return StartPublish(url, index);
    }
    private native int StartPublish(String url,int index);
    
    public int StopPublish() {
    	return StopPublish(index);
    }
    private native int StopPublish(int index);
    
    public int StartRecv(String urls) {
    	return StartRecv(urls, index);
    }
    private native int StartRecv(String urls,int index);
    
    public int StopRecv() {
    	return StopRecv(index);
    }
    private native int StopRecv(int index);
    
    /**
     * Raw frames go through PushVideoData and PushAudioData, and encoded H.264 and AAC go through
     * the PushH264 and PushAAC pairs. The Ts variants also carry a caller-supplied timestamp.
     */
    public int PushVideoData(byte[] data,int rotate,long timestamp) {
    	return PushVideoData(data,rotate,timestamp,index);
    }
    private native int PushVideoData(byte[] data,int rotate,long timestamp,int index);
    
    public int PushAudioData(byte[] data,int size) {
    	return PushAudioData(data,size,index);
    }
    private native int PushAudioData(byte[] data,int size,int index);
    
    public int PushH264Data(byte[] data,int size,int type) {
    	return PushH264Data(data,size,type,index);
    }
    private native int PushH264Data(byte[] data,int size,int type,int index);
    
    public int PushAACData(byte[] data,int size) {
    	return PushAACData(data,size,index);
    }
    private native int PushAACData(byte[] data,int size,int index);
    
    public int PushH264DataTs(byte[] data,int size,int type,long timestamp) {
    	return PushH264DataTs(data,size,type,timestamp,index);
    }
    private native int PushH264DataTs(byte[] data,int size,int type,long timestamp,int index);
    
    public int PushAACDataTs(byte[] data,int size,long timestamp) {
    	return PushAACDataTs(data,size,timestamp,index);
    }
    private native int PushAACDataTs(byte[] data,int size,long timestamp,int index);
    
    public void DestoryDortarixLive() {
    	DestoryDortarixLive(index);
    	// Resetting the index after the native call means any later call forwards -1 rather than
    	// an index that has been freed.
    	index = -1;
    }
    private native void DestoryDortarixLive(int index);
    
    public int GetRealityBufferTime() {
    	return GetRealityBufferTime(index);
    }
    private native int GetRealityBufferTime(int index);
    
    /**
     * Calling any static native first initializes the class, so the static block has loaded both
     * libraries before it runs.
     */
    public static native void EnableDebug(boolean enable);
    
    /**
     * Each converter writes into the caller's dst array and returns nothing.
     */
    public static native void SwapYV122YuvPlanar(byte[] srcdata,byte[] dstdata,int width,int height);
    public static native void SwapYV122SemiPlanar(byte[] srcdata,byte[] dstdata,int width,int height);
    
    public static native void SwapNV212YuvPlanar(byte[] srcdata,byte[] dstdata,int width,int height);
    public static native void SwapNV212SemiPlanar(byte[] srcdata,byte[] dstdata,int width,int height);
    
    public static native void ConvertABGR8888ToYUV420SP(byte[] src,byte[] dst,int width,int height);
    
    public static native void ConvertABGRPlaneToData(byte[] src,byte[] dst,int width,int height,int wBytes,int offset);
    
    public static native void YUV420spRotate90(byte[] src, byte[] dst, int width, int height,int format);
}
