/*
 * Sends each server request of the SDK as one JSON POST. A public method wraps its work in a Step,
 * and run checks the target URL and the key handle before starting that Step on a new thread. Most
 * Steps build a body from the key's system and user ids plus an auth or confirm code. post turns
 * each HTTP outcome into either the answer text or a StepFailure holding a PCISError, and run
 * wraps that failure as a failed ResponseItem. A failed early check, a finished Step and a
 * StepFailure each end in one deliver call, which posts the item to the callback on the main
 * looper.
 */
package com.altatro.paycontrol.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.altatro.paycontrol.sdk.utils.PCISError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the interaction server: one JSON POST per step, run off the main thread, with the
 * {@link ResponseItem} handed to the {@link ResponseCallback} on the main looper. A failed step
 * carries a {@link PCISError} as its data.
 */
class NetworkProvider {

    /**
     * Log tag for the request and answer lines written by post.
     */
    private static final String TAG = "NetworkProvider";

    /**
     * Used only by fingerprint, to mix the device fingerprint into confirm and decline codes; the
     * Context given to the constructor is not stored.
     */
    private final PayControl payControl;
    /**
     * Bound to the main looper, so callbacks posted through deliver run on the UI thread whichever
     * thread called run or finished the step.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    NetworkProvider(Context context, PayControl payControl) {
        this.payControl = payControl;
    }

    /**
     * Returns the object named by the first name; every further name must be a member of it.
     * @throws JSONException when the text is not JSON or a name is missing
     */
    static JSONObject parseJsonObject(String json, String... names) throws JSONException {
        JSONObject object = new JSONObject(json);
        // With no names, the whole parsed object is returned.
        if (names.length == 0) {
            return object;
        }
        // getJSONObject throws JSONException when the first name is absent or is not an object;
        // for example {"answer":"x"} fails here.
        JSONObject result = object.getJSONObject(names[0]);
        // Later names are only tested for presence in the nested object, not read; the caller then
        // reads them itself.
        for (int i = 1; i < names.length; i++) {
            if (!result.has(names[i])) {
                throw new JSONException("No value for " + names[i]);
            }
        }
        return result;
    }

    void registerDevice(final PCKey key, final String pushToken, final long time, ResponseCallback callback) {
        run(key, key.getInteractionExternalURL(), callback, new Step() {
            @Override
            ResponseItem call(String url) throws StepFailure {
                // The push token is sent as device_id, and the auth code is computed over that
                // token and the given time.
                JSONObject body = keyBody(key);
                put(body, "device_type", "Android");
                put(body, "device_id", pushToken);
                put(body, "auth_code", key.calculateAuthCodeForRegistrationDevice(pushToken, time));
                return success(answer(post(url + "/device", body)));
            }
        });
    }

    void registerFingerprint(final PCKey key, final String fingerprint, final long time, ResponseCallback callback) {
        run(key, key.getInteractionExternalURL(), callback, new Step() {
            @Override
            ResponseItem call(String url) throws StepFailure {
                JSONObject body = keyBody(key);
                put(body, "fingerprint", fingerprint);
                put(body, "auth_code", key.calculateAuthCodeForFingerPrint(fingerprint, time));
                return success(answer(post(url + "/fingerprint", body)));
            }
        });
    }

    void registerPublicKey(final PCKey key, final long time, ResponseCallback callback) {
        run(key, key.getInteractionExternalURL(), callback, new Step() {
            @Override
            ResponseItem call(String url) throws StepFailure {
                // The hex text is both sent and fed to the auth code, so the code covers exactly
                // the characters in the body.
                String publicKey = HexUtils.toHexString(key.getPublicKey());
                JSONObject body = keyBody(key);
                put(body, "public_key", publicKey);
                put(body, "auth_code", key.calculateAuthCodeForPublicKey(publicKey, time));
                return success(answer(post(url + "/publickey", body)));
            }
        });
    }

    void getTransactionsList(final PCKey key, final String statuses, final long time, ResponseCallback callback) {
        run(key, key.getInteractionExternalURL(), callback, new Step() {
            @Override
            ResponseItem call(String url) throws StepFailure {
                JSONObject body = keyBody(key);
                put(body, "statuses", statuses);
                put(body, "auth_code", key.calculateAuthCodeForGetTransactions(statuses, time));
                String answer = post(url + "/transactions", body);
                try {
                    // Expects {"answer":{"transactions":[...]}}; each element is read as a string,
                    // so ["a","b"] gives a String[] of length 2 as the success data.
                    JSONArray ids = parseJsonObject(answer, "answer", "transactions").getJSONArray("transactions");
                    String[] result = new String[ids.length()];
                    for (int i = 0; i < result.length; i++) {
                        result[i] = ids.getString(i);
                    }
                    return success(result);
                } catch (JSONException e) {
                    throw new StepFailure(new PCISError(PCISError.PCIS_ERROR_GENERAL));
                }
            }
        });
    }

