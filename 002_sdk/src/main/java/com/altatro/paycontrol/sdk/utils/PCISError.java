package com.altatro.paycontrol.sdk.utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PCISError implements Serializable {
	
	/**
	 * Changing this value makes instances serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 987654344979011L;
	
	/**
	 * These values are indices into the arrays from getErrors(), so they must stay contiguous from
	 * 0 in the same order as the strings there. A new type needs a string added at the matching
	 * position in both language arrays.
	 */
	public static final int PCIS_ERROR_OK = 0;
	public static final int PCIS_ERROR_NO_CONNECTION = 1;
	public static final int PCIS_ERROR_SERVER_NOT_AVAILABLE = 2;
	public static final int PCIS_ERROR_GENERAL = 3;
	public static final int PCIS_ERROR_PUSH_TOKEN_ALREADY_REGISTERED = 4;
	public static final int PCIS_ERROR_PUSH_TOKEN_NOT_VALID = 5;
	public static final int PCIS_ERROR_URL_NOT_FOUND = 6;
	public static final int PCIS_ERROR_KEY_HANDLE_INVALID = 7;
	public static final int PCIS_ERROR_FINGERPRINT_ALREADY_SET = 8;
	public static final int PC_ERROR_OPERATION_NOT_SUPPORTED = 9;
	/**
	 * Index into getErrors(); one of the PCIS_ERROR_* constants.
	 */
	private int type;
    /**
     * HTTP status of the response; 0 when the error was built from a type alone.
     */
    private int code;
    /**
     * Either a formatted service message, a generic text for HTML replies, or the raw response
     * body.
     */
    private String HTTPPayload;
    

    /**
     * A new array is built on every call, so callers should not rely on identity or mutate it
     * expecting the change to persist.
     */
    protected String[] getErrors() {
    	// Both arrays must keep the same length and order as the type constants, because
    	// getMessage() indexes them by type.
    	if(PCError.isRussia())
    		return new String[]{
		    	"Нет ошибки",
		    	"Проверьте подключение к сети",
		    	"Сервер временно не доступен",
		    	"Неизвестная ошибка",
		    	"Такой токен уже зарегистрирован",
		    	"Токен не может быть пустым",
		    	"URL не найден",
		    	"Требуется ввод пароля",
		    	"Отпечаток уже установлен",
		    	"Операция не поддерживается"
	    	};
    	
    	return new String[]{
		    	"No error",
		    	"Check network connection",
		    	"Service temporarily unavailable",
		    	"Unknown error",
		    	"This token already registered",
		    	"Token value can not be empty",
		    	"URL not found",
		    	"Password required",
		    	"Device fingerprint already set",
		    	"Function not supported"
    	};
    }


    /**
     * Возвращает код ошибки задается конструктором класса
     * @return  тип ошибки
     */
    public int getType() {
        return type;
    }

    protected void setType(int type) {
        this.type = type;
    }

    /**
     * Возвращает код ошибки полученный в ответе
     *
     * @return код ошибки
     */
    public int getHTTPCode() {
        return code;
    }

    protected void setHTTPCode(int code) {
        this.code = code;
    }

    protected void setHTTPPayload(String payload) {
        this.HTTPPayload = payload;
    }

    public String getMessage() {
        // A type outside 0 to length-1 yields "" rather than an exception. The single-argument
        // constructor accepts any int, so negative or unknown types end up here.
        return this.type >= 0 && this.type < getErrors().length ? this.getErrors()[this.type] : "";
    }

    /**
     * Возвращает тело сообщения в HTTP-ответе
     *
     * @return тело ответа
     */
    public String getHTTPPayload() {
        return HTTPPayload;
    }

    /**
     * Builds an error from a service response. code is the HTTP status, jsonError is the service
     * error value (-1 gives no formatted message), and responseBody is the raw response body.
     */
    public PCISError(int code, int jsonError, String responseBody) {
        // A body containing "<html" is treated as a page rather than a service reply and is
        // replaced by a generic message. The match is case-sensitive, so "<HTML" takes the other
        // branch.
        if (responseBody != null && responseBody.contains("<html")) {
            // Only the fixed text is stored; the page body itself is not kept.
            setHTTPPayload(PCError.isRussia() ? "Неизвестная ошибка" : "Unknown Error");
        } else {
            setHTTPPayload(getMessage(jsonError));
            // getMessage(int) never returns null, so this check cannot throw. When no formatted
            // message was built, the raw body is kept instead, and that body may itself be null.
            if(getHTTPPayload().isEmpty())
                setHTTPPayload(responseBody);
        }

        setHTTPCode(code);
        // Every error built from a response gets the general type, so getMessage() always gives
        // the "Unknown error" text for it. The specific reason is only in the payload and HTTP
        // code.
        setType(PCIS_ERROR_GENERAL);
    }

    /**
     * Builds a local error from a type constant. The HTTP code stays 0 and the payload stays null.
     */
    public PCISError(int type) {
        setType(type);
    }


    /**
     * Maps numeric service error values to the HTTP status that accompanies them. Value 0 pairs
     * with 200, a few authentication errors pair with 401, and everything else defaults to 400.
     */
    public enum ServiceError {
        NORMAL(0, 200),//Success
        JAVA_INTERNAL_ERROR(100),//Internal Error
        SYSTEM_PROPERTY_ERROR(200),//System property error
        SYSTEM_ID_IS_NULL(201),//System ID is null
        SYSTEM_ID_IS_WRONG(202),//System ID is wrong
        SYSTEM_NOT_FOUND(203),//System not found
        SYSTEM_IS_DELETED(204),//System has been deleted
        SYSTEM_NAME_IS_NULL(205),//System name is null
        USER_ID_IS_NULL(206),//User ID is null
        USER_ID_PREF_IS_NULL(207),//User ID prefix is null
        USER_NOT_FOUND(208),//User not found
        USER_IS_DELETED(209),//User has been deleted
        DS_VERIFY_ERROR(210),//Digital signature is not valid
        DS_STRUCT_ERROR(211),//Digital signature is corrupted
        STORE_TYPE_IS_WRONG(212),//Key storage type is unsupported
        KEY_CONTAINER_ALIAS_IS_NULL(213),//Key alias is null
        KEY_CONTAINER_NOT_EXISTS(214),//Key container does not exist
        TRANSACTION_DATA_UID_ERROR(215),//Transaction data is corrupted (User ID does not match)
        TRANSACTION_DATA_ERROR(216),//Transaction data error
        TRANSACTION_DATA_IS_NULL(217),//Transaction data is null
        REPORT_TPL_IS_NULL(218),//Report template is null
        REQUEST_ERROR(219),//Request error
        SYSTEM_ID_NOT_UNIQUE(220),//System ID is not unique
        REQUEST_SIGNATURE_NOT_VALID(221),//Request digital signature invalid
        SYSTEM_NOT_VALID(222),//System is not valid
        TRANSACTION_IS_NULL(231),//Transaction is NULL
        TRANSACTION_CHECKED(232),//Transaction is confirmed
        ERROR_PARSE_REGISTER_SYSTEM_INFO(233),//Request is corrupted
        INCORRECT_USER_TYPE(234),//User type is incorrect
        COLLECTION_IS_EMPTY(235),//Collection is empty
        NO_RESULT(236), //Empty result
        PIN_IS_EMPTY(237),//PIN is empty
        FPRINT_IS_EMPTY(238),//Fingerprint is empty
        OTP_IS_NOT_VALID(239),//OTP is not valid
        VALID_DATE_EXPIRED(240),//Key has expired
        SYSTEM_TYPE_IS_WRONG(241),//System type is not valid
        SPART_LENGTH_IS_WRONG(242),//Second key part length is not valid
        DATA_TYPE_IS_WRONG(243),//Data type is wrong
        INVALID_HMAC(244, 401),//HMAC is not valid
        KEY_INFO_NOT_FOUND(245),//User key info not found
        WRONG_SYSTEM_TYPE(246),//System type is not valid
        FPRINT_IS_NOT_EMPTY(247),//Fingerprint has not been set
        WRONG_AUTH_CODE(248, 401),//Authentication code is invalid
        CONFIRM_TYPE_IS_NULL(249),//Confirm type is null
        STORE_TYPE_IS_NULL(250),//Key store type is null
        DEVICE_TYPE_IS_NULL(251),//Device type is null
        TRANSACTION_DATA_TYPE_IS_NULL(252),//Transaction data type is null
        USER_ID_PREF_TOO_LONG(253),//User ID Prefix is too long
        CONFIRM_CODE_LENGTH_IS_WRONG(254,401),//Confirmation code length is not valid
        CONFIRM_CODE_IS_NULL(255),//Confirmation code is null
        TRANSACTION_ID_IS_NULL(256),//CNF: Transaction id is null
        STATUS_LIST_IS_EMPTY(257),//CNF: Status List is empty
        DEVICE_ID_IS_NULL(258),//DEVICE: Device id is null
        DEVICE_TYPE_IS_INCORRECT(259),//DEVICE: Device type is incorrect
        INVALID_OTP(261),//Unsuccessful OTP verification
        INVALID_KDF(263),//kdfFunc parameter error
        PIN_LENGTH_IS_WRONG(264),//PIN Length is invalid
        PUSH_ID_IS_NULL(265),//DEVICE: Push id is null
        PUSH_NOT_FOUND(266),//PUSH: Device id not found
        TRANSACTION_STATUS_INVALID(267),//Invalid transaction status
        AUTH_CODE_IS_NULL(268),//Authentication code is null
        STATUS_LIST_IS_INCORRECT(269), //Status list is incorrect
        DECLINE_REASON_IS_NULL(270),//Decline reason is null
        TRANSACTION_IS_NOT_UNIQUE(271),//Transaction with the same id exist
        BILL_DATE_CORRUPTED(272),//Billing period complete date is wrong
        USER_BILL_DATE_CORRUPTED(273),//User billing period complete date is wrong
        TRANSACTION_IS_DELETED(274),//Transaction is marked as deleted
        BILL_REQUEST_ALREADY_PROCESSED(275),//Billing for selected date already processed
        PUBKEY_IS_EMPTY(276),//Public key is empty
        PUBKEY_IS_NOT_EMPTY(277),//Public key was already set
        SIGNATURE_IS_INVALID(278),//Signature is invalid
        SIGNATURE_IS_NULL(279),//Signature is null
        SIGNATURE_AND_CONFIRM_CODE_ARE_NULL(280),//Either signature or confirmation code must be specified
        TRANSACTION_EXPIRED(281),//Transaction expired
        JSON_SCHEME_NOT_SUPPORTED(282),//JSON scheme not supported
        JSON_REQUEST_INCORRECT(283),//JSON request is incorrect
        LICENSE_UPDATE_ERROR(284),//License update error
        LICENSE_NOT_FOUND(284),//License not found
        LICENSE_EXPIRED(285),//License expired
        LICENSE_USER_COUNT_EXCEEDED(286),//Licensed users count exceeded
        BILLING_TYPE_CORRUPTED(287);

        private final int value;
        private final int httpCode;
        /**
         * Constants declared with a single argument get HTTP status 400.
         */
        ServiceError(int value) {
            this(value, 400);
        }

        ServiceError(int value, int httpCode) {
            this.value = value;
            this.httpCode = httpCode;
        }

        public int getValue() {
            return value;
        }

        public int getHttpCode() {
            return httpCode;
        }

        /**
         * Returns the first constant in declaration order whose value matches, or null when none
         * does. Several constants share a value, so reordering them changes the result: 265 yields
         * PUSH_ID_IS_NULL and 284 yields LICENSE_UPDATE_ERROR.
         */
        public static ServiceError byValue(int code) {
            for (ServiceError e : ServiceError.values())
                if (e.value == code)
                    return e;
            return null;
        }
    }

    /**
     * Builds a localized "Error: N\ntext" message for a service error value.
     */
    private String getMessage(int errorCode) {
        String errMsg = "";
        // The dictionary is rebuilt on every call, and the language is chosen at call time rather
        // than cached.
        Map<String, String> dic = new HashMap<>();
        String template;
        if (!PCError.isRussia()) {
            // %1$d takes the numeric error value and %2$s the text from the dictionary, separated
            // by a newline.
            template = "Error: %1$d\n%2$s";
            dic.put("NORMAL", "Success");
            dic.put("CONFIRM_CODE_IS_NULL", "Confirmation code is null");
            dic.put("TRANSACTION_ID_IS_NULL", "Transaction ID is null");
            dic.put("USER_ID_IS_NULL", "User ID is null");
            dic.put("STATUS_LIST_IS_EMPTY", "Transaction status list is empty");
            dic.put("SYSTEM_ID_IS_NULL", "System ID is null");
            dic.put("DEVICE_ID_IS_NULL", "Device ID is null");
            dic.put("DEVICE_TYPE_IS_NULL", "Device type is null");
            dic.put("FPRINT_IS_EMPTY", "Fingerprint is empty");
            dic.put("JAVA_INTERNAL_ERROR", "Internal Error");
            dic.put("SYSTEM_PROPERTY_ERROR", "System property error");
            dic.put("SYSTEM_ID_IS_WRONG", "System ID is wrong");
            dic.put("SYSTEM_NOT_FOUND", "System not found");
            dic.put("SYSTEM_IS_DELETED", "System has been deleted");
            dic.put("SYSTEM_NAME_IS_NULL", "System name is null");
            dic.put("USER_ID_PREF_IS_NULL", "User ID prefix is null");
            dic.put("USER_NOT_FOUND", "User not found");
            dic.put("USER_IS_DELETED", "User has been deleted");
            dic.put("DS_VERIFY_ERROR", "Digital signature is not valid");
            dic.put("DS_STRUCT_ERROR", "Digital signature is corrupted");
            dic.put("STORE_TYPE_IS_WRONG", "Key storage type is unsupported");
            dic.put("KEY_CONTAINER_ALIAS_IS_NULL", "Key alias is null");
            dic.put("KEY_CONTAINER_NOT_EXISTS", "Key container does not exist");
            dic.put("TRANSACTION_DATA_UID_ERROR", "Transaction data is corrupted (User ID does not match)");
            dic.put("TRANSACTION_DATA_ERROR", "Transaction data error");
            dic.put("TRANSACTION_DATA_IS_NULL", "Transaction data is null");
            dic.put("REPORT_TPL_IS_NULL", "Report template is null");
            dic.put("REQUEST_ERROR", "Request error");
            dic.put("SYSTEM_ID_NOT_UNIQUE", "System ID is not unique");
            dic.put("REQUEST_SIGNATURE_NOT_VALID", "Requset digital signature invalid");
            dic.put("SYSTEM_NOT_VALID", "System is not valid");
            dic.put("TRANSACTION_IS_NULL", "Transaction is NULL");
            dic.put("TRANSACTION_CHECKED", "Transaction is confirmed");
            dic.put("ERROR_PARSE_REGISTER_SYSTEM_INFO", "Request is corrupted");
            dic.put("INCORRECT_USER_TYPE", "User type is incorrect");
            dic.put("COLLECTION_IS_EMPTY", "Collection is empty");
            dic.put("NO_RESULT", "Empty result");
            dic.put("PIN_IS_EMPTY", "PIN is empty");
            dic.put("OTP_IS_NOT_VALID", "OTP is not valid");
            dic.put("VALID_DATE_EXPIRED", "Key has expired");
            dic.put("SYSTEM_TYPE_IS_WRONG", "System type is not valid");
            dic.put("SPART_LENGTH_IS_WRONG", "Second key part length is not valid");
            dic.put("DATA_TYPE_IS_WRONG", "Data type is wrong");
            dic.put("INVALID_HMAC", "HMAC is not valid");
            dic.put("INVALID_OTP", "OTP is not valid");
            dic.put("KEY_INFO_NOT_FOUND", "User key not found");
            dic.put("WRONG_SYSTEM_TYPE", "System type is not valid");
            dic.put("FPRINT_IS_NOT_EMPTY", "Fingerprint has not been set");
            dic.put("WRONG_AUTH_CODE", "Authentication code is invalid");
            dic.put("CONFIRM_TYPE_IS_NULL", "Confirm type is null");
            dic.put("STORE_TYPE_IS_NULL", "Key store type is null");
            dic.put("TRANSACTION_DATA_TYPE_IS_NULL", "Transaction data type is null");
            dic.put("USER_ID_PREF_TOO_LONG", "User ID Prefix is too long");
            dic.put("CONFIRM_CODE_LENGTH_IS_WRONG", "Confirmation code length is not valid");
            dic.put("DEVICE_TYPE_IS_INCORRECT", "Device type is incorrect");
            dic.put("CALLBACK_URL_IS_NULL", "Callback url is NULL");
            dic.put("INVALID_KDF", "Export param format is not valid");
            dic.put("PIN_LENGTH_IS_WRONG", "PIN length is invalid");
            dic.put("PUSH_ID_IS_NULL", "PUSH ID is null");
            dic.put("PUSH_NOT_FOUND", "Device ID not found");
            dic.put("TRANSACTION_STATUS_INVALID", "Invalid transaction status");
            dic.put("AUTH_CODE_IS_NULL", "Authentication code is null");
            dic.put("STATUS_LIST_IS_INCORRECT", "Status list is incorrect");
            dic.put("DECLINE_REASON_IS_NULL", "Decline reason is null");
            dic.put("TRANSACTION_IS_NOT_UNIQUE", "Transaction is not unique");
            dic.put("BILL_DATE_CORRUPTED", "Billing date is corrupted");
            dic.put("USER_BILL_DATE_CORRUPTED", "User billing date is corrupted");
            dic.put("TRANSACTION_IS_DELETED", "Transaction is marked as deleted");
            dic.put("PUBKEY_IS_EMPTY", "Public key is empty");
            dic.put("PUBKEY_IS_NOT_EMPTY", "Public key was already set");
            dic.put("SIGNATURE_IS_INVALID", "Signature is invalid");
            dic.put("SIGNATURE_IS_NULL", "Signature is null");
            dic.put("SIGNATURE_AND_CONFIRM_CODE_ARE_NULL", "Signature or confirm code must be specified");
            dic.put("TRANSACTION_EXPIRED", "Transaction expired");
            dic.put("JSON_REQUEST_INCORRECT", "JSON request is incorrect");
            dic.put("JSON_SCHEME_NOT_SUPPORTED", "JSON scheme not supported");
            dic.put("LICENSE_UPDATE_ERROR", "License update error");
            dic.put("LICENSE_NOT_FOUND", "License not found");
            dic.put("LICENSE_EXPIRED", "License expired");
            dic.put("LICENSE_USER_COUNT_EXCEEDED", "Licensed users count exceeded");
            dic.put("BILLING_TYPE_CORRUPTED", "Billing type corrupted in database");
            dic.put("ERROR", "Error");
        } else {
            // The Russian template uses the same argument positions as the English one.
            template = "Ошибка: %1$d\n%2$s";
            dic.put("NORMAL","Успешно");
            dic.put("CONFIRM_CODE_IS_NULL","Код подтверждения не задан");
            dic.put("TRANSACTION_ID_IS_NULL","Идентификатор транзакции не задан");
            dic.put("USER_ID_IS_NULL","Идентификатор пользователя не задан");
            dic.put("STATUS_LIST_IS_EMPTY","Статусы транзакции не заданы");
            dic.put("SYSTEM_ID_IS_NULL","Идентификатор системы не задан");
            dic.put("DEVICE_ID_IS_NULL","Идентификатор устройства не задан");
            dic.put("DEVICE_TYPE_IS_NULL","Тип устройства не задан");
            dic.put("FPRINT_IS_EMPTY","Отпечаток устройства не задан");
            dic.put("JAVA_INTERNAL_ERROR","Внутренняя ошибка");
            dic.put("SYSTEM_PROPERTY_ERROR","Ошибка в настройках ИС");
            dic.put("SYSTEM_ID_IS_WRONG","ID системы неверен");
            dic.put("SYSTEM_NOT_FOUND","Система не найдена");
            dic.put("SYSTEM_IS_DELETED","Система удалена");
            dic.put("SYSTEM_NAME_IS_NULL","Имя системы не задано");
            dic.put("USER_ID_PREF_IS_NULL","Префикс ID пользователя не задан");
            dic.put("USER_NOT_FOUND","Пользователь не найден");
            dic.put("USER_IS_DELETED","Пользователь удален");
            dic.put("DS_VERIFY_ERROR","ЭП не верна");
            dic.put("DS_STRUCT_ERROR","Структура ЭП не верна");
            dic.put("STORE_TYPE_IS_WRONG","Тип хранилища неверен");
            dic.put("KEY_CONTAINER_ALIAS_IS_NULL","Alias ключевого контейнера не задан");
            dic.put("KEY_CONTAINER_NOT_EXISTS","Ключевой контейнер не существует");
            dic.put("TRANSACTION_DATA_UID_ERROR","Неверные данные транзакции (User ID не совпадает)");
            dic.put("TRANSACTION_DATA_ERROR","Неверные данные транзакции");
            dic.put("TRANSACTION_DATA_IS_NULL","Данные транзакции не заданы");
            dic.put("REPORT_TPL_IS_NULL","Неверный шаблон отчета");
            dic.put("REQUEST_ERROR","Ошибка в запросе");
            dic.put("SYSTEM_ID_NOT_UNIQUE","ID системы не уникален");
            dic.put("REQUEST_SIGNATURE_NOT_VALID","Подпись запроса невалидна");
            dic.put("SYSTEM_NOT_VALID","Система не является доверенной");
            dic.put("TRANSACTION_IS_NULL","Транзакция не найдена");
            dic.put("TRANSACTION_CHECKED","Данные транзакции уже проверены");
            dic.put("ERROR_PARSE_REGISTER_SYSTEM_INFO","Невозможно распознать запрос на регистрацию системы");
            dic.put("INCORRECT_USER_TYPE","Некорректный тип пользователя");
            dic.put("COLLECTION_IS_EMPTY","Пустая коллекция");
            dic.put("NO_RESULT","Резльтатов нет");
            dic.put("PIN_IS_EMPTY","Pin-код не задан");
            dic.put("OTP_IS_NOT_VALID","Неверный OTP");
            dic.put("VALID_DATE_EXPIRED","Истек срок регистрации");
            dic.put("SYSTEM_TYPE_IS_WRONG","Неверный тип системы");
            dic.put("SPART_LENGTH_IS_WRONG","Неверно задана длина 2-й части ключевой информации");
            dic.put("DATA_TYPE_IS_WRONG","Неверно задан тип данных");
            dic.put("INVALID_HMAC","Код подтвержения неверен");
            dic.put("INVALID_OTP","Код подтвержения неверен");
            dic.put("KEY_INFO_NOT_FOUND","Нет активной ключевой информации");
            dic.put("WRONG_SYSTEM_TYPE","Неверный тип системы");
            dic.put("FPRINT_IS_NOT_EMPTY","Отпечаток уже установлен");
            dic.put("WRONG_AUTH_CODE","Неверный код аутентификации");
            dic.put("CONFIRM_TYPE_IS_NULL","Не задан тип подтверждения");
            dic.put("STORE_TYPE_IS_NULL","Не задан тип хранилища");
            dic.put("TRANSACTION_DATA_TYPE_IS_NULL","Не задан тип данных");
            dic.put("USER_ID_PREF_TOO_LONG","Префикс ID превышает допустимую длину");
            dic.put("CONFIRM_CODE_LENGTH_IS_WRONG","Неверно задана длина кода подтверждения");
            dic.put("DEVICE_TYPE_IS_INCORRECT","Тип устройства неправильный");
            dic.put("CALLBACK_URL_IS_NULL","Не задан callback URL");
            dic.put("INVALID_KDF","Неподдерживаемый формат параметра kdfFunc");
            dic.put("PIN_LENGTH_IS_WRONG","Неверно задана длина пин-кода");
            dic.put("PUSH_ID_IS_NULL","Идентификатор уведомления не задан");
            dic.put("PUSH_NOT_FOUND","Идентификатор уведомления не найден");
            dic.put("TRANSACTION_STATUS_INVALID","Статус транзакции неверный");
            dic.put("AUTH_CODE_IS_NULL","Код аутентификации не задан");
            dic.put("STATUS_LIST_IS_INCORRECT","Ошибка в списке статусов");
            dic.put("DECLINE_REASON_IS_NULL","Причина отмены не передана");
            dic.put("TRANSACTION_IS_NOT_UNIQUE","Транзакция с таким id уже существует");
            dic.put("BILL_DATE_CORRUPTED","Дата закрытия биллингового периода сохранена неверно");
            dic.put("USER_BILL_DATE_CORRUPTED","Дата закрытия биллингового периода пользователя сохранена неверно");
            dic.put("TRANSACTION_IS_DELETED","Транзакция помечена как удаленная");
            dic.put("BILL_REQUEST_ALREADY_PROCESSED","Биллинг на данную дату уже закрыт");
            dic.put("PUBKEY_IS_EMPTY","Открытый ключ не установлен");
            dic.put("PUBKEY_IS_NOT_EMPTY","Открытый ключ уже установлен");
            dic.put("SIGNATURE_IS_INVALID","Подпись данных неверна");
            dic.put("SIGNATURE_IS_NULL","Подпись не задана");
            dic.put("SIGNATURE_AND_CONFIRM_CODE_ARE_NULL","Подпись или код подтверждения должны быть заданы");
            dic.put("TRANSACTION_EXPIRED","Вышло время ожидания подтверждения");
            dic.put("JSON_REQUEST_INCORRECT","JSON-запрос не соответствует схеме");
            dic.put("JSON_SCHEME_NOT_SUPPORTED","Версия JSON-запроса не поддерживается");
            dic.put("LICENSE_UPDATE_ERROR","Ошибка обновления лицензии");
            dic.put("LICENSE_NOT_FOUND","Лицензия не найдена");
            dic.put("LICENSE_EXPIRED","Срок действия лицензии истёк");
            dic.put("LICENSE_USER_COUNT_EXCEEDED","Превышено допустимое в лицензии количество пользователей");
            dic.put("BILLING_TYPE_CORRUPTED","Нарушена целостность базы данных, изменен тип лицензирования");
            dic.put("ERROR","Ошибка");
        }

        // -1 skips the lookup and leaves the result as "".
        if (errorCode != -1) {
            ServiceError err = ServiceError.byValue(errorCode);
            // The dictionary is keyed by enum constant name, so renaming a constant without
            // renaming its key makes the lookup miss and the method return "". A code with no
            // constant also returns "", as does a constant with no entry in the current language.
            if (err != null && dic.containsKey(err.name()))
                errMsg = String.format(template, errorCode, dic.get(err.name()));
        }
        return errMsg;
    }
}
