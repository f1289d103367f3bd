/*
 * Wraps either a local serial port or a TCP connection as a script-visible object and keeps a
 * static registry of open connections keyed by the name passed to open. A name such as "host:4000"
 * opens a socket. Any other name opens a serial port and registers readable and writable
 * properties (baud, parity, stop bits, eol, echo) plus script methods for reading, writing,
 * flushing and closing. All reads go through readAvailableBytes, one byte at a time, and all
 * writes go through writeByte.
 */
package ixneVik;

import jalnobex.Complex;

import com.fazecast.jSerialComm.SerialPort;

import interp.AnArray;
import interp.AnvilUtils;
import interp.BadAssign;
import interp.BuiltIns;
import interp.ClassStruct;
import interp.Environment;
import interp.ICode;
import interp.SetGet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

import lists.ComplexList;

import utilities.S;

public class GenericSerialPort  extends ClassStruct {
	String commonName;
	SerialPort serialPort;
	Socket socket;
	InputStream inputStream;
    OutputStream outputStream;  
    PrintWriter outWriter;
    
    /**
     * Filled by the constructor only after a successful open and emptied by close, so a failed or
     * closed name gets a fresh instance on the next open.
     */
    static HashMap<String,GenericSerialPort> openPorts = new HashMap<String,GenericSerialPort>();
    /**
     * Shared across all instances and incremented on every construction, so the "id" property
     * reports the count of ports constructed so far, not a per-port value.
     */
    static int id = 0;
    /**
     * Pairs script text with the integers passed to and read from jSerialComm's parity and
     * stop-bit setters and getters; stringToInt and intToString search these arrays in both
     * directions.
     */
    StringToInt [] parityMap = {new StringToInt("EVEN",2), new StringToInt("ODD",1), new StringToInt("NONE",0)};
    StringToInt [] stopMap = {new StringToInt("1",1), new StringToInt("1.5",2), new StringToInt("2",3)};
    enum Mode {LINES, BINARY, STRING};
    String echoString = "OFF";
    String eolString = "\n";
    
    static S myS = new S();
    
    /**
     * A colon at index 0 or no colon selects the serial branch. A non-numeric port text makes
     * Integer.valueOf throw NumberFormatException.
     */
    private GenericSerialPort(String name) throws SerialException, IOException {
    	super(null,null);
    	id = id+1;
    	commonName = name;
    	int colon = name.indexOf(":");
    	if (colon > 0) {
    		// open a tcp/ip connection
    		int port = Integer.valueOf(name.substring(colon+1));
    		String host = name.substring(0,colon);
    		
    		socket = new Socket(); 
    		InetAddress addr = InetAddress.getByName(host);
    		InetSocketAddress sock = new InetSocketAddress(addr, port);
    		// The connect wait is 2000 ms. The 1000 ms read timeout set below limits blocking
    		// socket reads.
    		socket.connect(sock,2000); // qty ms timeout
    		
    		socket.setSoTimeout(1000);
    		
    		inputStream = socket.getInputStream();
            outputStream =  socket.getOutputStream();
            outWriter = new PrintWriter(outputStream);
    		
    		add("host", host,true);
    		add("port",port,true);
    		add("socket",socket,true);
    	} else {
    		// open a local serial port
    		serialPort = Utils.openComPort(name);
    		if (serialPort == null) {
    			throw new SerialException("Port not open:" + name);
    		}
    		outputStream = getSerialport().getOutputStream();
            outWriter = new PrintWriter(outputStream);
            inputStream = getSerialport().getInputStream();
            addUartDictionary();
            
            addInternalMethod("readLine" , (env,all) -> doRead(env,all,Mode.LINES));
            addInternalMethod("readString", (env,all) -> doRead(env,all,Mode.STRING));
            addInternalMethod("readBinary" , (env,all) -> doRead(env,all,Mode.BINARY));
            addInternalMethod("writeLine", (env,all) -> doWrite(env,all,Mode.LINES));
            addInternalMethod("writeString", (env,all) -> doWrite(env,all,Mode.STRING));
            addInternalMethod("writeBinary", (env,all) -> doWrite(env,all,Mode.BINARY));
            addInternalMethod("flush", (env,all) -> doFlush(env,all,Mode.BINARY));
            addInternalMethod("close", (env,all) -> doClose(env,all,Mode.BINARY));
    	}
    	// Registered only once the connection is made, so a failed open is tried again next time.
    	openPorts.put(name, this);
	}
    
