package stat.http;

import java.util.Comparator;

public final class IpPoolComparator<T> implements Comparator {

    public static final IpPoolComparator INSTANCE = new IpPoolComparator();

    @Override
    public final int compare(Object obj, Object obj2) {
        DnsResolver.IpPoolBean ipPoolBean = (DnsResolver.IpPoolBean) obj;
        ((DnsResolver.IpPoolBean) obj2).getClass();
        throw null;
    }
}
