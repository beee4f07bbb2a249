/*
 * Binds a Config and Session once at construction, then hands events to whatever DataPacker the
 * caller passes in, so callers need not supply them on every pack.
 */
package sg.bigo.sdk.stat.event;

import android.content.Context;

import java.util.Map;

import sg.bigo.sdk.stat.config.Config;
import sg.bigo.sdk.stat.packer.DataPacker;

import app.session.Session;

import app.stat.custom.CommonEvent;

/**
 * 用来从 Event 创建需要上传的数据
 */
public final class EventCreator {
    private final Config config;
    private final Session session;
    public EventCreator(Config config, Session session) {
        this.config = config;
        this.session = session;
    }

    /**
     * Forwards to the packer with the stored config and session added, and the packer decides the
     * byte format.
     */
    public final byte[] packCommonEvent(
            Context context,
            DataPacker packer,
            CommonEvent commonEvent,
            Map<String, String> mExtraInfoMap
    ) {
        return packer.packCommonEvent(
                context,
                config,
                session,
                commonEvent,
                mExtraInfoMap
        );
    }

    /**
     * The stored config and session are not used on this path.
     */
    public final byte[] packEvent(
            DataPacker packer,
            Event event
    ) {
        return packer.packEvent(event);
    }
}
