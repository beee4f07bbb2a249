/*
 * Computes MD5 digests of files, strings and byte arrays as lowercase hex strings, and converts
 * hex text back into bytes. Every digest path ends in bytesToHexString, and hexStringToBytes
 * reverses that encoding while tolerating whitespace and upper-case digits.
 */
package sg.bigo.sdk.stat.util;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

    /**
     * 获取一个文件的 md5 值(可处理大文件)
     *
     * @return md5 value
     */
    public static String fileMd5(String filePath) {
        return fileMd5(new File(filePath));
    }

    /**
     * get file md5
     *
     * @param file file
     * @return md5
     */
    public static String fileMd5(File file) {
        // A null file gives null, while a read or algorithm failure leaves the builder empty and
        // gives an empty string.
        if (file == null) {
            return null;
        }

        FileInputStream in = null;
        StringBuilder sb = new StringBuilder();
        try {
            in = new FileInputStream(file);
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // Reading in 8192-byte chunks keeps memory flat for large files, and only the first
            // len bytes of each read are digested.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                md5.update(buffer, 0, len);
            }
            byte[] bytes = md5.digest();
            sb.append(bytesToHexString(bytes));

        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }

        return sb.toString();
    }

    public static String md5(String str) {
        // Null or empty input returns null rather than the digest of zero bytes, and the bytes
        // come from the platform default charset.
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        return md5(str.getBytes());
    }

    public static String md5(byte[] data) {
        StringBuilder sb = new StringBuilder();
        // Any exception is printed and an empty string is returned.
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(data);
            byte[] bytes = digester.digest();
            sb.append(bytesToHexString(bytes));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * 字节转换成16进制字符串
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder builder = new StringBuilder();
        for (byte aSrc : src) {
            // Masking turns a signed byte into 0 to 255, and values below 16 get a leading zero so
            // every byte becomes two characters: byte -1 becomes 255, "ff", and byte 10 becomes
            // "0a".
            int v = aSrc & 0xff;
            if (v < 16) {
                builder.append("0");
            }
            builder.append(Integer.toHexString(v));
        }
        return builder.toString();
    }

    /*
     * 16进制字符串转换成字节
     */
    public static byte[] hexStringToBytes(String hexString) {
        byte[] hex16 = new byte[]{(byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7', (byte) '8', (byte) '9', (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f'};
        // The table maps ASCII codes of hex digits to their values, with A to F copied from a to f
        // so either case decodes.
        byte[] byteLookupTable = new byte[128];

        int index;
        for (index = 0; index < 16; ++index) {
            byteLookupTable[hex16[index]] = (byte) index;
        }

        byteLookupTable['A'] = byteLookupTable['a'];
        byteLookupTable['B'] = byteLookupTable['b'];
        byteLookupTable['C'] = byteLookupTable['c'];
        byteLookupTable['D'] = byteLookupTable['d'];
        byteLookupTable['E'] = byteLookupTable['e'];
        byteLookupTable['F'] = byteLookupTable['f'];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int end;
        // 去掉末尾的空白字符
        for (end = hexString.length(); end > 0 && isSpace(hexString.charAt(end - 1)); --end) {
        }

        // Each pass skips whitespace, takes a high digit and the next non-space low digit, and
        // writes one byte. Example: "0A ff" gives 0<<4|10 = 10, then, after skipping the space,
        // 15<<4|15 = 255, which is written as its low eight bits, 0xff.
        for (int pos = 0; pos < end; ) {
            while (pos < end && isSpace(hexString.charAt(pos))) {
                ++pos;
            }

            int lowPos = pos + 1;
            byte high = byteLookupTable[hexString.charAt(pos)];

            while (lowPos < end && isSpace(hexString.charAt(lowPos))) {
                ++lowPos;
            }

            index = lowPos + 1;
            byte low = byteLookupTable[hexString.charAt(lowPos)];
            out.write(high << 4 | low);
            pos = index;
        }

        return out.toByteArray();
    }

    public static boolean isSpace(char c) {
        return c == '\n' || c == '\r' || c == '\t' || c == ' ';
    }
}
