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
             -13158601,             //0
             -6946561,              //1
             -1043366,              //2
             -14053,                //3
             -16727015,             //4
             -16738858,             //5
             -3276677,              //6
             -43752,                //7
             -14035035,             //8
             -12839762,             //9
             -65500,                //A
             -12516246              //B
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
            // Every JVM and Android runtime must supply MD5, so the catch below is defensive.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Uses the platform default charset, so the hash of non-ASCII input can vary by
            // device.
            digest.update(in.getBytes());
            byte[] a = digest.digest();
            int len = a.length;
            // Each byte becomes two hex characters, e.g. 16 MD5 bytes give 32 characters.
            StringBuilder sb = new StringBuilder(len << 1);
            for (int i = 0; i < len; i++) {
                // Masking before the shift removes sign extension, so negative bytes still map to
                // 0-f.
                sb.append(Character.forDigit((a[i] & 0xf0) >> 4, 16));
                sb.append(Character.forDigit(a[i] & 0x0f, 16));
            }
            return sb.toString();
        }
        catch(NoSuchAlgorithmException e) {
            Log.e("2048GAME", "Error", e);
        }

        return "";
    }
}
