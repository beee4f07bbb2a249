/*
 * Describes one tracking event that fills its fields from the Android context, config and session,
 * then writes and reads itself as bytes through the Marshallable contract.
 */
package sg.bigo.sdk.stat.event;

import android.content.Context;

import app.parcel.MarshallException;

import java.nio.ByteBuffer;
import java.util.Map;

import app.parcel.Marshallable;

import sg.bigo.sdk.stat.config.Config;

import app.session.Session;

/** 一个埋点事件 */
public interface Event extends Marshallable {
    /** 使用必要参数填充自身 */
    void fillNecessaryFields(Context context, Config config);

    /** 使用额外参数填充自身 */
    void fillExtraFields(
            Context context,
            Config config,
            Session session,
            Map<String, String> extraInfo);

    @Override
    ByteBuffer marshall(ByteBuffer out);

    @Override
    int size();

    @Override
    void unmarshall(ByteBuffer in) throws MarshallException;

    /**
     * Numeric uri of the event, kept apart from any string event id.
     */
    int uri();
}
