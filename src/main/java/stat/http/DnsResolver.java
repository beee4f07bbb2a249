package stat.http;

import runtime.ParamChecks;

import android.util.Log;

import app.device2.AppHelper;
import app.net.RetryInterceptor;

import java.net.InetAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import logging.LogPrinter;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import okhttp3.Dns;
import okhttp3.OkHttpClient;

/**
 * A resolver handles HttpDns and providing DNS lookup with fallback chain.
 */
public final class DnsResolver {
    public final List<String> dns;
    public final OkHttpClient client;
    public List<String> dnsList;

    public static final ArrayList<String> BACKUP_IPS = new ArrayList<>(Arrays.asList(new String[]{"203.0.113.10", "203.0.113.11", "203.0.113.12"}));

    public DnsResolver(HttpSender.HttpSenderBuilder httpSenderBuilder) {
        ParamChecks.checkNotNullParameter("senderBuilder", httpSenderBuilder);
        List<String> emptyList = Collections.emptyList();
        dns = emptyList;
        dnsList = emptyList;
        ArrayList arrayListMutableListOf = new ArrayList();
        // 创建 builder
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(40000L, TimeUnit.MILLISECONDS);
        builder.readTimeout(60000L, TimeUnit.MILLISECONDS);
        builder.writeTimeout(60000L, TimeUnit.MILLISECONDS);
        builder.retryOnConnectionFailure(true);
        builder.addInterceptor(new RetryInterceptor(httpSenderBuilder.maxRetryTimes));
        builder.proxy(Proxy.NO_PROXY);
        builder.dns(new FallbackDns(httpSenderBuilder.dns));
        this.client = builder.build();
        ArrayList arrayList = new ArrayList();
        IpPoolComparator comparator = IpPoolComparator.INSTANCE;
        if (arrayListMutableListOf.size() > 1) {
            Collections.sort(arrayListMutableListOf, comparator);
        }
        Iterator it = arrayListMutableListOf.iterator();
        while (it.hasNext()) {
            ((IpPoolBean) it.next()).getClass();
            Iterable iterable = (Iterable) ArraysKt.asList((String[]) null);
            List shuffled = CollectionsKt.toMutableList(iterable);
            Collections.shuffle(shuffled);
            arrayList.addAll(shuffled);
        }
        this.dnsList = CollectionsKt.toList(arrayList);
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
                ParamChecks.checkNotNullParameter("<this>", iterable);
                List shuffled = CollectionsKt.toMutableList(iterable);
                Collections.shuffle(shuffled);
                list = shuffled;
            }
            for (String str2 : (List<String>) list) {
                try {
                    InetAddress[] allByName = InetAddress.getAllByName(str2);
                    ParamChecks.checkNotNullExpressionValue("InetAddress.getAllByName(ip)", allByName);
                    for (InetAddress inetAddress : allByName) {
                        ParamChecks.checkNotNullExpressionValue("it", inetAddress);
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
            ParamChecks.checkNotNullParameter("hostname", str);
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
                    return ArraysKt.asList(allByName);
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
