/*
 * Static helpers that write and read the stat pack's binary layout. Each put method has a matching
 * sizeOf method, and encode sizes its buffer from the body's size() before writing. readCollection
 * creates elements reflectively and fills each one through unmarshall.
 */
package app.parcel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

/**
 * Binary writer/reader of the stat pack. All numbers are big-endian.
 * <ul>
 * <li>frame ({@link #encode}): int total length (header included), int uri, then the body written by
 * {@link Marshallable#marshall};</li>
 * <li>string: unsigned short byte length, then the UTF-8 bytes (null is written as "");</li>
 * <li>map: int entry count, then key string and value string per entry;</li>
 * <li>collection: int element count, then each element's marshall.</li>
 * </ul>
 */
public final class EventEncoder {
    public static final int HEADER_SIZE = 8;

    private EventEncoder() {
    }

    public static ByteBuffer encode(int uri, Marshallable m) {
        // Example: a 10-byte body gives an 18-byte frame whose leading length field is 18. If
        // marshall writes more than size() reported, ByteBuffer throws BufferOverflowException.
        int length = HEADER_SIZE + m.size();
        ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(length);
        buffer.putInt(uri);
        m.marshall(buffer);
        // The buffer is returned without a flip, with its position after the last byte written.
        return buffer;
    }

    public static void putString(ByteBuffer out, String s) {
        byte[] bytes = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
        // The length counts UTF-8 bytes, not characters; é takes 2 bytes.
        out.putShort((short) bytes.length);
        out.put(bytes);
    }

    public static String readString(ByteBuffer in) {
        // Masking reads the short as unsigned, so 0xFFFF gives 65535, not -1.
        int length = in.getShort() & 0xffff;
        byte[] bytes = new byte[length];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static int sizeOfString(String s) {
        // Matches putString: 2 length bytes plus the UTF-8 bytes, so null counts as 2.
        return 2 + (s == null ? 0 : s.getBytes(StandardCharsets.UTF_8).length);
    }

    public static void putMap(ByteBuffer out, Map<String, String> map) {
        if (map == null) {
            // A null map is written as count 0, so readMap adds nothing for it.
            out.putInt(0);
            return;
        }
        out.putInt(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            putString(out, entry.getKey());
            putString(out, entry.getValue());
        }
    }

    public static void readMap(ByteBuffer in, Map<String, String> out) {
        int count = in.getInt();
        for (int i = 0; i < count; i++) {
            // Each entry is stored as a key followed by its value, and is read in that order.
            String key = readString(in);
            out.put(key, readString(in));
        }
    }

    public static int sizeOfMap(Map<String, String> map) {
        // 4 bytes for the count, then both strings of each entry; {k: v} gives 4 + 3 + 3 = 10.
        int size = 4;
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                size += sizeOfString(entry.getKey()) + sizeOfString(entry.getValue());
            }
        }
        return size;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void readCollection(ByteBuffer in, Collection out, Class<? extends Marshallable> cls) {
        int count = in.getInt();
        for (int i = 0; i < count; i++) {
            try {
                // Elements need a no-argument constructor. A reflective failure becomes a
                // MarshallException and stops the read, leaving the elements already added in out.
                Marshallable element = cls.getDeclaredConstructor().newInstance();
                element.unmarshall(in);
                out.add(element);
            } catch (ReflectiveOperationException e) {
                throw new MarshallException(e);
            }
        }
    }
}
