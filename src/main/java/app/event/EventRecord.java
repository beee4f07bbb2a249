/*
 * Carries one queued event between processes through Android's Parcel. writeToParcel fixes a field
 * sequence that two readers replay: CREATOR, which keeps null strings and data as read, and
 * EventRecordReader.fromParcel, which turns them into empty values. Ordering for sorting uses
 * priority and updatedTs, which are not the fields equals and hashCode use. Adding or moving a
 * field means changing the writer and both readers together.
 */
package app.event;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * Queued event, parcelable across processes. Its identity is msgid, sender and createdTs.
 * key(), equals and hashCode use exactly these fields, so they agree.
 */
public final class EventRecord implements Comparable<EventRecord>, Parcelable {
   /**
    * Android looks up this public static field by name when unparceling. It delegates to
    * EventRecordCreator, so nulls survive the round trip.
    */
   public static final Parcelable.Creator<EventRecord> CREATOR = new EventRecord.EventRecordCreator();
   public final int id;
   public final int appKey;
   public final String processName;
   public final long msgid;
   public final long createdTs;
   /**
    * updatedTs is mutable and drives compareTo, so a record whose updatedTs changes while it sits
    * in a sorted collection is out of place until it is re-inserted.
    */
   public long updatedTs;
   public final int priority;
   public final int uri;
   public final long dataLength;
   public final String packType;
   public final String eventIds;
   /**
    * final only fixes the array reference. Its bytes can still change, and writeToParcel writes
    * them as they are at that moment.
    */
   public final byte[] data;
   /**
    * sender is part of equals and hashCode, so it must not change while the record is a key in a
    * hash-based collection.
    */
   public String sender;
   public int state;
   public int cacheType;

   public final String key() {
      // Example: msgid 1000, sender "a", createdTs 7 gives "1000_a_7". A null sender shows as
      // "null".
      return this.msgid + "_" + this.sender + "_" + this.createdTs;
   }

   @Override
   public String toString() {
      // The string leaves out appKey, processName, createdTs, dataLength and data, and shows
      // eventIds in brackets.
      return "(" + this.id + ',' + this.priority + ',' + this.uri + ',' + this.packType + ',' + this.msgid + ',' + this.sender + ',' + this.updatedTs + ',' + this.cacheType + ',' + this.state + '[' + this.eventIds + "])";
   }

   // higher priority first, then by updatedTs
   @Override
   public int compareTo(EventRecord other) {
      // Example: priority 5 against 3 returns 3 - 5 = -2, so the priority 5 record sorts first.
      // Equal priority and updatedTs compare as 0 even when equals is false.
      return this.priority == other.priority ? Long.compare(this.updatedTs, other.updatedTs) : other.priority - this.priority;
   }

   @Override
   public boolean equals(Object other) {
      // Null or any other type becomes null here and so returns false. Objects.equals lets two
      // null senders match.
      EventRecord record = other instanceof EventRecord ? (EventRecord) other : null;
      return record != null && this.msgid == record.msgid && Objects.equals(this.sender, record.sender) && this.createdTs == record.createdTs;
   }

   @Override
   public int hashCode() {
      // A null sender and the sender string "null" give the same key and hash but are not equal,
      // which hashing permits.
      return this.key().hashCode();
   }

   @Override
   public int describeContents() {
      // Returns 0 because no file descriptors are written.
      return 0;
   }

   @Override
   public void writeToParcel(Parcel parcel, int flags) {
      // Parcel stores values by position with no field names, so this write order must match the
      // read order in EventRecordCreator and EventRecordReader exactly.
      parcel.writeInt(this.id);
      parcel.writeInt(this.appKey);
      parcel.writeString(this.processName);
      parcel.writeLong(this.msgid);
      parcel.writeLong(this.createdTs);
      parcel.writeLong(this.updatedTs);
      parcel.writeInt(this.priority);
      parcel.writeInt(this.uri);
      parcel.writeLong(this.dataLength);
      parcel.writeString(this.packType);
      parcel.writeString(this.eventIds);
      // A null array is written as length -1 and comes back as null from createByteArray.
      parcel.writeByteArray(this.data);
      parcel.writeString(this.sender);
      parcel.writeInt(this.state);
      parcel.writeInt(this.cacheType);
   }

   /**
    * Stores each argument as given. The data array is kept by reference, not copied.
    */
   public EventRecord(int id, int appKey, String processName, long msgid, long createdTs, long updatedTs, int priority, int uri, long dataLength, String packType, String eventIds, byte[] data, String sender, int state, int cacheType) {
      super();
      this.id = id;
      this.appKey = appKey;
      this.processName = processName;
      this.msgid = msgid;
      this.createdTs = createdTs;
      this.updatedTs = updatedTs;
      this.priority = priority;
      this.uri = uri;
      this.dataLength = dataLength;
      this.packType = packType;
      this.eventIds = eventIds;
      this.data = data;
      this.sender = sender;
      this.state = state;
      this.cacheType = cacheType;
   }

   public static final class EventRecordCreator implements Parcelable.Creator<EventRecord> {
      @Override
      public EventRecord createFromParcel(Parcel parcel) {
         // Java evaluates arguments left to right, so these reads run in the same order as the
         // writes in writeToParcel.
         return new EventRecord(parcel.readInt(), parcel.readInt(), parcel.readString(), parcel.readLong(), parcel.readLong(), parcel.readLong(), parcel.readInt(), parcel.readInt(), parcel.readLong(), parcel.readString(), parcel.readString(), parcel.createByteArray(), parcel.readString(), parcel.readInt(), parcel.readInt());
      }

      @Override
      public EventRecord[] newArray(int size) {
         return new EventRecord[size];
      }
   }

   public static final class EventRecordReader {
      // reads in parcel order, replacing missing strings and data with empty values
      public static EventRecord fromParcel(Parcel parcel) {
         int id = parcel.readInt();
         int appKey = parcel.readInt();
         String processName = parcel.readString();
         if (processName == null) {
            processName = "";
         }

         long msgid = parcel.readLong();
         long createdTs = parcel.readLong();
         long updatedTs = parcel.readLong();
         int priority = parcel.readInt();
         int uri = parcel.readInt();
         long dataLength = parcel.readLong();
         String packType = parcel.readString();
         if (packType == null) {
            packType = "";
         }

         String eventIds = parcel.readString();
         if (eventIds == null) {
            eventIds = "";
         }

         byte[] data = parcel.createByteArray();
         if (data == null) {
            data = new byte[0];
         }

         String sender = parcel.readString();
         if (sender == null) {
            sender = "";
         }

         int state = parcel.readInt();
         int cacheType = parcel.readInt();
         // dataLength comes from the parcel rather than data.length, so it can disagree with an
         // array that was replaced by an empty one.
         return new EventRecord(id, appKey, processName, msgid, createdTs, updatedTs, priority, uri, dataLength, packType, eventIds, data, sender, state, cacheType);
      }
   }
}
