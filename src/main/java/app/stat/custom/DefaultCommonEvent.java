/*
 * Concrete common event that adds advertising IDs and a free-form reserve map to the inherited
 * fields, and serializes the whole object to a ByteBuffer. marshall and unmarshall must handle
 * fields in one order: uid, eleven strings, dpi, nine more strings, the events block, debug, gaid,
 * idfa, appsflyerId and reserveMap. size must count every byte marshall writes, because marshall
 * allocates exactly that many bytes when it is given no buffer. A field added to one of the three
 * methods must therefore be added to the other two.
 */
package app.stat.custom;

import android.content.Context;

import app.parcel.EventEncoder;
import app.parcel.Marshallable;
import app.session.Session;
import app.parcel.MarshallException;
import runtime.ParamChecks;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import sg.bigo.sdk.stat.config.Config;

public final class DefaultCommonEvent extends CommonEvent {

    // properties

    public final int uri = 890001;

    /**
     * Google Advertising Identifier
     */
    public String gaid;

    /**
     * identifier for advertisers
     */
    public String idfa;

    /**
     * AppsFlyer ID
     */
    public String appsflyerId;

    /**
     * Final and created once in the constructor; fills add entries to it rather than replacing it.
     */
    public final HashMap<String, String> reserveMap;

    // utilities

    public DefaultCommonEvent() {
        reserveMap = new HashMap<>();
    }

    @Override
    public final int uri() {
        return uri;
    }

    // class interfaces

    @Override
    public final void fillNecessaryFields(Context context, Config config) {
        ParamChecks.checkNotNullParameter("context", context);
        ParamChecks.checkNotNullParameter("config", config);
        // Inherited fields are filled first. gaid and appsflyerId are then stored exactly as the
        // provider returns them, null included, unlike the superclass's empty-string defaults, and
        // idfa is not filled here.
        super.fillNecessaryFields(context, config);

        gaid = config.getInfoProvider().getAdvertisingId();
        appsflyerId = config.getInfoProvider().getAppsflyerId();

        Map<String, String> commonReserveMap = config.getInfoProvider().getCommonReserveMap();
        // Null provider values become the literal text NULL. Because entries are put into the
        // existing map, keys left from an earlier fill that are absent now stay in place.
        if (commonReserveMap != null) {
            for (Map.Entry<String, String> entry : commonReserveMap.entrySet()) {
                String value = entry.getValue();
                if (value == null) {
                    value = "NULL";
                }
                reserveMap.put(entry.getKey(), value);
            }
        }
    }

    @Override
    public final void fillExtraFields(Context context, Config config, Session session,
            Map<String, String> extraMap) {
        ParamChecks.checkNotNullParameter("context", context);
        ParamChecks.checkNotNullParameter("config", config);
        ParamChecks.checkNotNullParameter("session", session);
        ParamChecks.checkNotNullParameter("extraMap", extraMap);

        // Of these inputs, only the session's ID is used.
        sessionId = session.sessionId;
    }

    @Override
    public final ByteBuffer marshall(ByteBuffer out) {
        if (out == null) {
            // With no buffer given, exactly size() bytes are allocated. A caller's buffer needs
            // that much room from its position, or a put throws BufferOverflowException.
            out = ByteBuffer.allocate(size());
        }

        // The fixed layout starts with uid as 4 bytes, followed by the strings written through
        // EventEncoder.putString.
        out.putInt(uid);
        EventEncoder.putString(out, deviceId);
        EventEncoder.putString(out, os);
        EventEncoder.putString(out, osVersion);
        EventEncoder.putString(out, imei);
        EventEncoder.putString(out, imsi);
        EventEncoder.putString(out, clientVersion);
        EventEncoder.putString(out, sessionId);
        EventEncoder.putString(out, timezone);
        EventEncoder.putString(out, locale);
        EventEncoder.putString(out, country);
        EventEncoder.putString(out, resolution);
        out.putInt(dpi);
        EventEncoder.putString(out, isp);
        EventEncoder.putString(out, channel);
        EventEncoder.putString(out, model);
        EventEncoder.putString(out, vendor);
        EventEncoder.putString(out, sdkVersion);
        EventEncoder.putString(out, appKey);
        EventEncoder.putString(out, guid);
        EventEncoder.putString(out, hdid);
        EventEncoder.putString(out, mac);
        // events: count followed by each marshalled element
        Collection eventList = events;
        // A null or empty list writes a count of 0 and no elements, which matches the 4-byte count
        // that size() always reserves.
        if (eventList != null && eventList.size() != 0) {
            out.putInt(eventList.size());
            Iterator iterator = eventList.iterator();
            ByteBuffer elementOut = out;
            while (iterator.hasNext()) {
                Object element = iterator.next();
                if (!(element instanceof Marshallable)) {
                    // An element that is not Marshallable aborts the write with a
                    // RuntimeException, leaving the buffer partly written.
                    throw new RuntimeException("unable to marshal element of class ".concat(CustomEvent.class.getName()));
                }
                // Each element writes into the buffer that the previous element's marshall
                // returned.
                elementOut = ((Marshallable) element).marshall(elementOut);
            }
        } else {
            out.putInt(0);
        }
        // debug and the fields after it follow the events block, and unmarshall treats them as
        // optional.
        out.put(debug);
        EventEncoder.putString(out, gaid);
        EventEncoder.putString(out, idfa);
        EventEncoder.putString(out, appsflyerId);
        EventEncoder.putMap(out, reserveMap);

        return out;
    }

