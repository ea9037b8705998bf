/*
 * Keeps the local record of pushed messages and decides when each one is shown. Storage goes to
 * MessageStorageHelper, timing settings come from AppStorageHelper and AppSetting, and delay
 * updates on the message holder go through CoreReflect. A message moves through the records in
 * order: addMessage puts it in the not-shown record with its content, and displayMessage sets its
 * delay (zero, later, or -1 with an expired record). saveDisplayMessage then moves it to the shown
 * record and drops its content. Nine of the eleven methods are static synchronized and share one
 * lock on the class object; convert and clearRecord run without that lock.
 */
package com.unicom.push.core.storage;

import android.content.Context;
import android.text.TextUtils;

import com.unicom.android.msg.protocol.utils.MsgLogger;
import com.unicom.push.core.CoreReflect;
import com.unicom.push.core.helper.AppStorageHelper;
import com.unicom.push.core.helper.MessageStorageHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息持久化
 *
 */
public class MessageStorage {
	
	private static final String TAG = MessageStorage.class.getName();
	
	/**
	 * @param context
	 * @return	得到存储在本地的    没有显示过的消息，没有则返回 null
	 */
	public synchronized static JSONArray getNotShownMessage(Context context){
		// The helper's list is copied into a new JSONArray. An empty or null list gives null
		// rather than an empty array, so callers must check for null.
		List<JSONObject> results = MessageStorageHelper.getInstance(context).getUnDisMes();
		if(results != null && results.size()>0){
			JSONArray jsonArray = new JSONArray();
			for(int i=0; i<results.size(); i++){
				jsonArray.put(results.get(i));
			}
			return jsonArray;
		}else{
			return null;
		}
	}
	
	/**
	 *  将消息对象添加到本地未显示记录中，并写入消息内容
	 * @param context
	 * @param message
	 */
	public synchronized static void  addMessage(Context context, JSONObject message){
		JSONArray jaRec = MessageStorageHelper.getInstance(context).getUnDisplayRecord();
		// A non-empty record is updated with the add flag set to true; an empty or missing one is
		// created from this message.
		if( jaRec != null && jaRec.length()> 0 ){	//未显示记录中已经有记录
			MessageStorageHelper.getInstance(context).unDisRecordOperation(jaRec, message, true);
		}else{	//未显示记录为空
			MessageStorageHelper.getInstance(context).createNewUnDisRec(message);
		}
		//写消息内容到本地
		MessageStorageHelper.getInstance(context).writeMesContent(message);
	}
	
