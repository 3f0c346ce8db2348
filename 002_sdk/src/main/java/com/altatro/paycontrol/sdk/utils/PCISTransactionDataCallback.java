package com.altatro.paycontrol.sdk.utils;

import com.altatro.paycontrol.sdk.Transaction;

/**
 * Callback для передачи результата getTransactionData
 */
public interface PCISTransactionDataCallback {
	/**
	 * Успешное окончание выполнения getTransactionData
	 * @param transaction данные транзакции
	 */
	void success(Transaction transaction);
	/**
	 * Окончание выполнения getTransactionData с ошибкой
	 * @param error описание ошибки
	 */
	void error(PCISError error);
}
