/*
 * Listens on a TCP port and, for each client, runs an external solver on the card deck the client
 * sends, streaming the solver's output back. start opens the socket and returns at once, leaving a
 * background thread polling accept until stop is set. Each connection gets its own ClientHandler
 * thread: it reads lines up to a blank line, writes them plus an EN card to the process from
 * Execute, then relays the process's stdout line by line. A shutdown hook closes the listening
 * socket, and main exercises the whole path against localhost.
 */
package nec2;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import utilities.S;

/**
 * Open a server-style socket for the nec2 program
 * 
 */
public class Server {
	private ServerSocket serverSocket;
	/**
	 * Polled by the accept loop, which only sees a change after accept returns or times out.
	 */
	boolean stop = false;
	public void interrupt() { stop = true; }

	/**
	 * A port of 0 opens nothing and starts no thread; bind failures surface as IOException.
	 */
	public void start(int port) throws IOException {
		if (port == 0)
			return;
		serverSocket = new ServerSocket(port);
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				try {
					serverSocket.close();
					System.out.println("The server is shut down!");
				} catch (IOException e) {
				}
			}
		});
		// The 10-second accept timeout lets the loop re-check stop at least that often instead of
		// blocking forever.
		serverSocket.setSoTimeout(10000);
		final Thread th = new Thread() {
			public void run() {
				while (!stop) {
					try {
						// Handing each socket to its own thread keeps a slow solver run from
						// blocking further accepts.
						new ClientHandler(serverSocket.accept()).start();
						S.p("Staring Server!");
					} catch (Exception e) {
						// accept timed out or failed; keep polling until stopped
					}
				}
			}
		};

		th.start();
	}

	static S myS = new S();
	static int id = 0;

	private static class ClientHandler extends Thread {
		private Socket clientSocket;

		public ClientHandler(Socket socket) {
			this.clientSocket = socket;
		}

		public void run() {
			try (BufferedReader in = new BufferedReader(
					new InputStreamReader(clientSocket.getInputStream()))) {
				try (PrintWriter out = new PrintWriter(clientSocket.getOutputStream(), true)) {
					// If a client neither sends a blank line nor closes within 30 seconds,
					// readLine throws and the outer catch ends the handler.
					clientSocket.setSoTimeout(30000);
					String inputLine;
					StringBuilder necFile = new StringBuilder();
					while ((inputLine = in.readLine()) != null) {
						// A blank line marks the end of the deck, since the connection stays open
						// to carry the reply.
						if(inputLine.equals(""))
							break;
						necFile.append(inputLine);
						necFile.append("\n");
					}
					String fName = null;
					PrintStream theos = null;
					BufferedReader theis = null;
					Process process = null;
					try {
						fName = NEC2PortalDialog.safeNecCommand();
						if (fName == null)
							fName = "/Users/user/.SimNEC/1/0/nec2c/bin/nec2c-mac-m1";
						Execute e = new Execute(fName);
						process = e.process;
						theos = new PrintStream(new BufferedOutputStream(process.getOutputStream()));
						String stuff = necFile.toString();
						theos.print(stuff);
						// EN is appended whether or not the client's deck already ends with one.
						theos.print("EN\n");
						theos.flush();
						// Closing the process's stdin signals end of input, so the solver can
						// finish and its output reaches end of stream.
						theos.close();
						theis = new BufferedReader(new InputStreamReader(process.getInputStream()));
						String thisLine;
						while((thisLine = theis.readLine()) != null) {
							out.println(thisLine);
						}
					} finally {
						if (process != null) {
							try {
								// Waits at most one second for the process to exit before its exit
								// value is read.
								process.waitFor(1000, TimeUnit.MILLISECONDS);
							} catch (InterruptedException except) {
								theos.print("EXIT WAIT ERROR  ");
								except.printStackTrace();
							}
							int rval = process.exitValue();
							if (rval != 0)
								theos.print("EXIT VALUE ERROR  " + rval);
							process.destroy();
						}
						if (theis != null) {
							try {
								theis.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						// Closing the socket is what ends the client's read loop.
						if (clientSocket != null) {
							try {
								clientSocket.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Start the server... Pass in the port number. Return true if successfully started.
	 * @param port
	 * @return true if successfully started
	 */
	public static boolean startup(int port) {
		// Also returns true for port 0, where nothing is opened.
		Server s = new Server();
		try {
			s.start(port);
			return(true);
		} catch (IOException e) {
			e.printStackTrace();
			return(false);
		}
	}
	
	static String testNEC = "CE task\n" + "GW 1 20 0.000000 0.000000 10.000000 0.000000 0.000000 1.000000 0.001000\n" + "GE 1\n" + "GN 2 0 0 0 13.0 0.005\n" + "EX 0 1 11 0 1.\n" + "FR 0 1 0 0 7.869000 1\n" + "XQ\n" + "EN\n";

	/**
	 * Test the server
	 */
	public static void main(String... args) {

		startup(6666);
		try (Socket s = new Socket("localhost", 6666)) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			// testNEC already ends in a newline and println adds another, producing the blank line
			// that ends the server's read.
			out.println(testNEC);
			out.flush();
			String line;
			while ((line = in.readLine()) != null) {
				S.p("returned", line);
			}
		} catch(IOException ioe) {
			ioe.printStackTrace();
		}		
	}
}
