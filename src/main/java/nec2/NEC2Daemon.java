package nec2;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import utilities.S;
import utilities.StreamPump;

/**
 * Runs the nec2c daemon as a process.
 * Everything gets passed into and out of the daemon via StreamPump.
 */

public class NEC2Daemon {
	public static boolean isWindows = System.getProperty("os.name").toLowerCase().startsWith("windows");
	Process process;
	StreamPump ps;
	InputStream is;
	BufferedReader br;

	int exitCode = 0;
	static final String deck =
			"CE QQ 1\n"
			+"GW 1 7 1.250000 0.000000 11.648950 -1.250000 0.000000 11.648950 0.001000\n"
			+"GW 2 7 -1.250000 0.000000 11.648950 -3.750000 0.000000 11.648950 0.001000\n"
			+"GW 3 3 -3.750000 0.000000 11.648950 -5.000000 0.000000 11.648950 0.001000\n"
			+"GW 4 3 5.000000 0.000000 11.648950 3.750000 0.000000 11.648950 0.001000\n"
			+"GW 5 7 3.750000 0.000000 11.648950 1.250000 0.000000 11.648950 0.001000\n"
			+"GE 0\n"
			+"YY 1 4 2 4 5 4\n"
			+"EX 0 1 4 0 1.\nFR 0 1 0 0 30.000000 1\nXQ\n"
			+"EX 0 2 4 0 1.\nFR 0 1 0 0 30.000000 1\nXQ\n"
			+"EX 0 5 4 0 1.\nFR 0 1 0 0 30.000000 1\nXQ\n"
		;
	public NEC2Daemon() throws IOException {
		// The fallback below is used only when safeNecCommand returns null.
		String cmd = NEC2PortalDialog.safeNecCommand();
		if (cmd == null) {
			cmd = "/Users/exampleuser/.simnec/1/9/Examples/nec2c.build/bin/nec2c-mac-m1";
		}
		ProcessBuilder builder = new ProcessBuilder();
		if (isWindows) {
			// Quoting keeps a path with spaces intact through cmd.exe /c; other systems run the
			// command through sh -c.
			cmd = "\"" + cmd + "\"";
		    builder.command("cmd.exe", "/c", cmd);
		} else {
		    builder.command("sh", "-c", cmd);
		}
		builder.directory(new File(System.getProperty("user.home")));	
		process = builder.start();

		// ps writes to the standard input of the process, and br reads its standard output.
		ps = new StreamPump(process.getOutputStream());
		is = process.getInputStream();
		br = new BufferedReader(new InputStreamReader(is));
	}
	// Sends the deck to the daemon and hands its response to the task.
	public void submit(String deck, Task task) throws IOException {
		// footprint runs before the running check, so it also records decks that then fail. A
		// null task, as main passes, counts as no sweep point; processResponse takes it too.
		Utils.footprint(task != null && task.forASweepPoint,deck);
		if (process == null) { throw new IllegalStateException("NECDaemon not running (2)"); }
		// prefix the deck with a format flag comment card
		deck = "CM FF 2\n"+deck;
		ps.println(deck);
		// NX closes this deck while the process goes on reading the next one.
		ps.println("NX\n");
		Execute.processResponse(ps, br, task);
	}
	public void destroy() throws IOException {
		if (process == null) { throw new IllegalStateException("NECDaemon not running (1)"); }
		// process is nulled last, so any later submit or destroy throws.
		process.destroy();
		is.close();
		ps.close();
		br.close();
		process = null;
	}
	static S myS = new S();
	public static void main(String... args) {

		try {
			long start = System.currentTimeMillis();
			NEC2Daemon daemon = new NEC2Daemon();
			// Times 3000 submissions of the sample deck.
			for (int i=0;i<3000;i++) {
				daemon.submit(deck, null);
			}
			long end = System.currentTimeMillis();
			S.p("run time:",end-start);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
