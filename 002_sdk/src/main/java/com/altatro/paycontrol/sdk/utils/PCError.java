package com.altatro.paycontrol.sdk.utils;

import java.io.Serializable;
import java.util.Locale;

/**
 * Данный класс предназначен для описания ошибок, вернувшихся в систему
 */
public class PCError implements Serializable{

	/**
	 * Keep this value unchanged so earlier serialized PCError objects still deserialize.
	 */
	private static final long serialVersionUID = 7856498344979011L;

	//Все ошибки PayControl
	public static final int PC_ERROR_OK 						= 0; //Ошибок нет
	/**
	 * The numeric values index the message arrays in getErrors, so they must stay consecutive from
	 * 0.
	 */
	public static final int PC_ERROR_QR_INCORRECT 				= 1; //Считанный QR-код не может быть обработан
	public static final int PC_ERROR_DB_NOT_INITIALIZED 		= 2; //Необходимо выполнить первичную инициализацию базы данных
	public static final int PC_ERROR_KEY_DATE_EXPIRED 			= 3; //Срок действия ключа истек. Операция невозможна
	public static final int PC_ERROR_KEY_NOT_INITIALIZED 		= 4; //Необходимо выполнить инициализацию ключа
	public static final int PC_ERROR_KEY_SECOND_PART_EMPTY 	= 5; //Вторая часть ключа отсутствует
	public static final int PC_ERROR_KEY_NAME_EMPTY 			= 6; //Имя ключа отсутствует
	public static final int PC_ERROR_KEY_PASS_EMPTY 			= 7; //Пароль отсутствует
	public static final int PC_ERROR_KEY_PASS_INCORRECT 		= 8; //Введен неверный пароль
	public static final int PC_ERROR_KEY_SAVE_FAILED 			= 9; //Не удалось сохранить ключ
	public static final int PC_ERROR_GENERAL 					= 10; //Общая ошибка
	public static final int PC_ERROR_KEY_NAME_EXISTS 			= 11; //Ключ с таким именем уже существует
	public static final int PC_ERROR_KEY_PASS_LENGTH_INVALID	= 12; //Пароль должен содержать больше символов
	public static final int PC_ERROR_MAX_KEYS_COUNT_EXCEEDED	= 13; //Превышено количество ключей
	public static final int PC_ERROR_KEY_NOT_FOUND				= 14; //Ключ не найден
	public static final int PC_ERROR_XML_PARSE_FAILED			= 15; //Не удалось прочесть или разобрать xml
	public static final int PC_ERROR_KEY_SECOND_PART_INCORRECT	= 16; //Неверный формат второй части ключа
	public static final int PC_ERROR_KEY_ENTIRE_NOT_VALID		= 17; //Ключевая информация неверна
	public static final int PC_ERROR_QR_SCAN_CANCELED			= 18; //QR-сканер был закрыт
	public static final int PC_ERROR_OTHER_REQUESTCODE			= 19; //RequestCode не соответствует
	public static final int PC_ERROR_KEY_NOT_COMPLETED			= 20; //Необходимо объединение со второй частью ключа
	public static final int PC_ERROR_PDF_VIEW					= 21; //Ошибка при чтении PDF
	public static final int PC_ERROR_KEY_HANDLE_INVALID 		= 22; //Требуется ввод пароля
	public static final int PC_ERROR_KEY_HANDLE_VALID 			= 23; //Ключ имеет валидный handle и не может быть сохранен таким образом
	public static final int PC_ERROR_KEYPAIR_EXISTS			= 24; //Ключевая пара уже существует
	public static final int PC_ERROR_OPERATION_NOT_SUPPORTED	= 25; //Операция не поддерживается
	/**
	 * This is the highest code, and both message arrays hold 27 entries to cover codes 0..26.
	 */
	public static final int PC_ERROR_HARDWARE_DECRYPTION   	= 26; //Ошибка при извлечении ключа из аппаратного хранилища, ключ больше недоступен. Необходимо удалить ключ и внести его заново. Если ошибка будет повторяться, свяжитесь с поставщиком приложения
	
	private int type;
	private String message;
	
