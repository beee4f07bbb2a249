/*
 * Holds a resolved address list together with the millisecond time it was stored, for freshness
 * checks.
 */
package net.zalrorix;

import java.net.InetAddress;
import java.util.List;

public final class DnsEntry {
    public final List<InetAddress> ips;
    public final long timestamp;

    public DnsEntry(List<InetAddress> ips, long timestamp) {
        this.ips = ips;
        this.timestamp = timestamp;
    }
}
