package client.config;

import android.content.Context;

import app.httpstat.HttpStatCallback;
import app.util.encode.Transformer;

/**
 * By default it is enabled, with no logger and no stats callback. A null statsConfig turns off the
 * stats interceptors.
 */
public final class ClientConfig {
    public Context context = null;
    public String tag = "BigoHttpClient";
    public boolean enabled = true;
    public Transformer logger = null;
    public HttpStatCallback statsConfig = null;
}
