/*
 * Stand-in for the native "dsswrapper" library that cannot be had here. It stands in for two
 * things the SDK loads from it:
 *   - the DSS crypto library behind com.altatro.paycontrol.sdk.DssMobileLibraryWrapper: it holds
 *     key records behind numeric handles, computes HMAC-SHA256 codes with them, and seals and
 *     unseals both halves of a key under a password;
 *   - the native root check behind com.altatro.paycontrol.sdk.RootBeerNative.
 * Self-contained: SHA-256, HMAC-SHA256 and the password key derivation are written here.
 *
 * Key records: importRawKeys splits the raw key into a first (HMAC) half and a second (auth) half,
 * like EcdsaKey does, and gives back one non-zero handle for each.
 *
 * Sealed blob written by exportKeys into the caller's buffer (the rest of the buffer stays zero,
 * and the blob always ends before the buffer does, so trailing padding added and stripped later
 * by the SDK never touches it):
 *   [0]      'D'
 *   [1]      format version, 1
 *   [2..3]   blob length in bytes, big endian
 *   [4]      length of the HMAC half, [5] length of the auth half
 *   [6..21]  random salt
 *   then     both halves, HMAC half first, XOR-ed with a keystream
 *   then     32-byte tag: HMAC-SHA256 under the MAC key of everything before it
 * The encryption key and the MAC key are the two halves of PBKDF2-HMAC-SHA256(password,
 * user id || salt, 2000 iterations, 64 bytes); the keystream is HMAC-SHA256(encryption key,
 * salt || block counter) for counters 1, 2, ...
 */

#include <jni.h>

#include <fcntl.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

/* ---------- SHA-256 ---------- */

#define SHA256_BLOCK_SIZE 64
#define SHA256_DIGEST_SIZE 32

typedef struct {
    uint32_t state[8];
    uint64_t total_length;
    uint8_t block[SHA256_BLOCK_SIZE];
    size_t block_used;
} sha256_context;

static const uint32_t sha256_round_constants[64] = {
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
    0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
    0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
    0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
    0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
    0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2
};

static uint32_t rotate_right(uint32_t value, int bits) {
    return (value >> bits) | (value << (32 - bits));
}

static void sha256_compress(sha256_context *context, const uint8_t *block) {
    uint32_t schedule[64];
    for (int i = 0; i < 16; i++) {
        schedule[i] = ((uint32_t) block[i * 4] << 24) | ((uint32_t) block[i * 4 + 1] << 16)
                | ((uint32_t) block[i * 4 + 2] << 8) | (uint32_t) block[i * 4 + 3];
    }
    for (int i = 16; i < 64; i++) {
        uint32_t s0 = rotate_right(schedule[i - 15], 7) ^ rotate_right(schedule[i - 15], 18) ^ (schedule[i - 15] >> 3);
        uint32_t s1 = rotate_right(schedule[i - 2], 17) ^ rotate_right(schedule[i - 2], 19) ^ (schedule[i - 2] >> 10);
        schedule[i] = schedule[i - 16] + s0 + schedule[i - 7] + s1;
    }
    uint32_t a = context->state[0], b = context->state[1], c = context->state[2], d = context->state[3];
    uint32_t e = context->state[4], f = context->state[5], g = context->state[6], h = context->state[7];
    for (int i = 0; i < 64; i++) {
        uint32_t sum1 = rotate_right(e, 6) ^ rotate_right(e, 11) ^ rotate_right(e, 25);
        uint32_t choice = (e & f) ^ (~e & g);
        uint32_t temp1 = h + sum1 + choice + sha256_round_constants[i] + schedule[i];
        uint32_t sum0 = rotate_right(a, 2) ^ rotate_right(a, 13) ^ rotate_right(a, 22);
        uint32_t majority = (a & b) ^ (a & c) ^ (b & c);
        uint32_t temp2 = sum0 + majority;
        h = g; g = f; f = e; e = d + temp1;
        d = c; c = b; b = a; a = temp1 + temp2;
    }
    context->state[0] += a; context->state[1] += b; context->state[2] += c; context->state[3] += d;
    context->state[4] += e; context->state[5] += f; context->state[6] += g; context->state[7] += h;
}

static void sha256_init(sha256_context *context) {
    static const uint32_t initial_state[8] = {
        0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19
    };
    memcpy(context->state, initial_state, sizeof(initial_state));
    context->total_length = 0;
    context->block_used = 0;
}

