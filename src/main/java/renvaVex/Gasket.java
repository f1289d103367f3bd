/*
 * Declares an instrument backend that reports its version over a serial port and returns
 * measurements across a frequency range.
 */
package renvaVex;

import java.util.ArrayList;

import ixneVik.GenericSerialPort;

public interface Gasket {
	public String getVersion(GenericSerialPort port);
	ArrayList<Measurement> getData(FromToStep fts,boolean both,boolean serial)
	throws Exception;
}
