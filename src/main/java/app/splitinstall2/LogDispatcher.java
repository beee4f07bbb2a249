/*
 * Sends log messages to a list of LogPrinter objects held in value; for other type codes it just
 * wraps a value such as a set or a string. logMessage appends any throwable's stack trace and
 * splits text longer than 512 characters into chunks. It passes each chunk to dispatch, which
 * picks the printer method by android.util.Log priority. Both methods return 1 when the summed
 * printer results are positive and 0 otherwise. They cast value to ArrayList, so only a dispatcher
 * whose value is a printer list can use them.
 */
package app.splitinstall2;

import android.text.TextUtils;
import android.util.Log;

import app.log.LogPrinter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

public final class LogDispatcher {
    public final int type;

    /**
     * Not final; its runtime class depends on type and on which constructor was used, and each
     * method casts it to the class it expects.
     */
    public Object value;

    public LogDispatcher(int type) {
        this.type = type;
        // Type 8 keeps an ordered list of printers for log and dispatch. Every other type starts
        // with an insertion-ordered set.
        if (type != 8) {
            this.value = new LinkedHashSet();
        } else {
            this.value = new ArrayList();
        }
    }

    public LogDispatcher(int type, Object value) {
        this.type = type;
        this.value = value;
    }

    public final int logMessage(int priority, String tag, String message, Throwable throwable) {
        int size = ((ArrayList) this.value).size();
        // With no printers it returns before building any stack trace string.
        if (size == 0) {
            return 0;
        }
        if (throwable != null) {
            message = new StringBuilder(128).append(message).append("\n").append(Log.getStackTraceString(throwable)).toString();
        }
        // With a throwable the message is never empty, since it holds at least the newline; a null
        // message with a throwable becomes the text "null" followed by the trace.
        if (TextUtils.isEmpty(message)) {
            return 0;
        }
        if (message.length() <= 512) {
            return dispatch(priority, tag, message);
        }
        // Long messages are handed out in chunks of 512 characters.
        ArrayList chunks = new ArrayList();
        // A 1100-character message gives chunks 0–512, 512–1024 and 1024–1100; the last chunk uses
        // substring(start) because end 1536 is not below the length.
        for (int start = 0; start < message.length(); start += 512) {
            int end = start + 512;
            chunks.add(end < message.length() ? message.substring(start, end) : message.substring(start));
        }
        int count = 0;
        Iterator it = chunks.iterator();
        while (it.hasNext()) {
            count += dispatch(priority, tag, (String) it.next());
        }
        // count sums the 0/1 results of dispatch, so one delivered chunk is enough to return 1.
        return count > 0 ? 1 : 0;
    }

    public final int dispatch(int priority, String tag, String message) {
        ArrayList printers = (ArrayList) this.value;
        int count = 0;
        // Any priority other than android.util.Log's VERBOSE to ERROR reaches no printer and
        // returns 0.
        if (priority != Log.VERBOSE) {
            if (priority != Log.DEBUG) {
                if (priority != Log.INFO) {
                    if (priority != Log.WARN) {
                        if (priority == Log.ERROR) {
                            Iterator it = printers.iterator();
                            while (it.hasNext()) {
                                count += ((LogPrinter) it.next()).error(tag, message);
                            }
                        }
                    } else {
                        Iterator it = printers.iterator();
                        while (it.hasNext()) {
                            count += ((LogPrinter) it.next()).warn(tag, message);
                        }
                    }
                } else {
                    Iterator it = printers.iterator();
                    while (it.hasNext()) {
                        count += ((LogPrinter) it.next()).info(tag, message);
                    }
                }
            } else {
                Iterator it = printers.iterator();
                while (it.hasNext()) {
                    count += ((LogPrinter) it.next()).debug(tag, message);
                }
            }
        } else {
            Iterator it = printers.iterator();
            while (it.hasNext()) {
                count += ((LogPrinter) it.next()).verbose(tag, message);
            }
        }
        // Folds the summed printer results into 0 or 1; a zero or negative sum returns 0.
        return count > 0 ? 1 : 0;
    }

    @Override
    public final String toString() {
        switch (this.type) {
            case 6:
                // Type 6 expects a String in value; other types fall back to Object's default
                // text.
                return "<" + ((String) this.value) + ">";
            default:
                return super.toString();
        }
    }
}
