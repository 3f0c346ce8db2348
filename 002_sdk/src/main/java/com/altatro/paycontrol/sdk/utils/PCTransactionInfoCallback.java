package com.altatro.paycontrol.sdk.utils;

import com.altatro.paycontrol.sdk.Transaction;

/**
 * Callback для передачи данных транзакции из QR-кода
 */
public interface PCTransactionInfoCallback {
	/**
	 * Успешное окончание выполнения getTransactionInfo
	 * @param transaction данные транзакции
	 */
	void success(Transaction transaction);
	/**
	 * Окончание выполнения getTransactionInfo с ошибкой
	 * @param error описание ошибки
	 */
	void error(PCError error);
}
