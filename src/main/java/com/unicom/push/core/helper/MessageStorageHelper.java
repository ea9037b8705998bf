/*
 * Keeps message bookkeeping in one private SharedPreferences file. It stores three JSON-array
 * records (not shown, shown and expired) whose entries hold only pushid and appkey. It also stores
 * each message's full JSON under a content key built from that pair, and the last display time.
 * Every record change reads or takes a whole array, edits it in memory and writes it back with
 * commit; an array passed to an operation method replaces the stored record. Identity is always
 * the appkey–pushid pair, so two messages with the same pair count as one. The static helpers
 * decide display rules from a message's own fields.
 */
package com.unicom.push.core.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.brariria.msg.protocol.packets.MessageProtocalConstants;
import com.unicom.android.msg.protocol.utils.MsgLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息记录与消息内容的本地存储：未显示、已显示、过期三份记录，每条记录为 {pushid, appkey}
 *
 */
public class MessageStorageHelper {

	private static final String TAG = MessageStorageHelper.class.getName();

	private static final String PREFS_NAME = "push_message_storage";
	private static final String KEY_UNDISPLAY_RECORD = "undisplay_record";
	private static final String KEY_DISPLAY_RECORD = "display_record";
	private static final String KEY_EXPIRED_RECORD = "expired_record";
	private static final String KEY_LASTEST_DISPLAY_TIME = "lastest_display_time";
	/**
	 * Content keys look like content_<appkey>_<pushid>, for example content_appA_7, and share the
	 * preferences file with the record keys.
	 */
	private static final String KEY_CONTENT_PREFIX = "content_";

	/**
	 * Message field names read by the static helpers below.
	 */
	private static final String MSG_RECEIVED = "received";
	private static final String MSG_DELAY = "delay";
	private static final String MSG_TYPE = "type";

	private static MessageStorageHelper instance;

	private final Context context;
	private final SharedPreferences preferences;

	private MessageStorageHelper(Context context) {
		this.context = context;
		this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * @param context
	 * @return 进程内唯一的实例，绑定在 application context 上
	 */
	public synchronized static MessageStorageHelper getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		// A new instance is built only when the application context changes, so a new test
		// application gets fresh preferences.
		if (instance == null || instance.context != appContext) {
			instance = new MessageStorageHelper(appContext);
		}
		return instance;
	}

	public JSONArray getUnDisplayRecord() {
		// Returns null rather than an empty array when nothing is stored or the stored text does
		// not parse.
		return readRecord(KEY_UNDISPLAY_RECORD);
	}

	public JSONArray getDisplayRecord() {
		return readRecord(KEY_DISPLAY_RECORD);
	}

	public void createNewUnDisRec(JSONObject message) {
		// Replaces any stored not-shown record with a one-entry array, so earlier entries are
		// dropped.
		saveRecord(KEY_UNDISPLAY_RECORD, new JSONArray().put(entryOf(message)));
	}

	public void createNewDisRec(JSONObject message) {
		saveRecord(KEY_DISPLAY_RECORD, new JSONArray().put(entryOf(message)));
	}

	/**
	 * @param record 未显示记录
	 * @param message
	 * @param add true 添加此消息，false 移除此消息
	 */
	public void unDisRecordOperation(JSONArray record, JSONObject message, boolean add) {
		// Adding an entry that is already present, or removing one that is absent, leaves the
		// array unchanged, but it is still written back.
		int index = indexOf(record, message);
		if (add && index < 0) {
			record.put(entryOf(message));
		} else if (!add && index >= 0) {
			record.remove(index);
		}
		saveRecord(KEY_UNDISPLAY_RECORD, record);
	}

	public void disRecordOperation(JSONArray record, JSONObject message) {
		// Entries are only ever added here, with no duplicates, and the passed array replaces the
		// stored shown record.
		if (indexOf(record, message) < 0) {
			record.put(entryOf(message));
		}
		saveRecord(KEY_DISPLAY_RECORD, record);
	}

	public void addExpiredRecord(JSONObject message) {
		// Unlike the other record operations, this reads the stored array itself and starts a new
		// one when none exists.
		JSONArray record = readRecord(KEY_EXPIRED_RECORD);
		if (record == null) {
			record = new JSONArray();
		}
		if (indexOf(record, message) < 0) {
			record.put(entryOf(message));
		}
		saveRecord(KEY_EXPIRED_RECORD, record);
	}

	/**
	 * @return 已显示记录中与此消息同一 appkey 的 pushid
	 */
	public JSONArray getSelectionDisPushids(JSONObject message) {
		return selectPushids(KEY_DISPLAY_RECORD, message);
	}

	/**
	 * @return 过期记录中与此消息同一 appkey 的 pushid
	 */
	public JSONArray getSelectionExpPushids(JSONObject message) {
		return selectPushids(KEY_EXPIRED_RECORD, message);
	}

	public void writeMesContent(JSONObject message) {
		// The whole message JSON is stored, so a later write for the same appkey and pushid
		// overwrites the earlier content.
		preferences.edit().putString(contentKey(message), message.toString()).commit();
	}

	public void removeMes(JSONObject message) {
		preferences.edit().remove(contentKey(message)).commit();
	}

	public boolean hasUnDisMes(JSONObject message) {
		// True whenever content is stored for the pair, whether or not the pair is still in a
		// record.
		return preferences.contains(contentKey(message));
	}

