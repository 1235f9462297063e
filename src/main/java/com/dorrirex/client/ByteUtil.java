/*
 * Converts between byte arrays, boxed byte lists and lowercase hex strings. toHex on an array goes
 * through toByteList and then the single-byte toHex, while fromHex reads hex back two digits at a
 * time.
 */
package com.dorrirex.client;

import java.util.ArrayList;
import java.util.List;

final class ByteUtil {

	private static final char[] hexDigits = "0123456789abcdef".toCharArray();

	private ByteUtil() {
	}

	static List<Byte> toByteList(byte[] bytes) {
		List<Byte> list = new ArrayList<Byte>(bytes.length);
		for (byte b : bytes)
			list.add(b);
		return list;
	}

	static byte[] toByteArray(List<Byte> list) {
		byte[] bytes = new byte[list.size()];
		int index = 0;
		for (Byte b : list)
			bytes[index++] = b;
		return bytes;
	}

	/**
	 * Each pair of hex digits, in either case, gives one byte.
	 */
	static byte[] fromHex(String hex) {
		// An odd-length string loses its last digit, and a pair that is not hex makes
		// Integer.parseInt throw NumberFormatException; "0aFF" gives {10, -1}.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	static String toHex(byte b) {
		// The mask after the shift removes sign extension: for (byte) 0xA5, b >> 4 is -6, and &
		// 0xf makes it 10, so the result is "a5".
		return "" + hexDigits[(b >> 4) & 0xf] + hexDigits[b & 0xf];
	}

	static String toHex(byte[] bytes) {
		return toHex(toByteList(bytes));
	}

	static String toHex(List<Byte> bytes) {
		StringBuilder hex = new StringBuilder(2 * bytes.size());
		for (Byte b : bytes)
			hex.append(toHex(b));
		return hex.toString();
	}
}
