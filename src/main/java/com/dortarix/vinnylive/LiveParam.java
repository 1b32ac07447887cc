/*
 * Keeps the settings for publishing and for watching a live stream in two static objects, each
 * created on first use, and turns each into JSON text by string concatenation. The enums supply
 * the integer codes held in those objects' int fields. getVideoWidth and getVideoHeight map a
 * pixel type to the fixed resolution that PushParam adopts. Both param classes share the static
 * platform, device_type and device_identifier values.
 */
package com.dortarix.vinnylive;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

public class LiveParam implements Constants {
	
	/**
	 * Each enum here is reduced to its int through getValue before it is stored, and the fields
	 * hold plain ints, so any int can also be assigned directly.
	 */
	public enum EncodePixFmt {

	    kEncodePixFmtNV21(0),
	    kEncodePixFmtYUV420sp(1),
	    kEncodePixFmtScreenRecorder(2),
	    kEncodePixFmtImageFilter(3);

	    private int _value;

	    EncodePixFmt(int value) {
	        _value = value;
	    }

	    public int getValue() {
	        return _value;
	    }
	};
	
	public enum VideoEncoderMode {

	    kVideoEncoderModeSoftware(0),
	    kVideoEncoderModeHardware(1);

	    private int _value;

	    VideoEncoderMode(int value) {
	        _value = value;
	    }

	    public int getValue() {
	        return _value;
	    }
	};
	
	/**
	 * Unlike the other enums, these codes start at 1, so software decoding is written as 1 and
	 * hardware as 2.
	 */
	public enum VideoDecoderMode {

	    kVideoDecoderModeSoftware(1),
	    kVideoDecoderModeHardware(2);

	    private int _value;

	    VideoDecoderMode(int value) {
	        _value = value;
	    }

	    public int getValue() {
	        return _value;
	    }
	};
	
	public enum LivePublishModel {

	    kLivePublishModelPushOnly(0),
	    kLivePublishModelushAndCallback(1),
	    kLivePublishModelallbackOnly(2),
	    kLivePublishModelushAudioOnly(3);

	    private int _value;

	    LivePublishModel(int value) {
	        _value = value;
	    }

	    public int getValue() {
	        return _value;
	    }
	};
	
	public enum VHallStreamType {

	    kVHallStreamTypeNone(0),
	    kVHallStreamTypeVideoAndAudio(1),
	    kVHallStreamTypeOnlyVideo(2),
	    kVHallStreamTypeOnlyAudio(3);

	    private int _value;

	    VHallStreamType(int value) {
	        _value = value;
	    }

	    public int getValue() {
	        return _value;
	    }
	};
	
	/**
	 * Written as the platform value in both param strings and never changed.
	 */
	private final static int platform = 1;
	
	private static String device_type = android.os.Build.MODEL;
	
	/**
	 * Shared by both param classes. While it is null, each getParamStr call with a non-null
	 * Context looks it up from the Wi-Fi connection info. Once it is set, it is reused. A null
	 * value is concatenated as the text null, giving "device_identifier":"null".
	 */
	private static String device_identifier = null;
	
	private static PushParam push_param = null;
	private static WatchParam watch_param = null;
	
	/**
	 * Created on the first call; every later call returns the same object, so field changes made
	 * by one caller are seen by all.
	 */
	public static PushParam getPushParam() {
		if(push_param==null) {
			push_param = new PushParam();
		}
		return push_param;
	}
	
	public static WatchParam getWarchParam() {
		if(watch_param==null) {
			watch_param = new WatchParam();
		}
		return watch_param;
	}
	