static void sha256_update(sha256_context *context, const uint8_t *data, size_t length) {
    context->total_length += length;
    while (length > 0) {
        size_t take = SHA256_BLOCK_SIZE - context->block_used;
        if (take > length) take = length;
        memcpy(context->block + context->block_used, data, take);
        context->block_used += take;
        data += take;
        length -= take;
        if (context->block_used == SHA256_BLOCK_SIZE) {
            sha256_compress(context, context->block);
            context->block_used = 0;
        }
    }
}

static void sha256_final(sha256_context *context, uint8_t digest[SHA256_DIGEST_SIZE]) {
    uint64_t bit_length = context->total_length * 8;
    uint8_t padding[SHA256_BLOCK_SIZE + 8] = { 0x80 };
    size_t padding_length = (context->block_used < 56 ? 56 : 120) - context->block_used;
    for (int i = 0; i < 8; i++) {
        padding[padding_length + i] = (uint8_t) (bit_length >> (56 - 8 * i));
    }
    sha256_update(context, padding, padding_length + 8);
    for (int i = 0; i < 8; i++) {
        digest[i * 4] = (uint8_t) (context->state[i] >> 24);
        digest[i * 4 + 1] = (uint8_t) (context->state[i] >> 16);
        digest[i * 4 + 2] = (uint8_t) (context->state[i] >> 8);
        digest[i * 4 + 3] = (uint8_t) context->state[i];
    }
}

/* ---------- HMAC-SHA256 ---------- */

typedef struct {
    sha256_context inner;
    uint8_t outer_key[SHA256_BLOCK_SIZE];
} hmac_context;

static void hmac_init(hmac_context *context, const uint8_t *key, size_t key_length) {
    uint8_t block_key[SHA256_BLOCK_SIZE] = { 0 };
    uint8_t inner_key[SHA256_BLOCK_SIZE];
    if (key_length > SHA256_BLOCK_SIZE) {
        sha256_context key_hash;
        sha256_init(&key_hash);
        sha256_update(&key_hash, key, key_length);
        sha256_final(&key_hash, block_key);
    } else if (key_length > 0) {
        memcpy(block_key, key, key_length);
    }
    for (int i = 0; i < SHA256_BLOCK_SIZE; i++) {
        inner_key[i] = block_key[i] ^ 0x36;
        context->outer_key[i] = block_key[i] ^ 0x5c;
    }
    sha256_init(&context->inner);
    sha256_update(&context->inner, inner_key, SHA256_BLOCK_SIZE);
}

static void hmac_update(hmac_context *context, const uint8_t *data, size_t length) {
    sha256_update(&context->inner, data, length);
}

static void hmac_final(hmac_context *context, uint8_t mac[SHA256_DIGEST_SIZE]) {
    uint8_t inner_digest[SHA256_DIGEST_SIZE];
    sha256_context outer;
    sha256_final(&context->inner, inner_digest);
    sha256_init(&outer);
    sha256_update(&outer, context->outer_key, SHA256_BLOCK_SIZE);
    sha256_update(&outer, inner_digest, SHA256_DIGEST_SIZE);
    sha256_final(&outer, mac);
}

static void hmac_sha256(const uint8_t *key, size_t key_length, const uint8_t *data, size_t length,
                        uint8_t mac[SHA256_DIGEST_SIZE]) {
    hmac_context context;
    hmac_init(&context, key, key_length);
    hmac_update(&context, data, length);
    hmac_final(&context, mac);
}

/* PBKDF2 with HMAC-SHA256 as its pseudo-random function. */
static void pbkdf2_sha256(const uint8_t *password, size_t password_length, const uint8_t *salt,
                          size_t salt_length, int iterations, uint8_t *output, size_t output_length) {
    uint32_t block_number = 1;
    while (output_length > 0) {
        uint8_t counter[4] = {
            (uint8_t) (block_number >> 24), (uint8_t) (block_number >> 16),
            (uint8_t) (block_number >> 8), (uint8_t) block_number
        };
        uint8_t block[SHA256_DIGEST_SIZE], accumulated[SHA256_DIGEST_SIZE];
        hmac_context context;
        hmac_init(&context, password, password_length);
        hmac_update(&context, salt, salt_length);
        hmac_update(&context, counter, sizeof(counter));
        hmac_final(&context, block);
        memcpy(accumulated, block, sizeof(block));
        for (int iteration = 1; iteration < iterations; iteration++) {
            hmac_sha256(password, password_length, block, sizeof(block), block);
            for (int i = 0; i < SHA256_DIGEST_SIZE; i++) accumulated[i] ^= block[i];
        }
        size_t take = output_length < SHA256_DIGEST_SIZE ? output_length : SHA256_DIGEST_SIZE;
        memcpy(output, accumulated, take);
        output += take;
        output_length -= take;
        block_number++;
    }
}

