/*
 * Tests message storage end to end under Robolectric, using real SharedPreferences plus the
 * shadowed package manager and broadcast log. Robolectric gives each test a new application, and
 * the storage singletons rebind to it, so every test starts with empty records. Holder and Entity
 * are client-side classes reached through CoreReflect. display() seeds a holder's delay and
 * returns what displayMessage leaves there. The timing tests derive each expected delay from the
 * install time, the stored settings, the last display time and the message's received time.
 */
package com.unicom.push.core.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.brariria.msg.protocol.packets.MessageProtocalConstants;
import com.unicom.push.core.CoreReflect;
import com.unicom.push.core.helper.MessageStorageHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageStorageTest {

	/** The client's message holder, reached by CoreReflect. */
	public static class Holder {
		private long delay;

		public void setDelay(long delay) {
			this.delay = delay;
		}

		public long getDelay() {
			return delay;
		}
	}

	/** The client's message object, filled by convert. */
	public static class Entity {
		long pushid;
		int type;
		boolean FD;
		String appkey;
		/**
		 * Preset so the test can confirm that a field missing from the JSON keeps its value.
		 */
		String title = "kept";
	}

	private Application context;
	private long now;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Captured once per test. Expected delays are computed from it, so they hold only while
		// the real clock stays close to this value.
		now = System.currentTimeMillis();
	}

	private static JSONObject message(String appkey, long pushid) throws Exception {
		return new JSONObject().put("appkey", appkey).put("pushid", pushid);
	}

	private void settings(long initSetupDelay, long apartTime) {
		// Written directly under the keys that AppSetting reads, standing in for the
		// authorization-reply handling.
		context.getSharedPreferences(AppSetting.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putLong(MessageProtocalConstants.AUTHREPLY_FIRST_RECEIVE, initSetupDelay)
				.putLong(MessageProtocalConstants.AUTHREPLY_RECEIVE_INTERVAL, apartTime).commit();
	}

	private void installedAt(long time) {
		// Sets the install time that AppStorageHelper.getInstallTime reads.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).firstInstallTime = time;
	}

	private long display(JSONObject message, long startDelay) {
		Holder holder = new Holder();
		holder.setDelay(startDelay);
		MessageStorage.displayMessage(context, message, holder);
		return holder.getDelay();
	}

	private long lastDisplayTime() {
		return MessageStorageHelper.getInstance(context).getLastestDisplayTime();
	}

	private List<Intent> broadcasts() {
		return shadowOf(context).getBroadcastIntents();
	}

	@Test
	public void addMessageStoresItAsNotShown() throws Exception {
		JSONObject message = message("appA", 1).put("title", "hello");
		MessageStorage.addMessage(context, message);
		// A second add of the same appkey–pushid pair must not create a second entry.
		MessageStorage.addMessage(context, message);

		JSONArray notShown = MessageStorage.getNotShownMessage(context);
		assertEquals(1, notShown.length());
		assertEquals("hello", notShown.getJSONObject(0).getString("title"));
		assertTrue(MessageStorage.isReceivedMessage(context, message));
	}

	@Test
	public void getNotShownMessageListsInOrderOrNull() throws Exception {
		// An empty store yields null, not an empty array.
		assertNull(MessageStorage.getNotShownMessage(context));
		MessageStorage.addMessage(context, message("appA", 2));
		MessageStorage.addMessage(context, message("appB", 1));

		JSONArray notShown = MessageStorage.getNotShownMessage(context);
		assertEquals(2, notShown.length());
		assertEquals("appA", notShown.getJSONObject(0).getString("appkey"));
		assertEquals("appB", notShown.getJSONObject(1).getString("appkey"));
	}

	@Test
	public void displayMessageShowsNowAndSavesTheTime() throws Exception {
		// No settings are stored and the message is already due, so the holder's 5000 is expected
		// to become 0 and the display time to be saved.
		assertEquals(0L, display(message("appA", 1).put("received", now - 10), 5000));
		assertTrue(lastDisplayTime() >= now);
	}

	@Test
	public void displayMessageHoldsWithinInitialDelayUnlessDelayIsMinusOne() throws Exception {
		installedAt(now - 1000);
		settings(600000, 0);
		long received = now - 500;

		// Trace: install now-1000 plus initial delay 600000 gives a hold until now+599000. Minus
		// received now-500, that is 599500, and no display time is saved.
		assertEquals(now - 1000 + 600000 - received, display(message("appA", 1).put("received", received), 0));
		assertEquals(0L, lastDisplayTime());

		// A message delay of -1 skips the initial delay, so the holder's 7 becomes 0 and a display
		// time is saved.
		assertEquals(0L, display(message("appA", 2).put("received", received).put("delay", -1), 7));
		assertTrue(lastDisplayTime() >= now);
	}

	@Test
	public void displayMessageWaitsForIntervalOrReadiness() throws Exception {
		settings(0, 60000);
		display(message("appA", 1), 0);
		long lasttime = lastDisplayTime();
		long received = now - 1000;

		JSONObject instant = message("appA", 2).put("received", received).put("type", MessageProtocalConstants.MT_IM);
		// Instant message: it waits until the last display time plus 60000, counted from received.
		// Since lasttime is about now, this is about 61000.
		assertEquals(lasttime + 60000 - received, display(instant, 0));
		// An ordinary message gets the interval added to its holder: 5000 + 60000.
		assertEquals(5000 + 60000, display(message("appA", 3).put("received", received), 5000));
		// The force-display flag overrides the interval, so the result is 0.
		assertEquals(0L, display(message("appA", 4).put("received", received).put("FD", true), 5000));

		// Interval met but the message's own delay has not passed.
		MessageStorageHelper.getInstance(context).saveLastestDisplayTime(now - 120000);
		// The last display is 120000 ago, past the 60000 interval, but received now plus delay
		// 100000 is not due yet, so the interval is still added.
		assertEquals(5000 + 60000, display(message("appA", 5).put("received", now).put("delay", 100000), 5000));
	}

	@Test
	public void displayMessageMarksExpired() throws Exception {
		JSONObject message = message("appA", 9).put(MessageProtocalConstants.CMP_EXPIRED, now - 1000);
		// An expired message returns -1. It is expected to count as displayed, and the first
		// broadcast carries its JSON with pushid 9.
		assertEquals(-1L, display(message, 0));

		assertTrue(MessageStorage.isDisplayedMessage(context, message));
		Intent sent = broadcasts().get(0);
		assertEquals(CoreReflect.ACTION_ADD_EXPIRED, sent.getAction());
		assertEquals(9L, new JSONObject(sent.getStringExtra(CoreReflect.EXTRA_EXPIRED_MESSAGE)).getLong("pushid"));
	}

	@Test
	public void saveDisplayMessageMovesItToShown() throws Exception {
		JSONObject message = message("appA", 1);
		MessageStorage.addMessage(context, message);
		MessageStorage.saveDisplayMessage(context, message);

		// Moving the only entry out leaves the not-shown list reported as null.
		assertNull(MessageStorage.getNotShownMessage(context));
		assertTrue(MessageStorage.isDisplayedMessage(context, message));
	}

	@Test
	public void removeUnDisRecDropsRecordAndContent() throws Exception {
		MessageStorage.addMessage(context, message("appA", 1));
		MessageStorage.addMessage(context, message("appA", 2));
		MessageStorage.removeUnDisRec(context, message("appA", 1));

		JSONArray notShown = MessageStorage.getNotShownMessage(context);
		assertEquals(1, notShown.length());
		assertEquals(2L, notShown.getJSONObject(0).getLong("pushid"));
		// Removal affects both the returned messages and the raw not-shown record.
		assertEquals(1, MessageStorageHelper.getInstance(context).getUnDisplayRecord().length());
		assertFalse(MessageStorage.isReceivedMessage(context, message("appA", 1)));
	}

	@Test
	public void isDisplayedMessageMatchesPushidOfSameApp() throws Exception {
		MessageStorage.saveDisplayMessage(context, message("appA", 1));
		MessageStorage.saveDisplayMessage(context, message("appA", 2));
		// addExpiredTogether takes JSON text, matching what the ADD_EXPIRED broadcast carries.
		MessageStorage.addExpiredTogether(context, message("appA", 3).toString());

		assertTrue(MessageStorage.isDisplayedMessage(context, message("appA", 1)));
		// Expired records also count as displayed, but only for the same appkey.
		assertTrue(MessageStorage.isDisplayedMessage(context, message("appA", 3)));
		assertFalse(MessageStorage.isDisplayedMessage(context, message("appB", 1)));
		assertFalse(MessageStorage.isDisplayedMessage(context, message("appA", 4)));
	}

	@Test
	public void isReceivedMessageFallsBackToNotShown() throws Exception {
		MessageStorage.saveDisplayMessage(context, message("appA", 1));
		MessageStorage.addMessage(context, message("appA", 2));

		assertTrue(MessageStorage.isReceivedMessage(context, message("appA", 1)));
		assertTrue(MessageStorage.isReceivedMessage(context, message("appA", 2)));
		// Received means shown or not shown; a different appkey with the same pushid does not
		// match.
		assertFalse(MessageStorage.isReceivedMessage(context, message("appA", 3)));
		assertFalse(MessageStorage.isReceivedMessage(context, message("appB", 2)));
	}

	@Test
	public void addExpiredTogetherIgnoresEmptyAndMalformedText() throws Exception {
		// Empty and truncated JSON text must add nothing and not throw.
		MessageStorage.addExpiredTogether(context, "");
		MessageStorage.addExpiredTogether(context, "{\"appkey\":");
		assertEquals(0, MessageStorageHelper.getInstance(context).getSelectionExpPushids(message("appA", 1)).length());

		MessageStorage.addExpiredTogether(context, message("appA", 1).toString());
		assertEquals(1L, MessageStorageHelper.getInstance(context).getSelectionExpPushids(message("appA", 1)).getLong(0));
	}

	@Test
	public void clearRecordTogetherClearsShownAndExpired() throws Exception {
		MessageStorage.saveDisplayMessage(context, message("appA", 1));
		MessageStorage.addExpiredTogether(context, message("appA", 2).toString());
		MessageStorage.clearRecordTogether(context);

		// After the clear, both shown and expired entries stop counting as displayed.
		assertFalse(MessageStorage.isDisplayedMessage(context, message("appA", 1)));
		assertFalse(MessageStorage.isDisplayedMessage(context, message("appA", 2)));
	}

	@Test
	public void clearRecordAsksOtherAppsByBroadcast() {
		MessageStorage.clearRecord(context);
		assertEquals(CoreReflect.ACTION_CLEAR_RECORD, broadcasts().get(0).getAction());
	}

	@Test
	public void convertFillsMatchingFields() throws Exception {
		Entity entity = new Entity();
		// The JSON has no title, so that field must keep its preset value.
		MessageStorage.convert(context, message("appA", 7).put("type", 1).put("FD", true), entity);

		assertEquals(7L, entity.pushid);
		assertEquals(1, entity.type);
		assertTrue(entity.FD);
		assertEquals("appA", entity.appkey);
		assertEquals("kept", entity.title);
	}
}
