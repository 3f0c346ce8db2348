package com.altatro.paycontrol.sdk;

import java.nio.ByteBuffer;

class DynamicTruncator {

	/**
	 * Returns 4 for code lengths 6 to 9 and 5 for 10. Any other length gives 1 in long mode and 32
	 * otherwise.
	 */
	protected static int getTruncationLength(int codeLength, boolean isLong) {
		int digitCount = 32;
		if (isLong == true) {
			digitCount = 1;
		}
		switch (codeLength) {
			case 6: case 7: case 8: case 9: { digitCount = 4; break; }
			case 10: { digitCount = 5; break; }
		}
		return digitCount;
	}
	
	private static String padLeft(String st, int n, char c) { 
		String format = "%1$" + n + "s";
		String res = String.format(format, st);
		res = res.replace(' ', c);
		return res;
	}

	/**
	 * Returns the last digitCount decimal digits of the value of pBytes, padded with zeros. pBytes
	 * must be non-empty and is changed in place when its first byte is 0x4C. Example: 00 00 01 00
	 * with digitCount 4 gives "0256".
	 */
	protected static String truncate(byte[] pBytes, int digitCount, boolean isLong) {
		// a leading 0x4C byte is zeroed
		if (pBytes[0] == 76) {
			pBytes[0] = 0;
		}
		
		DebugLog.infoLog("TruncateHelper", "=== P: " + HexUtils.toHexString(pBytes));

		String result;
		if (isLong == true) {
			// right-align P in 8 bytes
			byte[] plong = new byte[] {0,0,0,0,0,0,0,0};

			// pBytes longer than 8 bytes throws here.
			for (int idx = 0; idx < pBytes.length; idx++) {
				plong[plong.length-pBytes.length + idx] = pBytes[idx];
			}
			DebugLog.infoLog("TruncateHelper", "=== Plong: " + HexUtils.toHexString(plong));

			// DT is the value with the most significant bit cleared
			long dt = ByteBuffer.wrap(plong).getLong() << 1 >>> 1;
			DebugLog.infoLog("TruncateHelper", "=== DT: " + dt);

			String p = padLeft(String.valueOf(dt), digitCount, '0');
			result = p.substring(p.length() - digitCount);
		} else {
			// This branch does not clear the sign bit, so 8 or more bytes can yield a negative
			// number.
			String p = padLeft(String.valueOf(parseHex(HexUtils.toHexString(pBytes))), digitCount, '0');
			result = p.substring(p.length() - digitCount);
		}
		DebugLog.infoLog("TruncateHelper", "=== result: " + result);
		
		return result;
	}

	// parses hex digits into a long, wrapping on overflow
	private static long parseHex(String hex) {
		String digits = "0123456789ABCDEF";
		hex = hex.toUpperCase();
		long val = 0;
		for (int i = 0; i < hex.length(); i++)
		{
			char c = hex.charAt(i);
			int d = digits.indexOf(c);
			val = 16*val + d;
		}
		return val;
	}
}
