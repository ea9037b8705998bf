/*
 * Works on a client's message objects by reflection, and tells other apps about expired or cleared
 * records by broadcast. setDelay and addDelay call public setDelay(long) and getDelay() methods,
 * looked up by name on the holder's runtime class. addDelay reads the current value and then
 * writes the sum back through setDelay, so the holder needs both methods. convertJSON2Message
 * copies JSON values into the entity's declared fields that have the same name and a supported
 * type. Every reflective failure is logged and swallowed, so callers get no error back.
 */
package com.unicom.push.core;

import android.content.Context;
import android.content.Intent;

import com.unicom.android.msg.protocol.utils.MsgLogger;

import java.lang.reflect.Field;

import org.json.JSONObject;

/**
 * 通过反射访问客户端的消息对象，并以广播通知持有 push core 的其他应用
 *
 */
public class CoreReflect {

	private static final String TAG = CoreReflect.class.getName();

	/** 广播：添加过期记录，附带 EXTRA_EXPIRED_MESSAGE */
	public static final String ACTION_ADD_EXPIRED = "com.unicom.push.core.action.ADD_EXPIRED";
	/** 广播：清除已显示和过期记录 */
	public static final String ACTION_CLEAR_RECORD = "com.unicom.push.core.action.CLEAR_RECORD";
	/** 过期消息的 JSON 文本 */
	public static final String EXTRA_EXPIRED_MESSAGE = "expired_message";

	/**
	 * 调用消息持有者的 setDelay(long)
	 */
	public static void setDelay(Context context, Object holder, long delay) {
		try {
			// getMethod finds only public methods, including inherited ones; a holder without a
			// public setDelay(long) lands in the catch and keeps its old delay.
			holder.getClass().getMethod("setDelay", long.class).invoke(holder, delay);
		} catch (Exception e) {
			MsgLogger.e(TAG, "setDelay: " + e);
		}
	}

	/**
	 * 在消息持有者当前的延时上加上 delay
	 */
	public static void addDelay(Context context, Object holder, long delay) {
		try {
			// The returned value may be any Number and is narrowed with longValue. Example: a
			// holder delay of 5000 with delay 2000 ends in setDelay(7000). If getDelay is missing
			// or fails, nothing is written.
			long current = ((Number) holder.getClass().getMethod("getDelay").invoke(holder)).longValue();
			setDelay(context, holder, current + delay);
		} catch (Exception e) {
			MsgLogger.e(TAG, "addDelay: " + e);
		}
	}

	/**
	 * 以 JSON 中同名的值填充消息对象的 long、int、boolean、String 字段
	 */
	public static void convertJSON2Message(Context context, JSONObject json, Object entity) {
		// getDeclaredFields covers the entity's own class only, not its superclasses, and includes
		// private fields, which is why setAccessible comes first.
		for (Field field : entity.getClass().getDeclaredFields()) {
			String name = field.getName();
			if (!json.has(name)) {
				continue;
			}
			try {
				field.setAccessible(true);
				Class<?> type = field.getType();
				// Fields of other types are left alone. A JSON value that the typed getter cannot
				// convert throws; only that field is skipped, and the loop goes on.
				if (type == long.class) {
					field.setLong(entity, json.getLong(name));
				} else if (type == int.class) {
					field.setInt(entity, json.getInt(name));
				} else if (type == boolean.class) {
					field.setBoolean(entity, json.getBoolean(name));
				} else if (type == String.class) {
					field.set(entity, json.getString(name));
				}
			} catch (Exception e) {
				MsgLogger.e(TAG, "convertJSON2Message " + name + ": " + e);
			}
		}
	}

	/**
	 * 广播过期消息，由持有 push core 的应用交给 MessageStorage.addExpiredTogether
	 */
	public static void sendAddExpired(Context context, JSONObject message) {
		Intent intent = new Intent(ACTION_ADD_EXPIRED);
		// The message travels as JSON text, so receivers must parse it back into an object.
		intent.putExtra(EXTRA_EXPIRED_MESSAGE, message.toString());
		context.sendBroadcast(intent);
	}

	/**
	 * 广播清除记录，由持有 push core 的应用交给 MessageStorage.clearRecordTogether
	 */
	public static void clearRecord(Context context) {
		context.sendBroadcast(new Intent(ACTION_CLEAR_RECORD));
	}
}
