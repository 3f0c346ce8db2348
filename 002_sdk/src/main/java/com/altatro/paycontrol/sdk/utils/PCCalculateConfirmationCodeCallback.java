package com.altatro.paycontrol.sdk.utils;

/**
 * Callback для передачи результата calculateConfirmationCode
 */
public interface PCCalculateConfirmationCodeCallback {
	/**
	 * Успешное окончание выполнения calculateConfirmationCode
	 * @param code код подтверждения заданной длины
	 * @param fullCode полный код подтверждения
	 */
	void success(String code, String fullCode);
	/**
	 * Окончание выполнения calculateConfirmationCode с ошибкой
	 * @param error описание ошибки
	 */
	void error(PCError error);
}
