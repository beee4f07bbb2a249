package stat.http;

import a1.g;

import app.crypto.AesCipher;

import m1.MediaType;

public final class HttpConstants {
    public static final MediaType MEDIA_TYPE_TEXT;

    public static final AesCipher encryptor;

    static {
        MEDIA_TYPE_TEXT = MediaType.b("text/plain");
        byte[] bytes = "PLACEHOLDER_KEY!".getBytes(i1.a_2.a);
        g.b("(this as java.lang.String).getBytes(charset)", bytes);
        encryptor = new AesCipher(bytes);
    }
}
