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
import org.json.JSONObject;

/**
 * This class provides easy access to a list of {@link PCKey keys} stored in SharedPreferences.
 * Keys from the old {@link KeyDatabase} storage are moved there by {@link #migrateKeys()}.
 */
class KeyRepository
{
    /**
     * Helper constant that contains name of this class to use in logs
     */
    private static final String tag = KeyRepository.class.getSimpleName();

    protected KeyDatabase keyDatabase;


    protected boolean getFirstLaunch()
    {
        // The default is true, so preferences that never stored the flag count as a first launch.
        return getPreferences().getBoolean("PayControlFirstLaunch", true);
    }

    protected void setFirstLaunch(boolean firstLaunch)
    {
        SharedPreferences.Editor editor = editPreferences();
        editor.putBoolean("PayControlFirstLaunch", firstLaunch);
        editor.apply();
    }


    /**
     * Get fingerprint version used in application
     * @return integer value of version
     */
    protected int getFingerprintVersion()
    {
        // Version 1 is the default when nothing is stored.
        return getPreferences().getInt("fingerprint_version", 1);
    }

    /**
     * Set fingerprint version to new one
     */
    protected void setFingerprintVersion(int version)
    {
        SharedPreferences.Editor editor = editPreferences();
        editor.putInt("fingerprint_version", version);
        editor.apply();
    }


    /**
     * Context of current application
     */
    private Context context;

    /**
     * Initializing object
     * @param context that calls this activity - to get and parse data from SharedPreferences
     */
    protected KeyRepository(Context context)
    {
        keyDatabase = new KeyDatabase(context);
        this.context = context;

        // The random string is generated once and then kept, because changing it would change
        // getFingerprintPath under version 2.
        if (getFingerprintRandom().isEmpty())
        {
            generateFingerprintRandom();
        }

        // On first launch the keystore key is deleted before the flag is cleared, and it is
        // recreated on next use. apply() writes asynchronously, so if the process dies first, the
        // deletion runs again next launch.
        if (getFirstLaunch())
        {
            CipherProvider.deleteKey(context);
            setFirstLaunch(false);
        }
    }

    protected String getFingerprintPath()
    {
        // Version 2 gives "/" followed by the 32-character random string; any other version gives
        // an empty string.
        return getFingerprintVersion() == 2 ? "/" + getFingerprintRandom() : "";
    }

    /**
     * Get the stored random string used in the fingerprint path
     * @return String that should be used in Fingerprint path, or empty string if none is stored
     */
    protected String getFingerprintRandom()
    {
        return getPreferences().getString("fingerprint_random", "");
    }

    /**
     * Generate a random string of 32 symbols for the fingerprint path and store it.
     */
    public void generateFingerprintRandom()
    {
        String pathTag = RandomUtils.randomString(32);
        SharedPreferences.Editor editor = editPreferences();
        editor.putString("fingerprint_random", pathTag);
        editor.apply();
    }


