/*
 * Keeps the SDK's PCKey records as one JSON array string in a private SharedPreferences file,
 * along with a first-launch flag, a fingerprint scheme version and a random fingerprint suffix.
 * Every read parses the whole array. Every change (insert, update, remove) loads the full list
 * decrypted, edits it in memory and rewrites the whole array through saveKeys, which may also
 * raise the fingerprint version. The constructor creates the random suffix if it is absent and
 * runs CryptoStoreUtils.checkInvalidKey once per install. migrateFromSQLiteToSharedPreferences
 * copies records from KeysDBHelper into this list and then clears the database.
 */
package com.altatro.paycontrol.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

class DataProvider {

    private final static String TAG = DataProvider.class.getSimpleName();

    /**
     * One preference file holds the key list, both flags and the fingerprint random;
     * getSharedPreferences, getEditor and printSharedPrefs all open it by this name.
     */
    private final static String PREF_NAME = "com.altatro.paycontrol.sdk";
    /**
     * The value is a JSON array built from each key's getJson output, and it is replaced as a
     * whole on every save.
     */
    private final static String PREF_KEYS_LIST = "PayControlKeysList";
    private final static String PREF_FIRST_LAUNCH = "PayControlFirstLaunch";

    /**
     * getFingerprintVersion returns 1 when no version was ever stored, so only an explicit write
     * moves a store to this value.
     */
    protected final static int CURRENT_FINGERPRINT_VERSION = 2;
    private final static String PREF_FINGERPRINT_RANDOM = "fingerprint_random";
    private final static String PREF_FINGERPRINT_VERSION = "fingerprint_version";

    /**
     * Serves both as the parse pattern and, through its length of 10, as the cut-off for the input
     * in convertDate(String).
     */
    private final static String DEFAULT_DATE = "yyyy-MM-dd";
    private final static String SEPARATOR = ".";

    protected static final String KEYS_TABLE_NAME = "keys";
    protected static final String KEY_ID = "_id";
    protected static final String KEY_NAME = "key_name";
    protected static final String USER_ID = "user_id";
    protected static final String KEY_VALUE = "key_value";
    protected static final String KEY_TYPE_SYSTEM = "key_type_system";
    protected static final String KEY_ID_SYSTEM = "key_id_system";
    protected static final String KEY_FINGERPRINT = "key_fingerprint";
    protected static final String KEY_FINGERPRINT_SET = "key_fingerprint_set";
    protected static final String KEY_DEVICETOKEN = "key_devicetoken";
    protected static final String KEY_URL_ONLINE = "key_url_online";
    protected static final String KEY_URL_IS = "key_url_is";
    protected static final String DATE = "date";
    protected static final String ENCRYPTING_ALGORITHM = "encrypting_algorithm";
    protected static final String PUBLIC_KEY = "public_key";
    protected static final String PRIVATE_KEY = "private_key";

    /**
     * The default of true makes the very first construction see a first launch before the flag has
     * ever been written.
     */
    protected boolean isFirstLaunch() {
        return getSharedPreferences().getBoolean(PREF_FIRST_LAUNCH, true);
    }

