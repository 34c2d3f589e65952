package com.evrerel.speedtest.test;

import android.util.Log;

/**
 * Error log of the plug-in. Callers pass e.getMessage(), so a null message is logged as "null".
 */
public class OTSLog {
	/**
	 * Always logs at error level, whatever the message's weight.
	 */
	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
