/*
 * Checks the JSON strings LiveParam builds for pushing and watching. It covers the frame size
 * taken from the pixel type, a frame rate held inside limits, the GOP size, and a device
 * identifier that both strings take from the Wi-Fi MAC address.
 */
package com.dortarix.vinnylive;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LiveParamTest {

	@Test
	public void pushAndWatchParameterStrings() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// the identifier is cached once per process: forget what an earlier test cached
		Field cached = LiveParam.class.getDeclaredField("device_identifier");
		cached.setAccessible(true);
		// The field is static, so set takes null for the object.
		cached.set(null, null);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress("0a:1b:2c:3d:4e:5f");
		// The MAC is set on the shadow Wi-Fi connection, and both strings must carry it as the
		// identifier.
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

		LiveParam.PushParam push = LiveParam.getPushParam();
		push.setPixel_type(2);
		push.setFrame_rate(60);
		JSONObject p = new JSONObject(push.getParamStr(context));
		assertEquals(1280, p.getInt("width"));
		assertEquals(720, p.getInt("height"));
		// A requested 60 comes back as 30.
		assertEquals(30, p.getInt("frame_rate"));
		assertEquals(120, p.getInt("gop_size"));
		assertEquals("0a:1b:2c:3d:4e:5f", p.getString("device_identifier"));

		push.setPixel_type(9);
		push.setFrame_rate(5);
		p = new JSONObject(push.getParamStr(context));
		// 9 is not a known pixel type; it reads back as 1 and gives 640x480.
		assertEquals(1, push.getPixel_type());
		assertEquals(640, p.getInt("width"));
		assertEquals(480, p.getInt("height"));
		// A requested 5 comes back as 10.
		assertEquals(10, p.getInt("frame_rate"));

		JSONObject w = new JSONObject(LiveParam.getWarchParam().getParamStr(context));
		assertEquals(1, w.getInt("video_decoder_mode"));
		assertEquals(1, w.getInt("platform"));
		assertEquals("0a:1b:2c:3d:4e:5f", w.getString("device_identifier"));
	}
}