	/**
	 * @return 未显示记录中各条消息的内容，按记录顺序
	 */
	public List<JSONObject> getUnDisMes() {
		List<JSONObject> results = new ArrayList<JSONObject>();
		JSONArray record = getUnDisplayRecord();
		if (record == null) {
			return results;
		}
		for (int i = 0; i < record.length(); i++) {
			// Entries with no stored content, or with content that no longer parses, are skipped,
			// so the list can be shorter than the record.
			String content = preferences.getString(contentKey(record.optJSONObject(i)), null);
			if (content == null) {
				continue;
			}
			try {
				results.add(new JSONObject(content));
			} catch (JSONException e) {
				MsgLogger.e(TAG, "getUnDisMes: " + e.getMessage());
			}
		}
		return results;
	}

	public long getLastestDisplayTime() {
		// Returns 0 until a display time has been saved.
		return preferences.getLong(KEY_LASTEST_DISPLAY_TIME, 0L);
	}

	public void saveLastestDisplayTime(long time) {
		preferences.edit().putLong(KEY_LASTEST_DISPLAY_TIME, time).commit();
	}

	public void clearDisplayOrExpired() {
		// Both records go in one commit; the not-shown record and the stored contents remain.
		preferences.edit().remove(KEY_DISPLAY_RECORD).remove(KEY_EXPIRED_RECORD).commit();
	}

	/**
	 * @return 消息的接收时间（毫秒），没有则为 0
	 */
	public static long getMesReceived(JSONObject message) {
		return message.optLong(MSG_RECEIVED, 0L);
	}

	/**
	 * @return 消息自身的延时（毫秒），没有则为 0；-1 表示不受初始延时限制
	 */
	public static long getDelay(JSONObject message) {
		return message.optLong(MSG_DELAY, 0L);
	}

	/**
	 * @return 消息未过期
	 */
	public static boolean isMessageAvailable(Context context, JSONObject message) {
		// An expiry of 0, or a missing one, means the message never expires. Otherwise the expiry
		// is compared with the wall clock, so expired = now - 1000 gives false.
		long expired = message.optLong(MessageProtocalConstants.CMP_EXPIRED, 0L);
		return expired == 0 || expired > System.currentTimeMillis();
	}

	/**
	 * @return 接收时间加上消息自身的延时已到
	 */
	public static boolean isDisplayAvailable(Context context, JSONObject message) {
		long delay = getDelay(message);
		// Delays of 0 or less, including -1, count as zero. Example: received 1000 and delay 500
		// become displayable at time 1500.
		return getMesReceived(message) + (delay > 0 ? delay : 0) <= System.currentTimeMillis();
	}

	public static boolean isForce2Display(Context context, JSONObject message) {
		// A missing force-display flag means false.
		return message.optBoolean(MessageProtocalConstants.MSG_FORCE_DISPLAY, false);
	}

	/**
	 * @return 是否即时消息
	 */
	public static boolean isInstantMessage(JSONObject message) {
		// optInt gives 0 when type is missing or not numeric.
		return message.optInt(MSG_TYPE) == MessageProtocalConstants.MT_IM;
	}

	private JSONArray readRecord(String key) {
		String text = preferences.getString(key, null);
		if (text == null) {
			return null;
		}
		try {
			return new JSONArray(text);
		} catch (JSONException e) {
			MsgLogger.e(TAG, "readRecord " + key + ": " + e.getMessage());
			return null;
		}
	}

	private void saveRecord(String key, JSONArray record) {
		// commit writes synchronously, so a following read sees the new record.
		preferences.edit().putString(key, record.toString()).commit();
	}

	private JSONArray selectPushids(String key, JSONObject message) {
		JSONArray pushids = new JSONArray();
		JSONArray record = readRecord(key);
		if (record == null) {
			return pushids;
		}
		// A missing appkey reads as empty text, so it matches entries that also have none.
		String appkey = message.optString(MessageProtocalConstants.APPINFO_APPKEY);
		for (int i = 0; i < record.length(); i++) {
			JSONObject entry = record.optJSONObject(i);
			if (entry != null && appkey.equals(entry.optString(MessageProtocalConstants.APPINFO_APPKEY))) {
				// A missing pushid in an entry is reported as 0.
				pushids.put(entry.optLong(MessageProtocalConstants.APPINFO_PUSHID));
			}
		}
		return pushids;
	}

	private static int indexOf(JSONArray record, JSONObject message) {
		JSONObject wanted = entryOf(message);
		for (int i = 0; i < record.length(); i++) {
			JSONObject entry = record.optJSONObject(i);
			// Building the content key for both sides compares appkey and pushid together as a
			// single string.
			if (entry != null && contentKey(entry).equals(contentKey(wanted))) {
				return i;
			}
		}
		return -1;
	}

	private static JSONObject entryOf(JSONObject message) {
		JSONObject entry = new JSONObject();
		try {
			// Only these two fields are kept. A missing pushid becomes 0 and a missing appkey
			// becomes empty text.
			entry.put(MessageProtocalConstants.APPINFO_PUSHID, message.optLong(MessageProtocalConstants.APPINFO_PUSHID));
			entry.put(MessageProtocalConstants.APPINFO_APPKEY, message.optString(MessageProtocalConstants.APPINFO_APPKEY));
		} catch (JSONException e) {
			MsgLogger.e(TAG, "entryOf: " + e.getMessage());
		}
		return entry;
	}

	private static String contentKey(JSONObject message) {
		// Example: appkey appA and pushid 7 give content_appA_7.
		return KEY_CONTENT_PREFIX + message.optString(MessageProtocalConstants.APPINFO_APPKEY)
				+ "_" + message.optLong(MessageProtocalConstants.APPINFO_PUSHID);
	}
}
