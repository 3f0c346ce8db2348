package com.altatro.paycontrol.sdk.utils;

/**
 * Callback для передачи результата listTransactions
 */
public interface PCISListTransactionsCallback {
	/**
	 * Успешное окончание выполнения listTransactions
	 * @param transactions массив описаний транзакций
	 */
	void success(String[] transactions);
	/**
	 * Окончание выполнения listTransactions с ошибкой
	 * @param error описание ошибки
	 */
	void error(PCISError error);
}
