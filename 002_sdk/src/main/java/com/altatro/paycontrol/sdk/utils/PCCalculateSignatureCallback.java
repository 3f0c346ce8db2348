package com.altatro.paycontrol.sdk.utils;

/**
 * Callback для передачи результата calculateSignature
 */
public interface PCCalculateSignatureCallback {
	/**
	 * Успешное окончание выполнения calculateSignature
	 * @param signature подпись в виде строки
	 */
	void success(String signature);
	/**
	 * Окончание выполнения calculateSignature с ошибкой
	 * @param error описание ошибки
	 */
	void error(PCError error);
}
