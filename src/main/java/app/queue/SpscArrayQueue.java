/*
 * Bounded queue for exactly one producer thread and one consumer thread. The producer alone writes
 * producerIndex and lookAheadLimit, and the consumer alone writes consumerIndex. A null slot means
 * free, and lazySet publishes each slot and index update in order.
 */
package app.queue;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class SpscArrayQueue<E> extends PowerOfTwoQueue<E> {
	public final AtomicLong producerIndex = new AtomicLong();
	public final AtomicLong consumerIndex = new AtomicLong();
	public static final Integer LOOKAHEAD_STEP = Integer.getInteger("jctools.spsc.max.lookahead.step", 4096);
	public final int lookAheadStep;
	/**
	 * A plain field, because only the producer reads or writes it.
	 */
	public long lookAheadLimit;

	public SpscArrayQueue(int capacity) {
		super(capacity);
		// Example: capacity 1024 gives a step of 256. A capacity below 4 gives 0, so every offer
		// checks its own slot.
		this.lookAheadStep = Math.min(capacity / 4, LOOKAHEAD_STEP.intValue());
	}

	@Override
	public final boolean offer(E e) {
		if (e == null) {
			throw new NullPointerException("Null is not a valid element");
		}
		final AtomicReferenceArray<E> buffer = this.buffer;
		final AtomicLong producerIndex = this.producerIndex;
		final long producerIdx = producerIndex.get();
		final int mask = this.mask;
		final int offset = (int) producerIdx & mask;
		// Slots below lookAheadLimit are known to be free. Past it, the producer probes
		// lookAheadStep slots ahead, and because the consumer frees slots in order, an empty probe
		// proves every slot up to it is free. If the probe is taken, only the current slot is
		// checked, and a taken current slot means the queue is full.
		if (producerIdx >= lookAheadLimit) {
			final int lookAheadElementOffset = (int) (producerIdx + lookAheadStep) & mask;
			if (buffer.get(lookAheadElementOffset) == null) {
				lookAheadLimit = producerIdx + lookAheadStep;
			} else if (buffer.get(offset) != null) {
				return false;
			}
		}
		// The element is stored before the index advances. The consumer finds elements by their
		// non-null slot, not by producerIndex.
		buffer.lazySet(offset, e);
		producerIndex.lazySet(producerIdx + 1);
		return true;
	}

	@Override
	public final E poll() {
		final AtomicLong consumerIndex = this.consumerIndex;
		final long consumerIdx = consumerIndex.get();
		final int offset = (int) consumerIdx & mask;
		final AtomicReferenceArray<E> buffer = this.buffer;
		final E e = buffer.get(offset);
		// An empty slot means empty; the consumer never reads producerIndex.
		if (e == null) {
			return null;
		}
		// The slot is cleared before the index advances, so the producer sees it free.
		buffer.lazySet(offset, null);
		consumerIndex.lazySet(consumerIdx + 1);
		return e;
	}

	@Override
	public final boolean isEmpty() {
		return this.producerIndex.get() == this.consumerIndex.get();
	}

	@Override
	public final E peek() {
		final AtomicReferenceArray<E> buffer = this.buffer;
		final AtomicLong consumerIndex = this.consumerIndex;
		final long currentConsumerIndex = consumerIndex.get();
		final int offset = (int) currentConsumerIndex & mask;
		return buffer.get(offset);
	}

	@Override
	public final int size() {
		// Re-reads until consumerIndex is the same before and after producerIndex is read, so the
		// difference comes from one consistent view.
		long before = this.consumerIndex.get();
		long currentProducerIndex;
		while (true) {
			currentProducerIndex = this.producerIndex.get();
			long after = this.consumerIndex.get();
			if (before == after) {
				return (int) (currentProducerIndex - after);
			} else {
				before = after;
			}
		}
	}
}