    @Override
    public final void unmarshall(ByteBuffer in) throws MarshallException {
        try {
            if (in == null) {
                in = ByteBuffer.allocate(size());
            }

            uid = in.getInt();
            deviceId = EventEncoder.readString(in);
            os = EventEncoder.readString(in);
            osVersion = EventEncoder.readString(in);
            imei = EventEncoder.readString(in);
            imsi = EventEncoder.readString(in);
            clientVersion = EventEncoder.readString(in);
            sessionId = EventEncoder.readString(in);
            timezone = EventEncoder.readString(in);
            locale = EventEncoder.readString(in);
            country = EventEncoder.readString(in);
            resolution = EventEncoder.readString(in);
            dpi = in.getInt();
            isp = EventEncoder.readString(in);
            channel = EventEncoder.readString(in);
            model = EventEncoder.readString(in);
            vendor = EventEncoder.readString(in);
            sdkVersion = EventEncoder.readString(in);
            appKey = EventEncoder.readString(in);
            guid = EventEncoder.readString(in);
            hdid = EventEncoder.readString(in);
            mac = EventEncoder.readString(in);
            // Elements are decoded by EventEncoder.readCollection, with CustomEvent as the element
            // class, into the events list.
            EventEncoder.readCollection(in, events, CustomEvent.class);

            // The fields after the events block are read only while bytes remain, so a shorter
            // payload that ends there still decodes and the missing fields keep their current
            // values. gaid and idfa are read as a pair.
            if (in.hasRemaining()) {
                debug = in.get();
            }
            if (in.hasRemaining()) {
                gaid = EventEncoder.readString(in);
                idfa = EventEncoder.readString(in);
            }
            if (in.hasRemaining()) {
                appsflyerId = EventEncoder.readString(in);
            }
            if (in.hasRemaining()) {
                EventEncoder.readMap(in, reserveMap);
            }
        } catch (BufferUnderflowException e) {
            // Running out of bytes partway through a field is reported as MarshallException
            // instead of BufferUnderflowException.
            throw new MarshallException(e);
        }
    }

    @Override
    public final int size() {
        // The fixed part is 4 bytes for uid, 4 for dpi and sizeOfString for each of the 20 strings
        // before the events block.
        int size = 4
                + EventEncoder.sizeOfString(deviceId)
                + EventEncoder.sizeOfString(os)
                + EventEncoder.sizeOfString(osVersion)
                + EventEncoder.sizeOfString(imei)
                + EventEncoder.sizeOfString(imsi)
                + EventEncoder.sizeOfString(clientVersion)
                + EventEncoder.sizeOfString(sessionId)
                + EventEncoder.sizeOfString(timezone)
                + EventEncoder.sizeOfString(locale)
                + EventEncoder.sizeOfString(country)
                + EventEncoder.sizeOfString(resolution)
                + 4
                + EventEncoder.sizeOfString(isp)
                + EventEncoder.sizeOfString(channel)
                + EventEncoder.sizeOfString(model)
                + EventEncoder.sizeOfString(vendor)
                + EventEncoder.sizeOfString(sdkVersion)
                + EventEncoder.sizeOfString(appKey)
                + EventEncoder.sizeOfString(guid)
                + EventEncoder.sizeOfString(hdid)
                + EventEncoder.sizeOfString(mac);
        // events: 4 bytes for the count plus the size of each element
        int eventsSize = 4;
        // The count's 4 bytes are included even when the list is null, matching the 0 count
        // marshall writes. Example: two events of sizes 30 and 42 give 4 + 30 + 42 = 76.
        Collection eventList = events;
        if (eventList != null) {
            for (Object element : eventList) {
                if (element instanceof Integer) {
                    eventsSize += 4;
                    continue;
                }
                if (element instanceof Short) {
                    eventsSize += 2;
                    continue;
                }
                if (element instanceof Byte) {
                    eventsSize++;
                    continue;
                }
                if (element instanceof Long) {
                    eventsSize += 8;
                    continue;
                }
                int elementSize;
                // marshall accepts only Marshallable elements, so this branch is the one that
                // matches what it actually writes.
                if (element instanceof Marshallable) {
                    elementSize = ((Marshallable) element).size();
                } else if (element instanceof String) {
                    elementSize = EventEncoder.sizeOfString((String) element);
                } else {
                    if (!(element instanceof byte[])) {
                        throw new IllegalStateException("IProtoHelper::calcMarshallSize invalid T type:" + element);
                    }
                    byte[] bytes = (byte[]) element;
                    // A byte array counts as its length plus 2, and a null array counts as 2.
                    elementSize = bytes != null ? bytes.length + 2 : 2;
                }
                eventsSize += elementSize;
            }
        }
        size += eventsSize;
        // The 1 is the debug byte. The terms are summed in a different order from the write order,
        // but the total is the same.
        return size
                + EventEncoder.sizeOfString(gaid)
                + EventEncoder.sizeOfString(idfa)
                + 1
                + EventEncoder.sizeOfString(appsflyerId)
                + EventEncoder.sizeOfMap(reserveMap);
    }

    @Override
    public final String toString() {
        return "DefaultCommonEvent(uri=" + uri + ", gaid=" + gaid + ", idfa=" + idfa
                + ", appsflyerId=" + appsflyerId + ", reserve=" + reserveMap
                + ", super=" + super.toString() + ")";
    }
}