    void getTransactionData(final PCKey key, final String transactionId, final long time, ResponseCallback callback) {
        run(key, key.getInteractionExternalURL(), callback, new Step() {
            @Override
            ResponseItem call(String url) throws StepFailure {
                // The success data here is a Transaction filled by fetchTransaction, not a JSON
                // object.
                return success(fetchTransaction(key, url, transactionId, time));
            }
        });
    }

    void sendConfirmationCodeByUrl(PCKey key, String transactionId, String recipientId, String systemId, ResponseCallback callback) {
        // The ByUrl variant sends the code to the key's online confirm URL, and ByPush sends it to
        // the interaction URL; both share sendConfirmationCode.
        sendConfirmationCode(key, key.getOnlineConfirmURL(), transactionId, recipientId, systemId, callback);
    }

    void sendConfirmationCodeByPush(PCKey key, String transactionId, String recipientId, String systemId, ResponseCallback callback) {
        sendConfirmationCode(key, key.getInteractionExternalURL(), transactionId, recipientId, systemId, callback);
    }

    void sendDeclineCodeByUrl(PCKey key, String transactionData, String recipientId, ResponseCallback callback) {
        // As with confirmation, ByUrl targets the online confirm URL and ByPush targets the
        // interaction URL.
        sendDeclineCode(key, key.getOnlineConfirmURL(), transactionData, recipientId, callback);
    }

    void sendDeclineCodeByPush(PCKey key, String transactionData, String recipientId, ResponseCallback callback) {
        sendDeclineCode(key, key.getInteractionExternalURL(), transactionData, recipientId, callback);
    }

    private void sendConfirmationCode(final PCKey key, final String confirmUrl, final String transactionId,
                                      final String recipientId, final String systemId, ResponseCallback callback) {
        final String interactionUrl = key.getInteractionExternalURL();
        // The transaction is always fetched from the interaction URL first, so when that URL is
        // empty null is passed and run fails with URL_NOT_FOUND; otherwise run checks confirmUrl
        // as usual.
        run(key, isEmpty(interactionUrl) ? null : confirmUrl, callback, new Step() {
            @Override
            ResponseItem call(String url) throws StepFailure {
                // Corrected time is read once on the worker thread and reused for both the fetch
                // auth code and the confirm code.
                long time = PayControlHelper.timeCorrection.getCorrectedTimeSeconds();
                Transaction tx = fetchTransaction(key, interactionUrl, transactionId, time);
                JSONObject body = new JSONObject();
                // This body is built by hand: system_id comes from the caller's systemId, not from
                // the key as in keyBody.
                put(body, "system_id", systemId);
                put(body, "user_id", key.getUserId());
                put(body, "transaction_id", transactionId);
                put(body, "recipient_id", recipientId);
                put(body, "confirm_code", key.generateConfirmationCode(tx, fingerprint(key), time, 0));
                return success(answer(post(url + "/confirm", body)));
            }
        });
    }

    private void sendDeclineCode(final PCKey key, String declineUrl, final String transactionData,
                                 final String recipientId, ResponseCallback callback) {
        run(key, declineUrl, callback, new Step() {
            @Override
            ResponseItem call(String url) throws StepFailure {
                // transactionData is QR text parsed on the device, so no transaction is fetched
                // and only the decline URL has to be set.
                Transaction tx = new Transaction();
                if (tx.parseFromQr(transactionData) != ScanResultEnum.ERR_OK.id) {
                    throw new StepFailure(new PCISError(PCISError.PCIS_ERROR_GENERAL));
                }
                long time = PayControlHelper.timeCorrection.getCorrectedTimeSeconds();
                JSONObject body = keyBody(key);
                put(body, "transaction_id", tx.getTransactionId());
                put(body, "recipient_id", recipientId);
                put(body, "decline_code", key.calculateConfirmationCodeForDeclineTransaction(
                        tx, fingerprint(key), "not authorized", time, 0));
                return success(answer(post(url + "/decline", body)));
            }
        });
    }

    /**
     * Posts the id with an auth code to /transaction and parses the reply into a Transaction; any
     * parse result other than ERR_OK fails the step. The id, user and system are then set from the
     * request and the key, not from the reply.
     */
    private Transaction fetchTransaction(PCKey key, String url, String transactionId, long time) throws StepFailure {
        JSONObject body = keyBody(key);
        put(body, "transaction_id", transactionId);
        put(body, "auth_code", key.calculateAuthCodeForGetTransactionData(transactionId, time));
        Transaction tx = new Transaction();
        if (tx.parseFromJsonResponse(post(url + "/transaction", body)) != ScanResultEnum.ERR_OK.id) {
            throw new StepFailure(new PCISError(PCISError.PCIS_ERROR_GENERAL));
        }
        tx.setTransactionId(transactionId);
        tx.setUserId(key.getUserId());
        tx.setSystemId(key.getSystemId());
        return tx;
    }

