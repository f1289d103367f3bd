/*
 * STAND-IN (test double), not part of the program: a simulated serial VNA for renvaVex
 * (View > "renvaVex Connect"). The real device is outside hardware on a 115200 8N1 serial port.
 *
 * It speaks exactly what renvaVex.GetData1 (model 1) or renvaVex.GetData2 (model 2) send, over TCP
 * on 127.0.0.1 (the dialog's "host:port" route), and with --pty also on a pseudo-terminal that
 * socat links into /dev (jSerialComm lists it, as "Pseudo-Terminal Device" / its tty name).
 *
 *   model 1, text shell: every line is echoed, then the reply lines, then the prompt "ch> ".
 *     version                          -> 1 line
 *     sweep [start stop points]        -> sets the sweep (Hz, points 1..101); no lines when taken
 *     frequencies                      -> one Hz value per line
 *     data [0|1]                       -> S11 (0, the default) or S21 as "re im" per line
 *   model 2, binary, big-endian; unknown bytes are ignored:
 *     0x01                             -> 0x02 (model), 0x01 (version)
 *     0x02 start(8) step(8) points(2)  -> per point: Hz (long), S11 re, im, S21 re, im (doubles)
 *
 * Each answer is computed at each asked frequency from a simulated load (nothing canned): a
 * two-port holding an R, L, C in series (between the ports) or in shunt (across them), or one of
 * the calibration standards open, short, load, thru, all seen through an optional lossless 50 ohm
 * cable of the given delay at each port.
 *
 * Run:  java stubs/vna/SerialVnaStub.java [--model 1|2] [--port N] [--pty /dev/ttyVNA0] [--dut "..."]
 *   --port 0 (the default) takes any free port. When ready it prints one line:
 *     listening 127.0.0.1:<port>[ pty <path>]
 * Standard input (and --dut) change the load, one command a line, each acknowledged with "dut ...":
 *     rlc <R ohms> <L henry> <C farad> series|shunt      (C 0 means no capacitor)
 *     open | short | load | thru
 *     delay <ps>
 *     quit
 */

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Locale;

public class SerialVnaStub {
	static final double Z0 = 50;
	static final int MAXPOINTS1 = 101, MAXPOINTS2 = 1024;

	// the simulated load
	static String kind = "rlc";
	static double r = 10, l = 1e-6, c = 100e-12, delayPs = 0;
	static boolean shunt = false;

	// the sweep a model 1 holds
	static long start = 1000000, stop = 30000000;
	static int points = 30;

	record Cx(double re, double im) {
		Cx plus(Cx b) { return new Cx(re + b.re, im + b.im); }
		Cx times(Cx b) { return new Cx(re*b.re - im*b.im, re*b.im + im*b.re); }
		Cx div(Cx b) { double d = b.re*b.re + b.im*b.im; return new Cx((re*b.re + im*b.im)/d, (im*b.re - re*b.im)/d); }
	}

