package nec2;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe cache: values are held through soft references, so any of them may vanish when
 * memory runs low, and get then answers null as for a key never put. Entries whose value was
 * collected are dropped on the next put or get.
 */
public class ConcurrentSoftHashMap<K, V> {
	/**
	 * Each entry is registered with this queue, so the map and the queue always hold the same
	 * Entry objects.
	 */
	ConcurrentHashMap<K, Entry<K, V>> map = new ConcurrentHashMap<K, Entry<K, V>>();
	ReferenceQueue<V> collected = new ReferenceQueue<V>();

	// a soft reference that remembers its key, so a collected one can be taken out of the map
	static class Entry<K, V> extends SoftReference<V> {
		final K key;

		Entry(K key, V value, ReferenceQueue<V> queue) {
			super(value, queue);
			this.key = key;
		}
	}

	public ConcurrentSoftHashMap() {
	}

	/**
	 * Null if the key is absent or its value was collected.
	 */
	public V get(Object key) {
		expunge();
		Entry<K, V> e = map.get(key);
		if (e == null)
			return null;
		return e.get();
	}

	/**
	 * Returns the value the key held before, or null.
	 */
	public V put(K key, V value) {
		expunge();
		// The new entry is registered with the queue, so expunge can drop it once its value is
		// collected.
		Entry<K, V> old = map.put(key, new Entry<K, V>(key, value, collected));
		if (old == null)
			return null;
		// Null also when the old value was already collected, as though the key had been absent.
		return old.get();
	}

	public void clear() {
		// The queue is not drained. An entry queued later is harmless, because remove(key, e) only
		// drops that same entry.
		map.clear();
	}

	@SuppressWarnings("unchecked")
	void expunge() {
		Reference<? extends V> r;
		while ((r = collected.poll()) != null) {
			Entry<K, V> e = (Entry<K, V>) r;
			// only if the key still maps to this same, collected entry
			map.remove(e.key, e);
		}
	}
}
