package client.config;

import android.content.Context;

import app.httpstat.HttpStatCallback;
import app.util.encode.Transformer;

/**
 * By default it is enabled, with no signer and no stats callback. A null statsCallback turns off the
 * stats interceptors.
 */
public final class ClientConfig {
    public Context context = null;
    public String tag = "BigoHttpClient";
    public boolean enabled = true;
    public Transformer signer = null;
    public HttpStatCallback statsCallback = null;
}