    /**
     * Returns the registered instance if there is one. When onlyNew is true and that instance is
     * still open, it returns null. A registered instance that is no longer open is still returned
     * as is.
     */
    public static GenericSerialPort open(String name, boolean onlyNew) throws SerialException, IOException {
    		GenericSerialPort gsp = openPorts.get(name);
    		if (gsp != null && gsp.isOpen() && onlyNew) {
    			return null; // cant make one
    		}
    		if (gsp == null) {
    			gsp = new GenericSerialPort(name);
    		}
    		return gsp;
    }
    
    /**
     * Removes the registry entry first, so a later open(name) builds a new connection even if
     * closing the underlying port throws.
     */
    public void close() throws IOException {
    	openPorts.remove(commonName);
    	if (serialPort != null) {  
    		Utils.closeComPort(serialPort);
    	} else   if (socket != null) {
    		socket.close();
    	}
    	socket = null;
    	inputStream = null;
    	outputStream = null;
    	outWriter = null;
    	serialPort = null;
    }
    
    /**
     * Polls every 20 ms, taking 20 off the timeout each round until bytes arrive or the timeout
     * goes negative. With timeout 100 the loop sleeps at 80, 60, 40, 20 and 0, which is about 100
     * ms. It then reads at most size bytes, so the result is empty when nothing arrived.
     */
    public byte[] readAvailableBytes(int timeout, int size) throws IOException, SerialException, InterruptedException {
   	 
    	if (serialPort != null) {
    		while (getSerialport().bytesAvailable() <= 0) {
    			timeout = timeout -20;
    			if (timeout < 0) {
    				break;
    			}
    			Thread.sleep(20);
    		}
    		int take = Math.min(size, getSerialport().bytesAvailable());
    		byte [] readBuffer = new byte[take];
    		getSerialport().readBytes(readBuffer, readBuffer.length);
    		return readBuffer;
    		
    	} else if (inputStream != null) { 
    		while (inputStream.available() <= 0) {
    			timeout = timeout -20;
    			if (timeout < 0) {
    				break;
    			}
    			Thread.sleep(20);
    		}
    		int take = Math.min(size, inputStream.available());
    		byte [] readBuffer = new byte[take];
    		inputStream.read(readBuffer);
    		return readBuffer;
    	}
    	return new byte[0];
    }
    
    Integer mustInt(String n, Object v) {
    	if (v instanceof Complex) {
    		// The real part is cast to int, so 9600.7 becomes 9600.
    		return (int)((Complex) v).real();
    	}
    	ICode.doThrow("SeralPort", "SerialPort Expected number");
    	return null;
    }
    
    String intToString(StringToInt [] map, int i) {
    	for (StringToInt scn: map) {
    		if (scn.number == i) {
    			return scn.string;
    		}
    	}
    	// No match gives null, which the parity and stopBits getters pass through to the script.
    	return null;
    }
    
    
    /**
     * Accepts either the exact map text or a Complex equal to Complex.valueOf of that text. For
     * stopBits, both "1.5" and the number 1.5 give 2. Input that matches nothing raises BadAssign
     * tagged with the property's source.
     */
    Integer stringToInt(String name, Object newVal, StringToInt [] map) {
    	Complex numberVal = Complex.NaN;
    	if (newVal instanceof Complex) {
    		numberVal = (Complex)newVal;
    	}
    	String sought = "" + newVal;
    	for (StringToInt scn: map) {
    		if (scn.string.equals(sought)) {
    			return scn.number;
    		}
    		if (numberVal.equals(Complex.valueOf(scn.string))) {
    			return scn.number;
    		}	
    	}
    	throw new BadAssign(get(name).getSrcTag(),newVal);
    }
    
