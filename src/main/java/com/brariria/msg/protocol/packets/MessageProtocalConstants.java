/*
 * Defines the byte codes, flag values, string keys and size limits of a push-messaging protocol as
 * compile-time constants, and builds one table from command byte to packet class name. The table
 * is filled once by the static block when the class loads; every other member is a constant that
 * callers read directly.
 */
package com.brariria.msg.protocol.packets;

import java.util.HashMap;
import java.util.Map;

public class MessageProtocalConstants {

	/**
	 * Most commands come in request/reply pairs where the reply is the request plus one, e.g.
	 * REGISTER 0x01 and REGISTER_REPLY 0x02, or AUTHCONN 0x0C and AUTHCONN_REPLY 0x0D;
	 * TCP_KEEPALIVE_COMMAND at 0x00 stands alone.
	 */
	public static final byte TCP_KEEPALIVE_COMMAND = 0x00;
	public static final byte REGISTER_COMMAND = 0x01;
	public static final byte REGISTER_REPLY_COMMAND = 0x02;
	public static final byte KEEPALIVE_COMMAND = 0x03;
	public static final byte KEEPALIVE_REPLY_COMMAND = 0x04;
	public static final byte ONLINE_COMMAND = 0x05;
	public static final byte ONLINE_REPLY_COMMAND = 0x06;
	public static final byte MESSAGE_COMMAND = 0x07;
	public static final byte MESSAGE_REPLY_COMMAND = 0x08;
	public static final byte AUTHCONN_COMMAND = 0x0C;
	public static final byte AUTHCONN_REPLY_COMMAND = 0x0D;
	public static final byte SDK2_REGISTER_COMMAND = 0x0E;
	public static final byte SDK2_REGISTER_REPLY_COMMAND = 0x0F;

	public static final byte PACKET_VERSION = 0x01;

	/**
	 * Bit 0 marks compression and bit 1 encryption, so ENABLE_ENCRYPT_COMPRESSION (0x03) equals
	 * ENABLE_COMPRESSION | ENABLE_ENCRYPT, and each feature can be tested with a bitwise AND.
	 */
	public static final byte DISABLE_ENCRYPT_COMPRESSION = 0x00;// 00不压缩，不加密
	public static final byte ENABLE_COMPRESSION = 0x01;// 01 压缩不加密
	public static final byte ENABLE_ENCRYPT = 0x02;// 10 不压缩加密
	public static final byte ENABLE_ENCRYPT_COMPRESSION = 0x03;// 11压缩加密

	/**
	 * Message-type codes use the same two-bit range, 0x00 to 0x03, as the flags above.
	 */
	public static final byte MT_AIRPUSH = 0x00;// 00 默认推送
	public static final byte MT_IM = 0x01;// 01 即时消息
	public static final byte MT_MEDIA = 0x02;// 10 媒体推送
	public static final byte MT_UNIPUSH = 0x03;// 11 联通推送

	public static final int USER_ID_LENGTH = 16;
	/**
	 * 40 * 1024 gives 40960. UNGZIP_DATA_LENGTH_MAX is 4 * 100 = 400, and UDP_PACKET_MAX_LEGHT,
	 * 255, is the largest value one unsigned byte can hold.
	 */
	public static final int MESSAGE_MAX_LEGHT = 40 * 1024;
	public static final int UNGZIP_DATA_LENGTH_MAX = 4 * 100;
	public static final int UDP_PACKET_MAX_LEGHT = 255;

	/**
	 * The Auth_STATE and KA_STATE groups both use 0x00 for success; each nonzero value names a
	 * failure kind.
	 */
	public static final byte Auth_STATE_OK = 0x00;
	public static final byte Auth_STATE_FAIL = 0x01;

	public static final byte KA_STATE_OK = 0x00;
	public static final byte KA_STATE_BUSY = 0x01;
	public static final byte KA_STATE_SERVER_ERR = 0x02;
	public static final byte KA_STATE_REG_ERR = 0x03;

	public static final byte CMP_APPREPLY = 0x01;
	public static final byte CMP_SDKUPDATE = 0x02;
	
	/**
	 * CMP_EXPIRED and EXTDATA_KEY_DELAYSHOWTIME hold the same string "E1", so equals() cannot tell
	 * them apart.
	 */
	public static final String CMP_EXPIRED = "E1";
	public static final String CMP_UID = "U1";
	public static final String CMP_PUSHINFO = "P1";
	public static final String CMP_UPDATE_URL = "U2";
	public static final String CMP_UPDATE_SDK_MD5 = "MD5";
		
	public static final String APPINFO_PUSHID = "pushid";
	
	public static final String APPINFO_APKID = "apkid";

	public static final String APPINFO_APPKEY = "appkey";

	public static final String APPINFO_VERCODE = "versioncode";
	
