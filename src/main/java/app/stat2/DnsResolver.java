/*
 * Adapts HttpDnsResolver to OkHttp's Dns interface, returning its addresses for a host name.
 */
package app.stat2;

import runtime.ParamChecks;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Dns;
import net.zalrorix.HttpDnsResolver;

public final class DnsResolver implements Dns {
    public final HttpDnsResolver mDns = new HttpDnsResolver();

    @Override
    public final List<InetAddress> lookup(String hostname) {
        ParamChecks.checkNotNullParameter("hostname", hostname);
        try {
            List<InetAddress> addresses = mDns.lookup(hostname);
            ParamChecks.checkNotNullExpressionValue("mDns.lookup(hostname)", addresses);
            return addresses;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        // An UnknownHostException is printed and turned into an empty list instead of propagating.
        // OkHttp's route selection then reports the host as unknown.
        return new ArrayList<>();
    }
}
