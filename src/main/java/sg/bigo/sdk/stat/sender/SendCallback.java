/*
 * Reports one send's outcome: failure with its throwable, or success with content length.
 */
package sg.bigo.sdk.stat.sender;

import app.event.EventRecord;

public interface SendCallback {

    void onFailed(String senderType, EventRecord eventRecord, long cost, Throwable throwable);

    void onSuccess(String senderType, EventRecord eventRecord, long cost, long contentLength);
}
