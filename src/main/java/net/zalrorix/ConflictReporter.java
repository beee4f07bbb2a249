/*
 * Compares one host's system and HTTP DNS address lists. When they disagree, it records the report
 * time for that host in the cache, but skips hosts already reported within the last five minutes.
 */
package net.zalrorix;

import app.device2.AppHelper;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public final class ConflictReporter implements Runnable {
    public final HttpDnsCache cache;
    public final List         sysIps;
    public final List         frontIps;

    public ConflictReporter(HttpDnsCache cache, ArrayList sysIps, ArrayList frontIps) {
        this.cache = cache;
        this.sysIps = sysIps;
        this.frontIps = frontIps;
    }

    @Override
    public void run() {
        boolean conflict = false;
        // Nothing is checked when the system list is empty. A conflict means some front IP is
        // missing from the system list; order is ignored.
        if (sysIps.size() > 0) {
            for (Object ip : frontIps) {
                if (!sysIps.contains(ip)) {
                    conflict = true;
                    break;
                }
            }

            if (conflict) {
                String host = ((InetAddress) sysIps.get(0)).getHostName();

                Long timestamp = cache.lastConflictReport.get(host);

                // 300000 ms is five minutes: a report 1000 ms ago counts as already reported, one
                // 300000 ms ago does not.
                boolean alreadyReported = timestamp != null && !(System.currentTimeMillis() - timestamp >= 300000L);

                if (alreadyReported) {
                    AppHelper.forwardDebug("HttpDns", "ips for:" + host + " conflict, but already reported, ignore！");
                    return;
                }

                cache.lastConflictReport.put(host, System.currentTimeMillis());
            }
        }
    }
}
