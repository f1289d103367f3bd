/*
 * Lists, opens and closes serial ports through jSerialComm, and runs text command-and-reply
 * exchanges over a GenericSerialPort. openComPort keeps opened ports in the shared static
 * openPorts map, keyed by the requested name, so asking again for the same name returns the same
 * live port. commandResponse chains three steps in order: flushResidualInput drains stale input,
 * writeLines sends the command, and getDataLines skips the echoed command and collects reply lines
 * up to a termination marker. main uses this sequence by sending two commands and printing their
 * replies side by side.
 */
package ixneVik;

import jalnobex.Complex;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import utilities.S;

public class Utils 				// Various Useful Utilities for working with hardware
{	final static S myS = new S();
	static HashMap<String,SerialPort> 	openPorts = new HashMap<String,SerialPort>();  // Reuse previously opened ports
	
	public static ArrayList<String> getComPortNames()
	{	HashMap<String,ArrayList<String>> nameField = new HashMap<String,ArrayList<String>>();			// We will be giving an array of values to each name
	    SerialPort ports[] = SerialPort.getCommPorts();
	    ArrayList<String> rval = new ArrayList<String>();
	    for(SerialPort p:ports)
	    {	String name = p.toString();
	    	if(name.indexOf("Dial")>0) continue;						// Don't want them in the list at all
	    	ArrayList<String> already = nameField.get(name);		// See if we have ever encountered this name
	    	if(already == null) {
		    	already = new ArrayList<String>();					// Make a place for it if needed
		    	nameField.put(name, already);
	    	}
	    	already.add(portPathName(p));								// And put the actual path into it
	    	
	    }
	    
	    // HashMap iteration order is unspecified, so the order of the returned list can vary
	    // between runs.
	    for(Map.Entry<String,ArrayList<String>> entry : nameField.entrySet()) {
	    	if(entry.getValue().size() == 1) {
	    		rval.add(entry.getKey());						// Short names are preferable when you can get away with it
	    		continue;										// If OS will give us the short name why be ugly?
	    	}
	    	for(String portName : entry.getValue()) 
	    		rval.add(portName);
	    }
	    rval.add("<none>");
	    return rval;
	}

	/**
	 * Matches when either the descriptive name or the trimmed system name equals n, ignoring case,
	 * so either form offered by getComPortNames is accepted.
	 */
	public static boolean portIsAKA(SerialPort p,String n)
	{	if(p.toString().equalsIgnoreCase(n)) return true;
		if(portPathName(p).equalsIgnoreCase(n)) return true;
		return false;
	}
	
	

	/**
	 * A cached port that is still open is returned at once; a cached entry that has closed is
	 * dropped and the port is searched for again. No match throws SerialException, but a match
	 * that fails to open returns null, so callers must handle both outcomes.
	 */
	public static SerialPort openComPort(String name) throws SerialException
	{	
		SerialPort maybe = openPorts.get(name);
		if(maybe != null) 
		{	if(maybe.isOpen()) return maybe;
			openPorts.remove(name);
		}
		SerialPort comPort = null;
		for(SerialPort candidate:SerialPort.getCommPorts())
			if(portIsAKA(candidate,name)) 
			{	comPort = candidate;
				break;
			}
		if(comPort == null) {
			throw new SerialException("Couldn't Open Port:" + name);
		}
		boolean ok = comPort.openPort();
		if(!ok) return null;
		// 115200 baud, 8 data bits, 1 stop bit, parity 0 (jSerialComm's no-parity value).
		comPort.setComPortParameters(115200, 8, 1, 0);					// OK, we're open this should work
		// The cache key is the name as given, so a later call using the port's other alias does
		// not find this entry.
		openPorts.put(name, comPort);
		return comPort;
	}

	 /**
	  * Keeps only the text after the last dot, so "cu.usbmodem1" becomes "usbmodem1"; a name with
	  * no dot, or a dot only at index 0, is returned unchanged.
	  */
	 static String portPathName(SerialPort p)
	{
		String spn = p.getSystemPortName();
		int x = spn.lastIndexOf(".");
		if(x>0) spn = spn.substring(x+1);
		return spn;
	}

