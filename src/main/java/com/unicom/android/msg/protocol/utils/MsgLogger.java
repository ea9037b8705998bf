/*
 * Writes an error-level entry to the Android log under the caller's tag.
 */
package com.unicom.android.msg.protocol.utils;

import android.util.Log;

/**
 * 日志输出
 */
public class MsgLogger {

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
