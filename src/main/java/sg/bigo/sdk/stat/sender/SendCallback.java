package sg.bigo.sdk.stat.sender;

import app.event.EventRecord;

/**
 * Receives the outcome of Sender.send for an EventRecord.
 */
public interface SendCallback {

    void onFailed(String cTag, EventRecord eventRecord, long cost, Throwable throwable);

    void onSuccess(String cTag, EventRecord eventRecord, long cost, long startTime);
}
