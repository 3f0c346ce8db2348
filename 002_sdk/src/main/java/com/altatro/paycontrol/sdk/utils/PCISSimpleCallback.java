package com.altatro.paycontrol.sdk.utils;

/**
 * Callback для передачи результата запроса к серверу без данных
 */
public interface PCISSimpleCallback {
	/**
	 * Успешное окончание выполнения запроса
	 */
	void success();
	/**
	 * Окончание выполнения запроса с ошибкой
	 * @param error описание ошибки
	 */
	void error(PCISError error);
}
