package com.altatro.paycontrol.sdk;

/**
 * A cipher that encrypts and decrypts bytes with a stored key, and can prepare or delete that
 * key.
 */
abstract class CryptoChannel
{
	protected abstract byte[] encrypt(byte[] bytes);
	protected abstract byte[] decrypt(byte[] bytes);
	protected abstract boolean prepare();
	protected abstract boolean deleteKey();
}
