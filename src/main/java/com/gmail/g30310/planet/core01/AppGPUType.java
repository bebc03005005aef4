package com.gmail.g30310.planet.core01;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;

/**
 * The device's OpenGL ES level, read from the device configuration, so no GL context is needed.
 */
public class AppGPUType {
	private static int _glEsVersion = 0;

	/**
	 * Reads the OpenGL ES version the device supports (0x00030000 for 3.0) through the running
	 * application's ActivityManager; 0 when it cannot be read.
	 */
	public static int update() {
		try {
			Context context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			ConfigurationInfo info = am.getDeviceConfigurationInfo();
			_glEsVersion = info.reqGlEsVersion;
		} catch (Exception e) {
			_glEsVersion = 0;
		}
		return _glEsVersion;
	}

	public static boolean isGLES3() {
		return _glEsVersion >= 0x00030000;
	}
}