/* ---------- key records ---------- */

typedef struct key_record {
    jlong handle;
    uint8_t *key;
    size_t key_length;
    struct key_record *next;
} key_record;

static key_record *records = NULL;
static jlong last_handle = 0;
static pthread_mutex_t records_lock = PTHREAD_MUTEX_INITIALIZER;

/* Copies the key into a new record; returns its handle, or 0 when memory runs out. */
static jlong add_record(const uint8_t *key, size_t key_length) {
    key_record *record = malloc(sizeof(key_record));
    uint8_t *copy = malloc(key_length > 0 ? key_length : 1);
    if (record == NULL || copy == NULL) {
        free(record);
        free(copy);
        return 0;
    }
    memcpy(copy, key, key_length);
    record->key = copy;
    record->key_length = key_length;
    pthread_mutex_lock(&records_lock);
    record->handle = ++last_handle;
    record->next = records;
    records = record;
    pthread_mutex_unlock(&records_lock);
    return record->handle;
}

/* Copies the key of a record into a new buffer the caller frees; NULL when there is no record. */
static uint8_t *copy_record_key(jlong handle, size_t *key_length) {
    uint8_t *copy = NULL;
    if (handle == 0) return NULL;
    pthread_mutex_lock(&records_lock);
    for (key_record *record = records; record != NULL; record = record->next) {
        if (record->handle == handle) {
            copy = malloc(record->key_length > 0 ? record->key_length : 1);
            if (copy != NULL) {
                memcpy(copy, record->key, record->key_length);
                *key_length = record->key_length;
            }
            break;
        }
    }
    pthread_mutex_unlock(&records_lock);
    return copy;
}

static void wipe_and_free(uint8_t *buffer, size_t length) {
    if (buffer == NULL) return;
    volatile uint8_t *bytes = buffer;
    for (size_t i = 0; i < length; i++) bytes[i] = 0;
    free(buffer);
}

static int remove_record(jlong handle) {
    int result = 1;
    pthread_mutex_lock(&records_lock);
    for (key_record **link = &records; *link != NULL; link = &(*link)->next) {
        key_record *record = *link;
        if (record->handle == handle) {
            *link = record->next;
            wipe_and_free(record->key, record->key_length);
            free(record);
            result = 0;
            break;
        }
    }
    pthread_mutex_unlock(&records_lock);
    return result;
}

/* ---------- JNI helpers ---------- */

/* Copies the first `length` bytes of a Java array (bounded by its size) into a new buffer. */
static uint8_t *copy_java_bytes(JNIEnv *env, jbyteArray array, jint length, size_t *copied_length) {
    if (array == NULL || length < 0) return NULL;
    jsize array_length = (*env)->GetArrayLength(env, array);
    size_t take = (size_t) (length < array_length ? length : array_length);
    uint8_t *buffer = malloc(take > 0 ? take : 1);
    if (buffer == NULL) return NULL;
    (*env)->GetByteArrayRegion(env, array, 0, (jsize) take, (jbyte *) buffer);
    *copied_length = take;
    return buffer;
}

static int store_handle(JNIEnv *env, jlongArray output, jlong handle) {
    if (output == NULL || (*env)->GetArrayLength(env, output) < 1) return 0;
    (*env)->SetLongArrayRegion(env, output, 0, 1, &handle);
    return 1;
}

/* Splits a key into its HMAC and auth halves, each in a new record. */
static int import_key_halves(JNIEnv *env, const uint8_t *key, size_t key_length,
                             jlongArray hmac_output, jlongArray auth_output) {
    size_t hmac_length = key_length / 2;
    jlong hmac_handle = add_record(key, hmac_length);
    jlong auth_handle = add_record(key + hmac_length, key_length - hmac_length);
    if (hmac_handle == 0 || auth_handle == 0
            || !store_handle(env, hmac_output, hmac_handle) || !store_handle(env, auth_output, auth_handle)) {
        remove_record(hmac_handle);
        remove_record(auth_handle);
        return 3;
    }
    return 0;
}

