package nec2;

/**
 * This exception is thrown when some problematic thing
 * happens during the NEC Analyze code.
 */
public class NECException extends RuntimeException {
    /**
     * Caller-supplied object saved with the exception; this class never reads it.
     */
    public Object tag;
    /// The message string, if needed.
	private String msg;
	/**
	 * Collect any known information about this error.
	 * @return the error string
	 */
	@Override
	public String getMessage() { 
    	// Returns only the text given to the constructor; the tag is not part of it.
    	return msg;
    }
	/**
	 * Constructor. The exceptions hold only a tag and text.
	 * @param t the tag
	 * @param m the reason
	 */
	public NECException(Object t, String m) { msg = m; tag = t;};

}
