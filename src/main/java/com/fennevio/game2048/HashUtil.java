/*
 * Holds two shared constant arrays and a helper that turns a string into the lowercase hexadecimal
 * text of its MD5 digest, built one nibble at a time.
 */
package com.fennevio.game2048;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hash helper and shared constants.
 */
public class HashUtil {

    //-----------------------------------
    public static final String[] HOSTS = new String[]{
            ".studio.example",
            "192.168.1.96",
            "192.168.1.37",
    };
    //-----------------------------------
    public static final Integer[] COLOR_PALETTE = new Integer[] {
             0xFF373737,            //0
             0xFF9600FF,            //1
             0xFFF0145A,            //2
             0xFFFFC91B,            //3
             0xFF00C419,            //4
             0xFF0095D6,            //5
             0xFFCE007B,            //6
             0xFFFF5518,            //7
             0xFF29D7A5,            //8
             0xFF3C14AE,            //9
             0xFFFF0024,            //A
             0xFF41046A             //B
    };
    //-----------------------------------
	/**
	 * @param in String to perform md5 encoding
	 * 
	 * @return The MD5 hash of in as lowercase hex, or an empty string if MD5 is unavailable.
	 */
	public static final String md5Hex(String in)
    {
        //---------------------------------
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The bytes come from the platform default charset. A null input throws
            // NullPointerException here, which the catch below does not handle.
            digest.update(in.getBytes());
            byte[] a = digest.digest();
            int len = a.length;
            // Each digest byte becomes two hex characters, so the capacity is twice the digest
            // length: 16 MD5 bytes give 32 characters.
            StringBuilder sb = new StringBuilder(len << 1);
            for (int i = 0; i < len; i++) {
                // Masking with 0xf0 before shifting keeps only the high nibble and avoids sign
                // extension of negative bytes: byte 0xAB (-85) gives 0xA0 >> 4 = 10, written as
                // 'a'.
                sb.append(Character.forDigit((a[i] & 0xf0) >> 4, 16));
                // The low nibble follows the high one, so 0xAB ends up as "ab", and output is
                // always lowercase because forDigit yields lowercase letters.
                sb.append(Character.forDigit(a[i] & 0x0f, 16));
            }
            return sb.toString();
        }
        catch(NoSuchAlgorithmException e) {
            Log.e("2048GAME", "Error", e);
        }

        // Reached only when no MD5 provider exists, so callers get an empty string instead of an
        // exception.
        return "";
    }
}
