package com.altatro.paycontrol.sdk.utils;

/**
 * Callback для передачи результата операции без данных
 */
public interface PCSimpleCallback {
	/**
	 * Успешное окончание выполнения операции
	 */
	void success();
	/**
	 * Окончание выполнения операции с ошибкой
	 * @param error описание ошибки
	 */
	void error(PCError error);
}