	/**
	 * The position of each string is its error code, so both arrays must list texts in the order
	 * of the PC_ERROR_ constants, from 0 to 26. A new code needs a string at the same index in
	 * both arrays, or getMessage returns an empty string for it.
	 */
	protected String[] getErrors() {
		// A new array is built on each call, so the texts always reflect the current locale.
		if (isRussia()) {
			return new String[] { "Нет ошибки",
					"Считанный QR код не может быть обработан", //1
					"База данных не инициализирована. Необходимо выполнить метод payControl.init()", //2
					"Срок действия ключевой информации истек. Ее использование невозможно", //3
					"Ключевая информация не инициализирована. Необходимо выполнить метод payControl.createKeyStructure()", //4
					"Вторая часть ключа пустая", //5
					"Название ключа пустое", //6
					"Пароль пустой", //7
					"Введенный пароль неверный", //8
					"К сожалению, ключевая информация не сохранилась, попробуйте еще раз", //9
					"Произошла неизвестная ошибка",//10
					"Такое имя ключа уже существует",//11
					"Минимальная длина пароля - 6 символов",//12
					"Максимальное количество ключей - 64",//13
					"Ключ не найден",//14
					"XML не может быть прочитан",//15
					"Часть ключевой информации неверна",//16
					"Ключевая информация неверная",
					"QR-сканер был закрыт",
					"RequestCode не соответствует",
					"Необходимо объединение со второй частью ключа",
					"Ошибка при чтении PDF",
					"Требуется ввод пароля",
					"Ключ имеет валидный handle и не может быть сохранен таким образом",
					"Ключевая пара уже существует",
					"Операция не поддерживается",
					"Ошибка извлечения ключа из аппаратного хранилища, ключ больше недоступен. Необходимо удалить ключ и внести его заново. Если ошибка будет повторяться, свяжитесь с поставщиком приложения"};
		} else {
			return new String[] { "No error",
					"Scanned QR code cannot be processed", //1
					"Data-base is not initialized. Apply the method of payControl.init()", //2
					"The validity period of key information has expired. It cannot be used any longer", //3
					"Key information is not initialized. Apply the method of payControl.createKeyStructure()", //4
					"The second part of the key is empty", //5
					"The name of the key is empty", //6
					"The password is empty", //7
					"Wrong password", //8
					"The key information was not saved, please try again", //9
					"Unknown error detected", //10
					"Such key name already exists", //11
					"Minimum password length is 6 symbols", //12
					"Maximum number of keys is 64", //13
					"No key found", //14
					"XML cannot be read", //15
					"Part of the key information is wrong", //16
					"Key information is wrong",
					"QR scanner was covered",
					"RequestCode is not appropriate",
					"Merger with the second part of the key is required",
					"Error in reading PDF",
					"Password entering is required",
					"The key has a valid handle and cannot be saved accordingly",
					"The key pair already exists",
					"Transaction is not supported",
					"Error in key extraction from the hardware storage, the key is not available anymore. Remove the key and insert it again. If the error repeats, contact the application provider"};
		}
	}

	/**
	 * Устанавливает тип ошибки {@link #type}
	 * @param type тип ошибки
	 */
	protected void setType(int type) {
		this.type = type;
	}

	/**
	 * Устанавливает текст сообщения ошибки {@link #message}
	 * @param message текст сообщения ошибки
	 */
	protected void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Возвращает текст сообщения ошибки
	 * @return текст, соответствующий типу ошибки, либо пустая строка для неизвестного типа
	 */
	public String getMessage() {
		// The text is chosen by type alone, and the message field is not read here. A code outside
		// 0..26, such as -1 or 27, yields an empty string instead of an exception.
		return (type < 0 || type >= getErrors().length) ? "" : getErrors()[type];
	}
	
	public int getType() {
		return type;
	}

	/**
	 * Any int is accepted without a range check, and message stays null until setMessage is
	 * called.
	 */
	public PCError(int type) {
		setType(type);
	}

	protected static boolean isRussia() {
		String language = Locale.getDefault().getLanguage();
		// The language is read on every call, so a change of default locale affects the next
		// getMessage. Russian text is used for ru, be and uk, and English for every other
		// language.
		return language.equalsIgnoreCase("ru") || language.equalsIgnoreCase("be") || language.equalsIgnoreCase("uk");
	}
}
