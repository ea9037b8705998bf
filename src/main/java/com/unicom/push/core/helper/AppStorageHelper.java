package com.unicom.push.core.helper;

import android.content.Context;
import android.content.pm.PackageManager;

import com.unicom.android.msg.protocol.utils.MsgLogger;

/**
 * 应用自身的信息
 *
 */
public class AppStorageHelper {

	/**
	 * Tag for the error log entries written below.
	 */
	private static final String TAG = AppStorageHelper.class.getName();

	private static AppStorageHelper instance;

	private final Context context;

	private AppStorageHelper(Context context) {
		this.context = context;
	}

	/**
	 * @param context
	 * @return 进程内唯一的实例，绑定在 application context 上
	 */
	public synchronized static AppStorageHelper getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		// A new instance is built only when the application context changes, for example in a
		// fresh test application; otherwise all callers share one instance.
		if (instance == null || instance.context != appContext) {
			instance = new AppStorageHelper(appContext);
		}
		return instance;
	}

	/**
	 * @return app 的首次安装时间（毫秒），取不到则为 0
	 */
	public long getInstallTime() {
		try {
			// firstInstallTime is in epoch milliseconds. A failed lookup of the app's own package
			// returns 0 instead of throwing.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
		} catch (PackageManager.NameNotFoundException e) {
			MsgLogger.e(TAG, "getInstallTime: " + e.getMessage());
			return 0L;
		}
	}
}
