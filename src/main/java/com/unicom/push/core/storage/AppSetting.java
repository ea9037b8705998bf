/*
 * Reads the two display timing settings, in milliseconds, from a private SharedPreferences file.
 * Either reads 0 when its key was never written.
 */
package com.unicom.push.core.storage;

import android.content.Context;

import com.brariria.msg.protocol.packets.MessageProtocalConstants;

/**
 * 鉴权回复中下发的显示设置（毫秒），由鉴权回复的处理代码写入
 *
 */
public class AppSetting {

	/** 设置所在的 SharedPreferences 文件 */
	public static final String PREFS_NAME = "push_app_setting";

	/**
	 * @param context
	 * @return 安装后到首次显示消息的初始延时，未设置则为 0
	 */
	public static long getInitSetupDelay(Context context) {
		return getSetting(context, MessageProtocalConstants.AUTHREPLY_FIRST_RECEIVE);
	}

	/**
	 * @param context
	 * @return 两次显示之间的最小间隔，未设置则为 0
	 */
	public static long getApartTimeDelay(Context context) {
		return getSetting(context, MessageProtocalConstants.AUTHREPLY_RECEIVE_INTERVAL);
	}

	private static long getSetting(Context context, String key) {
		// Values must be stored with putLong, because getLong does not convert other types. The
		// file is opened on every call, not cached.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(key, 0L);
	}
}
