/*
 * Checks the command-code-to-packet-name map: a custom-message code maps to its packet, the SDK2
 * register-reply code maps to a dotted sdk2 name, and the resend-request code has no entry.
 */
package com.brariria.msg.protocol.packets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MessageProtocalConstantsTest {

	@Test
	public void packetNameForCommandCode() {
		assertEquals("CustomMessagePacket", MessageProtocalConstants.ORDER_PACKET_DICT.get((byte) 0x09));
		assertEquals("sdk2.RegistReplyPacket",
				MessageProtocalConstants.ORDER_PACKET_DICT.get(MessageProtocalConstants.SDK2_REGISTER_REPLY_COMMAND));
		assertNull(MessageProtocalConstants.ORDER_PACKET_DICT.get(MessageProtocalConstants.REQUEST_RESEND_COMMAND));
	}
}
