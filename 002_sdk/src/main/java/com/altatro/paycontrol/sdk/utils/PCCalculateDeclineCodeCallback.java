package com.altatro.paycontrol.sdk.utils;

/**
 * Callback для передачи результата calculateDeclineCode
 */
public interface PCCalculateDeclineCodeCallback {
	/**
	 * Успешное окончание выполнения calculateDeclineCode
	 * @param code код отказа заданной длины
	 * @param fullCode полный код отказа
	 */
	void success(String code, String fullCode);
	/**
	 * Окончание выполнения calculateDeclineCode с ошибкой
	 * @param error описание ошибки
	 */
	void error(PCError error);
}
