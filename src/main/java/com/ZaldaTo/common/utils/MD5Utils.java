/*
 * Computes MD5 as lowercase hex, either over a file's bytes read in 8192-byte chunks or, for the
 * String overload, over the text's own UTF-8 bytes. Both overloads log and return null on failure,
 * and both build their result with toHex.
 */
package com.ZaldaTo.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * @return lower-case hex MD5 of the file's bytes, or null when it cannot be read
     */
    public static String getFileMd5(File file) {
        InputStream in = null;
        try {
            // A new MessageDigest per call, as one instance holds running state.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            // The 16-byte digest becomes 32 hex characters.
            return toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            LogUtils.e(LogUtils.getStackTraceString(e));
        } catch (IOException e) {
            LogUtils.e("getFileMd5 " + file + " failed. " + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    /**
     * @return lower-case hex MD5 of the text itself (UTF-8), or null for null text
     */
    public static String getFileMd5(String text) {
        if (text == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes("UTF-8") declares a checked encoding exception, which the catch turns into
            // null.
            return toHex(digest.digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            LogUtils.e(LogUtils.getStackTraceString(e));
            return null;
        }
    }

    private static String toHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask drops sign extension: byte 0xAB is -85, >> 4 gives -6, and & 0x0f leaves
            // 10, which is 'a'; the low nibble 11 gives 'b'.
            out[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
            out[i * 2 + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(out);
    }
}
