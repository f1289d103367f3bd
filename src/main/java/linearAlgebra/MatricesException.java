/*
 * Unchecked exception that carries a message and an optional pivot index. A pivot of -1 means none
 * was set, and toString appends the pivot only when it is not -1.
 */
package linearAlgebra;

public class MatricesException extends RuntimeException {
	String message;
	int pivot = -1;
	public MatricesException(String m) {
		message = m;
	}
	public MatricesException(int p, String m) {
		pivot = p;
		message = m;
	}
	
	public String getMessage() {
		return message;
	}
	public String toString() {
		if (pivot != -1)
			return message+" pivot at:"+pivot;
		return message;
	}
	public int getPivot() {
		return pivot;
	}
}
