/*
 * Unchecked exception holding a type and a message, both of which appear in its toString text.
 */
package optimization;

public class OptimizationException extends RuntimeException {
	public String msg, type;

	public OptimizationException(String type_, String msg_) {
		type = type_;
		msg = msg_;
	}

	public String toString() {
		return "NelderMeadException:" + type + " msg:" + msg;
	}
}
