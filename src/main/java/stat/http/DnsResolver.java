package stat.http;

import a1.g;

import android.util.Log;

import app.device2.AppHelper;
import app.net.RetryInterceptor;

import java.net.InetAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import log.LogPrinter;

import m1.Dispatcher;
import m1.Dns;
import m1.OkHttpClient;

import s0.f_2;
import s0.h_2;

/**
 * A resolver handles HttpDns and providing DNS lookup with fallback chain.
 */
public final class DnsResolver {
    public final h_2 dns;
    public final OkHttpClient client;
    public List<String> dnsList;

    public static final ArrayList<String> BACKUP_IPS = new ArrayList<>(new s0.a_2(new String[]{"203.0.113.10", "203.0.113.11", "203.0.113.12"}, true));

    public DnsResolver(HttpSender.HttpSenderBuilder httpSenderBuilder) {
        g.g("senderBuilder", httpSenderBuilder);
        h_2 emptyList = h_2.b;
        dns = emptyList;
        dnsList = emptyList;
        ArrayList arrayListMutableListOf = new ArrayList();
        // 创建 builder
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.b(40000L, TimeUnit.MILLISECONDS);
        builder.c(60000L, TimeUnit.MILLISECONDS);
        builder.d(60000L, TimeUnit.MILLISECONDS);
        builder.u = true;
        builder.a(new RetryInterceptor(httpSenderBuilder.maxRetryTimes));
        builder.proxy = Proxy.NO_PROXY;
        builder.dns = new FallbackDns(httpSenderBuilder.dns);
        this.client = new OkHttpClient(builder);
        Dispatcher dispatcher = this.client.dispatcher;
        dispatcher.k();
        dispatcher.j();
        ArrayList arrayList = new ArrayList();
        IpPoolComparator comparator = IpPoolComparator.INSTANCE;
        if (arrayListMutableListOf.size() > 1) {
            Collections.sort(arrayListMutableListOf, comparator);
        }
        Iterator it = arrayListMutableListOf.iterator();
        while (it.hasNext()) {
            ((IpPoolBean) it.next()).getClass();
            Iterable iterable = (Iterable) s0.b_2.z0(null);
            List shuffled = f_2.I0(iterable);
            Collections.shuffle(shuffled);
            arrayList.addAll(shuffled);
        }
        this.dnsList = f_2.H0(arrayList);
    }

    public final class IpPoolBean {
        @Override
        public final String toString() {
            return "IpPoolBean [ips: $, source: null]";
        }

    }

    /**
     * Dns that falls back to the system resolver and then to the backup IP lists.
     */
    public final class FallbackDns implements Dns {
        public final Dns delegate;

        public FallbackDns(Dns dns) {
            this.delegate = dns;
        }

        public static void addResolved(String str, List list, ArrayList<InetAddress> arrayList, boolean z9) {
            if (z9) {
                Iterable iterable = (Iterable) list;
                g.f("<this>", iterable);
                List shuffled = f_2.I0(iterable);
                Collections.shuffle(shuffled);
                list = shuffled;
            }
            for (String str2 : (List<String>) list) {
                try {
                    InetAddress[] allByName = InetAddress.getAllByName(str2);
                    g.b("InetAddress.getAllByName(ip)", allByName);
                    for (InetAddress inetAddress : allByName) {
                        g.b("it", inetAddress);
                        arrayList.add(inetAddress);
                    }
                } catch (Throwable th) {
                    if (AppHelper.logLevel <= 4) {
                        LogPrinter logger = AppHelper.statLogger;
                        String message = "StatDns Backup lookup for " + str + " error: " + th;
                        if (logger != null) {
                            logger.info(message);
                        } else {
                            Log.i("StatClient", message);
                        }
                    }
                }
            }
        }

        @Override
        public final List<InetAddress> lookup(String str) {
            g.g("hostname", str);
            try {
                Dns dns = this.delegate;
                List<InetAddress> list = dns != null ? dns.lookup(str) : null;
                if (!(list == null || list.isEmpty())) {
                    return list;
                }
            } catch (Throwable th) {
                if (AppHelper.logLevel <= 5) {
                    LogPrinter logger = AppHelper.statLogger;
                    String message = "StatDns Custom lookup for " + str + " error: " + th;
                    if (logger != null) {
                        logger.warn(message);
                    } else {
                        Log.w("StatClient", message);
                    }
                }
            }
            try {
                InetAddress[] allByName = InetAddress.getAllByName(str);
                if (allByName != null && allByName.length != 0) {
                    return s0.b_2.z0(allByName);
                }
            } catch (Throwable th2) {
                if (AppHelper.logLevel <= 5) {
                    LogPrinter logger = AppHelper.statLogger;
                    String message = "StatDns System lookup for " + str + " error: " + th2;
                    if (logger != null) {
                        logger.warn(message);
                    } else {
                        Log.w("StatClient", message);
                    }
                }
            }

            ArrayList arrayList = new ArrayList();
            addResolved(str, DnsResolver.this.dnsList, arrayList, false);
            addResolved(str, DnsResolver.this.dns, arrayList, true);
            addResolved(str, DnsResolver.BACKUP_IPS, arrayList, true);
            if (AppHelper.logLevel <= 4) {
                LogPrinter logger = AppHelper.statLogger;
                String message = "StatDns Backup lookup for " + str + " result: " + arrayList;
                if (logger != null) {
                    logger.info(message);
                } else {
                    Log.i("StatClient", message);
                }
            }
            return arrayList;
        }
    }
}
