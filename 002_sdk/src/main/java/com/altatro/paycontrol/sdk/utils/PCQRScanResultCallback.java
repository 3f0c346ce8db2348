package com.altatro.paycontrol.sdk.utils;

/**
 * Callback для передачи результата сканирования QR-кода
 */
public interface PCQRScanResultCallback {
	/**
	 * Успешное окончание сканирования QR-кода
	 * @param qrCode QR-код в виде строки
	 * @param isQRKeyCode true, если QR-код содержит ключ
	 */
	void successFromQR(String qrCode, boolean isQRKeyCode);
	/**
	 * Окончание выполнения сканирования QR-кода с ошибкой
	 * @param error описание ошибки
	 */
	void error(PCError error);
}
