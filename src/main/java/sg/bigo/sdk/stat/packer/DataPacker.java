/*
 * Turns events into upload bytes: common events are packed with context, config, session and extra
 * info, other events from themselves alone.
 */
package sg.bigo.sdk.stat.packer;

import android.content.Context;

import java.util.Map;

import sg.bigo.sdk.stat.config.Config;
import sg.bigo.sdk.stat.event.Event;

import app.session.Session;

import app.stat.custom.CommonEvent;

/** 打包埋点数据的打包器 */
public interface DataPacker {
    /** Common Event 会被打包成什么数据类型 */
    String getType();

    byte[] packCommonEvent(
            Context context,
            Config config,
            Session session,
            CommonEvent commonEvent,
            Map<String, String> mExtraInfoMap);

    byte[] packEvent(Event event);

    /**
     * Two type-name constants are declared with the interface, and Companion is a singleton with
     * no members.
     */
    String PB = "PB";
    String YY = "YY";

    DataPackerCompanion Companion = DataPackerCompanion.INSTANCE;

    final class DataPackerCompanion {
        public static final DataPackerCompanion INSTANCE = new DataPackerCompanion();
    }
}
