/*
 * Signs the input's bytes with SignUtil.sign3 and returns the signature as a base-62 string, or ""
 * when signing yields null. The signature is read as one big-endian unsigned number and repeatedly
 * divided by 62; the remainders come out least-significant first, so they are reversed before
 * being mapped through the default alphabet.
 */
package app.util.encode;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

import codec.Base62Codec;
import sg.bigo.sdk.exchangekey.SignUtil;

/**
 * 签名后base62转码
 */
public final class Base62Encoder implements Transformer {

    /**
     * Evaluated once at class load; it picks the reflective string path below only on API 23.
     */
    public static final boolean isMarshmallow = Build.VERSION.SDK_INT == Build.VERSION_CODES.M;

    @Override
    public String transform(String key) {
        // getBytes uses the platform default charset.
        byte[] bytes = SignUtil.sign3(key.getBytes());
        if (bytes != null) {
            byte[] alphabet = Base62Codec.Alphabets.DEFAULT;
            new Base62Codec(alphabet);
            // 开辟内存
            int capacity = (int) Math.ceil(Math.log(256) / Math.log(62) * bytes.length);
            ByteArrayOutputStream output = new ByteArrayOutputStream(capacity);
            byte[] input = bytes;
            while (input.length > 0) {
                ByteArrayOutputStream quotient = new ByteArrayOutputStream(input.length);
                int remainder = 0; // 余数
                for (byte inputByte : input) {
                    // Long division carrying the previous remainder as the high part; e.g. {1, 0}
                    // (256): byte 1 leaves remainder 1, then 256 gives digit 8 and quotient 4, and
                    // the next pass over {4} emits 4, so the reversed digits 4,8 mean 4*62+8 =
                    // 256.
                    int val = (inputByte & 0xFF) + remainder * 256;
                    int digit = val % 62;
                    remainder = digit;
                    // 商
                    int integralPart = (val - digit) / 62;
                    // Leading zero quotient digits are dropped, so the number shrinks each pass
                    // and the loop ends once it reaches zero.
                    if (quotient.size() > 0 || integralPart > 0) quotient.write(integralPart);
                }
                // The remainder after a full pass is the next least-significant digit.
                output.write(remainder);
                input = quotient.toByteArray();
            }
            //以下代码的含义：
            //由于大数在做模运算的时候，首位的0会被省略掉；
            //如果遇到这种情况，需要手动补0；
            for (int i = 0; i < bytes.length - 1 && bytes[i] == 0; i++) {
                output.write(0);
            }
            byte[] digits = output.toByteArray();
            byte[] reversedDigits = new byte[digits.length];
            for (int i = 0; i < reversedDigits.length; i++) {
                reversedDigits[reversedDigits.length - i - 1] = digits[i];
            }
            byte[] encoded = new byte[reversedDigits.length];
            for (int i = 0; i < encoded.length; i++) {
                // Digits run from 0 to 61 and are used directly as alphabet indexes.
                encoded[i] = alphabet[reversedDigits[i]];
            }
            String result;
            // Android 6.0 上通过反射调用 StringFactory 创建字符串
            if (isMarshmallow) {
                try {
                    Class<?> stringFactoryClass = Class.forName("java.lang.StringFactory");
                    Method newStringFromBytesMethod =
                            stringFactoryClass.getDeclaredMethod("newStringFromBytes", byte[].class);
                    newStringFromBytesMethod.setAccessible(true);
                    result = (String) newStringFromBytesMethod.invoke(null, encoded);
                } catch (Throwable t) {
                    result = new String(encoded);
                }
            } else {
                result = new String(encoded);
            }
            return result;
        } else {
            return "";
        }
    }
}