#define BLOB_MAGIC 'D'
#define BLOB_VERSION 1
#define BLOB_SALT_SIZE 16
#define BLOB_HEADER_SIZE (6 + BLOB_SALT_SIZE)
#define KDF_ITERATIONS 2000

/* Derives the encryption key (first 32 bytes) and the MAC key (last 32) from password, user id and salt. */
static int derive_keys(const uint8_t *password, size_t password_length, const uint8_t *user_id,
                       size_t user_id_length, const uint8_t *salt, uint8_t keys[64]) {
    uint8_t *kdf_salt = malloc(user_id_length + BLOB_SALT_SIZE);
    if (kdf_salt == NULL) return 0;
    memcpy(kdf_salt, user_id, user_id_length);
    memcpy(kdf_salt + user_id_length, salt, BLOB_SALT_SIZE);
    pbkdf2_sha256(password, password_length, kdf_salt, user_id_length + BLOB_SALT_SIZE, KDF_ITERATIONS, keys, 64);
    free(kdf_salt);
    return 1;
}

/* XORs data with the keystream HMAC-SHA256(key, salt || counter), counter from 1. */
static void apply_keystream(const uint8_t key[32], const uint8_t *salt, uint8_t *data, size_t length) {
    uint8_t input[BLOB_SALT_SIZE + 4], stream[SHA256_DIGEST_SIZE];
    memcpy(input, salt, BLOB_SALT_SIZE);
    for (uint32_t counter = 1; length > 0; counter++) {
        input[BLOB_SALT_SIZE] = (uint8_t) (counter >> 24);
        input[BLOB_SALT_SIZE + 1] = (uint8_t) (counter >> 16);
        input[BLOB_SALT_SIZE + 2] = (uint8_t) (counter >> 8);
        input[BLOB_SALT_SIZE + 3] = (uint8_t) counter;
        hmac_sha256(key, 32, input, sizeof(input), stream);
        size_t take = length < SHA256_DIGEST_SIZE ? length : SHA256_DIGEST_SIZE;
        for (size_t i = 0; i < take; i++) data[i] ^= stream[i];
        data += take;
        length -= take;
    }
}

static int random_bytes(uint8_t *buffer, size_t length) {
    int descriptor = open("/dev/urandom", O_RDONLY);
    if (descriptor < 0) return 0;
    size_t done = 0;
    while (done < length) {
        ssize_t count = read(descriptor, buffer + done, length - done);
        if (count <= 0) break;
        done += (size_t) count;
    }
    close(descriptor);
    return done == length;
}

/* ---------- DssMobileLibraryWrapper ---------- */

/* importRawKeys(userId, userIdLength, rawKey, hmacHandleOut, authHandleOut) */
JNIEXPORT jint JNICALL Java_com_altatro_paycontrol_sdk_DssMobileLibraryWrapper_importRawKeys(
        JNIEnv *env, jclass type, jbyteArray user_id, jint user_id_length, jbyteArray raw_key,
        jlongArray hmac_output, jlongArray auth_output) {
    (void) type; (void) user_id; (void) user_id_length;
    if (raw_key == NULL) return 1;
    size_t key_length = 0;
    uint8_t *key = copy_java_bytes(env, raw_key, (*env)->GetArrayLength(env, raw_key), &key_length);
    if (key == NULL) return 3;
    int result = key_length < 2 ? 1 : import_key_halves(env, key, key_length, hmac_output, auth_output);
    wipe_and_free(key, key_length);
    return result;
}

/* generateHMAC(handle, message, messageLength, mode, output): mode 0 gives the whole digest,
 * any other mode the first output-length bytes of it. */
JNIEXPORT jint JNICALL Java_com_altatro_paycontrol_sdk_DssMobileLibraryWrapper_generateHMAC(
        JNIEnv *env, jclass type, jlong handle, jbyteArray message, jint message_length, jint mode,
        jbyteArray output) {
    (void) type;
    if (output == NULL) return 1;
    size_t key_length = 0;
    uint8_t *key = copy_record_key(handle, &key_length);
    if (key == NULL) return 2;
    size_t data_length = 0;
    uint8_t *data = copy_java_bytes(env, message, message_length, &data_length);
    if (data == NULL) {
        wipe_and_free(key, key_length);
        return 1;
    }
    uint8_t mac[SHA256_DIGEST_SIZE];
    hmac_sha256(key, key_length, data, data_length, mac);
    wipe_and_free(key, key_length);
    free(data);
    jsize output_length = (*env)->GetArrayLength(env, output);
    jsize take = mode == 0 ? SHA256_DIGEST_SIZE : output_length;
    if (take > output_length) take = output_length;
    if (take > SHA256_DIGEST_SIZE) take = SHA256_DIGEST_SIZE;
    (*env)->SetByteArrayRegion(env, output, 0, take, (const jbyte *) mac);
    return 0;
}

