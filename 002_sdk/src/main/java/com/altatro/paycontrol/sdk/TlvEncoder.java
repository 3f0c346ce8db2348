/*
 * Encodes request fields as tag-length-value records and joins them into request bodies. Each
 * field method wraps its bytes under a fixed tag and logs the record. Each build method
 * hex-encodes its records in a set order, joins the hex and decodes it back, which puts the
 * records back to back in one array. Time always comes last. An empty required field makes the
 * whole request null.
 */
package com.altatro.paycontrol.sdk;

import java.nio.ByteBuffer;

class TlvEncoder {

	// tag byte, 4-byte big-endian length, then the data
	private static byte[] wrapTlv(byte tag, byte[] data) {
		// Empty or null data yields null rather than a record of length 0. Example: tag 18 with
		// data 61 62 gives 12 00 00 00 02 61 62.
		if (data == null || data.length == 0) {
			return null;
		}

		byte[] res = new byte[data.length + 5];

		res[0] = tag;
		// ByteBuffer writes big-endian, so a length of 300 becomes 00 00 01 2C.
		byte[] dataLength = ByteBuffer.allocate(4).putInt(data.length).array();
		res[1] = dataLength[0];
		res[2] = dataLength[1];
		res[3] = dataLength[2];
		res[4] = dataLength[3];

		for (int i = 0; i < data.length; i++) {
			res[i + 5] = data[i];
		}

		return res;
	}

	private static void logTlv(String tag, byte[] tlvData) {
		// tlvData is null when wrapTlv was given empty data, and is then logged with length 0.
		DebugLog.infoLog("TLV", String.format("=== TLV for tag %s (%s): %s", tag,
				tlvData == null ? 0 : tlvData.length, HexUtils.toHex(tlvData, true)));
	}

	public static byte[] transactionDataTlv(byte[] data) {
		byte[] res = wrapTlv((byte) 17, data);
		logTlv("TransactionData", res);
		return res;
	}

	public static byte[] userIdTlv(byte[] data) {
		byte[] res = wrapTlv((byte) 18, data);
		logTlv("UserId", res);
		return res;
	}

	public static byte[] fingerPrintTlv(byte[] data) {
		byte[] res = wrapTlv((byte) 19, data);
		logTlv("FingerPrint", res);
		return res;
	}

	public static byte[] timeTlv(byte[] data) {
		byte[] res = wrapTlv((byte) 20, data);
		logTlv("T", res);
		return res;
	}

	public static byte[] transactionIdTlv(byte[] data) {
		byte[] res = wrapTlv((byte) 21, data);
		logTlv("TransactionId", res);
		return res;
	}

	public static byte[] systemIdTlv(byte[] data) {
		byte[] res = wrapTlv((byte) 22, data);
		logTlv("SystemId", res);
		return res;
	}

	public static byte[] deviceTypeTlv(byte[] data) {
		byte[] res = wrapTlv((byte) 23, data);
		logTlv("DeviceType", res);
		return res;
	}

	public static byte[] deviceIdTlv(byte[] data) {
		byte[] res = wrapTlv((byte) 24, data);
		logTlv("DeviceId", res);
		return res;
	}

	public static byte[] transactionStatusTlv(byte[] data) {
		byte[] res = wrapTlv((byte) 25, data);
		logTlv("TransactionStatus", res);
		return res;
	}

	public static byte[] publicKeyTlv(byte[] data) {
		byte[] res = wrapTlv((byte) 33, data);
		logTlv("PublicKey", res);
		return res;
	}

	protected static byte[] buildFingerprintRequest(PCKey key,
			String finPrint, long timestamp) {
		StringBuilder sb = new StringBuilder();

		// Records go in this order: system, user, fingerprint, time. Both key ids and the
		// fingerprint must be non-empty.
		sb.append(HexUtils.toHexString(systemIdTlv(key.getSystemId().getBytes())));
		sb.append(HexUtils.toHexString(userIdTlv(key.getUserId().getBytes())));
		sb.append(HexUtils.toHexString(fingerPrintTlv(finPrint.getBytes())));
		// The timestamp goes in as its minimal big-endian bytes, so 1000 becomes 14 00 00 00 02 03
		// E8. A timestamp of 0 gives no bytes and therefore a null request.
		sb.append(HexUtils.toHexString(timeTlv(HexUtils.longToBytes(timestamp))));

		return HexUtils.fromHex(sb.toString());
	}

