/*
 * Resolves each given host synchronously on the running thread, filling HttpDnsCache.sysCache for
 * every host whose entry is missing or more than five minutes old.
 */
package net.zalrorix;

import java.util.HashSet;
import java.util.Set;

public final class HostPreloadTask implements Runnable {
    public final HttpDnsCache cache;
    public final Set         hosts;

    public HostPreloadTask(HttpDnsCache cache, HashSet hosts) {
        this.cache = cache;
        this.hosts = hosts;
    }

    @Override
    public void run() {
        for (Object host : this.hosts) {
            this.cache.getSysCacheIps(true, (String) host);
        }
    }
}