/* exportKeys(hmacHandle, authHandle, userId, userIdLength, password, passwordLength, flags,
 * blobOutput, blobLengthOutput) */
JNIEXPORT jint JNICALL Java_com_altatro_paycontrol_sdk_DssMobileLibraryWrapper_exportKeys(
        JNIEnv *env, jclass type, jlong hmac_handle, jlong auth_handle, jbyteArray user_id,
        jint user_id_length, jbyteArray password, jint password_length, jint flags,
        jbyteArray blob_output, jintArray blob_length_output) {
    (void) type; (void) flags;
    if (blob_output == NULL) return 1;
    size_t hmac_length = 0, auth_length = 0, user_length = 0, password_used = 0;
    uint8_t *hmac_key = copy_record_key(hmac_handle, &hmac_length);
    uint8_t *auth_key = copy_record_key(auth_handle, &auth_length);
    uint8_t *user = copy_java_bytes(env, user_id, user_id_length, &user_length);
    uint8_t *secret = copy_java_bytes(env, password, password_length, &password_used);
    size_t output_capacity = (size_t) (*env)->GetArrayLength(env, blob_output);
    size_t blob_length = BLOB_HEADER_SIZE + hmac_length + auth_length + SHA256_DIGEST_SIZE;
    uint8_t *blob = NULL;
    uint8_t keys[64];
    int result = 0;

    if (hmac_key == NULL || auth_key == NULL) result = 2;
    else if (user == NULL || secret == NULL) result = 1;
    else if (hmac_length > 255 || auth_length > 255 || blob_length >= output_capacity) result = 4;
    else if ((blob = calloc(output_capacity, 1)) == NULL) result = 3;

    if (result == 0) {
        blob[0] = BLOB_MAGIC;
        blob[1] = BLOB_VERSION;
        blob[2] = (uint8_t) (blob_length >> 8);
        blob[3] = (uint8_t) blob_length;
        blob[4] = (uint8_t) hmac_length;
        blob[5] = (uint8_t) auth_length;
        uint8_t *salt = blob + 6;
        uint8_t *sealed = blob + BLOB_HEADER_SIZE;
        if (!random_bytes(salt, BLOB_SALT_SIZE) || !derive_keys(secret, password_used, user, user_length, salt, keys)) {
            result = 3;
        } else {
            memcpy(sealed, hmac_key, hmac_length);
            memcpy(sealed + hmac_length, auth_key, auth_length);
            apply_keystream(keys, salt, sealed, hmac_length + auth_length);
            size_t tagged_length = blob_length - SHA256_DIGEST_SIZE;
            hmac_sha256(keys + 32, 32, blob, tagged_length, blob + tagged_length);
            (*env)->SetByteArrayRegion(env, blob_output, 0, (jsize) output_capacity, (const jbyte *) blob);
            jint written = (jint) blob_length;
            if (blob_length_output != NULL && (*env)->GetArrayLength(env, blob_length_output) > 0) {
                (*env)->SetIntArrayRegion(env, blob_length_output, 0, 1, &written);
            }
        }
        memset(keys, 0, sizeof(keys));
    }
    wipe_and_free(blob, output_capacity);
    wipe_and_free(hmac_key, hmac_length);
    wipe_and_free(auth_key, auth_length);
    wipe_and_free(secret, password_used);
    free(user);
    return result;
}

/* importEncryptedKeys(userId, userIdLength, blob, password, passwordLength, hmacHandleOut,
 * authHandleOut); a wrong password or user id, or a changed blob, fails the tag check. */
