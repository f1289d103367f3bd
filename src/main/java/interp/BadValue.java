/*
 * Checked exception pairing a message with a value and an optional source tag; getMessage joins
 * them as message:value.
 */
package interp;

public class BadValue extends Exception {

	String msg;
	Object val;
	SrcTag srcTag;

	public enum Format { NORMAL,STRING };
	
	@Override
	public String getMessage() { return msg + ":" + val; }
	public BadValue(String m, Object v) { srcTag=null; msg = m; val = v; }
	
	public BadValue(SrcTag t, String m, Object v) { srcTag= t; msg = m; val = v; }

}
