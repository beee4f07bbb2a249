/*
 * Packs stat events into byte arrays for the "YY" packer type using EventEncoder. Both pack
 * methods turn an encoding failure or an empty buffer into an empty array. Failures are logged
 * through the app's stat logger or, when that is absent, Android's log. packCommonEvent first
 * merges filled extras into each contained event, so it changes the event passed in.
 */
package app.stats.packer;

import android.content.Context;
import android.util.Log;

import app.device2.AppHelper;
import logging.LogPrinter;
import app.parcel.EventEncoder;
import app.session.Session;
import app.stat.custom.CommonEvent;
import app.stat.custom.CustomEvent;
import runtime.ParamChecks;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import sg.bigo.sdk.stat.config.Config;
import sg.bigo.sdk.stat.event.Event;
import sg.bigo.sdk.stat.event.EventFillHelper;
import sg.bigo.sdk.stat.packer.DataPacker;

public final class YyDataPacker implements DataPacker {
    @Override
    public final String getType() {
        return "YY";
    }

    @Override
    public final byte[] packEvent(Event event) {
        ParamChecks.checkParameter("event", event);
        byte[] result;
        try {
            ByteBuffer byteBuffer = EventEncoder.encode(event.uri(), event);
            // An empty buffer yields an empty array. Otherwise the whole backing array is
            // returned, which can be longer than the limit if the encoder left spare capacity.
            if (byteBuffer.limit() == 0) {
                result = new byte[0];
            } else {
                result = byteBuffer.array();
                ParamChecks.checkValue("byteBuffer.array()", result);
            }
        } catch (Exception e) {
            // Any exception from encoding ends here, so callers get an empty array instead of an
            // exception.
            if (AppHelper.statLogger != null) {
                AppHelper.statLogger.exception("PackEventError", e);
            } else {
                Log.e("PackEventError", e.toString(), e);
            }
            result = new byte[0];
        }
        return result;
    }

    /**
     * The extra map argument is checked but not otherwise read; the extras come from
     * EventFillHelper.
     */
    @Override
    public final byte[] packCommonEvent(Context context, Config config, Session session, CommonEvent commonEvent, Map<String, String> extra) {
        byte[] result;
        List<? extends CustomEvent> events;
        boolean logged = false;
        ParamChecks.checkParameter("context", context);
        ParamChecks.checkParameter("config", config);
        ParamChecks.checkParameter("session", session);
        ParamChecks.checkParameter("event", commonEvent);
        ParamChecks.checkParameter("extra", extra);

        // Each event's map gets the filled extras merged in before encoding. putAll overwrites
        // keys already in eventInfo. A null events list is skipped.
        if ((events = commonEvent.events) != null) {
            for (CustomEvent customEvent : events) {
                // The merge runs outside the try block, so a failure here propagates to the caller
                // rather than yielding an empty array.
                Map<String, String> eventExtra = EventFillHelper.INSTANCE.getEventExtra(268801, customEvent.eventId, config, session, true);
                customEvent.eventInfo.putAll(eventExtra);
            }
        }

        try {
            // The start message is logged only at DEBUG level or lower, through statLogger when
            // set and through Android's verbose log otherwise.
            if (AppHelper.logLevel <= Log.DEBUG) {
                LogPrinter logPrinter = AppHelper.statLogger;
                if (logPrinter != null) {
                    logPrinter.verbose("YY DataPacker Start pack event: " + commonEvent);
                    logged = true;
                }
                if (!logged) {
                    Log.v("StatClient", "YY DataPacker Start pack event: " + commonEvent);
                }
            }
            ByteBuffer byteBuffer = EventEncoder.encode(commonEvent.uri(), commonEvent);
            if (byteBuffer.limit() == 0) {
                result = new byte[0];
            } else {
                result = byteBuffer.array();
                ParamChecks.checkValue("result.array()", result);
            }
        } catch (Exception e) {
            if (AppHelper.statLogger != null) {
                AppHelper.statLogger.exception("PackCommonEventError", e);
            } else {
                Log.e("PackCommonEventError", e.toString(), e);
            }
            result = new byte[0];
        }
        return result;
    }

    @Override
    public final String toString() {
        return "YYDataPacker";
    }
}