JNIEXPORT jint JNICALL Java_com_altatro_paycontrol_sdk_DssMobileLibraryWrapper_importEncryptedKeys(
        JNIEnv *env, jclass type, jbyteArray user_id, jint user_id_length, jbyteArray sealed_blob,
        jbyteArray password, jint password_length, jlongArray hmac_output, jlongArray auth_output) {
    (void) type;
    if (sealed_blob == NULL) return 1;
    size_t available = 0, user_length = 0, password_used = 0;
    uint8_t *blob = copy_java_bytes(env, sealed_blob, (*env)->GetArrayLength(env, sealed_blob), &available);
    uint8_t *user = copy_java_bytes(env, user_id, user_id_length, &user_length);
    uint8_t *secret = copy_java_bytes(env, password, password_length, &password_used);
    uint8_t keys[64], expected_tag[SHA256_DIGEST_SIZE];
    int result = 0;

    if (blob == NULL || user == NULL || secret == NULL) result = 1;
    else if (available < BLOB_HEADER_SIZE + SHA256_DIGEST_SIZE || blob[0] != BLOB_MAGIC || blob[1] != BLOB_VERSION) result = 5;

    size_t blob_length = 0, hmac_length = 0, auth_length = 0;
    if (result == 0) {
        blob_length = ((size_t) blob[2] << 8) | blob[3];
        hmac_length = blob[4];
        auth_length = blob[5];
        if (blob_length > available || blob_length != BLOB_HEADER_SIZE + hmac_length + auth_length + SHA256_DIGEST_SIZE) {
            result = 5;
        }
    }
    if (result == 0) {
        uint8_t *salt = blob + 6;
        uint8_t *sealed = blob + BLOB_HEADER_SIZE;
        size_t tagged_length = blob_length - SHA256_DIGEST_SIZE;
        if (!derive_keys(secret, password_used, user, user_length, salt, keys)) {
            result = 3;
        } else {
            hmac_sha256(keys + 32, 32, blob, tagged_length, expected_tag);
            uint8_t difference = 0;
            for (int i = 0; i < SHA256_DIGEST_SIZE; i++) difference |= expected_tag[i] ^ blob[tagged_length + i];
            if (difference != 0) {
                result = 6;
            } else {
                apply_keystream(keys, salt, sealed, hmac_length + auth_length);
                size_t hmac_part = hmac_length;
                jlong hmac_handle = add_record(sealed, hmac_part);
                jlong auth_handle = add_record(sealed + hmac_part, auth_length);
                if (hmac_handle == 0 || auth_handle == 0
                        || !store_handle(env, hmac_output, hmac_handle) || !store_handle(env, auth_output, auth_handle)) {
                    remove_record(hmac_handle);
                    remove_record(auth_handle);
                    result = 3;
                }
            }
            memset(keys, 0, sizeof(keys));
        }
    }
    wipe_and_free(blob, available);
    wipe_and_free(secret, password_used);
    free(user);
    return result;
}

/* freeHandle(handle): wipes and drops the record; 1 when there is none. */
JNIEXPORT jint JNICALL Java_com_altatro_paycontrol_sdk_DssMobileLibraryWrapper_freeHandle(
        JNIEnv *env, jclass type, jlong handle) {
    (void) env; (void) type;
    return remove_record(handle);
}

/* ---------- RootBeerNative ---------- */

static int log_debug_messages = 0;

/* checkForRoot(paths): the number of the given paths that exist. */
JNIEXPORT jint JNICALL Java_com_altatro_paycontrol_sdk_RootBeerNative_checkForRoot(
        JNIEnv *env, jobject self, jobjectArray paths) {
    (void) self;
    if (paths == NULL) return 0;
    jint found = 0;
    jsize count = (*env)->GetArrayLength(env, paths);
    for (jsize i = 0; i < count; i++) {
        jobject element = (*env)->GetObjectArrayElement(env, paths, i);
        if (element == NULL) continue;
        const char *path = (*env)->GetStringUTFChars(env, (jstring) element, NULL);
        if (path != NULL) {
            struct stat status;
            int exists = stat(path, &status) == 0;
            if (log_debug_messages) {
                fprintf(stderr, "dsswrapper: %s %s\n", path, exists ? "found" : "not found");
            }
            found += exists;
            (*env)->ReleaseStringUTFChars(env, (jstring) element, path);
        }
        (*env)->DeleteLocalRef(env, element);
    }
    return found;
}

/* setLogDebugMessages(enabled): reports each checked path on stderr while enabled. */
JNIEXPORT jint JNICALL Java_com_altatro_paycontrol_sdk_RootBeerNative_setLogDebugMessages(
        JNIEnv *env, jobject self, jboolean enabled) {
    (void) env; (void) self;
    log_debug_messages = enabled ? 1 : 0;
    return 0;
}
