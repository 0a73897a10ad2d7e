package com.zenlavex.irhost.util;

/**
 * String and byte helpers for the "hd" packets. Header length is big-endian; session and table
 * fields are little-endian.
 */
public class StringUtil {

	private static final char[] HEX_LOWER = "0123456789abcdef".toCharArray();
	private static final char[] HEX_UPPER = "0123456789ABCDEF".toCharArray();
	/** Characters a user-given name may not contain */
	private static final String INVALID_CHARS = "'\"\\/<>|;%&*?:#`^$@~={}[]";

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Hex text to bytes; null for null or "". Either case is accepted.
	 */
	public static byte[] hexStringToBytes(String hex) {
		if (isEmpty(hex)) {
			return null;
		}
		return hexStringToBytes(hex, hex.length() / 2);
	}

	/**
	 * Hex text to exactly n bytes, cut or filled with 0x00. Null gives n zero bytes; a non-hex
	 * digit counts as 0.
	 */
	public static byte[] hexStringToBytes(String hex, int n) {
		byte[] b = new byte[n];
		if (hex == null) {
			return b;
		}
		for (int i = 0; i < n && 2 * i + 1 < hex.length(); i++) {
			b[i] = (byte) ((hexDigit(hex.charAt(2 * i)) << 4) | hexDigit(hex.charAt(2 * i + 1)));
		}
		return b;
	}

	private static int hexDigit(char c) {
		int d = Character.digit(c, 16);
		return d < 0 ? 0 : d;
	}

	private static String toHex(byte[] b, int offset, int length, char[] digits) {
		StringBuilder sb = new StringBuilder(length * 2);
		for (int i = offset; i < offset + length; i++) {
			sb.append(digits[(b[i] >> 4) & 0xF]).append(digits[b[i] & 0xF]);
		}
		return sb.toString();
	}

	/** Lower-case hex of the whole array; null for null or empty. */
	public static String bytesToHexString(byte[] b) {
		if (b == null || b.length == 0) {
			return null;
		}
		return toHex(b, 0, b.length, HEX_LOWER);
	}

	/** Lower-case hex of b[offset..offset+length-1]; a short buffer throws. */
	public static String bytesToHexString(byte[] b, int offset, int length) {
		return toHex(b, offset, length, HEX_LOWER);
	}

	/** Upper-case hex of the whole array; "" for null. */
	public static String bytes2HexString(byte[] b) {
		if (b == null) {
			return "";
		}
		return toHex(b, 0, b.length, HEX_UPPER);
	}

	/** NB argument order (length, offset). ISO-8859-1 text. */
	public static String bytesToString(byte[] b, int length, int offset) {
		char[] c = new char[length];
		for (int i = 0; i < length; i++) {
			c[i] = (char) (b[offset + i] & 0xFF);
		}
		return new String(c);
	}

	/** 2 bytes big-endian, unsigned */
	public static int byte2Int(byte[] b, int off) {
		return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
	}

	/** 2 bytes little-endian, unsigned */
	public static int byte2Int2(byte[] b, int off) {
		return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8);
	}

	/** 4 bytes little-endian */
	public static int bytes2Int2(byte[] b, int off) {
		return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8) | ((b[off + 2] & 0xFF) << 16)
				| ((b[off + 3] & 0xFF) << 24);
	}

	/** 4 bytes little-endian, unsigned */
	public static long bytes2Long(byte[] b, int off) {
		return bytes2Int2(b, off) & 0xFFFFFFFFL;
	}

	/** Writes 2 bytes big-endian at off */
	public static void intTobyte(byte[] buf, int value, int off) {
		buf[off] = (byte) (value >> 8);
		buf[off + 1] = (byte) value;
	}

	/** Writes 2 bytes little-endian at off */
	public static void intTobyte2(byte[] buf, int value, int off) {
		buf[off] = (byte) value;
		buf[off + 1] = (byte) (value >> 8);
	}

	/** Writes len bytes of value little-endian at off */
	public static void longTobyte(byte[] buf, long value, int len, int off) {
		for (int i = 0; i < len; i++) {
			buf[off + i] = (byte) (value >> (8 * i));
		}
	}

	/**
	 * A len-byte packet with head, length (BE), cmd and the 12-byte uid (short uids filled with
	 * spaces) set; the rest from byte 18 is 0.
	 */
	public static byte[] getCmdBytes(String head, int len, String cmd, String uid) {
		byte[] buf = new byte[len];
		buf[0] = (byte) head.charAt(0);
		buf[1] = (byte) head.charAt(1);
		intTobyte(buf, len, 2);
		buf[4] = (byte) cmd.charAt(0);
		buf[5] = (byte) cmd.charAt(1);
		byte[] uidBuf = hexStringToBytes(uid);
		for (int i = 0; i < 12; i++) {
			buf[6 + i] = (uidBuf != null && i < uidBuf.length) ? uidBuf[i] : 0x20;
		}
		return buf;
	}

	/** 8 chars, MSB first, e.g. 0xC1 -> "11000001" */
	public static String byte2BinaryString(byte b) {
		StringBuilder sb = new StringBuilder(8);
		for (int i = 7; i >= 0; i--) {
			sb.append((b >> i) & 1);
		}
		return sb.toString();
	}

	public static int binaryToDecimal(String bits) {
		return Integer.parseInt(bits, 2);
	}

	/** Number of characters of s that a name may not contain (0 = none) */
	public static int checkInvalidChars(String s) {
		int count = 0;
		for (int i = 0; i < s.length(); i++) {
			if (INVALID_CHARS.indexOf(s.charAt(i)) >= 0) {
				count++;
			}
		}
		return count;
	}

	/** True when s holds only letters (any script), digits, spaces, '_', '-' and '.' */
	public static boolean isConSpeCharacters(String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!Character.isLetterOrDigit(c) && " _-.".indexOf(c) < 0) {
				return false;
			}
		}
		return true;
	}

	/** 1 when the text holds a quote, ';' or "--" (unsafe for the server's SQL), else 0 */
	public static int checkInvalidCharsSQL(String json) {
		if (json.indexOf('\'') >= 0 || json.indexOf(';') >= 0 || json.indexOf("--") >= 0) {
			return 1;
		}
		return 0;
	}
}
