/*
 * Uploads event records and reports each result through SendCallback. Implementations also name
 * their transport type, decide per step whether an event may be sent, and cancel given records.
 */
package sg.bigo.sdk.stat.sender;

import android.util.SparseArray;

import java.util.List;
import java.util.Set;

import sg.bigo.sdk.stat.config.Config;

import app.event.EventRecord;

/** 数据上传器 */
public interface Sender {
    long DEFAULT_COST = -1;
    int STEP_0 = 0;
    int STEP_1 = 1;
    int STEP_2 = 2;
    int STEP_3 = 3;
    int STEP_6 = 6;
    int STEP_NONE = -1;

    String TCP = "TCP";
    String HTTP = "HTTP";

    /**
     * 当前 Sender 的类型
     */
    String getType();

    /**
     * Decides from a step number, string sets keyed by int, the event uri and its id whether this
     * sender handles the event.
     */
    boolean sendEnabled(
            int step,
            SparseArray<Set<String>> configs,
            int uri,
            String eventId);

    /**
     * 使用 sender 发送数据
     */
    void send(Config config, EventRecord eventRecord, SendCallback callback);

    void cancel(List<EventRecord> records);

    SenderCompanion Companion = SenderCompanion.INSTANCE;

    final class SenderCompanion {
        public static final SenderCompanion INSTANCE = new SenderCompanion();
    }
}
