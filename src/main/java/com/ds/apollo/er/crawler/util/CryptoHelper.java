package com.ds.apollo.er.crawler.util;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;

/**
 * Decrypts the secrets of the supplemental configuration. A secret is the Base64 of a 12 bytes IV followed by its
 * AES/GCM cipher text; the key file holds the Base64 of the AES key.
 */
public final class CryptoHelper
{
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_IN_BITS = 128;

    public static String decrypt(final String encrypted, final Path keyPath) throws Exception
    {
        final byte[] key = Base64.getDecoder().decode(Files.readString(keyPath, StandardCharsets.UTF_8).trim());
        final byte[] data = Base64.getDecoder().decode(encrypted.trim());
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
            new GCMParameterSpec(TAG_LENGTH_IN_BITS, Arrays.copyOf(data, IV_LENGTH)));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private CryptoHelper()
    {
        // Utility class
    }
}
