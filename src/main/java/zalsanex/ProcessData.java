/*
 * Connects to the board's data port, which is port + 1, and starts two threads that both report
 * through the whenDone callback. The incoming thread splits the stream into NUL-terminated text
 * lines and groups them into sweeps: a sweep_start line opens a measurement list and records
 * Dialog.epoch, each data line adds one Measurement, and sweep_complete delivers a non-empty list.
 * The sentinel thread writes CR LF every second. When either thread stops on an error or
 * interrupt, it reports a status with epoch -1 and a null list. close() interrupts both threads
 * and closes the socket.
 */
package zalsanex;

import jalnobex.Complex;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import renvaVex.Measurement;

import utilities.S;

// Snoop an incoming data connection from a board
public class ProcessData {
	
	static final Pattern startPattern = Pattern.compile("sweep_start\\s+(.*)");
	static final Pattern stopPattern = Pattern.compile("sweep_complete.*");
	static final Pattern dataPattern = Pattern.compile("data\\s+\\d+\\s+(.*)");
	String host;
	int port;
	Socket dataSocket;
	InputStream dataInputStream;
	public static String NONE = "<none>";
	
	/**
	 * Polls available() every 100 ms rather than blocking in read(), so an interrupt surfaces from
	 * the sleep as InterruptedException. Each byte becomes the char with the same code 0 to 255.
	 * Two consecutive NULs yield an empty line, which matches no pattern and is logged as bad.
	 */
	String getALine() throws IOException, InterruptedException { // delimited by a NULL
		String line = "";
		while (true) {
			while (dataInputStream.available() == 0) {
				Thread.sleep(100);
			}
			int b = dataInputStream.read();
			if (b == 0) { // we have a line; done
				return line;
			} else {
				line += (char) (b & 0xff);
			}
		}
	}
	
	void snoopOnce() throws IOException, InterruptedException { // read data runs and report each completed one
		ArrayList<Measurement> measurements = null;
		int epochAtStart = -1;
		while (true) {
			String line = getALine();
			// look for some stuff
			Matcher start = startPattern.matcher(line);
			Matcher data = dataPattern.matcher(line);
			Matcher stop = stopPattern.matcher(line);
			// lookingAt matches only at the start of the line and allows trailing text. The start
			// pattern is tested first, so a new sweep_start discards any unfinished list and takes
			// a fresh epoch.
			if (start.lookingAt()) {
				epochAtStart = Dialog.epoch.get();
				measurements = new ArrayList<Measurement>();
			} else if (stop.lookingAt()) {
				if (measurements != null && measurements.size() != 0) {
					done("Success", epochAtStart, measurements);
					measurements = new ArrayList<Measurement>();
				}
			} else if (data.lookingAt()) {
				// Data lines that arrive before the first sweep_start are dropped silently.
				if (measurements == null) {
					continue;
				}
				// Scanner stops at the first token that is not a double. For example, "data 3 1e6
				// 0.1 0.2 0.3 0.4" becomes Measurement(1e6, 0.1+0.2i, 0.3+0.4i). Values beyond the
				// fifth are ignored.
				Scanner scan = new Scanner(data.group(1));
				ArrayList<Double> params = new ArrayList<>();
				while (scan.hasNextDouble()) {
					Double x = scan.nextDouble();
					params.add(x);
				}
				Double[] p = params.toArray(new Double[0]);
				if (p.length < 5) {
					S.e("BAD LINE");
					continue;
				}
				Measurement m = new Measurement(p[0], new Complex(p[1], p[2]), new Complex(p[3], p[4]));
				measurements.add(m);
			} else {
				S.e("BAD LINE");
			}
		}
	}
	
	@FunctionalInterface
	interface OnDone {
		public void onDone(String status, int e, ArrayList<Measurement> lines);
	}
	
	OnDone whenDone = (e, n, m) -> { };
	Thread incomingThread;
	Thread sentinelThread;
	
	synchronized void done(String s) {
		done(s, -1, null);
	}
	
	/**
	 * Synchronized so that callbacks from the incoming and sentinel threads never run at the same
	 * time.
	 */
	synchronized void done(String s, int e, ArrayList<Measurement> m) {
		whenDone.onDone(s, e, m);
	}
	
	public ProcessData(String h, int p, OnDone od) throws UnknownHostException, IOException { // attempt initial connection
		host = h;
		port = p;
		whenDone = od;
		dataSocket = new Socket();
		InetAddress addr = InetAddress.getByName(host);
		InetSocketAddress sock = new InetSocketAddress(addr, port+1);
		// Connecting with a 100 ms timeout means an unreachable board throws from the constructor
		// before either thread is started.
		dataSocket.connect(sock, 100);
		dataInputStream = dataSocket.getInputStream();
		incomingThread = new Thread() { // snoops incoming data until interrupted
			@Override public void run() {
				try {
					while (true) {
						snoopOnce();
					}
				} catch (InterruptedException e) {
					S.e("snoop caught interrupted");
					done("Interrupted");
				} catch (IOException e) {
					S.e("snoop caught IOException");
					done(e.getMessage());
				}
				return;
			}
		};
		incomingThread.start();
		startSentinel();
	}
	
	Boolean live = true;

	void startSentinel() { // starts the sentinel thread
		byte[] pkt = { 13, 10 };
		sentinelThread = new Thread() {
			@Override public void run() { // send a ping every second to keep the connection alive
				try {
					while (true) {
						sleep(1000);
						dataSocket.getOutputStream().write(pkt); // send a ping
						synchronized (live) {
							live = true;
						}
					}
				} catch (IOException e) {
					synchronized (live) {
						live = false;
					}
					done("Connection Lost");
				} catch (InterruptedException e) {
					done("Connection Interrupted");
				}
				return;
			}
		};
		sentinelThread.start();
	}
	
	public void close() {
		try {
			if (sentinelThread != null) {
				sentinelThread.interrupt();
			}
			if (incomingThread != null) {
				incomingThread.interrupt();
			}
			dataSocket.close();
		} catch (IOException e) {
			S.p("closing");
		}		
	}
}
