/*
 * Comparator for DnsResolver.IpPoolBean entries. DnsResolver sorts its IP pools with the shared
 * INSTANCE only when there are two or more.
 */
package stat.http;

import java.util.Comparator;

public final class IpPoolComparator<T> implements Comparator {

    public static final IpPoolComparator INSTANCE = new IpPoolComparator();

    @Override
    public final int compare(Object first, Object second) {
        DnsResolver.IpPoolBean ipPoolBean = (DnsResolver.IpPoolBean) first;
        ((DnsResolver.IpPoolBean) second).getClass();
        throw null;
    }
}