    private String fingerprint(PCKey key) {
        // Keys without fingerprint binding get null, which goes straight into the code generators.
        return key.isWithFingerPrint() ? payControl.getFingerPrint(8) : null;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Common start of most request bodies: system and user ids taken from the key.
     */
    private static JSONObject keyBody(PCKey key) {
        JSONObject body = new JSONObject();
        put(body, "system_id", key.getSystemId());
        put(body, "user_id", key.getUserId());
        return body;
    }

    private static void put(JSONObject body, String name, Object value) {
        try {
            // JSONObject.put declares a checked JSONException; it is rethrown unchecked, which run
            // does not catch as a StepFailure.
            body.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject answer(String body) throws StepFailure {
        try {
            // Extracts the top-level "answer" object; a body that is not JSON or lacks it becomes
            // a general error.
            return parseJsonObject(body, "answer");
        } catch (JSONException e) {
            throw new StepFailure(new PCISError(PCISError.PCIS_ERROR_GENERAL));
        }
    }

    private static ResponseItem success(Object data) {
        // The data type depends on the step: a JSONObject, a String[] or a Transaction.
        ResponseItem item = new ResponseItem();
        item.setStatus(ResponseItem.ResponceEnum.RequestSuccess);
        item.setData(data);
        return item;
    }

    /**
     * Checks the URL and the key's handles, then runs the step on a worker thread.
     */
    private void run(PCKey key, final String url, final ResponseCallback callback, final Step step) {
        // The URL is checked first, so a missing URL is reported even when the key handle is also
        // invalid.
        if (isEmpty(url)) {
            deliver(callback, failure(new PCISError(PCISError.PCIS_ERROR_URL_NOT_FOUND)));
            return;
        }
        if (!key.hasValidHandle()) {
            deliver(callback, failure(new PCISError(PCISError.PCIS_ERROR_KEY_HANDLE_INVALID)));
            return;
        }
        // The task stores the item, so the success path and the StepFailure path reach the same
        // deliver call.
        ResponseTask task = new ResponseTask() {
            @Override
            public void run() {
                try {
                    setResponse(step.call(url));
                } catch (StepFailure e) {
                    setResponse(failure(e.error));
                }
                deliver(callback, getResponse());
            }
        };
        // Each call starts its own thread with no queue or limit, so requests can run at once and
        // their callbacks arrive in finishing order.
        new Thread(task, "PayControl-Network").start();
    }

    private void deliver(final ResponseCallback callback, final ResponseItem item) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(item);
            }
        });
    }

    private static ResponseItem failure(PCISError error) {
        ResponseItem item = ResponseItem.createFailure();
        item.setData(error);
        return item;
    }

    /**
     * Sends one POST and returns the body of a 200 answer; any other outcome fails the step.
     */
    private static String post(String url, JSONObject body) throws StepFailure {
        DebugLog.infoLog(TAG, "POST " + url + " " + body);
        int status;
        String answer;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection instanceof HttpsURLConnection) {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null key managers, trust managers and random source give the platform defaults;
                // only the socket factory wrapper is changed.
                sslContext.init(null, null, null);
                ((HttpsURLConnection) connection).setSSLSocketFactory(new TlsSocketFactory(sslContext));
            }
            // Allows 15 s to connect and 30 s for each read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            status = connection.getResponseCode();
            // Codes of 400 and above put their body on the error stream, which can be null, so the
            // answer falls back to empty text.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            answer = in == null ? "" : readAll(in);
            connection.disconnect();
        } catch (Exception e) {
            DebugLog.errorLog(TAG, "Request failed: " + e);
            throw new StepFailure(new PCISError(PCISError.PCIS_ERROR_NO_CONNECTION));
        }
        DebugLog.infoLog(TAG, "Answer " + status + " " + answer);
        // Only 200 counts as success; 201, 204 and 3xx codes fall through to the general error at
        // the end.
        if (status == HttpURLConnection.HTTP_OK) {
            return answer;
        }
        // Any 5xx reply becomes SERVER_NOT_AVAILABLE and its body is dropped.
        if (status >= 500) {
            throw new StepFailure(new PCISError(PCISError.PCIS_ERROR_SERVER_NOT_AVAILABLE));
        }
        if (status >= 400) {
            // For 4xx the body is searched for an integer error_code: a 403 with {"error_code":12}
            // yields an error holding 403 and 12, otherwise the code stays -1 next to the raw
            // body.
            int errorCode = -1;
            try {
                errorCode = new JSONObject(answer).getInt("error_code");
            } catch (JSONException e) {
                // not a service error: the raw body is kept
            }
            throw new StepFailure(new PCISError(status, errorCode, answer));
        }
        throw new StepFailure(new PCISError(PCISError.PCIS_ERROR_GENERAL));
    }

    private static String readAll(InputStream in) throws IOException {
        // Reads in 4 KB chunks until end of stream, then decodes the whole buffer as UTF-8 at
        // once, so a multibyte character split across chunks still decodes correctly.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return buffer.toString("UTF-8");
    }

    /**
     * One request's work; call runs on the worker thread and reports expected failures as
     * StepFailure.
     */
    private abstract static class Step {
        abstract ResponseItem call(String url) throws StepFailure;
    }

    /**
     * Checked carrier for the PCISError that becomes the data of a failed item.
     */
    private static class StepFailure extends Exception {
        final PCISError error;

        StepFailure(PCISError error) {
            this.error = error;
        }
    }
}
