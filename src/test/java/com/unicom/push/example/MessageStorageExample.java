/*
 * Runs a client flow under Robolectric and prints each step instead of asserting. It stores two
 * messages from one app and lists them as not shown. It then asks for the first message's display
 * delay through its own holder, records that message as shown, and prints which messages count as
 * displayed and which are still not shown.
 */
package com.unicom.push.example;

import android.content.Context;

import com.unicom.push.core.storage.MessageStorage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The push client's part, run under Robolectric as its Android host:
 * mvn -B test -Dtest=MessageStorageExample
 */
@RunWith(RobolectricTestRunner.class)
public class MessageStorageExample {

	/** The client's own message holder. */
	public static class PushMessage {
		private long delay;

		public void setDelay(long delay) {
			this.delay = delay;
		}

		public long getDelay() {
			return delay;
		}
	}

	@Test
	public void run() throws Exception {
		// The storage singletons bind to the application context in any case, so this is the same
		// context they use.
		Context context = RuntimeEnvironment.getApplication().getApplicationContext();
		long now = System.currentTimeMillis();
		// Both messages are received now and carry no delay, so their timing depends only on the
		// stored settings.
		JSONObject first = new JSONObject().put("appkey", "demo").put("pushid", 1L).put("received", now).put("title", "first");
		JSONObject second = new JSONObject().put("appkey", "demo").put("pushid", 2L).put("received", now).put("title", "second");

		MessageStorage.addMessage(context, first);
		MessageStorage.addMessage(context, second);
		System.out.println("getNotShownMessage: " + MessageStorage.getNotShownMessage(context));

		PushMessage holder = new PushMessage();
		// displayMessage only sets the holder's delay; the display is recorded by the
		// saveDisplayMessage call below.
		MessageStorage.displayMessage(context, first, holder);
		System.out.println("displayMessage(first): delay " + holder.getDelay());

		MessageStorage.saveDisplayMessage(context, first);
		System.out.println("isDisplayedMessage(first): " + MessageStorage.isDisplayedMessage(context, first));
		System.out.println("isDisplayedMessage(second): " + MessageStorage.isDisplayedMessage(context, second));
		// Only the second message is expected here, because saving the first as shown removes it
		// from the not-shown record.
		System.out.println("getNotShownMessage: " + MessageStorage.getNotShownMessage(context));
	}
}
