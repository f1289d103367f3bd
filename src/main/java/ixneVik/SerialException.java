package ixneVik;

// thrown if the port can't be opened

public class SerialException extends Exception {
	/**
	 * The message carries the port name that could not be opened.
	 */
	public SerialException(String name) {
		super(name);
	}


}