	public static final String APPINFO_VERNAME = "versionname";
	
	public static final String APPINFO_SDKVERSION = "sdkversion";
	
	public static final String EXTDATA_KEY_DELAYSHOWTIME = "E1";
	
	public static final String MSG_FORCE_DISPLAY = "FD";
	
	public static final String SET_RETRY_STATSRV = "SRS";
	
	public static final String AUTHREPLY_FIRST_RECEIVE = "F1";
	
	public static final String AUTHREPLY_RECEIVE_INTERVAL = "R1";
	
	public static final String AUTHREPLY_DAY_INTERVAL = "D1";
	
	public static final String AUTHREPLY_MAX_RECEIVE = "M1";
	
	/**
	 * Network types run one by one from 0x00 (unknown) to 0x0f, with WIFI at 0x10, so every code
	 * fits in one byte.
	 */
	public final static byte NETWORK_TYPE_UNKNOW = 0x00;
	public final static byte NETWORK_TYPE_GPRS = 0x01;
	public final static byte NETWORK_TYPE_EDGE = 0x02;
	public final static byte NETWORK_TYPE_UMTS = 0x03;
	public final static byte NETWORK_TYPE_CDMA = 0x04;
	public final static byte NETWORK_TYPE_EVDO_0 = 0x05;
	public final static byte NETWORK_TYPE_EVDO_A = 0x06;
	public final static byte NETWORK_TYPE_1xRTT = 0x07;
	public final static byte NETWORK_TYPE_HSDPA = 0x08; // HSDPA
	public final static byte NETWORK_TYPE_HSUPA = 0x09; // HSUPA
	public final static byte NETWORK_TYPE_HSPA = 0x0a; // HSPA
	public final static byte NETWORK_TYPE_IDEN = 0X0b;
    public final static byte NETWORK_TYPE_EVDO_B = 0X0c; 
    public final static byte NETWORK_TYPE_LTE = 0X0d; 
    public final static byte NETWORK_TYPE_EHRPD = 0X0e; 
    public final static byte NETWORK_TYPE_HSPAP = 0X0f;
    public final static byte NETWORK_TYPE_WIFI = 0X10;

	/**
	 * Keys are boxed Byte values, so a lookup must pass a byte, e.g. get((byte) 0x07). A call such
	 * as get(7) boxes to Integer and returns null. REQUEST_RESEND_COMMAND has no entry here.
	 */
	public static final Map<Byte, String> ORDER_PACKET_DICT = new HashMap<Byte, String>();
	static {
		ORDER_PACKET_DICT.put(TCP_KEEPALIVE_COMMAND,
				"TCPKeepAlivePacket");
		ORDER_PACKET_DICT.put(REGISTER_COMMAND, "RegistPacket");
		ORDER_PACKET_DICT.put(REGISTER_REPLY_COMMAND, "RegistReplyPacket");
		ORDER_PACKET_DICT.put(KEEPALIVE_COMMAND, "KeepalivePacket");
		ORDER_PACKET_DICT.put(KEEPALIVE_REPLY_COMMAND,
				"KeepaliveReplyPacket");
		ORDER_PACKET_DICT.put(ONLINE_COMMAND, "OnlineCheckPacket");
		ORDER_PACKET_DICT.put(ONLINE_REPLY_COMMAND,
				"OnlineCheckReplyPacket");
		ORDER_PACKET_DICT.put(MESSAGE_COMMAND, "MessageSetPacket");
		ORDER_PACKET_DICT.put(MESSAGE_REPLY_COMMAND,
				"MessageReplyPacket");
		// The name is qualified because CUSTOM_MESSAGE_COMMAND is declared below this block, and a
		// simple-name forward reference in a static initializer does not compile; as a
		// compile-time constant it already holds 0x09.
		ORDER_PACKET_DICT.put(MessageProtocalConstants.CUSTOM_MESSAGE_COMMAND,
				"CustomMessagePacket");
		ORDER_PACKET_DICT.put(AUTHCONN_COMMAND, "AuthConnPacket");
		ORDER_PACKET_DICT.put(AUTHCONN_REPLY_COMMAND,
				"AuthConnReplyPacket");
		// Only these two values carry an "sdk2." prefix; every other value is a bare name.
		ORDER_PACKET_DICT.put(SDK2_REGISTER_COMMAND,
				"sdk2.RegistPacket");
		ORDER_PACKET_DICT.put(SDK2_REGISTER_REPLY_COMMAND,
				"sdk2.RegistReplyPacket");

	}
	
	public final static byte RG_STAT_NEW = 0;
	public final static byte RG_STAT_UPDATE = 1;
	public static final byte REQUEST_RESEND_COMMAND = 0x0B;
	public static final byte CUSTOM_MESSAGE_COMMAND = 0x09;
}
