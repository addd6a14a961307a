/**
 * A link of a LinkedRing.
 */
public final class Node {
	public Object value;
	public Node prev;
	public Node next;

	public Node(Object value, Node prev, Node next) {
		this.value = value;
		this.prev = prev;
		this.next = next;
	}

	/**
	 * Splices this link out by joining its neighbours; its own prev and next are left unchanged.
	 */
	public final void unlink() {
		prev.next = next;
		next.prev = prev;
	}
}
