/*
 * Converts between byte arrays and uppercase hex strings, two digits per byte.
 */
package com.cytaro.comm.secu;

public class CytaroUtil
{

    public static String convertByteArrayToHexString(byte data[])
    {
        StringBuilder hex = new StringBuilder(data.length * 2);
        for(int i = 0; i < data.length; i++)
        {
            // The mask drops sign extension for negative bytes, e.g. (byte)0xAB gives 'A' and then
            // 'B'.
            hex.append(HEX_DIGITS[(data[i] >> 4) & 0x0F]);
            hex.append(HEX_DIGITS[data[i] & 0x0F]);
        }
        return hex.toString();
    }

    public static byte[] convertHexStringToByteArray(String hex)
    {
        // An odd-length string loses its last character, and a pair that is not hex throws
        // NumberFormatException.
        byte data[] = new byte[hex.length() / 2];
        for(int i = 0; i < data.length; i++)
            data[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return data;
    }

    private static final char HEX_DIGITS[] = "0123456789ABCDEF".toCharArray();
}
