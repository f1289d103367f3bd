/*
 * Runtime exception whose message is the string given at construction.
 */
package interp;

public class BadEvaluationPhase extends RuntimeException {
	String msg;
	public BadEvaluationPhase(String m) { msg=""; msg = m; }
	public String getMessage() { return msg; }
}
