/*
 * Random helpers. randomString picks each character independently with SecureRandom from a fixed
 * set of digits, letters and punctuation. newSecureRandom returns a SecureRandom seeded with bytes
 * from generateSeedBytes, which mixes the current time and system seed bytes into a VMPC
 * generator.
 */
package com.altatro.paycontrol.sdk;

import java.security.SecureRandom;

import org.spongycastle.crypto.prng.VMPCRandomGenerator;

class RandomUtils {

    // Generates a random string of the given length from printable characters
    protected static String randomString(int length) {
        SecureRandom secureRandom = new SecureRandom();

        String validChars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz,./<>?;':\"\\|`~!@#$%^&*()-=_+";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(validChars.charAt(secureRandom.nextInt(validChars.length())));
        }
        return sb.toString();
    }

    protected static SecureRandom newSecureRandom(int size) {
        byte[] seedBytes = generateSeedBytes(size);
        return createSecureRandom(seedBytes);
    }

    protected static SecureRandom createSecureRandom(byte[] seedBytes) {
        return new SecureRandom(seedBytes);
    }

    protected static byte[] generateSeedBytes(int size) {
        byte[] seed = new byte[size];
        VMPCRandomGenerator vmpc = new VMPCRandomGenerator();
        long seedTime = System.currentTimeMillis();
        vmpc.addSeedMaterial(seedTime);
        // generateSeed asks for as many system seed bytes as the caller wants output bytes.
        vmpc.addSeedMaterial(new SecureRandom().generateSeed(size));
        vmpc.nextBytes(seed);
        return seed;
    }

}
