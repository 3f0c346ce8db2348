package com.altatro.paycontrol.sdk;

/**
 * Cipher that does nothing
 *
 * It is used below API 19
 */
class PassThroughCipher extends CryptoChannel
{
    @Override
    protected byte[] encrypt(byte[] value)
    {
        return value;
    }

    @Override
    protected byte[] decrypt(byte[] value)
    {
        return value;
    }

    @Override
    protected boolean prepare()
    {
        // Always ready, because there is no key to create and data passes through unchanged.
        return true;
    }

    @Override
    protected boolean deleteKey()
    {
        return false;
    }
}
