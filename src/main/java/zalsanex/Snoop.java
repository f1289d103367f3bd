/*
 * Captures one sweep from a board on demand and saves it as text. open() connects to port + 1, and
 * getOne(name) starts a background thread that waits for a sweep_start, collects the numbers from
 * each data line until sweep_complete, and writes the rows to the named file. The incomingRunning
 * flag stops a second capture from starting while one is running. Results go to onReceived, and
 * connection state goes to onStatus. closeDown() closes the socket, sends "Closed" to both
 * callbacks and interrupts the threads.
 */
package zalsanex;

import jalnobex.FileStuff;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utilities.S;

// Snoop an incoming data connection from a board
public class Snoop {
	
	static final Pattern startPattern = Pattern.compile("sweep_start\\s+(.*)");
	static final Pattern stopPattern = Pattern.compile("sweep_complete.*");
	static final Pattern dataPattern = Pattern.compile("data\\s+\\d+\\s+(.*)");
	String host;
	int port;
	Socket dataSocket;
	InputStream dataInputStream;
	String fileName = "<none>";
	
	String getALine(int timeout) throws IOException, InterruptedException { // delimited by a NULL
		String line = "";
		// The read timeout makes read() wake up periodically, so an interrupt is noticed even when
		// no data arrives. Thread.interrupted() also clears the flag. End of stream (-1) is turned
		// into an IOException.
		dataSocket.setSoTimeout(timeout);
		while (true) {
			int b;
			try {
				b = dataInputStream.read();
			} catch (SocketTimeoutException e) {
				if (Thread.interrupted()) {
					throw new InterruptedException();
				}
				continue;
			}
			if (b < 0) {
				throw new IOException("Connection closed");
			}
			if (b == 0) { // we have a line; done
				return line;
			} else {
				line += (char) (b & 0xff);
			}
		}
	}
	
	ArrayList<Double[]> lines = null;
	
	String snoopOnce() throws IOException, InterruptedException { // read one data run, stuff it in the array
		S.p("Getting lines");
		while (true) {
			String line = getALine(100);
			// look for some stuff
			Matcher start = startPattern.matcher(line);
			Matcher data = dataPattern.matcher(line);
			Matcher stop = stopPattern.matcher(line);
			// The lines field is null between captures, so everything before a sweep_start is
			// skipped. A repeated sweep_start discards the rows collected so far. The null check
			// inside the data branch is never reached with null, because the branch above already
			// skips that case.
			if (start.lookingAt()) {
				lines = new ArrayList<>();
			} else if (lines == null) {
				continue;
			} else if (stop.lookingAt()) {
				return "Success";
			} else if (data.lookingAt()) {
				if (lines == null) {
					continue;
				}
				Scanner scan = new Scanner(data.group(1));
				ArrayList<Double> params = new ArrayList<>();
				while (scan.hasNextDouble()) {
					Double x = scan.nextDouble();
					params.add(x);
				}
				lines.add(params.toArray(new Double[0]));
			} else {
				S.e("BAD LINE:", line);
			}
		}
	}
	
	void writeLines() throws IOException {
		String ext = FileStuff.getExtension(fileName);
		FileWriter writer = new FileWriter(fileName);
		writer.write("# Hz S RI R 50\n");
		int paramCount = 1;
		if ("s2p".equalsIgnoreCase(ext)) {
			paramCount = 4;
		}
		for (Double[] p : lines) {
			String prefix = "";
			// Each row writes a frequency plus paramCount real/imaginary pairs: 3 values for most
			// extensions and 9 for s2p. %8e gives six fraction digits, so 1e6 is written as
			// 1.000000e+06. A row with fewer numbers throws, and the incoming thread reports that
			// exception's message.
			for (int i = 0; i < (paramCount*2) + 1; i++) {
				writer.write(prefix);
				String tmp = String.format("%8e", p[i]);
				writer.write(tmp);
				prefix = " ";
			}
			writer.write("\n");
		}
		// Resetting to null makes the next capture wait for its own sweep_start.
		lines = null;
		writer.flush();
		writer.close();
	}
	
	@FunctionalInterface
	interface OnDone {
		public void onDone(String status);
	}
	
	/**
	 * Closing the socket first makes any blocked read fail. Both callbacks hear "Closed" before
	 * the threads are interrupted.
	 */
	public synchronized void closeDown() {
		try {
			if (dataSocket != null) {
				dataSocket.close();
			}
		} catch (IOException e) {
			
		}
		onStatus.onDone("Closed");
		onReceived.onDone("Closed");
		if (incomingThread != null) {
			incomingThread.interrupt();
		}
		incomingThread = null;
		if (sentinelThread != null) {
			sentinelThread.interrupt();
		}
		sentinelThread = null;
	}
	
	public void open(String h, int p) {
		String rslt = "Connected";
		try {
			// On the first call host is null, so equals is false and closeDown runs, which also
			// fires "Closed" on both callbacks. The new connection's result or exception message
			// then goes to both callbacks.
			if (!h.equals(host) || p != port) {
				closeDown();
			}
			host = h;
			port = p;
			dataSocket = new Socket();
			InetAddress addr = InetAddress.getByName(host);
			InetSocketAddress sock = new InetSocketAddress(addr, port+1);
			dataSocket.connect(sock, 100);
			dataInputStream = dataSocket.getInputStream();
		} catch (SocketException e) {
			rslt = e.getMessage();
		} catch (IOException e) {
			rslt = e.getMessage();
		}
		onStatus.onDone(rslt);
		onReceived.onDone(rslt);
	}
	
	OnDone onReceived = (e) -> { };
	OnDone onStatus = (e) -> { };
	
	public Snoop(OnDone onR, OnDone onS) { // store the callbacks
		onReceived = onR;
		onStatus = onS;
	}
	
	Thread incomingThread;
	Boolean incomingRunning = false;
	Thread sentinelThread;
	
	void startIncomingThread() {
		incomingThread = new Thread() { // snoops one data run and writes the file
			@Override public void run() {
				try {
					// Any failure, including an interrupt, passes its message to onReceived, and
					// that message is null for the bare InterruptedException raised in getALine.
					// The flag is then cleared so getOne can start another capture.
					String result = snoopOnce();
					writeLines();
					onReceived.onDone(result);
				} catch (Exception e) {
					onReceived.onDone(e.getMessage());
				}
				synchronized (incomingRunning) {
					incomingRunning = false;
				}
			}
		};
		incomingThread.start();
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
						onStatus.onDone("Connected");
						synchronized (live) {
							live = true;
						}
					}
				} catch (IOException e) {
					synchronized (live) {
						live = false;
					}
					onStatus.onDone("Connection Lost");
				} catch (InterruptedException e) {
					S.e("Silently leave sentinel");
				}
				return;
			}
		};
		sentinelThread.start();
	}
	
	public boolean getOne(String name) {
		fileName = name;
		synchronized(incomingRunning) {
			if (incomingRunning) {
				return false;
			}
			incomingRunning = true;
		}
		startIncomingThread();
		return true;
	}
	
	/**
	 * Only the incoming thread is interrupted. Its read loop then throws, and the exception message
	 * goes to onReceived.
	 */
	public void interrupt() {
		try {
			if (incomingThread != null) {
				incomingThread.interrupt();
			}
		} catch (Exception e) {
			S.p("HUH?");
		}
	}
}
