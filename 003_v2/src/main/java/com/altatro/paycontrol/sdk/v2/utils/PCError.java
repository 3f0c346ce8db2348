/*
 * Wraps an integer error code and maps it to a Russian user-facing message. The constants are the
 * valid codes, and getMsg uses the code directly as an index into the message array. Any code
 * outside that array, including PC_ERROR_OK, yields an empty message rather than an exception.
 */
package com.altatro.paycontrol.sdk.v2.utils;

public class PCError {
    /**
     * Negative on purpose, so getMsg's range check returns an empty string for the success code.
     */
    public final static int PC_ERROR_OK = -1;
    public final static int PC_ERROR_QR_INCORRECT = 0;
    public final static int PC_ERROR_DB_NOT_INIT = 1;
    public final static int PC_ERROR_KEY_DATE_EXPIRED = 2;
    public final static int PC_ERROR_KEY_NOT_INIT = 3;
    public final static int PC_ERROR_KEY_SECOND_PART_EMPTY = 4;
    public final static int PC_ERROR_KEY_NAME_EMPTY = 5;
    public final static int PC_ERROR_KEY_PASS_EMPTY = 6;
    public final static int PC_ERROR_KEY_PASS_INCORRECT = 7;
    public final static int PC_ERROR_KEY_SAVING_UNSUCCESS = 8;
    public final static int PC_ERROR_SOME_ERROR = 9;
    public final static int PC_ERROR_KEY_NAME_EXIST = 10;
    public final static int PC_ERROR_KEY_PASS_LENGTH = 11;
    public final static int PC_ERROR_KEYS_COUNT = 12;
    public final static int PC_ERROR_KEY_NOT_FOUND = 13;
    public final static int PC_ERROR_XML_NOT_PARSE = 14;
    public final static int PC_ERROR_KEY_SECOND_PART_INCORRECT = 15;
    public final static int PC_ERROR_KEY_ENTIRE_NOT_VALID = 16;
    public final static int PC_ERROR_QR_SCAN_CANCEL = 17;
    public final static int PC_ERROR_QR_SCAN_OTHER_REQUESTCODE = 18;
    public final static int PC_ERROR_KEY_IS_NOT_FULL = 19;

    /**
     * Position i holds the text for the constant whose value is i, so entries 0 to 19 match the
     * twenty codes. Adding or reordering a code means changing this array in step.
     */
    private String[] errors = new String[] {
            "Считанный QR код не может быть обработан",
            "База данных не инициализирована. Необходимо выполнить метод payControl.init()",
            "Срок действия ключевой информации истек. Ее использование невозможно",
            "Ключевая информация не инициализирована. Необходимо выполнить метод payControl.createKeyStructure()",
            "Вторая часть ключа пустая",
            "Название ключа пустое",
            "Пароль пустой",
            "Введенный пароль неверный",
            "К сожалению, ключевая информация не сохранилась, попробуйте еще раз",
            "Произошла неизвестная ошибка",
            "Такое имя ключа уже существует",
            "Минимальная длина пароля - 4 символа",
            "Максимальное количество ключей - 64",
            "Ключ не найден",
            "XML не может быть прочитан",
            "Часть ключевой информации неверна. Внимательно проверьте введенные данные, количество символов должно быть 40!",
            "Ключевая информация неверная",
            "QR-сканер был закрыт",
            "RequestCode не соответствует сканеру",
            "Необходимо объединение со второй частью ключа"};

    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Bounds-checks before indexing: for example, code 7 returns the eighth entry, while -1 or 20
     * return an empty string.
     */
    public String getMsg() {
        if ((type >= 0) && (type < errors.length))
            return errors[type];
        else
            return "";
    }

    /**
     * No range check is done here; an unknown code is stored as is and only getMsg handles it.
     */
    public PCError(int aType) {
        setType(aType);
    }
}
