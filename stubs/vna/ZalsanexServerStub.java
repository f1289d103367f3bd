/*
 * STAND-IN (test double), not part of the program: a simulated TCP measuring server for zalsanex
 * (View > "ZALSANEX Connect"). The real one is an outside measuring program driving a VNA.
 *
 * It answers exactly what zalsanex.CommandStream and zalsanex.ProcessData read, on 127.0.0.1:
 *   command port N:  "hardware?"      -> "online sim 1.0"
 *                    "sweep s11 s21"  -> sweeps for 100 ms (a data client that has just connected is
 *                                        registered meanwhile), pushes the sweep on the data port,
 *                                        then "Error Code:  0"
 *                    anything else    -> "Error Code:  1"              (lines end in \n; \r ignored)
 *   data port N+1:   NUL-terminated lines "sweep_start <points>", "data <i> <Hz> <S11 re> <S11 im>
 *                    <S21 re> <S21 im>" per point, "sweep_complete <points>"; what the client sends
 *                    (its "\r\n" each second) is read and dropped.
 * Each point is computed at its frequency from a simulated load (nothing canned): an R, L, C in
 * series (between the ports) or in shunt (across them), or a standard open, short, load, thru.
 *
 * Run:  java stubs/vna/ZalsanexServerStub.java [--port N] [--from Hz] [--to Hz] [--points n] [--dut "..."]
 *   --port defaults to 55555 (the dialog's default); --port 0 takes any free pair N, N+1.
 *   Defaults: 1 MHz to 30 MHz, 30 points. When ready it prints one line:
 *     listening 127.0.0.1:<N> data <N+1>
 * Standard input (and --dut) change the load, one command a line, each acknowledged with "dut ...":
 *     rlc <R ohms> <L henry> <C farad> series|shunt      (C 0 means no capacitor)
 *     open | short | load | thru
 *     quit
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

public class ZalsanexServerStub {
	static final double Z0 = 50;

	// the simulated load
	static String kind = "rlc";
	static double r = 10, l = 1e-6, c = 100e-12;
	static boolean shunt = false;

	static double from = 1e6, to = 30e6;
	static final int SWEEPMS = 100;
	static int points = 30;

	static final ArrayList<OutputStream> dataClients = new ArrayList<OutputStream>();

	record Cx(double re, double im) {
		Cx plus(Cx b) { return new Cx(re + b.re, im + b.im); }
		Cx times(Cx b) { return new Cx(re*b.re - im*b.im, re*b.im + im*b.re); }
		Cx div(Cx b) { double d = b.re*b.re + b.im*b.im; return new Cx((re*b.re + im*b.im)/d, (im*b.re - re*b.im)/d); }
	}

	/** S11 and S21 of the load at f Hz. */
	static synchronized Cx[] measure(double f) {
		double w = 2*Math.PI*f;
		switch (kind) {
		case "open":  return new Cx[] {new Cx(1, 0), new Cx(0, 0)};
		case "short": return new Cx[] {new Cx(-1, 0), new Cx(0, 0)};
		case "load":  return new Cx[] {new Cx(0, 0), new Cx(0, 0)};
		case "thru":  return new Cx[] {new Cx(0, 0), new Cx(1, 0)};
		default:
			Cx z = new Cx(r, w*l);
			if (c > 0) z = z.plus(new Cx(0, -1/(w*c)));
			if (shunt) { // -Z0/(2Z+Z0), 2Z/(2Z+Z0)
				Cx den = z.times(new Cx(2, 0)).plus(new Cx(Z0, 0));
				return new Cx[] {new Cx(-Z0, 0).div(den), z.times(new Cx(2, 0)).div(den)};
			}
			Cx den = z.plus(new Cx(2*Z0, 0)); // Z/(Z+2Z0), 2Z0/(Z+2Z0)
			return new Cx[] {z.div(den), new Cx(2*Z0, 0).div(den)};
		}
	}

	static synchronized String setDut(String line) {
		String [] w = line.trim().split("\\s+");
		switch (w[0]) {
		case "open": case "short": case "load": case "thru": kind = w[0]; break;
		case "rlc":
			kind = "rlc";
			r = Double.parseDouble(w[1]); l = Double.parseDouble(w[2]); c = Double.parseDouble(w[3]);
			shunt = w.length > 4 && w[4].equals("shunt");
			break;
		case "quit": System.exit(0);
		default: return "unknown: " + line;
		}
		return "dut " + kind + (kind.equals("rlc") ? " " + r + " " + l + " " + c + (shunt ? " shunt" : " series") : "");
	}

	/** One sweep, as NUL-terminated lines, to every data client, after the sweep time. */
	static void pushSweep() {
		try { Thread.sleep(SWEEPMS); } catch (InterruptedException e) { return; }
		StringBuilder sb = new StringBuilder("sweep_start " + points + "\0");
		for (int i = 0; i < points; i++) {
			double f = points == 1 ? from : from + i*(to - from)/(points - 1);
			Cx [] v = measure(f);
			sb.append(String.format(Locale.ROOT, "data %d %.0f %.9f %.9f %.9f %.9f\0", i, f, v[0].re, v[0].im, v[1].re, v[1].im));
		}
		sb.append("sweep_complete " + points + "\0");
		byte [] bytes = sb.toString().getBytes(StandardCharsets.US_ASCII);
		synchronized (dataClients) {
			for (OutputStream out : new ArrayList<OutputStream>(dataClients)) {
				try { out.write(bytes); out.flush(); } catch (IOException e) { dataClients.remove(out); }
			}
		}
	}

	static void command(Socket s) throws IOException {
		InputStream in = s.getInputStream();
		OutputStream out = s.getOutputStream();
		StringBuilder line = new StringBuilder();
		for (int b; (b = in.read()) >= 0; ) {
			if (b == '\r') continue;
			if (b != '\n') { line.append((char)b); continue; }
			String cmd = line.toString().trim();
			line.setLength(0);
			String reply;
			if (cmd.equals("hardware?")) reply = "online sim 1.0";
			else if (cmd.startsWith("sweep")) { pushSweep(); reply = "Error Code:  0"; }
			else reply = "Error Code:  1";
			out.write((reply + "\n").getBytes(StandardCharsets.US_ASCII));
			out.flush();
		}
	}

	static void data(Socket s) throws IOException {
		OutputStream out = s.getOutputStream();
		synchronized (dataClients) { dataClients.add(out); }
		try {
			InputStream in = s.getInputStream();
			while (in.read() >= 0) { } // the client's keep-alive pings
		} finally {
			synchronized (dataClients) { dataClients.remove(out); }
		}
	}

	interface Handler { void handle(Socket s) throws IOException; }

	static void serve(ServerSocket server, Handler h) {
		Thread acceptor = new Thread(() -> {
			while (true) {
				try {
					Socket s = server.accept();
					Thread t = new Thread(() -> {
						try (s) { h.handle(s); } catch (IOException e) { }
					});
					t.setDaemon(true);
					t.start();
				} catch (IOException e) { return; }
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public static void main(String [] args) throws Exception {
		int port = 55555;
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
			case "--port": port = Integer.parseInt(args[++i]); break;
			case "--from": from = Double.parseDouble(args[++i]); break;
			case "--to": to = Double.parseDouble(args[++i]); break;
			case "--points": points = Integer.parseInt(args[++i]); break;
			case "--dut": setDut(args[++i]); break;
			default: throw new IllegalArgumentException("unknown argument " + args[i]);
			}
		}
		InetAddress local = InetAddress.getByName("127.0.0.1");
		ServerSocket commands = null, data = null;
		while (data == null) {
			commands = new ServerSocket(port, 5, local);
			try {
				data = new ServerSocket(commands.getLocalPort() + 1, 5, local);
			} catch (IOException e) {
				commands.close();
				if (port != 0) throw e;
			}
		}
		serve(commands, ZalsanexServerStub::command);
		serve(data, ZalsanexServerStub::data);
		System.out.println("listening 127.0.0.1:" + commands.getLocalPort() + " data " + data.getLocalPort());
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = stdin.readLine()) != null; ) {
			if (line.isBlank()) continue;
			try { System.out.println(setDut(line)); } catch (RuntimeException e) { System.out.println("bad: " + line); }
		}
		// stdin closed: keep serving until killed
		Thread.currentThread().join();
	}
}
