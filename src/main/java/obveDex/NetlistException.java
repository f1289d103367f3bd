/*
 * Unchecked exception whose message joins a description and a detail as m:sub; a null in either
 * part appears as null.
 */
package obveDex;

@SuppressWarnings("serial")
public class NetlistException extends RuntimeException
{
	String message;
	public NetlistException(String m, String sub)
	{
		message = new StringBuilder(String.valueOf(m)).append(":").append(sub).toString();
	}

	public String getMessage()
	{
		return message;
	}
}