    protected void setFirstLaunch(boolean isFirstLaunch) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(PREF_FIRST_LAUNCH, isFirstLaunch);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // later reads in this process already see the new value.
        editor.apply();
    }

    protected int getFingerprintVersion() {
        SharedPreferences preferences = getSharedPreferences();
        return preferences.getInt(PREF_FINGERPRINT_VERSION, 1);
    }

    protected void setFingerprintVersion(int version) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(PREF_FINGERPRINT_VERSION, version);
        editor.apply();
    }

    protected String deviceFingerprintRandom() {
        // With version 2 and a stored random "abc" this returns "/abc". With any other version it
        // returns "", leaving the suffix off.
        return getFingerprintVersion() == CURRENT_FINGERPRINT_VERSION ? "/" + getFingerprintRandom() : "";
    }

    protected String getFingerprintRandom() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        return sharedPreferences.getString(PREF_FINGERPRINT_RANDOM, "");
    }

    public void generateFingerprintRandom() {
        // Overwrites any existing random. The constructor calls this only when the stored value is
        // empty.
        String fingerprintRandom = SecureRandomUtils.randomString(32);
        SharedPreferences.Editor editor = getEditor();
        editor.putString(PREF_FINGERPRINT_RANDOM, fingerprintRandom);
        editor.apply();
    }

    /**
     * Must be set before any preference access; every preference helper reads through it.
     */
    private Context context;
    protected KeysDBHelper dbHelper;

    // ==============================================================================================

    protected DataProvider(Context context) {
        this.dbHelper = new KeysDBHelper(context);
        this.context = context;

        // Runs after context is assigned, because getFingerprintRandom reaches the preferences
        // through it.
        if (getFingerprintRandom().isEmpty()) {
            generateFingerprintRandom();
        }

        // The flag is stored as false right after the check, so checkInvalidKey runs only once for
        // each preference file.
        if(isFirstLaunch()) {
            CryptoStoreUtils.checkInvalidKey(context);
            setFirstLaunch(false);
        }
    }

    protected void migrateFromSQLiteToSharedPreferences() {
        LogSystem.i(TAG, "Migration started");

        printSharedPrefs(PREF_NAME);

        boolean successfullyMigrated = false;
        try {
            // Migration runs only when the database has rows. Each row is reloaded decrypted, all
            // rows are saved together, and the database is cleared only after saveKeys returns. If
            // anything throws before that, the database is kept and successfullyMigrated stays
            // false.
            if (dbHelper != null && !dbHelper.isEmpty()) {

                List<PCKey> keyList = new ArrayList<>();

                KeyInfo[] keys = dbHelper.getAllKeysFromDB();
                LogSystem.i(TAG, "Found " + keys.length + " keys in db");

                int count = 0;

                for (KeyInfo info : keys) {
                    PCKey key = dbHelper.getSelectedKeyFromDB(info.getKeyID(), true);
                    keyList.add(key);

                    count++;
                    LogSystem.i(TAG, "key " + count + " places into new list");
                }

                saveKeys(keyList);
                LogSystem.i(TAG, "New KeyList has been saved");

                dbHelper.clear();
                LogSystem.i(TAG, "Old storage has been cleared");

                successfullyMigrated = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The version is forced to 2 only when nothing was migrated and the preference list holds
        // no parseable key, as on a fresh install with an empty database. After a migration, any
        // version change comes from saveKeys alone.
        if (successfullyMigrated || !isEmpty()) {
            LogSystem.i(TAG, "Fingerprinting version has not been switched by migration function");
        } else {
            setFingerprintVersion(CURRENT_FINGERPRINT_VERSION);
            LogSystem.i(TAG, "Fingerprinting version switched to the newest one");
        }
    }

    /**
     * Serializes the given list in order and tracks whether any key has a fingerprint. A stored
     * version of 1 becomes 2 only when no key in the list has one, and an empty list also
     * qualifies. Nothing here ever lowers the version.
     */
    private void saveKeys(List<PCKey> pcKeys) {
        SharedPreferences.Editor editor = getEditor();

        JSONArray array = new JSONArray();

        int version = getFingerprintVersion();
        boolean withFingerPrint = false;
        for (PCKey key : pcKeys) {
            array.put(key.getJson());
            if (key.isWithFingerPrint()) {
                withFingerPrint = true;
            }
        }

        if (version == 1 && !withFingerPrint) {
            setFingerprintVersion(CURRENT_FINGERPRINT_VERSION);
        }

        editor.putString(PREF_KEYS_LIST, array.toString());
        editor.apply();
    }

    /**
     * Returns the largest parsed id plus one. For ids "1", "4" and "2" the result is 5, and an
     * empty list gives 1. If the key holding the maximum is removed, its id is handed out again;
     * after removing 3 from 1, 2, 3 the next id is 3.
     */
    private int getNextID(List<PCKey> pcKeys) {
        int id = 0;
        for (PCKey item : pcKeys) {
            int tempID = Utilities.parseInt(item.getKeyId());
            if (tempID > id) {
                id = tempID;
            }
        }
        return id + 1;
    }

    protected SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Each call starts a fresh editor, so every setter in this class commits its own single
     * change.
     */
    private SharedPreferences.Editor getEditor() {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return settings.edit();
    }

    /**
     * For each named file, logs every preference key with the simple class name of its value, read
     * back through the typed getter with a sentinel default.
     */
    private void printSharedPrefs(String... prefNames) {
        String STRING_ERROR = "error!";
        Integer INT_ERROR = -1;
        Set<String> SET_ERROR = new HashSet<>(1);
        SET_ERROR.add("Set Error!");

        LogSystem.i("Loading Shared Prefs", "-----------------------------------");

        LogSystem.i("------------------", "-------------------------------------");

        for (String prefName : prefNames) {

            SharedPreferences preference = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            Map<String, ?> prefMap = preference.getAll();
            Set<String> keys = prefMap.keySet();

            Object prefValue = null;

            for (String prefKey : keys) {
                Object prefObj = prefMap.get(prefKey);
                if (prefObj instanceof String) {
                    prefValue = preference.getString(prefKey, STRING_ERROR);
                }
                if (prefObj instanceof Integer) {
                    prefValue = preference.getInt(prefKey, INT_ERROR);
                }
                if (prefObj instanceof Set) {
                    prefValue = preference.getStringSet(prefKey, SET_ERROR);
                }

                // Only the value type is logged, stored values may hold key material
                LogSystem.i(String.format("Shared Preference : %s - %s", prefName, prefKey),
                        String.valueOf(prefValue != null ? prefValue.getClass().getSimpleName() : null));
            }

            LogSystem.i("------------------", "-------------------------------------");
        }

        LogSystem.i("Loaded Shared Prefs", "------------------------------------");
    }

    protected void close() {
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    /**
     * Counts only entries that KeyInfo.parse accepts, so a list whose entries all fail to parse
     * reads as empty.
     */
    protected boolean isEmpty() {
        return this.getAllKeys().length == 0;
    }

    /**
     * Pads to two digits: 7 gives "07" and 12 gives "12".
     */
    protected static String convertDate(int n) {
        return (n < 10) ? "0" + n : "" + n;
    }

    /**
     * Keeps only the first ten characters, so "yyyy-MM-ddTHH:mm" input becomes "dd.MM.yyyy". A
     * shorter or unparseable string comes back cut but otherwise unchanged. A null argument throws
     * at substring.
     */
    protected static String convertDate(String stringTime) {
        stringTime = stringTime.substring(0, Math.min(stringTime.length(), DEFAULT_DATE.length()));
        String result = stringTime;
        try {
            SimpleDateFormat inputDateFormat = new SimpleDateFormat(DEFAULT_DATE);
            Date date = inputDateFormat.parse(stringTime);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(date.getTime());

            result = convertDate(calendar.get(Calendar.DATE))
                    + SEPARATOR
                    + convertDate(calendar.get(Calendar.MONTH) + 1)
                    + SEPARATOR
                    + calendar.get(Calendar.YEAR);
        } catch (ParseException e) {
        }
        return result;
    }

    // ==============================================================================================

    protected PCKey getSelectPCKey(String keyID, boolean isDecrypt) {
        // Parses the whole stored list on each call and returns the first key whose id matches
        // ignoring case, or null.
        List<PCKey> pcKeys = getPCKeys(isDecrypt);
        return findSelectKey(pcKeys, keyID);
    }

    /**
     * Returns the position of the first id that matches ignoring case, or -1. A null keyID never
     * matches, because equalsIgnoreCase(null) is false.
     */
    private int findSelectKeyIndex(List<PCKey> pcKeys, String keyID) {
        int index = -1;
        int iteration = 0;
        for (PCKey temp : pcKeys) {
            if (temp.getKeyId().equalsIgnoreCase(keyID)) {
                index = iteration;
                break;
            }
            iteration++;
        }
        return index;
    }

    private PCKey findSelectKey(List<PCKey> pcKeys, String keyID) {
        PCKey selectKey = null;
        for (PCKey temp : pcKeys) {
            if (temp.getKeyId().equalsIgnoreCase(keyID)) {
                selectKey = temp;
                break;
            }
        }
        return selectKey;
    }

    /**
     * A missing list reads as "[]". An entry that fails to parse is skipped; the keys after it are
     * still returned.
     */
    private List<PCKey> getPCKeys(boolean isDecrypt) {
        // isDecrypt is passed straight to PCKey.parse. A null result is left out, and a stored
        // string that is not a JSON array yields an empty list.
        List<PCKey> result = new ArrayList<>();

        SharedPreferences sharedPreferences = getSharedPreferences();
        String json = sharedPreferences.getString(PREF_KEYS_LIST, "[]");

        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                try {
                    PCKey key = PCKey.parse(array.getJSONObject(i), isDecrypt);
                    if (key != null)
                        result.add(key);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * An entry that fails to parse is skipped, so the array holds only the parsed keys and no null
     * slots.
     */
    protected KeyInfo[] getAllKeys() {
        // If the stored string is not a JSON array, the empty starting array is returned.
        KeyInfo[] result = new KeyInfo[]{};

        SharedPreferences sharedPreferences = getSharedPreferences();
        String json = sharedPreferences.getString(PREF_KEYS_LIST, "[]");

        try {
            JSONArray array = new JSONArray(json);
            List<KeyInfo> keys = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                try {
                    keys.add(KeyInfo.parse(array.getJSONObject(i)));
                } catch (Exception e) {
                }
            }
            // Passing a zero-length array makes toArray allocate a new array of exactly
            // keys.size().
            result = keys.toArray(result);
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Removes only the first match and writes only when one was found. Entries that getPCKeys
     * skipped are not in the rewritten array.
     */
    protected boolean removeKeyById(String keyID) {
        List<PCKey> pcKeys = getPCKeys(true);

        int index = findSelectKeyIndex(pcKeys, keyID);
        if (index != -1) {
            pcKeys.remove(index);
            saveKeys(pcKeys);
        }

        return index != -1;
    }

    /**
     * Compares names ignoring case across every entry that parses.
     */
    protected boolean isKeyNameExist(String name) {
        KeyInfo[] infos = getAllKeys();

        boolean result = false;
        for (KeyInfo info : infos) {
            if (info.getKeyName().equalsIgnoreCase(name)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Refuses a key with no encrypted value and returns -1. Otherwise it sets the next id on the
     * passed object, appends it and saves. The 0 returned carries no id, so callers read it back
     * from pcKey.getKeyId().
     */
    protected long insertKey(PCKey pcKey) {

        if (null == pcKey.getEncryptedKeyValue()) {
            return -1L;
        }

        List<PCKey> items = getPCKeys(true);
        pcKey.setKeyId("" + getNextID(items));
        items.add(pcKey);
        saveKeys(items);

        return 0L;
    }

    /**
     * Only a full update requires an encrypted value. PCKey.update on the stored copy decides
     * which fields change. The result is the 0-based position or -1, so 0 means the first key was
     * updated.
     */
    private long updateKey(PCKey pcKey, boolean fullUpdate) {
        if (fullUpdate && null == pcKey.getEncryptedKeyValue()) {
            return -1L;
        }

        List<PCKey> items = getPCKeys(true);
        int index = findSelectKeyIndex(items, pcKey.getKeyId());
        if (index != -1) {
            PCKey temp = items.get(index);
            temp.update(pcKey, fullUpdate);
            saveKeys(items);
        }

        return index;
    }

    /**
     * This and the next three wrappers all run the same partial update; they differ only in name.
     */
    protected long updateFingerPrintForKey(PCKey pcKey) {
        return updateKey(pcKey, false);
    }

    protected long updateKeyNameForKey(PCKey pcKey) {
        return updateKey(pcKey, false);
    }

    protected long updateFingerPrintSetForKey(PCKey pcKey) {
        return updateKey(pcKey, false);
    }

    protected long updateDeviceTokenForKey(PCKey pcKey) {
        return updateKey(pcKey, false);
    }

    /**
     * The full update, rejected with -1 when the key has no encrypted value.
     */
    protected long updateKey(PCKey pcKey) {
        return updateKey(pcKey, true);
    }
}