    /**
     * Migration of keys from {@link KeyDatabase} to SharedPreferences
     */
    protected void migrateKeys()
    {
        DebugLog.infoLog(tag, "Migration started");
        logPreferences("com.altatro.paycontrol.sdk");
        // The keys are written to preferences before the database is emptied, so a failure while
        // saving leaves the old storage intact. saveKeys replaces the whole stored list, so keys
        // already in preferences are overwritten by the database's.
        boolean migrationChanged = false;

        try
        {
            if ( keyDatabase != null
                    && !keyDatabase.isEmpty())
            {
                List<PCKey> keys = new ArrayList<>();
                KeyInfo[] infos = keyDatabase.getAllKeys();
                DebugLog.infoLog(tag, "Found " + infos.length + " keys in db");

                int num = 0;
                for (KeyInfo info : infos)
                {
                    // Full data is read so that key values carry over, not just metadata.
                    PCKey key = keyDatabase.getKey(info.getKeyID(), true);
                    keys.add(key);
                    DebugLog.infoLog(tag, "key " + ++num + " places into new list");
                }

                saveKeys(keys);
                DebugLog.infoLog(tag, "New KeyList has been saved");

                keyDatabase.deleteAll();
                DebugLog.infoLog(tag, "Old storage has been cleared");

                migrationChanged = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


        // Version 2 is set here only when nothing was migrated and preferences hold no keys. A
        // migration switches the version inside saveKeys instead.
        if(!migrationChanged && hasNoKeys())
        {
            setFingerprintVersion(2);
            DebugLog.infoLog(tag, "Fingerprinting version switched to the newest one");
        }
        else
        {
            DebugLog.infoLog(tag, "Fingerprinting version has not been switched by migration function");
        }
    }

    /**
     * Save list of {@link PCKey} into SharedPreferences
     * @param keys list of {@link PCKey} to be saved
     */
    private void saveKeys(List<PCKey> keys)
    {
        // This replaces the whole stored list, so callers must pass every key to keep; an empty
        // list is stored as "[]".
        SharedPreferences.Editor editor = editPreferences();


        JSONArray allKeysJson = new JSONArray();
        boolean fingerprintIsPresent = false;
        // The version is only ever raised from 1 to 2 here, never lowered, even if fingerprint
        // keys are added later.
        int latestFingerVersion = getFingerprintVersion();

        for (PCKey key : keys)
        {
            JSONObject keyJson = key.getJson();
            allKeysJson.put(keyJson);

            if (key.isWithFingerPrint())
            {
                fingerprintIsPresent = true;
            }
        }

        //if still on version 1 and no key uses fingerprint, switch to version 2
        if (latestFingerVersion == 1 && !fingerprintIsPresent)
        {
            setFingerprintVersion(2);
        }

        editor.putString("PayControlKeysList", allKeysJson.toString());
        editor.apply();
    }


    /**
     * Compute next id for saving PCKey
     * @return Next number of available id
     * @param keys list where id have to be calculated
     */
    private int computeNextKeyId(List<PCKey> keys)
    {
        // The next id is one above the largest numeric id. For example, ids 1, 2, 5 give 6, and an
        // empty list gives 1. After removing key 5, the next id is 3.
        int max = 0;

        for (PCKey key : keys)
        {
            int id = CommonUtils.parseIntSafe(key.getKeyId());
            max = id > max ? id : max;
        }

        return max + 1;
    }

    /**
     * Util method to get SharedPreferences to read it in any other methods
     * @return the SDK's SharedPreferences
     */
    protected SharedPreferences getPreferences()
    {
        return context.getSharedPreferences("com.altatro.paycontrol.sdk", Context.MODE_PRIVATE);
    }

    /**
     * Util method to get SharedPreference Editor to save data there
     * @return Editor of the SDK's SharedPreferences
     */
    private SharedPreferences.Editor editPreferences()
    {
        return context.getSharedPreferences("com.altatro.paycontrol.sdk", Context.MODE_PRIVATE).edit();
    }


    /**
     * Prints all shared preference for a package. Useful for debugging/interrogating Android app preferences
     * @param preferences The package name to interrogate
     */
    private void logPreferences(String... preferences)
    {
        SharedPreferences pref;
        Map<String, Object> map;
        String err = "error!";

        Set<String> dumm = new HashSet(1);
        dumm.add("Set Error!");

        DebugLog.infoLog("Loading Shared Prefs", "-----------------------------------");
        DebugLog.infoLog("------------------",   "-------------------------------------");

        for(String pref_name : preferences)
        {
            pref = context.getSharedPreferences(pref_name, Context.MODE_PRIVATE);
            map = (Map<String, Object>) pref.getAll();

            Object val = null;

            for (String key: map.keySet())
            {
                Object o = map.get(key);

                if(o instanceof String) {
                    val = pref.getString(key, err);
                }

                if(o instanceof Integer){
                    val = pref.getInt(key, -1);
                }

                if(o instanceof Set<?>){
                    val = pref.getStringSet(key, dumm);
                }

                if(o instanceof Boolean){
                    val = pref.getBoolean(key, false);
                }

                DebugLog.infoLog(String.format("Shared Preference : %s - %s", pref_name, key), String.valueOf(val));
            }
            DebugLog.infoLog("------------------",   "-------------------------------------");
        }
        DebugLog.infoLog("Loaded Shared Prefs"  , "------------------------------------");
    }


    /**
     * Close connections to release resources. NEVER FORGET to call this method when your operations with {@link KeyRepository} are finished.
     */
    protected void close()
    {
        if (keyDatabase != null)
        {
            keyDatabase.close();
        }
    }

    /**
     * Check if local storage does not have any keys stored
     * @return true no keys were found, or false otherwise
     */
    protected boolean hasNoKeys()
    {
        // Stored text that is not a JSON array counts as no keys.
        return loadKeyInfos().length == 0;
    }




    protected static String padTwoDigits(int n)
    {
        // Single digits get a leading zero, so 7 becomes "07" and 12 stays "12".
        return n < 10 ? ("0" + n) : ("" + n);
    }


    protected static String formatDate(String sd)
    {
        // Null gives an empty string.
        if (sd == null) return "";
        // Only the leading "yyyy-MM-dd" part is parsed; a longer value in that format comes back
        // as dd.MM.yyyy. If parsing fails, the truncated string is returned, not the original.
        sd = sd.substring(0, Math.min(sd.length(), "yyyy-MM-dd".length()));
        try
        {
            Date d = new SimpleDateFormat("yyyy-MM-dd").parse(sd);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(d.getTime());
            sd = padTwoDigits(calendar.get(Calendar.DAY_OF_MONTH)) + "." + padTwoDigits(calendar.get(Calendar.MONTH) + 1) + "." + calendar.get(Calendar.YEAR);
        }
        catch (ParseException e)
        {
            return sd;
        }
        return sd;
    }


    /**
     * Provide access to {@link PCKey} by
     * simple information retrieval (for short info) - without value,
     * or getting all values from storage to return
     *
     * @param keyID id of {@link PCKey}
     * @param fullData true if storage have to get the value of data, or false if only needed metadata of data
     * @return {@link PCKey} if value with such ID exists in the storage, or null otherwise
     */
    protected PCKey getKey(String keyID, boolean fullData)
    {
        // The whole stored list is loaded and parsed on every lookup.
        List<PCKey> keys = loadKeys(fullData);

        return findKey(keys, keyID);
    }

    /**
     * Search for data by passed keyID in defined key list
     * @param keys where data should be found
     * @param keyId this key should be found
     * @return index of the key in the list, or -1 if not found
     */
    private int indexOfKey(List<PCKey> keys, String keyId)
    {
        int result = -1;
        int index = 0;
        for(PCKey key : keys) {
            // Ids match ignoring case, and the first match wins.
            if(key.getKeyId().equalsIgnoreCase(keyId)){
                result = index;
                break;
            }
            index++;
        }
        return result;
    }

    private PCKey findKey(List<PCKey> keys, String keyId)
    {
        PCKey result = null;
        for(PCKey key : keys) {
            if(key.getKeyId().equalsIgnoreCase(keyId)){
                result = key;
                break;
            }
        }
        return result;
    }

    /**
     * Load whole list of keys from SharedPreferences
     * @param fullData passed to {@link PCKey#parse} for each key
     * @return list of {@link PCKey} keys
     */
    private List<PCKey> loadKeys(boolean fullData)
    {
        List<PCKey> keys = new ArrayList<>();
        // A missing list reads as "[]" and gives an empty list. If an entry fails to parse, the
        // keys parsed before it are returned.
        String keysJsonRaw = getPreferences().getString("PayControlKeysList", "[]");
        try
        {
            JSONArray keysJson = new JSONArray(keysJsonRaw);
            for( int i = 0; i < keysJson.length(); i++)
            {
                JSONObject keyJson = keysJson.getJSONObject(i);
                keys.add(PCKey.parse(keyJson, fullData));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return keys;
    }

    /**
     * Load meta info about keys found in SharedPreferences
     * @return array of {@link KeyInfo} keys
     */
    protected KeyInfo[] loadKeyInfos()
    {
        KeyInfo[] keys = new KeyInfo[0];
        String keysJsonRaw = getPreferences().getString("PayControlKeysList", "[]");
        try
        {
            JSONArray keysJson = new JSONArray(keysJsonRaw);
            // The array is sized before parsing, so if an entry fails, its slot and all later
            // slots stay null.
            keys = new KeyInfo[keysJson.length()];
            for( int i = 0; i < keysJson.length(); i++)
            {
                JSONObject keyJson = keysJson.getJSONObject(i);
                keys[i] = KeyInfo.parse(keyJson);
            }
        }
        catch (Exception e)
        {
        }
        return keys;
    }



    /**
     * Util method to remove key from SharedPreferences
     * @param keyID of stored key
     * @return true if the key was found and removed, or false otherwise
     */
    protected boolean removeKey(String keyID)
    {
        List<PCKey> keys = loadKeys(true);
        int index = indexOfKey(keys, keyID);
        if (index != -1)
        {
            keys.remove(index);
            saveKeys(keys);
        }
        return index != -1;
    }

    /**
     * Check whether a stored key already has the given name
     * @param keyName name to look for, ignoring case
     * @return true if a key with this name exists, or false otherwise
     */
    protected boolean hasKeyName(String keyName)
    {
        boolean result = false;
        KeyInfo[] keyInfos = loadKeyInfos();
        for(KeyInfo keyInfo : keyInfos) {
            if(keyInfo.getKeyName().equalsIgnoreCase(keyName))
            {
                result = true;
                break;
            }

        }
        return result;
    }



    /**
     * Add new key to storage
     * @param key to be set up
     * @return the ID of initialized value, or -1 if did not succeed
     */
    protected long addKey(PCKey key)
    {
        // A key without an encrypted value is rejected before any id is assigned.
        if (null == key.getEncryptedKeyValue())
        {
            return -1;
        }

        List<PCKey> keys = loadKeys(true);
        int id = computeNextKeyId(keys);

        // The id is set on the passed object, so the caller's key carries the new id.
        key.setKeyId(id + "");
        keys.add(key);
        saveKeys(keys);

        return id;
    }

    /**
     * Update the stored key having the same id as the given one
     * @param key carrying the new data
     * @param fullData passed to {@link PCKey#update}; if true, the key must have an encrypted value
     * @return index of the updated key, or -1 if not updated
     */
    private long updateKey(PCKey key, boolean fullData)
    {
        if (fullData && null == key.getEncryptedKeyValue())
        {
            return -1;
        }

        List<PCKey> keys = loadKeys(true);
        int index = indexOfKey(keys, key.getKeyId());

        if (index != -1)
        {
            // The stored key is merged with the given one rather than replaced. The returned value
            // is the list position, not the key id.
            keys.get(index).update(key, fullData);
            saveKeys(keys);
        }

        return index;
    }

    /**
     * Meta, info, state and flag updates all take the same path with fullData false; only
     * updateKeyValue requires an encrypted value.
     */
    protected long updateKeyMeta(PCKey key)
    {
        return updateKey(key, false);
    }

    protected long updateKeyInfo(PCKey key)
    {
        return updateKey(key, false);
    }

    protected long updateKeyState(PCKey key)
    {
        return updateKey(key, false);
    }

    protected long updateKeyFlags(PCKey key)
    {
        return updateKey(key, false);
    }

    protected long updateKeyValue(PCKey key)
    {
        return updateKey(key, true);
    }
}
