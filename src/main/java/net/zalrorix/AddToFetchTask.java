/*
 * Registers a host for a later HTTP DNS fetch by storing an empty IP set under its name and
 * setting force_fetch_flag, which the next HttpDnsCache.isExpired call consumes.
 */
package net.zalrorix;

import android.content.SharedPreferences;
import android.text.TextUtils;

import app.device2.AppHelper;

import java.util.HashSet;

public final class AddToFetchTask implements Runnable {
    public final String hostName;

    public AddToFetchTask(String hostName) {
        this.hostName = hostName;
    }

    @Override
    public void run() {
        SharedPreferences preferences = DnsStorage.getPreferences();

        // Empty names and names already stored are skipped, so repeated lookups of one host write
        // only once.
        if (!TextUtils.isEmpty(hostName) && !preferences.contains(hostName)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putStringSet(hostName, new HashSet<String>());
            editor.putBoolean("force_fetch_flag", true);
            editor.apply();
            AppHelper.forwardDebug("HttpDns", "addToFetch hostName:" + hostName);
        }
    }
}
