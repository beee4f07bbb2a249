/*
 * Unchecked exception that carries an integer code next to the usual message or cause; wrapping a
 * cause leaves the code at 0, so 0 means no specific code was given.
 */
package app.parcel;

/**
 * Error of the stat SDK: a buffer that cannot be read or written, or a send/config failure with a code
 * (2 bad HTTP status, 3 network unavailable, 4 missing config item, 5 empty URL).
 */
public class MarshallException extends RuntimeException {
    private final int code;

    public MarshallException(Throwable cause) {
        super(cause);
        this.code = 0;
    }

    public MarshallException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