	/**
	 * A null port fails the instanceof test and gives null; otherwise the port is closed and
	 * Complex.ONE is returned. The cache entry is removed under the port's descriptive name.
	 */
	public static Object closeComPort(SerialPort port)
	{	if(!(port instanceof SerialPort)) return null;
		openPorts.remove(port.toString());							// No longer open under this name
		port.closePort();
		return Complex.ONE;

	}

	/**
	 * Matches a fixed descriptive name. Unlike openComPort, it reports a missing port through S.e
	 * and returns null instead of throwing, and it does not record the port in openPorts.
	 */
	public static SerialPort openDefaultComPort()
	{	SerialPort comPort = null;
		for(SerialPort candidate:SerialPort.getCommPorts())
			if(portIsAKA(candidate,"ChibiOS/RT Virtual COM Port")) 
			{	comPort = candidate;
				break;
			}
		if(comPort == null) {
			S.e("Can't find com port");
			return null;
		}
		boolean ok = comPort.openPort();
		if(!ok) return null;
		comPort.setComPortParameters(115200, 8, 1, 0);					// OK, we're open this should work
		return comPort;
	}

	/**
	 * Each string is printed and flushed on its own; the method always returns true.
	 */
	public static boolean writeString(GenericSerialPort port, String... data)
	{	
		for(String s:data)
		{	port.outWriter.println(s);
	        port.outWriter.flush();
		}
        return true;
	}

	/**
	 * The added "\r" comes before println's own line separator, so each command ends in CR
	 * followed by the platform separator.
	 */
	public static boolean writeLines(GenericSerialPort port, String... data)
	{	
		for(String s:data)
		{	port.outWriter.println(s + "\r");
	        port.outWriter.flush();
		}
        return true;
	}

	public static void writeBinaryData(GenericSerialPort port, byte [] data) throws IOException
	{
		// Flushing the writer first sends any text already queued on it before the raw bytes that
		// are written directly to outputStream.
		port.outWriter.flush();									// Should be empty
        port.outputStream.write(data);
        port.outputStream.flush();
		
	}

	/**
	 * Keeps reading and discarding until a read returns no bytes. Any exception is printed and
	 * ends the drain early.
	 */
	public static void flushResidualInput(GenericSerialPort port) 
	{	try {
			while(true) 
			{	byte [] b = port.readAvailableBytes(100,100);
				if(b.length == 0) return;
			}		
		} 
		catch (IOException e) {e.printStackTrace(); }
		catch (SerialException e) {e.printStackTrace();	}
		catch (InterruptedException e) {e.printStackTrace();	}
	}

	
	/**
	 * Polls every 20 ms while no bytes are waiting, taking 20 from the timeout on each pass. With
	 * a timeout of 50 it waits twice (30, then 10) and returns null when the value reaches -10.
	 * Once bytes arrive, everything available at that moment is read and decoded with the default
	 * charset.
	 */
	public static String readRawData(SerialPort comPort, int timeout)
	{	
		try {
			while(comPort.bytesAvailable() <= 0)
			{	timeout -= 20;
				if(timeout<0) return null;
				Thread.sleep(20);
			}
			byte[] readBuffer = new byte[comPort.bytesAvailable()];
			comPort.readBytes(readBuffer, readBuffer.length);
			String got = new String(readBuffer);
			return got;
		} 
		catch (Exception e) 
			{ e.printStackTrace(); return null; }
	}

	/**
	 * Boxes the bytes from a single read; the result is an empty array if that read returned
	 * nothing.
	 */
	public static Byte [] readBinaryData(GenericSerialPort port,int timeout) throws InterruptedException, IOException, SerialException
	{	ArrayList<Byte> rval = new ArrayList<Byte>();		
 		byte [] readBuffer = port.readAvailableBytes(timeout,timeout);
		 for(int i=0;i<readBuffer.length;++i)
			 rval.add(readBuffer[i]);
		return rval.toArray(new Byte[0]);
	}
	
