/*
 * Exposes native routines that convert between the YV12, NV21 and planar or semi-planar YUV byte
 * layouts and that apply a watermark to frame data. The Java side only declares their signatures;
 * the work is done in the vOzujni native library.
 */
package com.dortarix.vinnylive;

import android.util.Log;

public class OptimizationUtil {

	private final static String TAG = "OptimizationUtil";
	
	/**
	 * Runs once, on first use of the class, so the library is loaded before any native method can
	 * be called. A failed load ends the whole process instead of throwing to the caller.
	 */
	static 
    {
    	try  
    	{
    		System.loadLibrary("vOzujni");	
    	}  
    	catch (UnsatisfiedLinkError ule)
    	{
    		Log.e(TAG, "Can't load vOzujni library: " + ule);
    		System.exit(1);
    	}
    	catch (SecurityException se)
    	{
    		Log.e(TAG, "Encountered a security issue when loading vOzujni library: " + se);
    		System.exit(1);
    	}
    	Log.e(TAG, "Load vOzu succeed");
    }
	
	public static native void SwapYV122YuvPlanar(byte[] src_yuv, byte[] desc_yuv, int width, int height);
	public static native void SwapYV122SemiPlanar(byte[] src_yuv, byte[] desc_yuv, int width, int height);
	
	public native static void SwapNV212YuvPlanar(byte[] src_nv21, byte[] desc_i420, int width, int height); 
	public native static void SwapNV212SemiPlanar(byte[] src_nv21, byte[] desc_nv12, int width, int height);
	
	/**
	 * InitWaterMarkPngFile or InitWaterMark must succeed before watermarking; UnInitWaterMark
	 * undoes that setup.
	 */
	public native static boolean InitWaterMarkPngFile(String first_file, int offset_x, int offset_y, double alpha);
	public native static boolean InitWaterMark(byte[] src_data, byte[] desc_data, int width, int height, int offset_x, int offset_y, double alpha);
	public native static void UnInitWaterMark();
}
