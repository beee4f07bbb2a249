/*
 * Resolves host names for the stats HTTP client through a chain of fallbacks, and builds the
 * OkHttpClient that uses that chain. The constructor sets timeouts, retries and a direct
 * connection, and installs a FallbackDns that wraps the sender builder's custom Dns. It then fills
 * dnsList from the sorted IP pools. On each lookup, FallbackDns tries the custom Dns and then the
 * system resolver. Only when both yield nothing does it collect addresses from dnsList, dns and
 * BACKUP_IPS, in that order. FallbackDns reads these lists from its enclosing instance, so they
 * are set before the client is built and used.
 */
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
    /**
     * Second backup list, read by FallbackDns after dnsList and shuffled on each lookup. It is set
     * to the shared immutable empty list.
     */
    public final List<String> dns;
    public final OkHttpClient client;
    /**
     * First backup list, read in its stored order. It starts as the immutable empty list and
     * receives its final copy at the end of the constructor, so FallbackDns never sees null.
     */
    public List<String> dnsList;

    /**
     * Last-resort IP literals, tried after both other lists. Each lookup shuffles a copy, so
     * requests spread across these entries while this shared list keeps its order.
     */
    public static final ArrayList<String> BACKUP_IPS = new ArrayList<>(Arrays.asList(new String[]{"203.0.113.10", "203.0.113.11", "203.0.113.12"}));

    public DnsResolver(HttpSender.HttpSenderBuilder httpSenderBuilder) {
        ParamChecks.checkNotNullParameter("senderBuilder", httpSenderBuilder);
        List<String> emptyList = Collections.emptyList();
        dns = emptyList;
        dnsList = emptyList;
        ArrayList ipPools = new ArrayList();
        // 创建 builder
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Connect is capped at 40 s, and reads and writes at 60 s each, so a stalled upload ends
        // in a failure callback instead of hanging.
        builder.connectTimeout(40000L, TimeUnit.MILLISECONDS);
        builder.readTimeout(60000L, TimeUnit.MILLISECONDS);
        builder.writeTimeout(60000L, TimeUnit.MILLISECONDS);
        // Retries come from two layers: OkHttp's own retry on connection failure, and a
        // RetryInterceptor bounded by the builder's maxRetryTimes, which is 3.
        builder.retryOnConnectionFailure(true);
        builder.addInterceptor(new RetryInterceptor(httpSenderBuilder.maxRetryTimes));
        // NO_PROXY makes OkHttp connect directly, so host names go through the Dns installed below
        // rather than through a proxy.
        builder.proxy(Proxy.NO_PROXY);
        // A null builder Dns is accepted; FallbackDns then starts at the system resolver.
        builder.dns(new FallbackDns(httpSenderBuilder.dns));
        this.client = builder.build();
        ArrayList poolIps = new ArrayList();
        IpPoolComparator comparator = IpPoolComparator.INSTANCE;
        // Sorting is skipped for zero or one pool, since there is nothing to order.
        if (ipPools.size() > 1) {
            Collections.sort(ipPools, comparator);
        }
        Iterator it = ipPools.iterator();
        while (it.hasNext()) {
            ((IpPoolBean) it.next()).getClass();
            Iterable iterable = ArraysKt.asList((String[]) null);
            List shuffled = CollectionsKt.toMutableList(iterable);
            Collections.shuffle(shuffled);
            poolIps.addAll(shuffled);
        }
        // dnsList receives a read-only copy, so later changes to poolIps cannot reach lookups.
        this.dnsList = CollectionsKt.toList(poolIps);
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
        /**
         * Custom resolver tried first; it may be null.
         */
        public final Dns delegate;

        public FallbackDns(Dns dns) {
            this.delegate = dns;
        }

        /**
         * Turns each IP string into InetAddress values and appends them to resolved. With shuffle
         * set, it works on a shuffled copy and leaves the caller's list, such as BACKUP_IPS, in
         * its order. A failing entry is logged at INFO and skipped, so the remaining entries are
         * still tried.
         */
        public static void addResolved(String hostname, List ips, ArrayList<InetAddress> resolved, boolean shuffle) {
            if (shuffle) {
                Iterable iterable = ips;
                ParamChecks.checkNotNullParameter("<this>", iterable);
                List shuffled = CollectionsKt.toMutableList(iterable);
                Collections.shuffle(shuffled);
                ips = shuffled;
            }
            for (String ip : (List<String>) ips) {
                try {
                    // For an IP literal, getAllByName only parses the string, so this step makes
                    // no network query.
                    InetAddress[] allByName = InetAddress.getAllByName(ip);
                    ParamChecks.checkNotNullExpressionValue("InetAddress.getAllByName(ip)", allByName);
                    for (InetAddress inetAddress : allByName) {
                        ParamChecks.checkNotNullExpressionValue("it", inetAddress);
                        resolved.add(inetAddress);
                    }
                } catch (Throwable th) {
                    // The level check comes first, so the message string is built only when it
                    // will be logged. Without statLogger, the Android log is used under the
                    // StatClient tag.
                    if (AppHelper.logLevel <= Log.INFO) {
                        LogPrinter logger = AppHelper.statLogger;
                        String message = "StatDns Backup lookup for " + hostname + " error: " + th;
                        if (logger != null) {
                            logger.info(message);
                        } else {
                            Log.i("StatClient", message);
                        }
                    }
                }
            }
        }

        /**
         * Returns the first non-empty answer: the custom Dns first, then the system resolver. A
         * step that returns null, returns an empty list or throws falls through to the next. For
         * example, if the custom Dns throws and the system resolver finds nothing, the backup
         * lists are read. The result can be empty when every step fails, and OkHttp reports that
         * as an unknown host.
         */
        @Override
        public final List<InetAddress> lookup(String hostname) {
            ParamChecks.checkNotNullParameter("hostname", hostname);
            try {
                Dns dns = this.delegate;
                List<InetAddress> list = dns != null ? dns.lookup(hostname) : null;
                // An empty list counts as a miss rather than an answer, so the system resolver
                // still gets its turn.
                if (!(list == null || list.isEmpty())) {
                    return list;
                }
            } catch (Throwable th) {
                if (AppHelper.logLevel <= Log.WARN) {
                    LogPrinter logger = AppHelper.statLogger;
                    String message = "StatDns Custom lookup for " + hostname + " error: " + th;
                    if (logger != null) {
                        logger.warn(message);
                    } else {
                        Log.w("StatClient", message);
                    }
                }
            }
            try {
                InetAddress[] allByName = InetAddress.getAllByName(hostname);
                if (allByName != null && allByName.length != 0) {
                    return ArraysKt.asList(allByName);
                }
            } catch (Throwable th) {
                if (AppHelper.logLevel <= Log.WARN) {
                    LogPrinter logger = AppHelper.statLogger;
                    String message = "StatDns System lookup for " + hostname + " error: " + th;
                    if (logger != null) {
                        logger.warn(message);
                    } else {
                        Log.w("StatClient", message);
                    }
                }
            }

            // Backup order is fixed: dnsList in stored order, then dns and BACKUP_IPS, each
            // shuffled. All hits are merged into one list, so OkHttp can try them one after
            // another.
            ArrayList resolved = new ArrayList();
            addResolved(hostname, DnsResolver.this.dnsList, resolved, false);
            addResolved(hostname, DnsResolver.this.dns, resolved, true);
            addResolved(hostname, DnsResolver.BACKUP_IPS, resolved, true);
            if (AppHelper.logLevel <= Log.INFO) {
                LogPrinter logger = AppHelper.statLogger;
                String message = "StatDns Backup lookup for " + hostname + " result: " + resolved;
                if (logger != null) {
                    logger.info(message);
                } else {
                    Log.i("StatClient", message);
                }
            }
            return resolved;
        }
    }
}
