/*
 * Builds the debug line logged when RefreshTask starts a batch. It copies the batch into a new
 * list and prints it with the size of the second list, which RefreshTask passes as its in-flight
 * events, so the number shown is the in-flight count and not the batch size.
 */
package sendqueue;

import kotlin.jvm.functions.Function0;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import app.event.EventRecord;

public final class StartSendMessage implements Function0<String> {
    public StartSendMessage(ArrayList<EventRecord> sending, ArrayList<EventRecord> remaining) {
        super();
        this.sending = sending;
        this.remaining = remaining;
    }

    @Override
    public final String invoke() {
        List<EventRecord> list = this.sending;
        List copy = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
        Iterator<EventRecord> it = list.iterator();
        while (it.hasNext()) {
            copy.add(it.next());
        }
        return "SendQueue start send " + copy + ", sending size: " + this.remaining.size();
    }

    public final List<EventRecord> remaining;

    public final List<EventRecord> sending;

}
