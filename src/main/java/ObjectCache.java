import java.util.Hashtable;

/**
 * Keyed entries kept in insertion order, at most capacity of them: a put beyond that drops the
 * oldest. Values may be null. snapshot() lists the {key, value} pairs newest first.
 */
public final class ObjectCache {
	public int size;
	public int capacity;
	public Hashtable nodes = new Hashtable();
	public LinkedRing ring = new LinkedRing();

	public ObjectCache() {
		this(Integer.MAX_VALUE);
	}

	public ObjectCache(int capacity) {
		this.capacity = capacity;
	}

	public final synchronized Object put(Object key, Object value) {
		// A key already present is taken out first, so a re-put does not evict and moves the key
		// to the newest place.
		Object old = remove(key);
		if (size == capacity) {
			// first() is the oldest entry.
			remove(((Object[]) ring.first().value)[0]);
		}
		nodes.put(key, ring.add(new Object[] { key, value }));
		size++;
		return old;
	}

	public final synchronized Object get(Object key) {
		Node node = (Node) nodes.get(key);
		return node == null ? null : ((Object[]) node.value)[1];
	}

	public final synchronized Object remove(Object key) {
		Node node = (Node) nodes.remove(key);
		if (node == null) {
			return null;
		}
		node.unlink();
		size--;
		return ((Object[]) node.value)[1];
	}

	public final synchronized Object[][] snapshot() {
		Object[][] pairs = new Object[size][];
		int i = size;
		// The ring runs oldest to newest and fills from the end, so the newest pair is at index 0.
		for (Node node = ring.head.next; node != ring.head; node = node.next) {
			pairs[--i] = (Object[]) node.value;
		}
		return pairs;
	}

	public final synchronized void clear() {
		nodes.clear();
		ring.clear();
		size = 0;
	}
}
