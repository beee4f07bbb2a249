/*
 * Runs HttpDnsCache.queryHost for one host off the caller's thread; getSysCacheIps queues this
 * task when it must not block.
 */
package net.zalrorix;

public final class QueryHostTask implements Runnable {
    public final HttpDnsCache cache;
    public final String       hostName;

    public QueryHostTask(HttpDnsCache cache, String hostName) {
        this.cache = cache;
        this.hostName = hostName;
    }

    @Override
    public void run() {
        this.cache.queryHost(this.hostName);
    }
}
