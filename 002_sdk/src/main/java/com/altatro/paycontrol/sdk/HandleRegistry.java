/*
 * Keeps a process-wide static map from key handles to KeyHolder entries, each holding either raw
 * key bytes or a Dss library id. The key classes store entries under handles from calculateHandle
 * and read them back by handle. A missing entry reads as null bytes or as id 0, and hasHandle
 * treats both as absent. Entries carry a timestamp: refreshHandles stamps every entry with a given
 * time, and removeExpiredHandles drops entries 15000 ms or more older than the time passed in.
 */
package com.altatro.paycontrol.sdk;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

class HandleRegistry {

    private static HashMap<Long, KeyHolder> cache = new HashMap<Long, KeyHolder>();

    /**
     * Recreates the map if the field is null, which is why every accessor goes through this method
     * rather than reading the field.
     */
    protected static HashMap<Long, KeyHolder> getCache() {
        if (cache == null)
            cache = new HashMap<>();
        return cache;
    }

    protected static boolean hasHandle(long handle, PayControl.TypeSystem type) {
        // Regular keys keep bytes and other types keep an id, so presence is tested with the
        // getter that matches the type.
        if (type == PayControl.TypeSystem.Regular) return getHandleBytes(handle) != null;
        else return getHandleValue(handle) != 0;
    }

    protected static byte[] getHandleBytes(long handle) {
        if (getCache().containsKey(handle))
            return getCache().get(handle).getData();
        return null;
    }

    protected static byte[] getConcatenatedHandles(long handle_hmac, long handle_auth) {
        byte[] bytes_hmac = getHandleBytes(handle_hmac);
        byte[] bytes_auth = getHandleBytes(handle_auth);

        // If either part is missing, the result is null rather than a partial array; the HMAC
        // bytes come first.
        if (bytes_hmac == null || bytes_auth == null) {
            return null;
        }

        int length = bytes_hmac.length + bytes_auth.length;
        byte[] concat = new byte[length];

        System.arraycopy(bytes_hmac, 0, concat, 0, bytes_hmac.length);
        System.arraycopy(bytes_auth, 0, concat, bytes_hmac.length, bytes_auth.length);

        return concat;
    }

    protected static long getHandleValue(long handle) {
        if (getCache().containsKey(handle))
            return getCache().get(handle).getDssId();
        return 0;
    }

    protected static void removeKeyHandles(PCKey key) {
        // remove all handles belonging to the key
        if (getCache().containsKey(key.getHandle_hmac()))
            getCache().remove(key.getHandle_hmac());

        if (getCache().containsKey(key.getHandle_auth()))
            getCache().remove(key.getHandle_auth());

        if (getCache().containsKey(key.getHandle_ecdsa()))
            getCache().remove(key.getHandle_ecdsa());
    }

    protected static void removeHandle(long handle) {
        if (getCache().containsKey(handle))
            getCache().remove(handle);
    }

    protected static void removeExpiredHandles(long currentTime) {
        try {
            Set<Long> handleSet = getCache().keySet();

            ArrayList<Long> handlesToRemove = new ArrayList<>();

            // Handles are collected first and removed in a second loop, because removing from the
            // map while iterating over its key set would throw ConcurrentModificationException.
            for (long handle : handleSet) {
                KeyHolder keyHolder = getCache().get(handle);
                if (keyHolder != null) {
                    if (!isRecent(keyHolder, currentTime)) {
                        handlesToRemove.add(handle);
                    }
                }
            }

            for (long handle : handlesToRemove) {
                removeHandle(handle);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected static void refreshHandles(long currentTime) {
        try {
            Set<Long> handleSet = getCache().keySet();

            for (long handle : handleSet) {
                KeyHolder keyHolder = getCache().get(handle);
                keyHolder.setTimestamp(currentTime);
            }

        } catch (Exception ex) {
        }
    }

    /**
     * An entry is recent when strictly less than 15000 ms have passed. At currentTime 20000, a
     * timestamp of 6000 (14000 ms ago) is recent and a timestamp of 4000 (16000 ms ago) is not. A
     * null holder is never recent.
     */
    private static boolean isRecent(KeyHolder keyHolder, long currentTime) {
        boolean result = false;
        if (keyHolder != null) {
            long timePast = currentTime - keyHolder.getTimestamp();
            if (timePast < 15000L) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Replaces any existing entry for the handle with a new KeyHolder; putHandleValue does the
     * same for ids.
     */
    protected static void putHandleBytes(long handle, byte[] data) {
        getCache().put(handle, new KeyHolder(data));
    }

    protected static void putHandleValue(long handle, long dssId) {
        getCache().put(handle, new KeyHolder(dssId));
    }

    /**
     * Hashes the string's bytes, in the platform default charset, with SHA-256.
     */
    protected static byte[] sha256(String input) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        md.reset();
        return md.digest(input.getBytes());
    }

}
