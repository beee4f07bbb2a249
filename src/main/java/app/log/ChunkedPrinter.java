/*
 * Wraps another LogPrinter so that messages longer than 512 characters reach it as several
 * consecutive writes at the same level and tag. Each level method builds a Sink bound to the
 * delegate's matching method and hands it to writeChunked. flush passes straight through.
 */
package app.log;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Splits long messages into chunks of 512 characters before passing them on.
 */
public final class ChunkedPrinter implements LogPrinter {

      /**
       * Every level method and flush forwards here. The constructor only accepts an XlogPrinter.
       */
      public final LogPrinter delegate;

    public ChunkedPrinter(XlogPrinter delegate) {
        this.delegate = delegate;
    }

    public static int writeChunked(String tag, String message,
                                    Sink sink) {
        // A null or empty message returns 0 and never reaches the sink.
        if (TextUtils.isEmpty(message))       {
            return 0;
        }

        // A message that fits in one chunk returns the sink's own result unchanged, not a
        // normalized 1 or 0.
        if (message.length() <= 512) {
            return sink.write(tag, message);
        }

        ArrayList<String> chunks = new ArrayList<>();

        int messageLength = message.length();

        int nextMessageStartPosition;
        // For example, 1200 characters give chunks [0,512), [512,1024) and [1024,1200), so the
        // last chunk holds the 176-character remainder.
        for (int i = 0; i < messageLength; i = nextMessageStartPosition) {
            nextMessageStartPosition = i + 512;

            String chunk = nextMessageStartPosition < messageLength ?
                    message.substring(i, nextMessageStartPosition) : message.substring(i);
            chunks.add(chunk);
        }

        // All chunks are cut before the first write. The summed sink results are then reduced to 1
        // if any chunk reported a positive count, and 0 otherwise.
        int count = 0;

        for (String chunk : chunks) {
            count += sink.write(tag, chunk);
        }
        return (count > 0) ? 1 : 0;
    }

    @Override public final int info(final String tag, final String msg) {
        // The anonymous Sink routes each chunk to the delegate's info method. The other level
        // methods follow the same pattern with their own delegate method.
        return writeChunked(tag, msg,
                new Sink() {
                    @Override public final int write(String tag, String msg) {
                        return ChunkedPrinter.this.delegate.info(tag, msg);
                    }
                });
    }

    @Override public final int error(final String tag, final String msg) {

        return writeChunked(tag, msg,
                new Sink() {
                    @Override public final int write(String tag, String msg) {
                        return ChunkedPrinter.this.delegate.error(tag, msg);
                    }
                });
    }

    @Override public final int warn(final String tag, final String msg) {
        return writeChunked(tag, msg,
                new Sink() {
                    @Override public final int write(String tag, String msg) {
                        return ChunkedPrinter.this.delegate.warn(tag, msg);
                    }
                });
    }

    @Override public final int verbose(final String tag, final String msg) {
        return writeChunked(tag, msg,
                new Sink() {
                    @Override public final int write(String tag, String msg) {
                        return ChunkedPrinter.this.delegate.verbose(tag, msg);
                    }
                });
    }

    @Override public final int debug(final String tag, final String msg) {
        return writeChunked(tag, msg,
                new Sink() {
                    @Override public final int write(String tag, String msg) {
                        return ChunkedPrinter.this.delegate.debug(tag, msg);
                    }
                });
    }

    @Override public final void flush() {
        this.delegate.flush();
    }

    /**
     * Receives one chunk at a time. Its return value is summed by writeChunked.
     */
    public interface Sink {
        int write(String tag, String msg);
    }
}
