package com.ds.apollo.er.crawler.dset;

/**
 * String helpers of the data set package.
 */
final class StringUtils
{

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private StringUtils()
    {
        // helper
    }

    /**
     * Converts bytes to a lowercase hexadecimal String (two digits per byte).
     *
     * @param bytes
     *            The bytes to convert.
     * @return The hexadecimal String.
     */
    static String bytesToHex(byte[] bytes)
    {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++)
        {
            int b = bytes[i] & 0xFF;
            hex[i * 2] = HEX_DIGITS[b >>> 4];
            hex[i * 2 + 1] = HEX_DIGITS[b & 0x0F];
        }
        return new String(hex);
    }

}