	/**
	 * 显示消息：根据安装时间、初始延时和显示间隔，为消息设置延时
	 * 1. 在安装后的初始延时内收到的消息（delay 不为 -1）推后到初始延时之后
	 * 2. 可展示的消息：满足显示间隔或强制显示则立即显示，否则延后
	 * 3. 不可展示的消息：记为过期
	 * 
	 * @param context
	 * @param message  JSONObject
	 * @param pushObject   消息的持有者
	 */
	public synchronized static void displayMessage(Context context, JSONObject message, Object pushObject) {
		try { 
			long installTime = AppStorageHelper.getInstance(context).getInstallTime();     //app 的安装时间
			long initSetupDelay = AppSetting.getInitSetupDelay(context);
			long now = System.currentTimeMillis();
			long mesReceivedRealTime = MessageStorageHelper.getMesReceived(message);    // 消息接收时间
			// getLong("pushid") in this log line throws JSONException when the key is missing or
			// not numeric. Control then jumps to the catch, and no delay is set on the holder.
			MsgLogger.e(TAG, "install=  "+installTime+"   initSetupDelay=  "+initSetupDelay+"   now=  "+now+"install + initSetupDelay > now?  "+ (installTime + initSetupDelay > now)
					+"   pushid= "+message.getLong("pushid"));
			// Worked case: install 1000, setup delay 500, now 1200 and received 1100 give 1500 >
			// 1200, so the delay becomes 1500 - 1100 = 400, counted from receipt. A message whose
			// delay is -1 skips this branch and goes on to the availability check.
			if ( (installTime + initSetupDelay > now) && (MessageStorageHelper.getDelay(message) != -1) ) {  //仍在初始延时内  并且  此消息的delay 不为 -1
				// 延时从接收该消息的时刻算起
				CoreReflect.setDelay(context, pushObject, installTime + initSetupDelay - mesReceivedRealTime);
			} else if( MessageStorageHelper.isMessageAvailable(context, message) ) {    //此消息可以展示
				long lasttime = MessageStorageHelper.getInstance(context).getLastestDisplayTime();   // 上一次展示的时间
				boolean isDisplayAvailable = MessageStorageHelper.isDisplayAvailable(context, message);   //  checkout if the message is ready to be displayed
				boolean isForce2Display = MessageStorageHelper.isForce2Display(context, message);   // checkout if it is forced to be displayed
				long apartTime = AppSetting.getApartTimeDelay(context);  //两次显示之间的最小间隔
				// This log also reads "appkey" with getString, so a message without it ends in the
				// catch before this branch sets any delay.
				MsgLogger.e(TAG, "lasttime=  "+lasttime+"  display= "+isDisplayAvailable+"   force= " +isForce2Display+"  apartTime= "+apartTime
						+"  now - lasttime > apartTimeDelay? "+(now - lasttime > apartTime)+"   pushid="+message.getLong("pushid")+"    "+message.getString("appkey"));
				// The message waits unless it is forced. With lasttime 1000, apartTime 300 and now
				// 1200, 1200 - 1000 = 200 <= 300, so it waits. A forced message skips both the
				// interval check and the display-available check.
				if (( now - lasttime <= apartTime && !isForce2Display) || (!isDisplayAvailable && !isForce2Display)) {  //未满足显示间隔或当前不可显示，且不是强制显示
					if(MessageStorageHelper.isInstantMessage(message)){ //即时消息  设置下一次显示时间
						MsgLogger.e(TAG, "即时消息，设置下一次显示时间...   " + message.getLong("pushid")+"    "+message.getString("appkey"));
						// The delay runs from receipt to the end of the interval: 1000 + 300 -
						// 1100 = 200.
						CoreReflect.setDelay(context, pushObject, lasttime + apartTime - mesReceivedRealTime);
					}else{
						MsgLogger.e(TAG, "addDelay -- "+ message.getLong("pushid"));
						// Non-instant messages go through addDelay with the full interval, not a
						// delay computed from lasttime.
						CoreReflect.addDelay(context, pushObject, apartTime);
					}
				} else { //满足显示间隔  立即展现此消息
					MsgLogger.e(TAG, "满足显示间隔...    " + message.getLong("pushid")+"    "+message.getString("appkey"));
					CoreReflect.setDelay(context, pushObject, 0L);
					// This stores a fresh clock reading, not now, so the next interval is measured
					// from this point. In this class, only this line updates the last display
					// time.
					MessageStorageHelper.getInstance(context).saveLastestDisplayTime(System.currentTimeMillis());  //保存上次显示消息的时间
				}
			} else { //消息不可展示  记为过期
				// A delay of -1 marks a message that will not be shown. The expired record is
				// saved locally first and then reported through CoreReflect.
				CoreReflect.setDelay(context, pushObject, -1L);
				MessageStorageHelper.getInstance(context).addExpiredRecord(message);
				CoreReflect.sendAddExpired(context, message);
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 更新已显示记录，并从未显示记录中移除此消息
	 * @param context
	 * @param message
	 */
	public synchronized static void saveDisplayMessage(Context context, JSONObject message){
		JSONArray jaRecord = MessageStorageHelper.getInstance(context).getDisplayRecord();
		MsgLogger.e(TAG, "saveDisplayMessage-- getDisplayRecord =  "+jaRecord);
		if( jaRecord != null && jaRecord.length() > 0){
			// The shown record is written first; the not-shown entry and the content are removed
			// afterwards by removeUnDisRec.
			MessageStorageHelper.getInstance(context).disRecordOperation(jaRecord, message);  
		}else{
			MessageStorageHelper.getInstance(context).createNewDisRec(message);
		}
		removeUnDisRec(context, message);   //删除未显示记录内的此消息
	}
	/** 
	 *  从未显示记录中移除此消息，并删除消息内容
	 * @param context
	 * @param message
	 */
	public synchronized static void removeUnDisRec(Context context, JSONObject message){
		JSONArray jaRecord = MessageStorageHelper.getInstance(context).getUnDisplayRecord();
		if( jaRecord != null && jaRecord.length() > 0){
			//delete records from unconsumed
			MessageStorageHelper.getInstance(context).unDisRecordOperation(jaRecord, message, false);
		}
		//delete the message content from local storage
		MessageStorageHelper.getInstance(context).removeMes(message);
	}
	
	/**
	 * 将 jsonObject 转化为消息对象
	 * @param context
	 * @param jsonObject
	 * @param entity
	 */
	public static void convert(Context context, JSONObject jsonObject, Object entity){
		CoreReflect.convertJSON2Message(context, jsonObject, entity);
	}
	
	public static void clearRecord(Context context){
		CoreReflect.clearRecord(context);
	}
	
	/**
	 * 清除已显示或过期的记录
	 * @param context
	 */
	public synchronized static void clearRecordTogether(Context context){
		MessageStorageHelper.getInstance(context).clearDisplayOrExpired();
	}  
	
	/**
	 * 添加过期记录
	 * @param context
	 * @param expiredresult
	 */
	public synchronized static void addExpiredTogether(Context context, String expiredresult){
		try {
			// Null or empty input is skipped. Malformed JSON throws in the constructor and is
			// caught, so nothing is recorded.
			if(!TextUtils.isEmpty(expiredresult)){
				JSONObject expiredRec = new JSONObject(expiredresult);
				if(expiredRec!=null){
					MessageStorageHelper.getInstance(context).addExpiredRecord(expiredRec);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 判断此消息是否被展现过（或已过期）
	 * @param context
	 * @param message
	 * @return
	 */
	public synchronized static  boolean isDisplayedMessage(Context context, JSONObject message){
		try {
			if(message!=null && message.length()>0)	{
				// Returns true as soon as the pushid appears in the expired list; only after that
				// is the shown list checked.
				JSONArray expiredPushids = MessageStorageHelper.getInstance(context).getSelectionExpPushids(message);
				if(expiredPushids!=null&&expiredPushids.length()>0){
					for(int i=0;i<expiredPushids.length();i++){
						if(expiredPushids.getLong(i)==message.getLong("pushid")){
							return true;
						}
					}
				}
				JSONArray displayedPushids = MessageStorageHelper.getInstance(context).getSelectionDisPushids(message);
				if(displayedPushids!=null && displayedPushids.length()>0){	//存储过
					// Each pass either matches and returns true, or returns false on the last
					// index, so the loop always returns. For example, shown [5, 7] with pushid 9
					// gives false at j = 1.
					for(int j=0;j<displayedPushids.length();j++){
						if(displayedPushids.getLong(j)==message.getLong("pushid")){
							return true;
						}else{
							if(displayedPushids.length()-1==j){  //在最后一个也没有找到
								return false;
							}
						}
					}
				}else{	//未存储过
					return false;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only for a null or empty message or after a JSONException, so such cases count
		// as already displayed.
		return true;
	}
	
	/**
	 * whether the message is received or not
	 * @param context
	 * @param message
	 * @return
	 */
	public synchronized static boolean isReceivedMessage(Context context, JSONObject message){
		try {
			if(message!=null && message.length()>0)	{
				JSONArray expiredPushids = MessageStorageHelper.getInstance(context).getSelectionExpPushids(message);
				if(expiredPushids!=null&&expiredPushids.length()>0){
					for(int i=0;i<expiredPushids.length();i++){
						if(expiredPushids.getLong(i)==message.getLong("pushid")){
							return true;
						}
					}
				}
				
				JSONArray displayedPushids = MessageStorageHelper.getInstance(context).getSelectionDisPushids(message);
				if(displayedPushids!=null && displayedPushids.length()>0){	//存储过  
					for(int j=0;j<displayedPushids.length();j++){
						if(displayedPushids.getLong(j)==message.getLong("pushid")){
							return true;
						}else{
							if(displayedPushids.length()-1==j){
								// A message missing from both the expired and shown lists still
								// counts as received if it is pending in the not-shown store.
								if(MessageStorageHelper.getInstance(context).hasUnDisMes(message)){
									return true;
								}else{
									return false;
								}
							}
						}
					}
				}else {	//未存储过
					// With no shown list at all, the answer depends only on the not-shown store.
					if(MessageStorageHelper.getInstance(context).hasUnDisMes(message)){
						return true;
					}else{
						return false;
					}
				}
			}
		} catch (JSONException e) { 
			e.printStackTrace();
		}
		// As in isDisplayedMessage, a null or empty message or a JSONException gives true.
		return true;	 
	}
}
