/*
 * Immutable record of one cached event that can be written to an Android Parcel and rebuilt
 * through CREATOR. Ordering puts a later updatedTs first, while equals() and hashCode() use all
 * nine fields. Two caches with the same updatedTs therefore compare as 0 yet can still be unequal.
 */
package app.event;

import runtime.ParamChecks;
import android.os.Parcel;
import android.os.Parcelable;

public final class EventCache implements Comparable, Parcelable {
    /**
     * Rebuilds an EventCache by reading the fields in the same order writeToParcel() writes them.
     */
    public static final Parcelable.Creator CREATOR = new EventCacheCreator();

    public final int id;
    public final int appKey;
    public final String processName;
    public final String eventId;
    public final long createdTs;
    public final long updatedTs;
    public final int priority;
    public final String event;
    public final String packType;

    /**
     * Parameter order differs from field order: event comes fourth and the numbers follow it, so
     * callers must match this signature, not the field list. The four strings are checked for null
     * before any field is set.
     */
    public EventCache(int id, String processName, String eventId, String event, int appKey, int priority, long createdTs, long updatedTs, String packType) {
        ParamChecks.checkNotNullParameter("processName", processName);
        ParamChecks.checkNotNullParameter("eventId", eventId);
        ParamChecks.checkNotNullParameter("event", event);
        ParamChecks.checkNotNullParameter("packType", packType);
        this.id = id;
        this.appKey = appKey;
        this.processName = processName;
        this.eventId = eventId;
        this.createdTs = createdTs;
        this.updatedTs = updatedTs;
        this.priority = priority;
        this.event = event;
        this.packType = packType;
    }

    /**
     * Joins eventId, packType and createdTs with underscores; for example eventId "a", packType
     * "b" and createdTs 7 give "a_b_7".
     */
    public final String buildKey() {
        return this.eventId + "_" + this.packType + "_" + this.createdTs;
    }

    // Newest update first.
    @Override
    public final int compareTo(Object obj) {
        EventCache other = (EventCache) obj;
        // The cast comes before this check, so a null argument passes the cast and is rejected
        // here.
        ParamChecks.checkNotNullParameter("other", other);
        // The arguments are swapped so the larger updatedTs sorts first. With this at 10 and other
        // at 20, compare(20, 10) is 1, which places this after other.
        return Long.compare(other.updatedTs, this.updatedTs);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof EventCache) {
            EventCache eventCache = (EventCache) obj;
            return this.id == eventCache.id && this.appKey == eventCache.appKey && ParamChecks.areEqual(this.processName, eventCache.processName) && ParamChecks.areEqual(this.eventId, eventCache.eventId) && this.createdTs == eventCache.createdTs && this.updatedTs == eventCache.updatedTs && this.priority == eventCache.priority && ParamChecks.areEqual(this.event, eventCache.event) && ParamChecks.areEqual(this.packType, eventCache.packType);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in equals() order, multiplying by 31 at each step. Each long timestamp
        // becomes an int by XOR of its upper and lower 32 bits, and a null string adds 0.
        int base = ((this.id * 31) + this.appKey) * 31;
        String name = this.processName;
        int packTypeHash = 0;
        int withEventId = ((base + (name != null ? name.hashCode() : 0)) * 31) + (this.eventId != null ? eventId.hashCode() : 0);
        long created = this.createdTs;
        int withTimes = (((withEventId * 31) + ((int) (created ^ (created >>> 32)))) * 31) + ((int) (this.updatedTs ^ (this.updatedTs >>> 32)));
        int prio = this.priority;
        int withEvent = (((((withTimes * 31) + prio) * 31) + (this.event != null ? event.hashCode() : 0))) * 31;
        String type = this.packType;
        if (type != null) {
            packTypeHash = type.hashCode();
        }
        return withEvent + packTypeHash;
    }

    @Override
    public final String toString() {
        return "EventCache(id=" + this.id + ", appKey=" + this.appKey + ", processName=" + this.processName + ", eventId=" + this.eventId + ", createdTs=" + this.createdTs + ", updatedTs=" + this.updatedTs + ", priority=" + this.priority + ", event=" + this.event + ", packType=" + this.packType + ")";
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        ParamChecks.checkNotNullParameter("parcel", parcel);
        // Fields are written in declaration order, which createFromParcel() must mirror exactly.
        parcel.writeInt(this.id);
        parcel.writeInt(this.appKey);
        parcel.writeString(this.processName);
        parcel.writeString(this.eventId);
        parcel.writeLong(this.createdTs);
        parcel.writeLong(this.updatedTs);
        parcel.writeInt(this.priority);
        parcel.writeString(this.event);
        parcel.writeString(this.packType);
    }

    public static final class EventCacheCreator implements Parcelable.Creator {
        @Override
        public final Object createFromParcel(Parcel parcel) {
            ParamChecks.checkNotNullParameter("in", parcel);
            int id = parcel.readInt();
            int appKey = parcel.readInt();
            String processName = parcel.readString();
            String eventId = parcel.readString();
            long createdTs = parcel.readLong();
            long updatedTs = parcel.readLong();
            int priority = parcel.readInt();
            String event = parcel.readString();
            String packType = parcel.readString();
            // Values are read in parcel order and then passed in the constructor's own parameter
            // order. A null string read from the parcel fails the constructor's check.
            return new EventCache(id, processName, eventId, event, appKey, priority, createdTs, updatedTs, packType);
        }

        @Override
        public final Object[] newArray(int size) {
            return new EventCache[size];
        }
    }
}
