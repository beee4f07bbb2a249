/*
 * Groups small helpers: a permission check for the app's own context, DES encryption and
 * decryption of byte arrays, and a lowercase hexadecimal MD5 of a UTF-8 string. Errors raised
 * inside each helper's work are caught and logged, and the helper returns false, null or an empty
 * string instead, so callers must check the result. scopedStorageLazy caches the
 * ScopedStorageCondition result after its first read.
 */
package util.security;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import app.module.AppContext;
import app.log.LogFacade;
import kotlin.Lazy;
import kotlin.LazyKt;
import runtime.ParamChecks;

public final class CryptoUtils {
    /**
     * Evaluated on first access only; later reads reuse the same Boolean.
     */
    public static final Lazy<Boolean> scopedStorageLazy = LazyKt.lazy(ScopedStorageCondition.INSTANCE);
    public static String cachedText = "";

    public static boolean checkPermission(String permission) {
        Context context = AppContext.getContext();
        try {
            // From API 23 the context's own checkSelfPermission is used; older releases ask
            // PackageManager about this package's name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            } else {
                ParamChecks.checkNotNullExpressionValue("context", context);
                PackageManager packageManager = context.getPackageManager();
                if (packageManager.checkPermission(permission, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        } catch (Throwable e) {
            LogFacade.warn("Utils", "checkPermissions Throwable: " + e);
            return false;
        }
    }

    public static byte[] encrypt(byte[] input, byte[] key) {
        ParamChecks.checkNotNullParameter("key", key);

        // An empty input returns null without touching the cipher; input itself must be non-null,
        // because its length is read before the try.
        if (input.length == 0) {
            return null;
        }

        try {
            SecureRandom sr = new SecureRandom();
            // DESKeySpec uses the first 8 key bytes and throws for a shorter key; that and any
            // cipher error are caught below and yield null.
            DESKeySpec dks = new DESKeySpec(key);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = keyFactory.generateSecret(dks);
            // "DES" without mode or padding leaves those to the provider's defaults, so decrypt
            // must run under the same provider settings to read this output.
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, sr);
            return cipher.doFinal(input);
        } catch (Exception e) {
            LogFacade.error("Utils", "encrypt err", e);
        }
        return null;
    }

    /**
     * Mirrors encrypt with DECRYPT_MODE; a wrong key or corrupt input makes doFinal throw, and the
     * method then returns null.
     */
    public static byte[] decrypt(byte[] input, byte[] key) {
        ParamChecks.checkNotNullParameter("key", key);

        if (input.length == 0) {
            return null;
        }

        try {
            SecureRandom sr = new SecureRandom();
            DESKeySpec dks = new DESKeySpec(key);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = keyFactory.generateSecret(dks);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, sr);
            return cipher.doFinal(input);
        } catch (Exception e) {
            LogFacade.error("Utils", "decrypt err", e);
        }
        return null;
    }

    public static String md5(String str) {
        String hash;

        ParamChecks.checkNotNullParameter("str", str);

        // The empty string hashes to "" rather than to the digest of zero bytes.
        if (TextUtils.isEmpty(str)) {
            hash = "";
        } else {
            byte[] value = str.getBytes(StandardCharsets.UTF_8);
            ParamChecks.checkNotNullExpressionValue("(this as java.lang.String).getBytes(charset)", value);

            StringBuilder sb = new StringBuilder();
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] byteData = md.digest(value);
                ParamChecks.checkNotNullExpressionValue("digest", byteData);

                String result;
                StringBuilder hexBuilder = new StringBuilder();
                int i = 0;
                if (!(byteData.length == 0)) {
                    int length = byteData.length;
                    while (i < length) {
                        byte b = byteData[i];
                        // Masking with 0xFF turns a signed byte into 0..255, so -1 becomes 255 and
                        // "ff"; a value below 16, such as 10, gives "a", which is padded to "0a".
                        // Every byte therefore yields two characters, and the 16-byte digest
                        // yields 32.
                        String hex = Integer.toHexString(b & 0xFF);
                        if (hex.length() < 2) {
                            hexBuilder.append(0);
                        }
                        hexBuilder.append(hex);
                        i++;
                    }

                    result = hexBuilder.toString();
                    ParamChecks.checkNotNullExpressionValue("sb.toString()", result);
                } else {
                    result = "";
                }
                sb.append(result);
            } catch (Exception e) {
                LogFacade.error("Utils", "md5 err", e);
            }

            hash = sb.toString();
            ParamChecks.checkNotNullExpressionValue("sb.toString()", hash);
        }
        return hash;
    }
}
