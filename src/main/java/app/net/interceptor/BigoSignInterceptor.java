/*
 * Rebuilds each outgoing request with a User-Agent header. When a signer is set, it also adds a
 * signature header built from the message cookie + "." + path + "." + body, and passes the rebuilt
 * request down the chain.
 */
package app.net.interceptor;

import java.io.IOException;

import app.device2.AppHelper;
import app.util.encode.Transformer;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;

/**
 * Sets the User-Agent and, when a signer is present, signs cookie, path and body into "bigo-signature".
 */
public final class BigoSignInterceptor implements Interceptor {

    public final String userAgent;
    public final Transformer signer;

    public BigoSignInterceptor(String userAgent, Transformer signer) {
        this.userAgent = userAgent;
        this.signer = signer;
    }

    @Override
    public final Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder builder = request.newBuilder();
        String userAgent = this.userAgent;
        if (userAgent != null) {
            // header() replaces any existing User-Agent value rather than adding a second one.
            builder.header("User-Agent", userAgent);
        }
        HttpUrl httpUrl = chain.request().url();
        String bigoCookie = chain.request().header("bigo-cookie");
        if (bigoCookie == null) {
            // A missing bigo-cookie header is signed as an empty string, so the message then
            // starts with the separator.
            bigoCookie = "";
        }
        Transformer signer = this.signer;
        if (signer != null) {
            StringBuilder signMsgBuilder = new StringBuilder(128);
            signMsgBuilder.append(bigoCookie);
            signMsgBuilder.append(".");
            String urlString = httpUrl.toString();
            String path = "";
            int schemeEnd = urlString.indexOf("://");
            if (schemeEnd >= 0) {
                int pathStart = urlString.indexOf('/', schemeEnd + 3);
                if (pathStart >= 0) {
                    path = urlString.substring(pathStart);
                }
            }
            signMsgBuilder.append(path);

            signMsgBuilder.append(".");
            RequestBody body = chain.request().body();
            if (body != null) {
                Buffer requestBuffer = new Buffer();
                // The body is serialized into a buffer and decoded with the platform default
                // charset. A null body leaves nothing after the second dot.
                body.writeTo(requestBuffer);
                signMsgBuilder.append(new String(requestBuffer.readByteArray(requestBuffer.size())));
            }
            String bigoSignature = signer.transform(signMsgBuilder.toString());
            AppHelper.forwardDebug("BigoRequestInterceptor", "signed request");
            builder.header("bigo-signature", bigoSignature);
        }
        return chain.proceed(builder.build());
    }
}