	protected static byte[] buildPublicKeyRequest(PCKey key,
			String pubKey, long timestamp) {
		StringBuilder sb = new StringBuilder();

		sb.append(HexUtils.toHexString(systemIdTlv(key.getSystemId().getBytes())));
		sb.append(HexUtils.toHexString(userIdTlv(key.getUserId().getBytes())));
		// Same layout as the fingerprint request, with the public key in the third record under
		// tag 33.
		sb.append(HexUtils.toHexString(publicKeyTlv(pubKey.getBytes())));
		sb.append(HexUtils.toHexString(timeTlv(HexUtils.longToBytes(timestamp))));

		return HexUtils.fromHex(sb.toString());
	}

	protected static byte[] buildStatusRequest(PCKey key,
			String statuses, long timestamp) {
		StringBuilder sb = new StringBuilder();

		// No system id here: the request holds the user id, one record per status, then time.
		sb.append(HexUtils.toHexString(userIdTlv(key.getUserId().getBytes())));
		// Each comma-separated status becomes its own status record. Statuses are not trimmed, so
		// spaces are kept.
		String[] statusList = statuses.split(",");
		// split drops trailing empty parts, so "a,b," gives two records. In "a,,b" the empty
		// middle part makes the whole request null.
		for (int i = 0; i < statusList.length; i++) {
			sb.append(HexUtils.toHexString(transactionStatusTlv(statusList[i].getBytes() )));
		}
		sb.append(HexUtils.toHexString(timeTlv(HexUtils.longToBytes(timestamp))));

		return HexUtils.fromHex(sb.toString());
	}

	protected static byte[] buildTransactionIdRequest(String transactionId,
			long timestamp) {
		StringBuilder sb = new StringBuilder();

		sb.append(HexUtils.toHexString(transactionIdTlv(transactionId.getBytes())));
		sb.append(HexUtils.toHexString(timeTlv(HexUtils.longToBytes(timestamp))));

		return HexUtils.fromHex(sb.toString());
	}

	protected static byte[] buildSignedConfirmationRequest(Transaction t,
			String finPrint,
			String restrictedData, long timestamp) {
		StringBuilder sb = new StringBuilder();

		// The restricted data is appended to the transaction's text and binary bytes and travels
		// in the same tag 17 record.
		byte[] data = t.getDataForConfirmation(restrictedData);

		sb.append(HexUtils.toHexString(transactionDataTlv(data)));
		sb.append(HexUtils.toHexString(userIdTlv(t.getUserId().getBytes())));
		// The fingerprint is optional here: when it is null or empty its record is left out, and
		// the request is not nulled.
		if (finPrint != null && !finPrint.isEmpty()) {
			sb.append(HexUtils.toHexString(fingerPrintTlv(finPrint.getBytes())));
		}
		sb.append(HexUtils.toHexString(timeTlv(HexUtils.longToBytes(timestamp))));

		return HexUtils.fromHex(sb.toString());
	}

	protected static byte[] buildDeviceRequest(PCKey key,
			String id, long timestamp) {
		StringBuilder sb = new StringBuilder();

		sb.append(HexUtils.toHexString(systemIdTlv(key.getSystemId().getBytes())));
		sb.append(HexUtils.toHexString(userIdTlv(key.getUserId().getBytes())));
		// The device type is always the fixed text Android.
		sb.append(HexUtils.toHexString(deviceTypeTlv("Android".getBytes())));
		sb.append(HexUtils.toHexString(deviceIdTlv(id.getBytes())));
		sb.append(HexUtils.toHexString(timeTlv(HexUtils.longToBytes(timestamp))));

		return HexUtils.fromHex(sb.toString());
	}

	protected static byte[] buildConfirmationRequest(Transaction t,
			String finPrint, long timestamp) {
		StringBuilder sb = new StringBuilder();

		// Uses only the transaction's text and binary bytes, unlike the signed variant.
		byte[] data = t.getDataForConfirmation();

		sb.append(HexUtils.toHexString(transactionDataTlv(data)));
		sb.append(HexUtils.toHexString(userIdTlv(t.getUserId().getBytes())));
		if (finPrint != null && !finPrint.isEmpty()) {
			sb.append(HexUtils.toHexString(fingerPrintTlv(finPrint.getBytes())));
		}
		sb.append(HexUtils.toHexString(timeTlv(HexUtils.longToBytes(timestamp))));

		return HexUtils.fromHex(sb.toString());
	}
}
