package sendqueue;

import kotlin.jvm.functions.Function0;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import app.event.EventRecord;

/**
 * Debug text for the start of a send. "sending size" reports the in-flight list passed second, not
 * the batch.
 */
public final class StartSendMessage implements Function0<String> {
    public StartSendMessage(ArrayList<EventRecord> list, ArrayList<EventRecord> list2) {
        super();
        this.sending = list;
        this.remaining = list2;
    }

    @Override
    public final String invoke() {
        List<EventRecord> list = this.sending;
        // Copies the batch into a list presized from the original, then prints the copy.
        List arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
        Iterator<EventRecord> it = list.iterator();
        while (it.hasNext()) {
            arrayList.add(it.next());
        }
        return "SendQueue start send " + arrayList + ", sending size: " + this.remaining.size();
    }

    public final List<EventRecord> remaining;

    public final List<EventRecord> sending;

}
