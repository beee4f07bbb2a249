/*
 * Locates the SharedPreferences file that persists HTTP DNS results and rebuilds the in-memory
 * front and back host-to-address maps from it. loadCache reads every stored entry and parses each
 * set-valued one into IPv4 addresses. It sorts each host into the front or back map by the type
 * tag in its strings. Only after the full scan does it replace the contents of the caller's maps.
 * Preference values that are not sets, such as flags and timestamps, are skipped.
 */
package net.zalrorix;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import app.device2.AppHelper;
import app.util.encode.LogSink;
import app.httpstat.StatUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class DnsStorage {

    public static final HashMap<String, String> hardCodedIps;
    public static final String cacheSuffix;

    static {
        if (StatUtils.config == null) {
            new HashSet<>();
        } else {
            new HashSet<>();
        }
        // Both branches give a new empty map.
        hardCodedIps = StatUtils.config == null ? new HashMap<>() : new HashMap<>();
        cacheSuffix = "ui";
    }

    public static SharedPreferences getPreferences() {
        // With cacheSuffix "ui" the file is HttpDnsCache_ui; AddToFetchTask and HttpDnsCache read
        // and write the same file.
        return AppHelper.appContext.getSharedPreferences("HttpDnsCache_" + cacheSuffix, Context.MODE_PRIVATE);
    }

    public static void loadCache(SharedPreferences preferences, ConcurrentHashMap frontCache, ConcurrentHashMap backCache) {

        if (preferences == null || frontCache == null) {
            return;
        }

        // A missing back map is tolerated only in source mode 1; in any other mode nothing is
        // loaded.
        if (HttpDnsCache.sourceMode != 1 && backCache == null) {
            return;
        }


        Map allMap = null;
        try {
            // A NullPointerException here leaves allMap null, which ends the load with both maps
            // untouched.
            allMap = preferences.getAll();
        } catch (NullPointerException e) {

            e.printStackTrace();
        }

        AppHelper.forwardDebug("HttpDns", "getAll allMap:" + allMap);

        if (allMap == null) {
            return;
        }

        Set hostSet = allMap.keySet();
        Map newFrontCache = new HashMap();
        Map newBackCache = new HashMap();

        for (Object host : hostSet) {

            if (!(allMap.get(host) instanceof Set)) {
                continue;
            }

            ArrayList ipArray = new ArrayList();

            Set ips = (Set) allMap.get(host);

            // This is the default tag when no string of the host supplies one. Each parsed string
            // overwrites it, so the last string iterated decides which map the host goes to.
            String ipListType;
            if (HttpDnsCache.sourceMode == 2) {
                ipListType = "front";
            } else {
                ipListType = "back";
            }
            // Each entry is "<list type>,<ip>,<ip>..." with every IPv4 address stored as a little-endian int.
            for (Object ipString : ips) {
                if (ipString instanceof String && !TextUtils.isEmpty((String) ipString)) {
                    String[] fields = ((String) ipString).split(String.valueOf(','));
                    if (fields != null && fields.length > 0) {
                        ipListType = fields[0];
                        for (int index = 1; index < fields.length; ++index) {
                            try {
                                int ip = Integer.parseInt(fields[index]);
                                byte[] addr = new byte[4];
                                // The lowest byte is the first octet: 16777343 gives bytes 127, 0,
                                // 0, 1, that is 127.0.0.1.
                                addr[0] = (byte) (ip & 255);
                                addr[1] = (byte) (ip >>> 8 & 255);
                                addr[2] = (byte) (ip >>> 16 & 255);
                                addr[3] = (byte) (ip >>> 24 & 255);
                                // getByAddress attaches the host name without a network lookup.
                                InetAddress inetAddress = InetAddress.getByAddress(String.valueOf(host), addr);
                                ipArray.add(inetAddress);
                            } catch (UnknownHostException | NumberFormatException e) {

                                LogSink logger = AppHelper.logger;
                                if (logger != null) {
                                    logger.warn(String.format(Locale.ENGLISH, "doLoad parse fail. [ip:%s]", fields[index]) + "\n" + Log.getStackTraceString(e));
                                }
                            }
                        }
                    } else {
                        // This branch is reached for a string made only of commas, such as ",",
                        // because split drops trailing empty fields.
                        AppHelper.forwardWarning(
                                String.format(Locale.ENGLISH, "ips invalid. [ips:%s]", Arrays.asList(fields).toString())
                        );
                    }
                } else {
                    AppHelper.forwardWarning(String.format(Locale.ENGLISH, "ip invalid. [ip:%s]", ipString));
                }
            }

            // Hosts stored by AddToFetchTask hold an empty set and end here with only a warning.
            if (ipArray.size() > 0) {
                if (ipListType.equals("back")) {
                    newBackCache.put(host, ipArray);
                } else if (ipListType.equals("front")) {
                    newFrontCache.put(host, ipArray);
                } else {
                    AppHelper.forwardWarning(String.format(Locale.ENGLISH, "ipListType invalid. [ipListType:%s]", ipListType));
                }
            } else {
                AppHelper.forwardWarning("ipList is empty");
            }
        }

        // Clearing first drops hosts that are no longer stored; then the freshly parsed entries
        // are copied in.
        frontCache.clear();
        frontCache.putAll(newFrontCache);

        if (backCache != null) {
            backCache.clear();
            backCache.putAll(newBackCache);
        }
    }

}