	/**
	 * Playback settings. The three public fields are unchecked, and the decoder mode setter stores
	 * any int, not only the two VideoDecoderMode codes.
	 */
	public static class WatchParam {
		public int watch_timeout = 5000;
		public int watch_reconnect_times = 3;
		public int buffer_time = 2;
		private int video_decoder_mode = VideoDecoderMode.kVideoDecoderModeSoftware.getValue();
		public int getVideo_decoder_mode() {
			return video_decoder_mode;
		}
		public void setVideo_decoder_mode(int video_decoder_mode) {
			this.video_decoder_mode = video_decoder_mode;
		}
		/**
		 * Produces a seven-key JSON object. Numbers are written bare and the two device strings
		 * are wrapped in quotes as they are. With the defaults it begins
		 * {"watch_timeout":5000,"watch_reconnect_times":3,"buffer_time":2,"video_decoder_mode":1.
		 */
		public String getParamStr(Context context) {
			if(LiveParam.device_identifier==null && context!=null) {
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);  
				WifiInfo info = wifiManager.getConnectionInfo();  
				LiveParam.device_identifier = info.getMacAddress();
			}
			String paramString =
		              "{"
		            + "\"watch_timeout\"" + ":" + watch_timeout + ","
		            + "\"watch_reconnect_times\"" + ":" + watch_reconnect_times + ","
		            + "\"buffer_time\"" + ":" + buffer_time + ","
		            + "\"video_decoder_mode\"" + ":" + video_decoder_mode + ","
		            + "\"platform\"" + ":" + platform + ","
		            + "\"device_type\"" + ":" + "\"" + device_type + "\"" + ","
		            + "\"device_identifier\"" + ":" + "\"" + device_identifier + "\""
		            + "}";
		    return paramString;
		}
	};
	
	/**
	 * Width and height have no setters and change only through setPixel_type. They therefore stay
	 * one of the pairs that getVideoWidth and getVideoHeight return, starting at 640x480.
	 */
	public static class PushParam {
		private int frame_rate = 15;
		private int video_width = 640;
		private int video_height = 480;
		public int video_bitrate = 400000;
		public int audio_bitrate = AUDIO_BITRATE;
		public float crf = CRF_DEFAULT;
		public int publish_timeout = 5000;
		public int publish_reconnect_times = 3;
		public int orientation = 0;
		public int live_publish_model = LiveParam.LivePublishModel.kLivePublishModelPushOnly.getValue();
		public int encode_pix_fmt = LiveParam.EncodePixFmt.kEncodePixFmtNV21.getValue();
		private int pixel_type = TYPE_HDPI;
	    public int getPixel_type() {
			return pixel_type;
		}
		/**
		 * A value other than the three supported types is stored as TYPE_HDPI. Width and height
		 * are computed from the raw argument, and they still agree with the stored type because
		 * the switch defaults also give 640x480. TYPE_XHDPI, for example, gives 1280x720.
		 */
		public void setPixel_type(int pixel_type) {
			if(pixel_type==TYPE_HDPI || 
					pixel_type==TYPE_XHDPI ||
					pixel_type==TYPE_XXHDPI) {
				this.pixel_type = pixel_type;
			} else {
				this.pixel_type = TYPE_HDPI;
			}
			this.video_width = LiveParam.getVideoWidth(pixel_type);
			this.video_height = LiveParam.getVideoHeight(pixel_type);
		}
		public int getFrame_rate() {
			return frame_rate;
		}
		/**
		 * Clamps to the range 10 to 30: 5 becomes 10, 60 becomes 30 and 24 is kept.
		 */
		public void setFrame_rate(int frame_rate) {
			frame_rate = frame_rate<10 ? 10:frame_rate;
			frame_rate = frame_rate>30 ? 30:frame_rate;
			this.frame_rate = frame_rate;
		}
		public int getVideo_width() {
			return video_width;
		}
		public int getVideo_height() {
			return video_height;
		}
		public String getParamStr(Context context) {
			if(LiveParam.device_identifier==null && context!=null) {
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);  
				WifiInfo info = wifiManager.getConnectionInfo();  
				LiveParam.device_identifier = info.getMacAddress();
			}
			
			// is_hw_encoder is always the software code 0, whatever the fields hold. gop_size is
			// four times the frame rate, so the default 15 fps gives 60. sample_rate and ch_num
			// come straight from constants, not from fields.
			String paramString =
			          "{"
			        + "\"width\"" + ":" + video_width + ","
			        + "\"height\"" + ":" + video_height + ","
			        + "\"frame_rate\"" + ":" + frame_rate + ","
			        + "\"bit_rate\"" + ":" + video_bitrate + ","
			        + "\"crf\"" + ":" + crf + ","
			        + "\"sample_rate\"" + ":" + SAMPLE_RATE + ","
			        + "\"ch_num\"" + ":" + CHANNEL_NUM + ","
			        + "\"audio_bitrate\"" + ":" + audio_bitrate + ","
			        + "\"publish_timeout\"" + ":" + publish_timeout + ","
			        + "\"publish_reconnect_times\"" + ":" + publish_reconnect_times + ","
			        + "\"orientation\"" + ":" + orientation + ","
			        + "\"live_publish_model\"" + ":" + live_publish_model + ","
			        + "\"encode_pix_fmt\"" + ":" + encode_pix_fmt + ","
			        + "\"is_hw_encoder\"" + ":" + VideoEncoderMode.kVideoEncoderModeSoftware.getValue() + ","
			        + "\"gop_size\"" + ":" + frame_rate*4 + ","
			        + "\"platform\"" + ":" + platform + ","
			        + "\"device_type\"" + ":" + "\"" + device_type + "\"" + ","
			        + "\"device_identifier\"" + ":" + "\"" + device_identifier + "\""
			        + "}";
			    return paramString;
		}
	};
	
	/**
	 * Unknown types fall through to 640, like TYPE_HDPI. getVideoHeight mirrors this with 480, so
	 * the pair is always 640x480, 1280x720 or 1920x1080.
	 */
	public static final int getVideoWidth(int pixel_type) {
		int ret = 0;
		switch (pixel_type) {
		case TYPE_HDPI:
			ret = 640;
			break;
		case TYPE_XHDPI:
			ret = 1280;
			break;
		case TYPE_XXHDPI:
			ret = 1920;
			break;
		default:
			ret = 640;
			break;
		}
		return ret;
	}
	
	public static final int getVideoHeight(int pixel_type) {
		int ret = 0;
		switch (pixel_type) {
		case TYPE_HDPI:
			ret = 480;
			break;
		case TYPE_XHDPI:
			ret = 720;
			break;
		case TYPE_XXHDPI:
			ret = 1080;
			break;
		default:
			ret = 480;
			break;
		}
		return ret;
	}
}
