/*
 * Builds a statistics event stamped with time, network type and location, adds device extras, and
 * writes it to or reads it from a ByteBuffer in a fixed field order. fillNecessaryFields takes
 * time, recordTime, net and coordinates from the config's info provider. fillExtraFields merges
 * the caller's extras plus ABI and Android ID into logExtra. marshall writes three longs, then
 * net, logExtra, eventId and eventInfo, and unmarshall reads them back in that same order. size()
 * must match what marshall writes so that a buffer it allocates is large enough.
 */
package app.stat.custom;

import android.content.Context;
import android.os.Build;

import app.core.telephony.NetworkUtils;
import app.device2.AppHelper;
import app.parcel.EventEncoder;
import app.parcel.MarshallException;
import app.parcel.Marshallable;
import app.session.Session;
import runtime.ParamChecks;

import java.io.Serializable;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import sg.bigo.sdk.stat.config.Config;
import sg.bigo.sdk.stat.event.Event;

public final class CustomEvent implements Marshallable, Event, Serializable {
    public long time;
    public long latitude;
    public long longitude;
    public HashMap<String, String> logExtra = new HashMap<>();
    public HashMap<String, String> eventInfo = new HashMap<>();
    public String eventId;

    public String net;
    public long recordTime;

    /**
     * Seeds logExtra with two defaults; fillExtraFields overwrites them if the extras carry the
     * same keys.
     */
    public CustomEvent() {
        this.logExtra.put("initialize", "false");
        this.logExtra.put("stat_ver", "2.7.0");
    }

    @Override
    public int uri() {
        return 268801;
    }

    @Override
    public int size() {
        // 24 bytes for the three longs: time, longitude and latitude
        return 24
                + EventEncoder.sizeOfString(this.net)
                + EventEncoder.sizeOfMap(this.logExtra)
                + EventEncoder.sizeOfString(this.eventId)
                + EventEncoder.sizeOfMap(this.eventInfo);
    }

    @Override
    public ByteBuffer marshall(ByteBuffer buffer) {
        if (buffer == null) {
            buffer = ByteBuffer.allocate(this.size());
        }
        // Longitude is written before latitude; unmarshall reads in this same order, so the two
        // must change together.
        buffer.putLong(this.time);
        buffer.putLong(this.longitude);
        buffer.putLong(this.latitude);
        EventEncoder.putString(buffer, this.net);
        EventEncoder.putMap(buffer, this.logExtra);
        EventEncoder.putString(buffer, this.eventId);
        EventEncoder.putMap(buffer, this.eventInfo);
        // The position is left after the last field, so a caller reading the result has to flip or
        // rewind it first.
        return buffer;
    }

    @Override
    public void unmarshall(ByteBuffer buffer) throws MarshallException {
        try {
            if (buffer == null) {
                buffer = ByteBuffer.allocate(size());
            }
            ParamChecks.checkValue("buffer", buffer);
            this.time = buffer.getLong();
            this.longitude = buffer.getLong();
            this.latitude = buffer.getLong();
            this.net = EventEncoder.readString(buffer);
            // Fresh maps drop the constructor defaults, so the decoded maps hold only what was
            // encoded.
            this.logExtra = new HashMap<>();
            EventEncoder.readMap(buffer, this.logExtra);
            this.eventId = EventEncoder.readString(buffer);
            this.eventInfo = new HashMap<>();
            EventEncoder.readMap(buffer, this.eventInfo);
        } catch (BufferUnderflowException e) {
            // A buffer that runs out mid-read becomes a MarshallException; fields read before the
            // failure keep their new values.
            throw new MarshallException(e);
        }
    }

    @Override
    public String toString() {
        return "CustomEvent(event_id=" + this.eventId + ", time=" + this.time +
                ", recordTime=" + this.recordTime + ", lng=" + this.longitude +
                ", lat=" + this.latitude + ", net=" + this.net +
                ", log_extra=" + this.logExtra + ", event_info=" + this.eventInfo + ")";
    }

    @Override
    public final void fillNecessaryFields(Context context, Config config) {
        ParamChecks.checkParam("context", context);
        ParamChecks.checkParam("config", config);
        long adjustedTs = config.getInfoProvider().getAdjustedTs();
        long runtimeTs = System.currentTimeMillis();
        // Prefers the adjusted timestamp only when it is positive, so an adjustedTs of 0 falls
        // back to the local clock; recordTime always takes the local clock.
        this.time = adjustedTs > 0 ? adjustedTs : runtimeTs;
        this.recordTime = runtimeTs;

        int netType = NetworkUtils.getNetworkType(context, false);
        String net = "other";
        // Maps network codes 1 to 5 to labels; any other code, including 0, stays "other".
        switch (netType) {
            case 1:
                net = "2g";
                break;
            case 2:
                net = "3g";
                break;
            case 3:
                net = "wifi";
                break;
            case 4:
                net = "4g";
                break;
            case 5:
                net = "5g";
                break;
            default:
                break;
        }

        this.net = net;
        this.longitude = config.getInfoProvider().getLongitude();
        this.latitude = config.getInfoProvider().getLatitude();
    }

    @Override
    public final void fillExtraFields(Context context, Config config, Session session, Map<String, String> extraMap) {
        ParamChecks.checkParam("context", context);
        ParamChecks.checkParam("config", config);
        ParamChecks.checkParam("session", session);
        ParamChecks.checkParam("extraMap", extraMap);

        // Works on a copy so that adding abi and androidId leaves the caller's map untouched, and
        // those two keys override caller entries of the same name.
        Map<String, String> extras = new HashMap<>(extraMap);

        String abi;
        // The ABI list is computed once and cached
        if (AppHelper.cachedAbi.length() > 0) {
            abi = AppHelper.cachedAbi;
        } else {
            HashSet<String> abiSet = new HashSet<>();
            // Before Lollipop only two ABI fields exist; the set drops a duplicate when both are
            // equal.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                abiSet.add(Build.CPU_ABI);
                abiSet.add(Build.CPU_ABI2);
            } else {
                String[] abis = Build.SUPPORTED_ABIS;
                for (String s : abis) {
                    abiSet.add(s);
                }
            }
            // The string is the set's bracketed, comma-separated form, in HashSet iteration order.
            abi = abiSet.toString();
            ParamChecks.checkValue("abiSet.toString()", abi);
            AppHelper.cachedAbi = abi;
        }
        extras.put("abi", abi);
        extras.put("androidId", AppHelper.getAndroidId(context));

        for (Map.Entry<String, String> entry : extras.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            ParamChecks.checkParam("key", key);
            // Null values are stored as the literal "NULL" so the map never holds null.
            this.logExtra.put(key, value == null ? "NULL" : value);
        }
    }
}
