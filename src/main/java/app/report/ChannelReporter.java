/*
 * Sends one stat event whose fields are the entries of a fixed, ordered channel table, each key
 * paired with its stored string. The table is filled once in a static block, and reportChannels
 * walks it, hands each pair to the inherited with(), then sends a single report().
 */
package app.report;

import java.util.LinkedHashMap;
import java.util.Map;

import video.like.commonlib.stat.LikeBaseReporter;

public final class ChannelReporter extends LikeBaseReporter {
    /**
     * LinkedHashMap keeps insertion order, so fields are added in the order the static block puts
     * them; the map is public and mutable, so any later put shows up in the next report.
     */
    public static final LinkedHashMap channelMap = new LinkedHashMap<String, String>();
    public final String eventId;

    static {
        channelMap.put("likee", "dmlkZW8ubGlrZQ==");
        channelMap.put("likee_huawei", "dmlkZW8ubGlrZS5odWF3ZWk=");
        channelMap.put("likee_samsung", "dmlkZW8ubGlrZS5zYW1zdW5n");
        channelMap.put("likee_lite", "dmlkZW8ubGlrZS5saXRl");
        channelMap.put("tt_1", "Y29tLnNzLmFuZHJvaWQudWdjLnRyaWxs");
        channelMap.put("tt_2", "Y29tLnpoaWxpYW9hcHAubXVzaWNhbGx5");
        channelMap.put("tt_3", "Y29tLnNzLmFuZHJvaWQudWdjLmF3ZW1l");
        channelMap.put("tt_wp_1", "Y29tLnNzLmFuZHJvaWQudWdjLnRpa3Rvay5saXZld2FsbHBhcGVy");
        channelMap.put("tt_wp_2", "Y29tLnpoaWxpYW8ubXVzaWNhbGx5LmxpdmV3YWxscGFwZXI=");
    }

    public ChannelReporter() {
        // The event id is fixed per instance and is what getEventId returns.
        eventId = "0104021";
    }

    @Override
    public final String getEventId() {
        return eventId;
    }

    /** Reports the channel table as it stands: one field per channel, its value as stored. */
    public final void reportChannels() {
        for (Object entry : channelMap.entrySet()) {
            Map.Entry<?, ?> channel = (Map.Entry<?, ?>) entry;
            with((String) channel.getKey(), channel.getValue());
        }
        // report() runs once after all fields are attached, even when the table is empty.
        report();
    }
}
