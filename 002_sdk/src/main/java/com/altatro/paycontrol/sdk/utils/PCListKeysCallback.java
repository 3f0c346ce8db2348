package com.altatro.paycontrol.sdk.utils;

import com.altatro.paycontrol.sdk.KeyInfo;

/**
 * Callback для передачи данных о найденных ключей
 */
public interface PCListKeysCallback {
	/**
	 * Успешное окончание выполнения listKeys
	 * @param keys массив с информацией о ключах
	 */
	void success(KeyInfo[] keys);
	/**
	 * Окончание выполнения listKeys с ошибкой
	 * @param error описание ошибки
	 */
	void error(PCError error);
}
