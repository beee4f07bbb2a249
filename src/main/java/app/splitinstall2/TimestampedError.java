/*
 * CodedError that carries an extra status value and a long timestamp beside code and message.
 */
package app.splitinstall2;

public final class TimestampedError extends CodedError {

    public final int status;

    public final long timestamp;

    public TimestampedError(int code, String message, long timestamp, int status) {
        super(code, message);
        this.status = status;
        this.timestamp = timestamp;
    }
}
