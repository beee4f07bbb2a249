package net.zalrorix;

import app.device2.AppHelper;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Marks a host when a front IP is missing from the system/back list, at most once per 5 minutes
 * per host.
 */
public final class ConflictReporter implements Runnable {
    public final HttpDnsCache cache;
    public final List         ips;
    public final List         otherIps;

    public ConflictReporter(HttpDnsCache cache, ArrayList ips, ArrayList otherIps) {
        this.cache = cache;
        this.ips = ips;
        this.otherIps = otherIps;
    }

    @Override
    public void run() {
        boolean conflict = false;
        if (ips.size() > 0) {
            for (Object url : otherIps) {
                if (!ips.contains(url)) {
                    conflict = true;
                    break;
                }
            }

            if (conflict) {
                String url = ((InetAddress) ips.get(0)).getHostName();

                Long timestamp = cache.lastConflictReport.get(url);

                // A report at t blocks another until t+300000; at exactly 300000 ms a new one is
                // recorded.
                boolean alreadyReported = timestamp != null && !(System.currentTimeMillis() - timestamp >= 300000L);

                if (alreadyReported) {
                    AppHelper.forwardDebug("HttpDns", "ips for:" + url + " conflict, but already reported, ignore！");
                    return;
                }

                cache.lastConflictReport.put(url, System.currentTimeMillis());
            }
        }
    }
}