    Object setEchoString(Object v) {
    	if ("ON".equals(v) || "OFF".equals(v)) {
    		
    	} else {
    		ICode.error(null, "Echo mode must be 'ON' or 'OFF'");
    	}
    	echoString = (String)v;
    	return v;
    }
    
    Object setEOLString(Object v) {
    	if (!(v instanceof String)) {
    		ICode.error(null, "EOL STRING MUST BE A STRING");
    	}
    	eolString = (String)v;
    	return v;
    }
    
    SerialPort getSerialport() {
    	if (serialPort == null) {
    		ICode.doThrow("SerialPort", "port not open");
    	}
    	return serialPort;
    }
    
    void addUartDictionary() {
    	
    	add("commonName" , e-> commonName);
    	// Each property's setter returns the value it applied, and each getter reads live from the
    	// port through getSerialport.
    	add("baud"                 , e->new Complex(getSerialport().getBaudRate()),
    			(e,v)-> {
    				int baud = mustInt("baud",v);    				
    				getSerialport().setBaudRate(baud);
    				return baud;
    			});
    	
        add("dataBits", 
        		e->new Complex(getSerialport().getNumDataBits()),
        		(e,v)-> {
        			int numDataBits = mustInt("dataBits",v);
        			getSerialport().setNumDataBits(numDataBits);
        			return new Complex(numDataBits);
        		});

        add("parity", 
        		e->intToString(parityMap, getSerialport().getParity()),
        		(e,v)-> {
        			Integer numParityBits = stringToInt("parity", v,parityMap);
        			getSerialport().setParity(numParityBits);
        			return new Complex(numParityBits.intValue());
        		});
        
        add("stopBits" , 
        		e->intToString(stopMap, getSerialport().getNumStopBits()),
        		(e,v)-> {
        			Integer numStopBits = stringToInt("stopBits",v,stopMap);
        			getSerialport().setNumStopBits(numStopBits);
        			return new Complex(numStopBits.intValue());
        		});
        
        add("eol" , e-> eolString, (e,v) -> setEOLString(v));
        add("status" , e-> getStatus());
        add("echo" , e -> echoString, (e,v) -> setEchoString(v));     
        add("id" , e-> new Complex(id));
        add("systemPortName" , e-> getSerialport().getSystemPortName());
    }
    
    boolean isOpen() {
    	if (serialPort != null && serialPort.isOpen()) { return true; }
    	if (socket != null && socket.isConnected()) { return true; }
    	return false;
    }
    
    String getStatus() {
    	return isOpen()?"OPEN":null;
    }
    
    public Object doFlush(Environment e, SetGet[] all , Mode mode) {
    	try {
    		outputStream.flush();
    	} catch (IOException ioe) {
    		return Complex.ZERO;
    	}
    	return Complex.ONE;
    }
    
    public Object doClose(Environment e, SetGet [] all, Mode mode) {
    	try {
    		close();
    	} catch (IOException ioe) {
    		return Complex.ZERO;
    	}
    	return Complex.ONE;
    }
    