	/** S11 and S21 of the load at f Hz. */
	static synchronized Cx[] measure(double f) {
		double w = 2*Math.PI*f;
		Cx s11, s21;
		switch (kind) {
		case "open":  s11 = new Cx(1, 0);  s21 = new Cx(0, 0); break;
		case "short": s11 = new Cx(-1, 0); s21 = new Cx(0, 0); break;
		case "load":  s11 = new Cx(0, 0);  s21 = new Cx(0, 0); break;
		case "thru":  s11 = new Cx(0, 0);  s21 = new Cx(1, 0); break;
		default:
			Cx z = new Cx(r, w*l);
			if (c > 0) z = z.plus(new Cx(0, -1/(w*c)));
			if (shunt) { // -Z0/(2Z+Z0), 2Z/(2Z+Z0)
				Cx den = z.times(new Cx(2, 0)).plus(new Cx(Z0, 0));
				s11 = new Cx(-Z0, 0).div(den);
				s21 = z.times(new Cx(2, 0)).div(den);
			} else { // Z/(Z+2Z0), 2Z0/(Z+2Z0)
				Cx den = z.plus(new Cx(2*Z0, 0));
				s11 = z.div(den);
				s21 = new Cx(2*Z0, 0).div(den);
			}
		}
		double phase = -2*w*delayPs*1e-12; // a cable at each port: S11 goes there and back, S21 through both
		Cx rot = new Cx(Math.cos(phase), Math.sin(phase));
		return new Cx[] {s11.times(rot), s21.times(rot)};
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
		case "delay": delayPs = Double.parseDouble(w[1]); break;
		case "quit": System.exit(0);
		default: return "unknown: " + line;
		}
		return "dut " + kind + (kind.equals("rlc") ? " " + r + " " + l + " " + c + (shunt ? " shunt" : " series") : "") + " delay " + delayPs;
	}

	// ---- model 1: text shell

	static void shell(Socket s) throws IOException {
		InputStream in = s.getInputStream();
		OutputStream out = s.getOutputStream();
		StringBuilder line = new StringBuilder();
		for (int b; (b = in.read()) >= 0; ) {
			if (b == '\r' || b == '\n') {
				if (line.length() == 0) continue;
				String cmd = line.toString().trim();
				line.setLength(0);
				StringBuilder reply = new StringBuilder(cmd + "\r\n");
				for (String a : answer(cmd)) reply.append(a).append("\r\n");
				reply.append("ch> ");
				out.write(reply.toString().getBytes(StandardCharsets.US_ASCII));
				out.flush();
			} else if (b >= 32 && b < 127) line.append((char)b);
		}
	}

	static synchronized ArrayList<String> answer(String cmd) {
		ArrayList<String> rval = new ArrayList<String>();
		String [] w = cmd.split("\\s+");
		switch (w[0]) {
		case "version": rval.add("1.0-sim"); break;
		case "sweep":
			if (w.length == 1) { rval.add(start + " " + stop + " " + points); break; }
			try {
				long a = Long.parseLong(w[1]), b = Long.parseLong(w[2]);
				int n = Integer.parseInt(w[3]);
				if (a <= 0 || b < a || n < 1 || n > MAXPOINTS1 || (n == 1 && a != b)) throw new IllegalArgumentException();
				start = a; stop = b; points = n;
			} catch (RuntimeException e) {
				rval.add("usage: sweep {start(Hz)} {stop(Hz)} {points 1.." + MAXPOINTS1 + "}");
			}
			break;
		case "frequencies":
			for (int i = 0; i < points; i++) rval.add("" + freq(i));
			break;
		case "data":
			int which = w.length > 1 && w[1].equals("1") ? 1 : 0;
			for (int i = 0; i < points; i++) {
				Cx v = measure(freq(i))[which];
				rval.add(String.format(Locale.ROOT, "%.9f %.9f", v.re, v.im));
			}
			break;
		default: rval.add(w[0] + "?");
		}
		return rval;
	}

	static long freq(int i) { return points == 1 ? start : start + i*(stop - start)/(points - 1); }

	// ---- model 2: binary

	static void binary(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		OutputStream out = s.getOutputStream();
		for (int b; (b = in.read()) >= 0; ) {
			if (b == 1) {
				out.write(new byte[] {2, 1});
				out.flush();
			} else if (b == 2) {
				long first = in.readLong(), step = in.readLong();
				int n = in.readUnsignedShort();
				if (n < 1 || n > MAXPOINTS2) continue;
				ByteBuffer reply = ByteBuffer.allocate(n*40);
				for (int i = 0; i < n; i++) {
					long f = first + i*step;
					Cx [] v = measure(f);
					reply.putLong(f).putDouble(v[0].re).putDouble(v[0].im).putDouble(v[1].re).putDouble(v[1].im);
				}
				out.write(reply.array());
				out.flush();
			}
		}
	}

	public static void main(String [] args) throws Exception {
		int model = 1, port = 0;
		String pty = null;
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
			case "--model": model = Integer.parseInt(args[++i]); break;
			case "--port": port = Integer.parseInt(args[++i]); break;
			case "--pty": pty = args[++i]; break;
			case "--dut": setDut(args[++i]); break;
			default: throw new IllegalArgumentException("unknown argument " + args[i]);
			}
		}
		ServerSocket server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
		final boolean text = model == 1;
		Thread acceptor = new Thread(() -> {
			while (true) {
				try {
					Socket s = server.accept();
					Thread t = new Thread(() -> {
						try (s) { if (text) shell(s); else binary(s); } catch (IOException e) { }
					});
					t.setDaemon(true);
					t.start();
				} catch (IOException e) { return; }
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
		String ready = "listening 127.0.0.1:" + server.getLocalPort();
		if (pty != null) {
			Process socat = new ProcessBuilder("socat", "PTY,link=" + pty + ",rawer,echo=0", "TCP:127.0.0.1:" + server.getLocalPort())
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			Runtime.getRuntime().addShutdownHook(new Thread(() -> socat.destroy()));
			while (!Files.exists(Path.of(pty))) {
				if (!socat.isAlive()) throw new IOException("socat could not link " + pty);
				Thread.sleep(20);
			}
			ready += " pty " + pty;
		}
		System.out.println(ready);
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = stdin.readLine()) != null; ) {
			if (line.isBlank()) continue;
			try { System.out.println(setDut(line)); } catch (RuntimeException e) { System.out.println("bad: " + line); }
		}
		// stdin closed: keep serving until killed
		Thread.currentThread().join();
	}
}
