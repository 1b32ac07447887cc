/*
 * Decodes H.264 through Android MediaCodec, using its ByteBuffer arrays and no output surface.
 * init creates and starts the codec, and it can be called again. Decode feeds one compressed unit
 * and blocks until an input buffer is free. GetDecodeVideoFrame checks for output once without
 * waiting and copies any frame into a packed width*height*3/2 array, cropping away stride and
 * height padding when the decoder's layout differs. Timestamps travel through a FIFO: each queued
 * input adds one and each returned frame removes the oldest, so the pairing relies on frames
 * coming out in input order.
 */
package com.dortarix.vinnylive;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class VideoDecoder {
	private static final String TAG = "VideoDecoder";
	private static final String MIME_AVC = "video/avc";
	private int m_width;
	private int m_height;
	/**
	 * Order of preference for SetSupportedColorFormat: the first entry the codec also lists wins,
	 * so semi-planar is chosen over planar when both are offered.
	 */
	private int[] mSupportedColorFormats = {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
	};
	private boolean mDebug = true;
	private MediaCodec mMediaCodec = null;
	MediaFormat mMediaFormat = null;
	BlockingQueue<Long> mFrameTimestampQueue = new LinkedBlockingQueue<Long>();
	/**
	 * Scratch copy of one padded output frame, kept between calls and reallocated only when the
	 * padded size changes.
	 */
	private byte[] mRawFrame = null;
	private FileUtil mFileUtil = null;
	RandomAccessFile mRawfile = null;
	private int mFrameSize = 0;
	private long mLatestPts = -1;
	
	@SuppressLint("NewApi")
	public VideoDecoder(int width,int height){
		m_width = width;
		m_height = height;
		// Size of a packed YUV 4:2:0 frame: 640x480 gives 460800 bytes, 307200 of luma and 153600
		// of chroma.
		mFrameSize = width*height*3/2;
	}
	
	@SuppressLint("NewApi")
	public int init(){
		// Closing first lets init run again without leaving the previous codec allocated.
		close();
		Log.w(TAG, "init codec " + m_width + "x" + m_height);
		mMediaFormat = MediaFormat.createVideoFormat(MIME_AVC,m_width,m_height);
		mMediaFormat.setInteger(MediaFormat.KEY_WIDTH, m_width);
		mMediaFormat.setInteger(MediaFormat.KEY_HEIGHT, m_height);
		try{
			mMediaCodec = MediaCodec.createDecoderByType(MIME_AVC);
			// No surface is given, so decoded frames stay in output buffers for
			// GetDecodeVideoFrame to copy. No codec-specific data is set, so SPS and PPS have to
			// arrive in the data fed to Decode.
			mMediaCodec.configure(mMediaFormat, null, null, 0);
			mMediaCodec.start();
		}catch (IOException e) {
	      	e.printStackTrace();
	      	return -1;
		}
		return 0;
	}
	
	@SuppressLint("NewApi")
	public void close(){
		Log.w(TAG, "close codec ");
		if (mMediaCodec != null) {
            try {
                mMediaCodec.stop();
            }finally{
            	try {
                    mMediaCodec.release();
                }finally{
                    mMediaCodec = null;
                }
            }
        }
		if(mMediaFormat != null){
			mMediaFormat = null;
		}
		if(mRawfile != null) {
			try {
				mRawfile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mRawfile = null;
		}
	}
	
	/**
	 * Needs a codec that has already been created. If none of the preferred formats is offered,
	 * the given format is left unchanged.
	 */
	@SuppressLint("NewApi")
	private void SetSupportedColorFormat(MediaFormat mediaFormat){
		MediaCodecInfo codecInfo = mMediaCodec.getCodecInfo();
		MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(MIME_AVC);
		int actualColorFormat = 0;
		
		for(int colorFormat : mSupportedColorFormats){
			for(int cFmt : capabilities.colorFormats){
				if(colorFormat == cFmt){
					actualColorFormat = colorFormat;
					Log.w(TAG, "found colorformat " +cFmt);
					break;
				}
			}
			if(actualColorFormat != 0){
				break;
			}
		}
		
		// change color format
		if(actualColorFormat != 0){
			mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, actualColorFormat);
		}
		else{
			Log.w(TAG, "not  colorformat found");
		}
	}
	
	@SuppressLint("NewApi")
	private void CodecDump(MediaCodec mediaCodec){
		MediaCodecInfo codecInfo = mediaCodec.getCodecInfo();
		Log.w(TAG, String.format("Codec %s, mime %s ", mediaCodec.getName(),codecInfo.getName()));
		MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(MIME_AVC);
		for(int colorFormat : capabilities.colorFormats){
			Log.i(TAG, String.format(" Codec %s support color Formats %d", codecInfo.getName(),colorFormat));
		}
		int codecCount = MediaCodecList.getCodecCount();
		for (int i = 0; i < codecCount; i++) {
		    codecInfo = MediaCodecList.getCodecInfoAt(i);
		    if (!codecInfo.isEncoder()) {
		        Log.i(TAG, codecInfo.getName());
		        String[] types = codecInfo.getSupportedTypes();
		        for (int j = 0; j < types.length; j++) {
		            if (types[j].equalsIgnoreCase(MIME_AVC)) {
		                Log.i(TAG, String.format("Codec %s, mime %s ", codecInfo.getName(),types[j]));
		            }
		        }
		    }
		}
	}
	
	/**
	 * Returns true only when the data was queued. dequeueInputBuffer(-1) waits without limit, so
	 * this call blocks until the codec frees an input buffer.
	 */
	@SuppressLint("NewApi")
	public boolean Decode(byte[] input, long ts) {
		boolean inputQueued = false;
		long startTime = 0,t0=0;
		
		if(mDebug){
			startTime = System.currentTimeMillis();
			t0=System.currentTimeMillis()-startTime;
			Log.w(TAG, "video Decode 1 time "+t0+"ts="+ts);
		}
		
		// Keeps mLatestPts strictly increasing: inputs with ts 100, 100 and 90 leave it at 100,
		// 101 and 102. The codec and the queue still receive the raw ts.
		if(mLatestPts >= ts){
			mLatestPts += 1;
		}else{
			mLatestPts = ts;
		}
		
		Log.d(TAG, "will decode " + input.length + " data, ts=" + ts);
		
		int index = 0;		
		try {
			ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
			
			index = mMediaCodec.dequeueInputBuffer(-1);
			
			Log.w(TAG, "video Decode  dequeueInputBuffer inputBufferIndex=" + index);
			
			if(index >= 0){				
				ByteBuffer buffer = inputBuffers[index];
				buffer.clear();
				// If input is larger than the buffer, put throws, and the catch below returns
				// false.
				buffer.put(input);
				
				// Presentation time is multiplied by 1000 because MediaCodec counts microseconds,
				// so a ts of 40 is queued as 40000.
				mMediaCodec.queueInputBuffer(index, 0, input.length, ts*(1000L), 0);
				
				// The queue is unbounded, so put does not block. It is added only after a
				// successful queue, so each entry matches one future output.
				mFrameTimestampQueue.put(ts);
				inputQueued = true;	
			}
			else{
				Log.e(TAG, " get input buffer failed.");
				inputQueued = false;	
			}		
			
			long t2 = System.currentTimeMillis()-startTime;
			Log.w(TAG, "video Decode  2 time deltaTime="+t2+" inputBufferIndex="+index);
		} catch (Throwable t) {
			t.printStackTrace();
			inputQueued = false;	
		}
		
		return inputQueued;
	}
	
	/**
	 * Returns the dequeued index: zero or more means frame was filled, and a negative MediaCodec
	 * info code means no frame this call. Only a buffers-changed result makes the loop try again.
	 */
	@SuppressLint("NewApi")
	public int GetDecodeVideoFrame(LiveObs.DecodeVideoInfo frame) {
		// get output
		long startTime = 0;
		if(mDebug){
			startTime = System.currentTimeMillis();
		}
        int index = -1;
    	try {
    		while(true) {
	            ByteBuffer[] outputBuffers = mMediaCodec.getOutputBuffers();
	            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
	            index = mMediaCodec.dequeueOutputBuffer(info,0);
	            
	            if (index >= 0) {
	            	ByteBuffer buffer = outputBuffers[index];
					MediaFormat mediaFmt = mMediaCodec.getOutputFormat();
					int format = mediaFmt.getInteger(MediaFormat.KEY_COLOR_FORMAT);
					int width = mediaFmt.getInteger(MediaFormat.KEY_WIDTH);
					int height = mediaFmt.getInteger(MediaFormat.KEY_HEIGHT);
					int target_width = 0;
					// A decoder may report a row stride wider than the picture. Without that key,
					// the width itself is used as the row length.
					int stride = mediaFmt.containsKey("stride") ? mediaFmt.getInteger("stride") : 0;
					Log.w(TAG, "media codec format=" + format + " width=" + width + " height=" + height);
					
					if(frame.data == null || frame.data.length != mFrameSize){
						frame.data = new byte[mFrameSize];
					}
					
					if(stride > 0){
						target_width = stride;
					}else{
						target_width = width;
					}
					
					// vendor tiled format: planes are padded to 32-pixel multiples
					if(format == 2141391876){
						// Rounds both dimensions up to a multiple of 32: a 1280x1080 picture
						// becomes 1280x1088.
						target_width = ((target_width - 1) / 32 + 1) * 32;
						height = ((height - 1) / 32 + 1) * 32;
					}
					
					// A direct copy is made only when row length and row count match the requested
					// size exactly, so there is no padding to remove.
					if((target_width == m_width) && (m_height == height)){
						buffer.get(frame.data, 0, mFrameSize);
					}else{
						int crop_top = mediaFmt.containsKey("crop-top") ? mediaFmt.getInteger("crop-top") : 0;
						int crop_bottom = mediaFmt.containsKey("crop-bottom") ? mediaFmt.getInteger("crop-bottom") : 0;
						int crop_left = mediaFmt.containsKey("crop-left") ? mediaFmt.getInteger("crop-left") : 0;
						int crop_right = mediaFmt.containsKey("crop-right") ? mediaFmt.getInteger("crop-right") : 0;
						int line_size_actual = 0;
						int line_size = 0;
						int line_num = 0;
						int luma_size = 0;
						int luma_size_actual = 0;
						int chroma_size = 0;
						
						// A crop value of 0 or less, including a top of 0 or a missing key, is
						// treated as absent, and the full requested size is used.
						if(crop_top <= 0 || crop_bottom <= 0){
							crop_top = 0;
							crop_bottom = m_height - 1;
						}
						
						if(crop_left <= 0 || crop_right <= 0){
							crop_left = 0;
							crop_right = m_width - 1;
						}
						
						line_size_actual = target_width;
						line_size = crop_right - crop_left + 1;
						line_num = crop_bottom - crop_top + 1;

						// The whole padded frame: a 1280-byte stride and 1088 rows give
						// 1280*1088*3/2 = 2088960 bytes.
						int buffer_size = target_width*height*3/2;
						if(mRawFrame == null || mRawFrame.length != buffer_size){					
							mRawFrame = new byte[buffer_size];
						}
						
						buffer.get(mRawFrame, 0, buffer_size);
						
						// Copies each cropped luma row from its padded position into a packed row.
						// With stride 1280 and crop_left 0, row i moves from offset i*1280 to (i -
						// crop_top)*1280.
						for(int i = crop_top; i <= crop_bottom; i++){
							System.arraycopy(mRawFrame, i*line_size_actual + crop_left, frame.data, (i - crop_top)*line_size, line_size);
						}
						
						// luma_size_actual is where chroma begins in the padded source and
						// luma_size is where it begins in the packed output. chroma_size is the
						// size of one planar U or V plane.
						luma_size = line_size*line_num;
						luma_size_actual = target_width*height;
						chroma_size = luma_size/4;
						// Copies line_num/2 chroma rows: line_size bytes each of a semi-planar
						// frame, or line_size/2 bytes each of a planar frame's U and V planes.
						for(int i = 0; i < line_num/2; i++){
							if(format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar){
								// In a planar source, U starts after the luma plane and V a
								// quarter plane further on, at luma_size_actual*5/4, both with
								// half-width rows.
								System.arraycopy(mRawFrame, (i + crop_top/2)*line_size_actual/2 + crop_left/2 + luma_size_actual, frame.data, i*line_size/2 + luma_size, line_size/2);
								System.arraycopy(mRawFrame, (i + crop_top/2)*line_size_actual/2 + crop_left/2 + luma_size_actual*5/4, frame.data, i*line_size/2 + luma_size + chroma_size, line_size/2);
							}else{
								// Semi-planar rows hold interleaved U and V, so each row is copied
								// at the full cropped width.
								System.arraycopy(mRawFrame, (i + crop_top/2)*line_size_actual + crop_left + luma_size_actual, frame.data, i*line_size + luma_size, line_size);
							}
						}
					}
					
					frame.size = mFrameSize;
					frame.width = m_width;
					frame.height = m_height;
					// Pairs this frame with the oldest queued input timestamp.
					frame.ts = mFrameTimestampQueue.poll();
					frame.mediaFormat = format;
					
					// Released without rendering, because there is no surface and the data has
					// already been copied out.
					mMediaCodec.releaseOutputBuffer(index, false);
					
	                break;
	            } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
	                // Refreshes the array and loops to dequeue again.
	                outputBuffers = mMediaCodec.getOutputBuffers();
	                Log.w(TAG, "OUTPUT_BUFFERS changed");
	            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
	                // A format change returns its negative code with no frame. The next frame
	                // picks up the new format, since getOutputFormat is read for every output
	                // buffer.
	                MediaFormat format = mMediaCodec.getOutputFormat();
	                Log.w(TAG, "media codec format=" + format.getInteger(MediaFormat.KEY_COLOR_FORMAT));
	                break;
	            } else if(index == MediaCodec.INFO_TRY_AGAIN_LATER){
	            	Log.w(TAG, "Video need try again later");
	            	break;
	            } else { 
	            	break;
	            }
    		}
        } catch (Throwable t) {
        	t.printStackTrace();
        }
		long t2 = System.currentTimeMillis()-startTime;
		Log.w(TAG, "GetDecodeVideoFrame time "+t2+" outputBufferIndex="+index+"");
        return index;
	}
}
