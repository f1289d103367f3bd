package utilities;

/**
 * <p>
 * <b>MyLinkedList</b>:
 * circular doubly linked list, with fast insert, remove, and emptiness test.
 * </p>
 *  <p>
 *  typically an application will extend MyLinkedList to hold whatever
 *  information they need.
 *  </p>
 * <p>
 * There are no access methods (like element access, size, etc).
 * Client code refers to the elements directly, for example:
 * <pre><code>
        for(MyLinkedList elem = paintList.next; elem != paintList; elem = elem.next) {
            paint(elem);
        }
 </code></pre>
 *  <p>
 *  When an object is to be "removed" from the list, it is simply removed from its
 *  linked list, and forgotten.
 *  </p>
 */
public class MyLinkedList {
	public MyLinkedList next;
	public MyLinkedList prev;
	public String name;
	
	
	/**
	 * creates a list element that links to itself only.
	 * @param name .. mostly used for debugging.
	 */
	public MyLinkedList(String name) {
		this.name = name;
		this.prev = this;
		this.next = this;
	}
	/**
	 * Splices element in right after this and returns it; its old links are overwritten, so
	 * element must first be off any other list.
	 */
	public MyLinkedList insert(MyLinkedList element) {
		element.next = this.next;
		// On a consistent ring this.next.prev is this, so element.prev becomes this.
		element.prev = this.next.prev;
		
		
		// Must run before this.next changes, since it reaches the old successor through this.next.
		this.next.prev = element;
		this.next = element;
		return element;
	}
	/**
	 * The neighbours are joined around this, but this keeps its old next and prev links.
	 */
	public void remove() {
		this.prev.next = this.next;
		this.next.prev = this.prev;
	}
	public boolean empty() {
		if (this.next == this)
			return true;
		else
			return false;
	}
	static S myS = new S();
	/**
	 * test if the "head" of this list is valid.
	 */
	public void health() {
		S.dangle("health");
		MyLinkedList next = this;
		MyLinkedList prev = this;

		int i = 0;
		// Walks at most 1000 steps each way; a longer ring leaves i at 0 and is reported as a bad
		// chain.
		for (i =  1000; i > 0; i--) {
			S.dangle(" ",next.name);
			next = next.next;
			prev = prev.prev;
			if (next == this || 
					prev == this) {
				if (next != prev)
					S.e("DIFFERENT LENGTHS FORWARD AND BACK");
				break;
			}
		}
		if (i == 0)
			S.e("BAD NEXT CHAIN");
		S.p();

	}
	/**
	 * test code.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		MyLinkedList root = new MyLinkedList("root");
		MyLinkedList a = new MyLinkedList("a");
		MyLinkedList b = new MyLinkedList("b");
		MyLinkedList c = new MyLinkedList("c");
		
		
		root.health();
		root.insert(a);
		root.health();
		root.insert(b);
		root.health();
		root.insert(c);
		root.health();
		b.remove();
		root.health();
		while (!root.empty()){
			root.next.remove();
			root.health();
		}

	}
}