    boolean justSawCR = false;
    /**
     * all[1] is the timeout in ms, and each single-byte read waits up to that long. STRING gathers
     * bytes until a read times out. BINARY returns every byte as a Complex; bytes are signed, so
     * 0xFF arrives as -1. LINES returns when it sees CR or a lone LF. If the timeout comes first
     * in LINES mode, the result is null.
     */
    public Object doRead(Environment e, SetGet[] all, Mode mode ) {
    	if (socket == null && serialPort == null) {
    		ICode.error(all, "Port not open");
    	}
    	if (all.length != 2) {
    		ICode.error(all, "Needed ONLY Timeout");
    	}
    	int timeout = (int)BuiltIns.mustBeInteger(e, all[1], "Need timeout").real();
    	String rval = "";
    	ComplexList numbers= new ComplexList();
    	try {
	    	while (true) {
	    		byte [] got = readAvailableBytes(timeout, 1);
	    		if (got.length != 1) {
	    			break;
	    		}
	    		if (mode == Mode.BINARY) {
	    			numbers.add(new Complex(got[0]));
	    			continue;
	    		}
	    		String s = new String(got);
	    		// echo here
	    		if ("ON".equals(echoString)) {
	    			writeString(s);
	    		}
	    		if (mode == Mode.STRING) {
	    			rval = rval + s;
	    		} else {
	    			if (s.equals("\r")) {
	    				// Kept in a field so the LF of a CR LF pair, which arrives on the next
	    				// readLine call, is skipped. For "ab\r\n", the first call returns "ab" and
	    				// the next call discards the "\n".
	    				justSawCR = true;
	    				return rval;
	    			}
	    			if (s.equals("\n") && justSawCR) { // swallow stray NL from CR/NL
	    				justSawCR = false;
	    				continue;
	    			}
	    			if (s.equals("\n") && !justSawCR) {
	    				return rval;
	    			}
	    			justSawCR = false;
	    			rval = rval + s;
	    		}
	    	}
    	} catch (Exception ex) {
    		ICode.doThrow("SerialPort", ex.getMessage());
    		return null;
    	}
    	if (mode == Mode.STRING) { return rval; }
    	if (mode == Mode.BINARY) {return numbers;}
    	return null;    	
    }
    
    /**
     * Writes each argument from all[1] onward and returns the number of arguments written, not the
     * number of bytes. Binary values are cast to byte after truncating the real part, so 300 is
     * sent as 44.
     */
    public Complex doWrite(Environment e, SetGet[] all, Mode mode) {
    	int rval = 0;
    	for (int ptr = 1;ptr<all.length;ptr++) {
    	Object obj = all[ptr].get(e);
    	rval++;
    	
    	switch (mode) {
    	case BINARY:
    		ArrayList<Complex> data = null;
    		
    		if (obj instanceof Complex) {
    			data = new ArrayList<Complex>();
    			data.add((Complex)obj);
    		} else if (obj instanceof AnArray) {// could have an array as first arg
    			data =  AnvilUtils.ensureIsListOf(((AnArray)obj), Complex.ONE);
    		} else if (obj instanceof ArrayList) {
    			data =  AnvilUtils.ensureIsListOf(((ArrayList<?>)obj), Complex.ONE);
    		} else {
    			ICode.doThrow(all[1], "SerialPort", "expected an array of data");
    		}
    		for (Complex c:data) {
    			writeByte( (byte)c.real());
    		}
    		break;
    		
    	case LINES:
    	case STRING:
    		
    		if (!(obj instanceof String)) {
    			ICode.error(all[ptr], "must be string");
    		}
    		writeString((String)obj);
    		if (mode == Mode.LINES) {
    			writeString(eolString);
    		}
    	}
    	}
		return new Complex(rval);
    }
    
    /**
     * Sends only the low 8 bits of each char. 'é' (0xE9) goes out unchanged, while '€' (0x20AC) is
     * sent as 0xAC.
     */
    public void writeString(String s) {
    	for (int i=0;i<s.length();i++) {
    		writeByte((byte)s.charAt(i));
    	}
    }

    /**
     * Flushes before and after every single byte, so each byte is pushed out at once rather than
     * buffered with the bytes after it.
     */
    public void writeByte(byte b) {
        byte[] data = new byte[]{b};
        try {
        	outputStream.flush();
            outputStream.write(data);
            outputStream.flush();
        } catch (IOException e) {
        	ICode.doThrow("SerialPort", e.getMessage());
            e.printStackTrace();
        }
    }
    
    class StringToInt {
    	String string;
    	int number;
    	public StringToInt(String s,int n) {
    		string = s;
    		number = n;
    	}
    }
    
 

}
