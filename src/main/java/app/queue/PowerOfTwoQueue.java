/*
 * Base for array-backed queues that place each element at slot index & mask. The capacity is
 * rounded up to a power of two so the mask can replace a modulo.
 */
package app.queue;

import java.util.AbstractQueue;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public abstract class PowerOfTwoQueue<E> extends AbstractQueue<E> {

	public final int mask;

	public final AtomicReferenceArray<E> buffer;

	public PowerOfTwoQueue(int capacity) {
		// round the capacity up to the next power of two
		final int size = 1 << (32 - Integer.numberOfLeadingZeros(capacity - 1));
		this.mask = size - 1;
		this.buffer = new AtomicReferenceArray<>(size);
	}

	@Override
	public final void clear() {
		// Keeps polling until poll returns null and the counters also show empty.
		while (poll() != null || !isEmpty()) {
		}
	}

	@Override
	public final Iterator<E> iterator() {
		throw new UnsupportedOperationException();
	}

}
