package app.httpstat;

/** Holder of pending stat records that NetworkReceiver flags on a network change (HttpStatManager). */
public interface StatSink {
}
