/*
 * Keeps a per-thread record of the address lists HttpDnsResolver.lookup used in its latest lookup
 * on that thread, one ThreadLocal per source, set through the static instance in HttpDnsCache.
 */
package net.zalrorix;

import java.net.InetAddress;
import java.util.List;

public final class DnsThreadState {
    public final ThreadLocal<List<InetAddress>> hardCodedIps = new ThreadLocal<>();
    public final ThreadLocal<List<InetAddress>> sysIps = new ThreadLocal<>();
    public final ThreadLocal<List<InetAddress>> backIps = new ThreadLocal<>();
    public final ThreadLocal<List<InetAddress>> frontIps = new ThreadLocal<>();

    public DnsThreadState() {
        new ThreadLocal<>();
        new ThreadLocal<>();
        new ThreadLocal<>();
    }
}
