package app.parcel;

import java.nio.ByteBuffer;

/**
 * A serialization interface.
 */
public interface Marshallable {

    /**
     * Writes the object into a buffer.
     *
     * @param buffer receiving the binary content of this object
     * @return the buffer having been written
     */
    ByteBuffer marshall(ByteBuffer buffer);

    /**
     * Read the object from a buffer.
     *
     * @param buffer storing the binary content.
     */
    void unmarshall(ByteBuffer buffer) throws MarshallException;

    /**
     * Returns the size of its required buffer space.
     *
     * @return the required buffer space.
     */
    int size();
}
