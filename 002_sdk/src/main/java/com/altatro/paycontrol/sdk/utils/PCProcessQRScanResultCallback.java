package com.altatro.paycontrol.sdk.utils;

/**
 * Callback для обработки результатов сканирования в окне сканера
 */
public interface PCProcessQRScanResultCallback {
	/**
	 * Отсканирован QR-код, который не может быть использован
	 */
	void wrongCodeHasBeenScanned();
	/**
	 * Отсканирован подходящий QR-код
	 * @param qrCode QR-код в виде строки
	 * @param isQRKeyCode true, если QR-код содержит ключ
	 */
	void successCodeHasBeenScanned(String qrCode, boolean isQRKeyCode);
}
