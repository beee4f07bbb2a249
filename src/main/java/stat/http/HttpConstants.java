/*
 * Shared HTTP constants: the text/plain media type for upload bodies, and one AesCipher built from
 * a fixed UTF-8 key, which HttpSender uses to encrypt bodies.
 */
package stat.http;

import runtime.ParamChecks;

import app.crypto.AesCipher;

import java.nio.charset.StandardCharsets;

import okhttp3.MediaType;

public final class HttpConstants {
    public static final MediaType MEDIA_TYPE_TEXT;

    public static final AesCipher encryptor;

    static {
        MEDIA_TYPE_TEXT = MediaType.parse("text/plain");
        byte[] bytes = "PLACEHOLDER_KEY!".getBytes(StandardCharsets.UTF_8);
        ParamChecks.checkNotNullExpressionValue("(this as java.lang.String).getBytes(charset)", bytes);
        encryptor = new AesCipher(bytes);
    }
}
