package app.event;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * Queued event, parcelable across processes. Its identity is timestamp, sender and sequence.
 * key(), equals and hashCode use exactly these fields, so they agree.
 */
public final class EventRecord implements Comparable<EventRecord>, Parcelable {
   public static final Parcelable.Creator<EventRecord> CREATOR = new EventRecord.EventRecordCreator();
   public final int pid;
   public final int uid;
   public final String processName;
   public final long timestamp;
   public final long sequence;
   /**
    * sender is part of the identity. Changing it while the record is in a hash set or map breaks
    * lookups there.
    */
   public long sortSequence;
   public final int priority;
   public final int eventType;
   public final long duration;
   public final String packType;
   public final String eventIds;
   public final byte[] data;
   public String sender;
   public int retryCount;
   public int status;

   public final String key() {
      // Example: timestamp 1000, sender "a", sequence 7 gives "1000_a_7". A null sender shows as
      // "null".
      return this.timestamp + "_" + this.sender + "_" + this.sequence;
   }

   @Override
   public String toString() {
      return "(" + this.pid + ',' + this.priority + ',' + this.eventType + ',' + this.packType + ',' + this.timestamp + ',' + this.sender + ',' + this.sortSequence + ',' + this.status + ',' + this.retryCount + '[' + this.eventIds + "])";
   }

   // higher priority first, then by sort sequence
   @Override
   public int compareTo(EventRecord other) {
      // Example: priority 5 against 3 returns 3 - 5 = -2, so the priority 5 record sorts first.
      // Equal priority and sortSequence compare as 0 even when equals is false.
      return this.priority == other.priority ? Long.compare(this.sortSequence, other.sortSequence) : other.priority - this.priority;
   }

   @Override
   public boolean equals(Object other) {
      EventRecord record = other instanceof EventRecord ? (EventRecord) other : null;
      return record != null && this.timestamp == record.timestamp && Objects.equals(this.sender, record.sender) && this.sequence == record.sequence;
   }

   @Override
   public int hashCode() {
      return this.key().hashCode();
   }

   @Override
   public int describeContents() {
      return 0;
   }

   /**
    * This write order must match both createFromParcel and EventRecordReader.fromParcel.
    * Reordering one field breaks both readers.
    */
   @Override
   public void writeToParcel(Parcel parcel, int flags) {
      parcel.writeInt(this.pid);
      parcel.writeInt(this.uid);
      parcel.writeString(this.processName);
      parcel.writeLong(this.timestamp);
      parcel.writeLong(this.sequence);
      parcel.writeLong(this.sortSequence);
      parcel.writeInt(this.priority);
      parcel.writeInt(this.eventType);
      parcel.writeLong(this.duration);
      parcel.writeString(this.packType);
      parcel.writeString(this.eventIds);
      // A null array is written as length -1, and createByteArray reads that back as null.
      parcel.writeByteArray(this.data);
      parcel.writeString(this.sender);
      parcel.writeInt(this.retryCount);
      parcel.writeInt(this.status);
   }

   public EventRecord(int pid, int uid, String processName, long timestamp, long sequence, long sortSequence, int priority, int eventType, long duration, String packType, String eventIds, byte[] data, String sender, int retryCount, int status) {
      super();
      this.pid = pid;
      this.uid = uid;
      this.processName = processName;
      this.timestamp = timestamp;
      this.sequence = sequence;
      this.sortSequence = sortSequence;
      this.priority = priority;
      this.eventType = eventType;
      this.duration = duration;
      this.packType = packType;
      this.eventIds = eventIds;
      this.data = data;
      this.sender = sender;
      this.retryCount = retryCount;
      this.status = status;
   }

   /**
    * Keeps null strings and data as read, unlike EventRecordReader, which replaces them with empty
    * values.
    */
   public static final class EventRecordCreator implements Parcelable.Creator<EventRecord> {
      @Override
      public EventRecord createFromParcel(Parcel parcel) {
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
         int pid = parcel.readInt();
         int uid = parcel.readInt();
         String processName = parcel.readString();
         if (processName == null) {
            processName = "";
         }

         long timestamp = parcel.readLong();
         long sequence = parcel.readLong();
         long sortSequence = parcel.readLong();
         int priority = parcel.readInt();
         int eventType = parcel.readInt();
         long duration = parcel.readLong();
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

         int retryCount = parcel.readInt();
         int status = parcel.readInt();
         return new EventRecord(pid, uid, processName, timestamp, sequence, sortSequence, priority, eventType, duration, packType, eventIds, data, sender, retryCount, status);
      }
   }
}
