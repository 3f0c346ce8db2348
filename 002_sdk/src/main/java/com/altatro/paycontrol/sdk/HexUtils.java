/*
 * Converts between bytes and text: Base64 without line breaks, lowercase hex, and big-endian longs
 * with their leading zero bytes removed. The methods are static and keep no state.
 */
package com.altatro.paycontrol.sdk;

import android.util.Base64;

import java.nio.ByteBuffer;

final class HexUtils {
	
	public static byte[] base64Decode(final String from)
	{
		return Base64.decode(from, Base64.NO_WRAP);
	}

	public static String base64Encode(final byte[] from)
	{
		try {
			return new String(Base64.encode(from, Base64.NO_WRAP), "UTF8");
		}
		catch (Exception e) {}
		return new String(Base64.encode(from, Base64.NO_WRAP));
	}

	public static String toHexString(final byte[] data)
	{
		return toHex(data, false);
	}

	protected static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	public static String toHex(byte[] in, boolean capitaliseOutput)
	{
		if (in == null) return null;

		char[] tmp = new char[in.length * 2];
		for (int idx = 0; idx < in.length; idx++)
		{
			int aByte = in[idx] & 0xFF;
			tmp[2 * idx] = HEX_DIGITS[aByte >>> 4];
			tmp[2 * idx + 1] = HEX_DIGITS[aByte & 0xf];
		}
		return new String(tmp);
	}

	/**
	 * Returns null for null, empty or any non-hex text; the request builders depend on this,
	 * because a null record appended to their hex becomes "null" and so turns the whole request
	 * null.
	 */
	public static byte[] fromHex(String strBytes)
	{
		if(strBytes == null || ! strBytes.matches("[0-9a-fA-F]+")) return null;
		int bytesLength = strBytes.length();
		byte[] bytes = new byte[bytesLength / 2];

		for(int i = 0; i < bytesLength; i += 2)
		{
			bytes[i / 2] = (byte) ((Character.digit(strBytes.charAt(i), 16) << 4) + Character.digit(strBytes.charAt(i + 1), 16));
		}
		return bytes;
	}

	/**
	 * Big-endian bytes minus leading zeros: 1000 gives 03 E8, 0 gives an empty array, and a
	 * negative value keeps all 8 bytes.
	 */
	public static byte[] longToBytes(Long x)
	{
		ByteBuffer buffer = ByteBuffer.allocate(8);
		return stripLeadingZeros(buffer.putLong(x).array());
	}

	private static byte[] stripLeadingZeros(byte[] in)
	{
		int firstByte;
		for(firstByte = 0; firstByte < in.length && in[firstByte] == 0; firstByte++) {}
		byte[] result = new byte[in.length - firstByte];
		System.arraycopy(in, firstByte, result, 0, result.length);

		return result;
	}
}
