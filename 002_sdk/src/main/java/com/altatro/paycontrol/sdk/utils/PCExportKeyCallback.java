package com.altatro.paycontrol.sdk.utils;

/**
 * Callback для передачи результата export
 */
public interface PCExportKeyCallback {
	/**
	 * Успешное окончание выполнения export
	 * @param QRCode QR-код в виде строки
	 */
	void success(String QRCode);
	/**
	 * Окончание выполнения export с ошибкой
	 * @param error описание ошибки
	 */
	void error(PCError error);
}
