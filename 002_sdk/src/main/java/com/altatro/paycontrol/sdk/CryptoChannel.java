package com.altatro.paycontrol.sdk;

/**
 * A channel that encrypts outgoing bytes and decrypts incoming ones, and reports whether it
 * encrypts and authenticates.
 */
abstract class CryptoChannel
{
	protected abstract byte[] encrypt(byte[] bytes);
	protected abstract byte[] decrypt(byte[] bytes);
	protected abstract boolean isEncrypted();
	protected abstract boolean isAuthenticated();
}
