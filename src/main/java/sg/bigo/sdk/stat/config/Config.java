/*
 * Carries the stat settings, copied once from a Builder whose fields are public and set directly.
 * The constructor requires a base URI, a data packer and an info provider and throws on the first
 * one that is missing; the logger may stay null. Several getters return fixed values, including
 * null for the event-id lists, roll-out configs and common event, which toString prints as null.
 */
package sg.bigo.sdk.stat.config;

import android.util.Log;
import android.util.SparseArray;

import app.stat.custom.CommonEvent;

import app.endpoint.BaseUris;

import app.parcel.MarshallException;

import logging.LogPrinter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import sg.bigo.sdk.stat.packer.DataPacker;
import sg.bigo.sdk.stat.sender.Sender;

public final class Config {
    public final int appKey;
    public final BaseUris baseUri;
    public final boolean dbCacheEnabled;
    public final InfoProvider infoProvider;
    public final LogPrinter logger;
    public final DataPacker dataPacker;
    public final String processName;
    public final boolean pageTraceEnabled;
    public final ArrayList<Sender> senders;

    /**
     * Has no build method; its filled fields are passed to the Config constructor. The two flags
     * are final and true, so every Config gets both enabled.
     */
    public static final class Builder {
        public BaseUris baseUri;
        public final boolean dbCacheEnabled = true;
        public DataPacker dataPacker;
        public InfoProvider infoProvider;
        public LogPrinter logger;
        public final boolean pageTraceEnabled = true;
        /**
         * Contains no colon, so a Config left with this name counts as the UI process.
         */
        public String processName = "undefined";
        /**
         * Config stores this same list object, so senders added to the builder afterwards also
         * appear in the built Config.
         */
        public final ArrayList<Sender> senders = new ArrayList<>();
        public int appKey;

    }

    public final int getAppKey() {
        return this.appKey;
    }

    public final BaseUris getBaseUri() {
        return this.baseUri;
    }

    public final DataPacker getDataPacker() {
        return this.dataPacker;
    }

    public final boolean getDbCacheEnabled() {
        return this.dbCacheEnabled;
    }

    public final List<String> getDisableEventIds() {
        return null;
    }

    public final InfoProvider getInfoProvider() {
        return this.infoProvider;
    }

    public final LogPrinter getLogger() {
        return this.logger;
    }

    public final boolean getPageTraceEnabled() {
        return this.pageTraceEnabled;
    }

    public final String getProcessName() {
        return this.processName;
    }

    public final String getProcessSuffix() {
        // Follows the colon test in isUIProcess, so the default name "undefined" gives "ui".
        return isUIProcess() ? "ui" : "service";
    }

    public final SparseArray<SparseArray<Set<String>>> getRollOutConfigs() {
        return null;
    }

    public final ArrayList<Sender> getSenders() {
        return this.senders;
    }

    public final List<String> getSessionSeqEventIds() {
        return null;
    }

    public final boolean isDebug() {
        LogPrinter logPrinter = this.logger;
        if (logPrinter != null) {
            // Log.DEBUG is 3, so VERBOSE (2) and DEBUG (3) count as debug while INFO (4) and above
            // do not; with no logger the answer is false.
            return logPrinter.getLogLevel() <= Log.DEBUG;
        }
        return false;
    }

    /**
     * A process name holding ":" (":push" or "pkg:push") marks a secondary process.
     */
    public final boolean isUIProcess() {
        // A null processName throws NullPointerException here.
        return !this.processName.contains(":");
    }

    public Config(Builder builder) {
        try {
            this.appKey = builder.appKey;
            this.processName = builder.processName;
            this.pageTraceEnabled = builder.pageTraceEnabled;
            BaseUris baseUri = builder.baseUri;
            // Checks run in the order base URI, data packer, info provider; each failure uses
            // MarshallException code 4 and no Config is built.
            if (baseUri != null) {
                this.baseUri = baseUri;
                // The logger is copied without a check and may be null, which isDebug allows for.
                this.logger = builder.logger;
                DataPacker dataPacker = builder.dataPacker;
                if (dataPacker != null) {
                    this.dataPacker = dataPacker;
                    this.senders = builder.senders;
                    InfoProvider infoProvider = builder.infoProvider;
                    if (infoProvider != null) {
                        this.infoProvider = infoProvider;
                        this.dbCacheEnabled = builder.dbCacheEnabled;
                        return;
                    }
                    throw new MarshallException(4, "Must provide InfoProvider");
                }
                throw new MarshallException(4, "Must provide DataPacker");
            }
            throw new MarshallException(4, "Must provide BaseUri");
        } catch (Throwable thrown) {
            // The Throwable is rethrown unchanged, checked or not; the throw keyword only tells
            // the compiler the constructor ends here, since sneakyThrow never returns.
            throw sneakyThrow(thrown);
        }
    }

    public final CommonEvent getCommonEvent() {
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Config(");
        sb.append("appKey=");
        sb.append(this.appKey);
        sb.append(",");
        sb.append("processName=");
        sb.append(this.processName);
        sb.append(",");
        sb.append("pageTraceEnabled=");
        sb.append(this.pageTraceEnabled);
        sb.append(",");
        sb.append("baseUri=");
        sb.append(this.baseUri);
        sb.append(",");
        sb.append("dataPacker=");
        sb.append(this.dataPacker);
        sb.append(",");
        sb.append("senders=");
        sb.append(this.senders);
        sb.append(",");
        sb.append("sessionSeqEventIds=");
        List<String> sessionSeqEventIds = getSessionSeqEventIds();
        sb.append(sessionSeqEventIds);
        sb.append(",");
        sb.append("disableEventIds=");
        sb.append(getDisableEventIds());
        sb.append(",");
        sb.append("rollOutConfigs=");
        sb.append(getRollOutConfigs());
        sb.append(",");
        sb.append("dbCacheEnabled=");
        sb.append(this.dbCacheEnabled);
        sb.append(")");
        return sb.toString();
    }

    // Rethrows any throwable without declaring a checked exception.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so nothing is checked and the original throwable
        // leaves as it is.
        throw (T) thrown;
    }
}
