/**
 * Circular doubly linked list around a sentinel head whose prev and next point to itself when
 * empty. add and linkLast insert just before head, which is the tail. first returns the node after
 * head, or null when only the sentinel is left. clear calls unlink on the first node until none
 * remains.
 */
public final class LinkedRing {
    public Node head;

    public LinkedRing() {
        head = new Node("head", null, null);
        this.head.prev = head.next = head;
    }

    public final Node first() {
        Node node;
        if ((node = this.head.next) == this.head) {
            return null;
        }
        return node;
    }

    public final Node linkLast(Node node) {
        node.prev = head.prev;
        node.next = head;
        node.next.prev = node;
        node.prev.next = node;
        return node;
    }

    public final Node add(Object obj) {
        Node node = new Node(obj, head.prev, head);
        node.next.prev = node;
        node.prev.next = node;
        return node;
    }

    public final void clear() {
        Node node;
        while ((node = first()) != null) {
            node.unlink();
        }
        head.prev = head.next = head;
    }
}