	/**
	 * Builds up the received text and drops everything up to and including the first occurrence of
	 * command. Once termination appears, the text is cut there, and the whole lines before it are
	 * returned. Any exception, including the timeout, is rethrown as SerialException("Timeout").
	 */
	static ArrayList<String> getDataLines(GenericSerialPort port, String command, int timeout, String termination) throws SerialException
	{	String response = "";
		boolean sawCommand = false;
		ArrayList<String> lines = new ArrayList<String>();
		try {

			while (true) 
			{	byte[] readBuffer = port.readAvailableBytes(timeout,5000);
				// The timeout is one budget for the whole call, not reset for each chunk; each
				// empty retry spends 20 ms of it.
				while (readBuffer.length == 0) 
				{	timeout -= 20;
					if (timeout < 0) throw new SerialException("Serial Port Timeout");
					Thread.sleep(20);
					readBuffer = port.readAvailableBytes(0,5000);
				}
				String got = new String(readBuffer);
				response += got;
				if (!sawCommand) 
				{	int i = response.indexOf(command);
					// The unmatched text is kept, so an echo split across two reads is still
					// found.
					if(i<0) continue;							// Don't have it yet
					response = response.substring(i+command.length());
					sawCommand = true;
				}
				boolean sawTerm = false;
				int term = response.indexOf(termination);
				if(term >= 0) 
				{	sawTerm = true;
					response = response.substring(0, term);
				}
				boolean tookSome = true;
				// Splits on CRLF or on a bare LF and skips empty lines. Text after the last line
				// ending stays for the next read: "12\r\n34" yields "12" and keeps "34". On the
				// pass that sees the terminator, that trailing fragment is not added.
				while(response.length() > 0 && tookSome)
				{	tookSome = false;
					String part = "";
					int eol = response.indexOf("\r\n");
					if(eol >= 0) {
						part = response.substring(0,eol);
						response = response.substring(eol+2);
						tookSome = true;
					}
					else 
					{	eol = response.indexOf("\n");
						if(eol >= 0) {
							part = response.substring(0,eol);
							response = response.substring(eol+1);
							tookSome = true;
						}
					}
					if(part.length() != 0) lines.add(part);
				}

				if(sawTerm) return lines;
			}

		}
		catch (Exception e) {
			throw new SerialException("Timeout");

		}
	}


	/**
	 * Fills bytes from index 0, passing the remaining capacity to each read. It stops when the
	 * array is full or a read returns nothing. An exception from the copy is printed and rethrown.
	 */
	public static void readBinaryData(GenericSerialPort port, byte[] bytes, int timeout) throws InterruptedException, IOException, SerialException 
	{	
		int ptr = 0;
		while(true)
		{	byte [] readBuffer = port.readAvailableBytes(timeout,bytes.length-ptr);
			if(readBuffer.length == 0) return;
			for(int i=0;i<readBuffer.length;)
			{	try						// Make it easier to see what is going south here
				{	byte from = readBuffer[i++];
					bytes[ptr++] = from; 
				}
				catch(Exception e) {
					e.printStackTrace();
					throw e;
				}
			}
		    if(ptr >= bytes.length) return;
		}
	}

	public static ArrayList<String> commandResponse(GenericSerialPort port, String cmd,String termination,int timeout) throws SerialException
	{
		// Draining first keeps leftover output from an earlier exchange from being taken as this
		// reply.
		flushResidualInput(port);
		writeLines(port,cmd);
		ArrayList<String> lines = getDataLines(port,cmd,timeout,termination);
		return lines;
	}

	
	/**
	 * Opens the device by its descriptive name, sends two commands and prints the i-th line of
	 * each reply together. The port is closed in finally even if a step fails.
	 */
	public static void main(String...args) throws SerialException
	{	
		getComPortNames();
		GenericSerialPort comPort = null;
		
		try 
		{	comPort = GenericSerialPort.open("ChibiOS/RT Virtual COM Port",false);
			 
			 ArrayList<String> freqs = commandResponse(comPort,"frequencies","ch>",2000);
			 ArrayList<String> gammas = commandResponse(comPort,"data","ch>",2000);
			 for(int i=0;i<freqs.size();++i) S.p(freqs.get(i),gammas.get(i));	
		} catch (IOException e) 
		{	e.printStackTrace();
		}
		finally
		{	if(comPort != null)
			{	try {
					comPort.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
				
		
		 
	}
}
