/*
 * Each HTTP path maps to one Step. The handler parses the JSON body and runs the step while
 * holding the instance lock, which also guards addUser, addTransaction and getTransactionStatus,
 * and wraps the result as {"answer": …}. A Fault becomes its ServiceError's HTTP code with an
 * error_code and error_text body; malformed JSON becomes 400 and any other runtime failure 500.
 * Codes are checked against the time counter (now plus skew, in 180 s steps), one step on either
 * side. A daemon thread serves the time socket until stop closes it.
 */
package com.altatro.paycontrol.stubs;

import com.altatro.paycontrol.sdk.utils.PCISError.ServiceError;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the interaction server and the network time server the SDK talks to, on loopback
 * only. The interaction API is plain HTTP: one JSON POST per step, as the SDK's NetworkProvider
 * sends it; it keeps the users and transactions its starter gives it and what the requests
 * change, and checks every auth code (second half of the user's key) and confirmation or decline
 * code (first half) as HMAC-SHA256 over the TLV records the SDK builds. The network time is HTTPS
 * GET / answered with a Date header. Both use one clock: this machine's plus the skew the starter
 * sets. The TLS key is made by the JDK's keytool at the first start.
 */
public final class InteractionServer {

    private static final String LOOPBACK = "127.0.0.1";
    private static final long INTERVAL_SECONDS = 180;
    private static final String DECLINE_REASON = "not authorized";
    private static final String STORE_PASSWORD = "time-stand-in";

    private static final byte TAG_TRANSACTION_DATA = 17;
    private static final byte TAG_USER_ID = 18;
    private static final byte TAG_FINGERPRINT = 19;
    private static final byte TAG_TIME = 20;
    private static final byte TAG_TRANSACTION_ID = 21;
    private static final byte TAG_SYSTEM_ID = 22;
    private static final byte TAG_DEVICE_TYPE = 23;
    private static final byte TAG_DEVICE_ID = 24;
    private static final byte TAG_TRANSACTION_STATUS = 25;
    private static final byte TAG_PUBLIC_KEY = 33;

    private static SSLContext sharedTlsContext;

    private final HttpServer server;
    private final SSLServerSocket timeSocket;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, StoredTransaction> transactions = new LinkedHashMap<>();
    private volatile long clockSkewSeconds;

    private InteractionServer(int port, int timePort) throws IOException {
        InetAddress loopback = InetAddress.getByName(LOOPBACK);
        timeSocket = (SSLServerSocket) tlsContext().getServerSocketFactory().createServerSocket(timePort, 50, loopback);
        server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        server.createContext("/device", handler(new Step() {
            public JSONObject answer(JSONObject request) throws Fault, JSONException {
                return registerDevice(request);
            }
        }));
        server.createContext("/fingerprint", handler(new Step() {
            public JSONObject answer(JSONObject request) throws Fault, JSONException {
                return registerFingerprint(request);
            }
        }));
        server.createContext("/publickey", handler(new Step() {
            public JSONObject answer(JSONObject request) throws Fault, JSONException {
                return registerPublicKey(request);
            }
        }));
        server.createContext("/transactions", handler(new Step() {
            public JSONObject answer(JSONObject request) throws Fault, JSONException {
                return listTransactions(request);
            }
        }));
        server.createContext("/transaction", handler(new Step() {
            public JSONObject answer(JSONObject request) throws Fault, JSONException {
                return transactionData(request);
            }
        }));
        server.createContext("/confirm", handler(new Step() {
            public JSONObject answer(JSONObject request) throws Fault, JSONException {
                return close(request, "confirm_code", "", "confirmed");
            }
        }));
        server.createContext("/decline", handler(new Step() {
            public JSONObject answer(JSONObject request) throws Fault, JSONException {
                return close(request, "decline_code", DECLINE_REASON, "declined");
            }
        }));
        server.start();
        Thread timeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                serveTime();
            }
        }, "stand-in-time");
        timeThread.setDaemon(true);
        timeThread.start();
    }

    /**
     * Starts the interaction API on port and the network time on timePort (0 = any free port),
     * both on 127.0.0.1.
     */
    public static InteractionServer start(int port, int timePort) throws IOException {
        return new InteractionServer(port, timePort);
    }

    /** The base URL for the key QR's online confirmation and interaction lines. */
    public String getUrl() {
        return "http://" + LOOPBACK + ":" + server.getAddress().getPort();
    }

    /** The value for the system property com.altatro.paycontrol.sdk.timeUrl. */
    public String getTimeUrl() {
        return "https://" + LOOPBACK + ":" + timeSocket.getLocalPort() + "/";
    }

    /** Moves this stand-in's clock (the Date it serves and the time it checks codes at). */
    public void setClockSkewSeconds(long seconds) {
        clockSkewSeconds = seconds;
    }

    /** Adds a user; keyHex is the raw key of the key QR (line 4). */
    public synchronized void addUser(String userId, String systemId, String keyHex) {
        users.put(userId, new User(userId, systemId, keyHex));
    }

    /** Adds a transaction in status initialized; binaryDataBase64 may be null. */
    public synchronized void addTransaction(String transactionId, String userId, String text,
                                            String binaryDataBase64, int codeLength) {
        transactions.put(transactionId, new StoredTransaction(transactionId, userId, text, binaryDataBase64, codeLength));
    }

    /** initialized, dataSent, confirmed or declined; null for an unknown id. */
    public synchronized String getTransactionStatus(String transactionId) {
        StoredTransaction transaction = transactions.get(transactionId);
        return transaction == null ? null : transaction.status;
    }

    public void stop() {
        server.stop(0);
        try {
            timeSocket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private JSONObject registerDevice(JSONObject request) throws Fault {
        User user = user(request);
        String deviceType = field(request, "device_type", ServiceError.DEVICE_TYPE_IS_NULL);
        String deviceId = field(request, "device_id", ServiceError.DEVICE_ID_IS_NULL);
        checkAuthCode(request, user, tlv(TAG_SYSTEM_ID, user.systemId), tlv(TAG_USER_ID, user.userId),
                tlv(TAG_DEVICE_TYPE, deviceType), tlv(TAG_DEVICE_ID, deviceId));
        user.deviceId = deviceId;
        return new JSONObject();
    }

    private JSONObject registerFingerprint(JSONObject request) throws Fault {
        User user = user(request);
        String fingerprint = field(request, "fingerprint", ServiceError.FPRINT_IS_EMPTY);
        checkAuthCode(request, user, tlv(TAG_SYSTEM_ID, user.systemId), tlv(TAG_USER_ID, user.userId),
                tlv(TAG_FINGERPRINT, fingerprint));
        user.fingerprint = fingerprint;
        return new JSONObject();
    }

    private JSONObject registerPublicKey(JSONObject request) throws Fault {
        User user = user(request);
        String publicKey = field(request, "public_key", ServiceError.PUBKEY_IS_EMPTY);
        checkAuthCode(request, user, tlv(TAG_SYSTEM_ID, user.systemId), tlv(TAG_USER_ID, user.userId),
                tlv(TAG_PUBLIC_KEY, publicKey));
        if (user.publicKey != null) {
            throw new Fault(ServiceError.PUBKEY_IS_NOT_EMPTY);
        }
        user.publicKey = publicKey;
        return new JSONObject();
    }

    private JSONObject listTransactions(JSONObject request) throws Fault, JSONException {
        User user = user(request);
        String statuses = field(request, "statuses", ServiceError.STATUS_LIST_IS_EMPTY);
        String[] wanted = statuses.split(",");
        byte[][] records = new byte[wanted.length + 1][];
        records[0] = tlv(TAG_USER_ID, user.userId);
        for (int i = 0; i < wanted.length; i++) {
            records[i + 1] = tlv(TAG_TRANSACTION_STATUS, wanted[i]);
        }
        checkAuthCode(request, user, records);
        List<String> open = Arrays.asList(wanted);
        JSONArray ids = new JSONArray();
        for (StoredTransaction transaction : transactions.values()) {
            if (transaction.userId.equals(user.userId) && open.contains(transaction.status)) {
                ids.put(transaction.transactionId);
            }
        }
        return new JSONObject().put("transactions", ids);
    }

    private JSONObject transactionData(JSONObject request) throws Fault, JSONException {
        User user = user(request);
        String transactionId = field(request, "transaction_id", ServiceError.TRANSACTION_ID_IS_NULL);
        checkAuthCode(request, user, tlv(TAG_TRANSACTION_ID, transactionId));
        StoredTransaction transaction = transaction(user, transactionId);
        if (transaction.status.equals("initialized")) {
            transaction.status = "dataSent";
        }
        JSONObject data = new JSONObject().put("transaction_text", transaction.text);
        if (transaction.binaryData != null) {
            data.put("binary_data", transaction.binaryData);
        }
        return new JSONObject().put("confirm_code_length", transaction.codeLength).put("transaction_data", data);
    }

    /**
     * Confirms or declines: the code is the HMAC with the first half of the key over the data
     * (text, binary data, then the decline reason), the user id, the fingerprint when one is
     * registered, and the time counter.
     */
    private JSONObject close(JSONObject request, String codeField, String reason, String newStatus) throws Fault {
        User user = user(request);
        String transactionId = field(request, "transaction_id", ServiceError.TRANSACTION_ID_IS_NULL);
        String code = field(request, codeField, ServiceError.CONFIRM_CODE_IS_NULL);
        StoredTransaction transaction = transaction(user, transactionId);
        if (transaction.status.equals("confirmed") || transaction.status.equals("declined")) {
            throw new Fault(ServiceError.TRANSACTION_CHECKED);
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] text = transaction.text.getBytes(StandardCharsets.UTF_8);
        data.write(text, 0, text.length);
        if (transaction.binaryData != null) {
            byte[] binary = Base64.getMimeDecoder().decode(transaction.binaryData);
            data.write(binary, 0, binary.length);
        }
        byte[] reasonBytes = reason.getBytes(StandardCharsets.UTF_8);
        data.write(reasonBytes, 0, reasonBytes.length);
        byte[] records = concat(tlv(TAG_TRANSACTION_DATA, data.toByteArray()), tlv(TAG_USER_ID, user.userId),
                user.fingerprint == null ? new byte[0] : tlv(TAG_FINGERPRINT, user.fingerprint));
        if (!matches(user.hmacKey, code, records)) {
            throw new Fault(ServiceError.INVALID_HMAC);
        }
        transaction.status = newStatus;
        return new JSONObject();
    }

    private User user(JSONObject request) throws Fault {
        String systemId = field(request, "system_id", ServiceError.SYSTEM_ID_IS_NULL);
        User user = users.get(field(request, "user_id", ServiceError.USER_ID_IS_NULL));
        if (user == null) {
            throw new Fault(ServiceError.USER_NOT_FOUND);
        }
        if (!user.systemId.equals(systemId)) {
            throw new Fault(ServiceError.SYSTEM_NOT_FOUND);
        }
        return user;
    }

    private StoredTransaction transaction(User user, String transactionId) throws Fault {
        StoredTransaction transaction = transactions.get(transactionId);
        if (transaction == null || !transaction.userId.equals(user.userId)) {
            throw new Fault(ServiceError.TRANSACTION_IS_NULL);
        }
        return transaction;
    }

    private static String field(JSONObject request, String name, ServiceError missing) throws Fault {
        String value = request.isNull(name) ? null : request.optString(name, null);
        if (value == null || value.isEmpty()) {
            throw new Fault(missing);
        }
        return value;
    }

    private void checkAuthCode(JSONObject request, User user, byte[]... records) throws Fault {
        String code = field(request, "auth_code", ServiceError.AUTH_CODE_IS_NULL);
        if (!matches(user.authKey, code, concat(records))) {
            throw new Fault(ServiceError.WRONG_AUTH_CODE);
        }
    }

    /** True when code is the HMAC of records and the time counter now, one step before or after. */
    private boolean matches(byte[] key, String code, byte[] records) {
        long counter = nowMillis() / 1000 / INTERVAL_SECONDS;
        for (long step = counter - 1; step <= counter + 1; step++) {
            if (hmacHex(key, concat(records, tlv(TAG_TIME, counterBytes(step)))).equalsIgnoreCase(code)) {
                return true;
            }
        }
        return false;
    }

    private static String hmacHex(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Big-endian, without leading zero bytes. */
    private static byte[] counterBytes(long counter) {
        int length = 8;
        while (length > 0 && (counter >>> (8 * (length - 1))) == 0) {
            length--;
        }
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (counter >>> (8 * (length - 1 - i)));
        }
        return bytes;
    }

    private static byte[] tlv(byte tag, String value) {
        return tlv(tag, value.getBytes(StandardCharsets.UTF_8));
    }

    /** Tag byte, 4-byte big-endian length, data. */
    private static byte[] tlv(byte tag, byte[] data) {
        byte[] record = new byte[data.length + 5];
        record[0] = tag;
        for (int i = 0; i < 4; i++) {
            record[1 + i] = (byte) (data.length >>> (8 * (3 - i)));
        }
        System.arraycopy(data, 0, record, 5, data.length);
        return record;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private long nowMillis() {
        return System.currentTimeMillis() + clockSkewSeconds * 1000L;
    }

    private HttpHandler handler(final Step step) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int status = 200;
                String body;
                try {
                    JSONObject request = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
                    synchronized (InteractionServer.this) {
                        body = new JSONObject().put("answer", step.answer(request)).toString();
                    }
                } catch (Fault fault) {
                    status = fault.error.getHttpCode();
                    body = error(fault.error);
                } catch (JSONException e) {
                    status = 400;
                    body = error(ServiceError.JSON_REQUEST_INCORRECT);
                } catch (RuntimeException e) {
                    status = 500;
                    body = error(ServiceError.JAVA_INTERNAL_ERROR);
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(status, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        };
    }

    private static String error(ServiceError error) {
        return "{\"error_code\": " + error.getValue() + ", \"error_text\": \"" + error.name() + "\"}";
    }

    /** Answers each connection's request with a Date header only, then closes it. */
    private void serveTime() {
        while (!timeSocket.isClosed()) {
            try (Socket socket = timeSocket.accept()) {
                socket.setSoTimeout(5000);
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                String line;
                while ((line = reader.readLine()) != null && !line.isEmpty()) {
                    // request line and headers are not needed
                }
                SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                String answer = "HTTP/1.1 200 OK\r\nDate: " + format.format(new Date(nowMillis()))
                        + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
                OutputStream out = socket.getOutputStream();
                out.write(answer.getBytes(StandardCharsets.US_ASCII));
                out.flush();
            } catch (IOException e) {
                // a failed handshake or a closed socket ends this connection only
            }
        }
    }

    /**
     * A self-signed key for 127.0.0.1, made once per run with keytool. Its store becomes the run's
     * trust store, as a real time server's certificate is one the platform trusts.
     */
    private static synchronized SSLContext tlsContext() throws IOException {
        if (sharedTlsContext == null) {
            String trusted = System.getProperty("javax.net.ssl.trustStore", "");
            boolean madeEarlier = trusted.contains("time-stand-in");
            File store = madeEarlier ? new File(trusted) : File.createTempFile("time-stand-in", ".p12");
            try {
                if (!madeEarlier) {
                    store.delete();
                    store.deleteOnExit();
                    String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
                    Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "time", "-keyalg", "EC",
                            "-keysize", "256", "-dname", "CN=" + LOOPBACK, "-ext", "SAN=IP:" + LOOPBACK, "-validity", "2",
                            "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", STORE_PASSWORD,
                            "-keypass", STORE_PASSWORD).redirectErrorStream(true).start();
                    String output = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
                    if (process.waitFor() != 0) {
                        throw new IOException("keytool failed: " + output);
                    }
                    System.setProperty("javax.net.ssl.trustStore", store.getPath());
                    System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
                }
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(store)) {
                    keyStore.load(in, STORE_PASSWORD.toCharArray());
                }
                KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagers.init(keyStore, STORE_PASSWORD.toCharArray());
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(keyManagers.getKeyManagers(), null, null);
                sharedTlsContext = context;
            } catch (GeneralSecurityException | InterruptedException e) {
                throw new IOException(e);
            }
        }
        return sharedTlsContext;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    private interface Step {
        JSONObject answer(JSONObject request) throws Fault, JSONException;
    }

    private static final class Fault extends Exception {
        final ServiceError error;

        Fault(ServiceError error) {
            super(error.name());
            this.error = error;
        }
    }

    private static final class User {
        final String userId;
        final String systemId;
        final byte[] hmacKey;
        final byte[] authKey;
        String deviceId;
        String fingerprint;
        String publicKey;

        User(String userId, String systemId, String keyHex) {
            this.userId = userId;
            this.systemId = systemId;
            byte[] key = new byte[keyHex.length() / 2];
            for (int i = 0; i < key.length; i++) {
                key[i] = (byte) Integer.parseInt(keyHex.substring(2 * i, 2 * i + 2), 16);
            }
            hmacKey = Arrays.copyOfRange(key, 0, key.length / 2);
            authKey = Arrays.copyOfRange(key, key.length / 2, key.length);
        }
    }

    private static final class StoredTransaction {
        final String transactionId;
        final String userId;
        final String text;
        final String binaryData;
        final int codeLength;
        String status = "initialized";

        StoredTransaction(String transactionId, String userId, String text, String binaryData, int codeLength) {
            this.transactionId = transactionId;
            this.userId = userId;
            this.text = text;
            this.binaryData = binaryData;
            this.codeLength = codeLength;
        }
    }
}
