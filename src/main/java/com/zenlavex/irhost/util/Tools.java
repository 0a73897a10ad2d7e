package com.zenlavex.irhost.util;

import java.nio.charset.Charset;
import java.util.Random;

/**
 * Byte conversions for the device tables and commands.
 */
public class Tools {

	/** Charset of the text fields on the device (names are limited in GBK bytes) */
	private static final Charset CHARSET = Charset.forName("GBK");
	private static final Random RANDOM = new Random();

	/** value as n bytes, little-endian */
	public static byte[] itoReverseb(int value, int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) (value >> (8 * i));
		}
		return b;
	}

	/** value as n bytes, big-endian */
	public static byte[] itob(int value, int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[n - 1 - i] = (byte) (value >> (8 * i));
		}
		return b;
	}

	/** s as exactly n bytes, cut or filled with 0x00 */
	public static byte[] StringToBytes(String s, int n) {
		byte[] src = s.getBytes(CHARSET);
		byte[] b = new byte[n];
		System.arraycopy(src, 0, b, 0, Math.min(n, src.length));
		return b;
	}

	/** Inverse of StringToBytes: the text up to the first 0x00 */
	public static String bytesToString(byte[] b) {
		int len = 0;
		while (len < b.length && b[len] != 0) {
			len++;
		}
		return new String(b, 0, len, CHARSET);
	}

	/** A random positive RF id for a new gateway */
	public static int obtainRfid() {
		return RANDOM.nextInt(Integer.MAX_VALUE - 1) + 1;
	}
}
