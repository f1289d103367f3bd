package renvaVex;

import jalnobex.Complex;

import java.util.ArrayList;

import ixneVik.GenericSerialPort;
import ixneVik.Utils;

import utilities.Logger;

/**
 * Model 1: a device with a text shell. Each command is echoed, followed by its reply lines and the
 * ch&gt; prompt (ixneVik.Utils.commandResponse). The commands used:
 * <pre>
 * version                        one line, the firmware version
 * sweep {start} {stop} {points}  sets the sweep (Hz); no reply lines unless it is refused
 * frequencies                    one line per point: the frequency in Hz
 * data                           one line per point: S11 as "re im"
 * data 1                         one line per point: S21 as "re im"
 * </pre>
 * The device holds at most MAXPOINTS points, so a longer sweep is taken in pieces.
 */
public class GetData1 implements Gasket {
	static final String PROMPT = "ch>";
	static final int MAXPOINTS = 101;
	static Logger log = new Logger("renvaVexLogFile", () -> RenvaVexDialog.getVNALogLevel());
	GenericSerialPort port = null;
	
	/**
	 * Sends version and keeps the port; null when no text shell answers in time.
	 */
	public String getVersion(GenericSerialPort p) {
		port = p;
		if (port == null) return null;
		try {
			ArrayList<String> lines = command("version", RenvaVexDialog.versionTimeout);
			// An empty reply means no shell answered in time.
			if (lines.size() == 0) return null;
			return lines.get(0).trim();
		} catch (Exception e) {
			log.p(1, "renvaVex model 1 not found:", e.getMessage());
			return null;
		}
	}
	
	/**
	 * Sweeps fts (Hz) piece by piece, or with retrieve reads the sweep the device already holds.
	 * Without both the thru of each point is zero.
	 */
	public ArrayList<Measurement> getData(FromToStep fts, boolean both, boolean retrieve) throws Exception {
		if (port == null) return null;
		ArrayList<Measurement> rval = new ArrayList<Measurement>();
		if (retrieve) {
			readSweep(rval, both);
		} else {
			// The 1e-9 stops floor dropping the last point when the quotient lands just below a
			// whole number. For example, 1 MHz to 3 MHz in 10 kHz steps gives 201 points, taken as
			// 101 and then 100.
			long count = (long)Math.floor((fts.to - fts.from)/fts.step + 1e-9) + 1;
			for (long first = 0; first < count; first += MAXPOINTS) {
				long points = Math.min(MAXPOINTS, count - first);
				// Ends are rounded to whole Hz. Each piece's start is computed from the exact
				// step, so rounding does not build up across pieces.
				long start = Math.round(fts.from + first*fts.step);
				long stop = Math.round(fts.from + (first + points - 1)*fts.step);
				ArrayList<String> refused = command("sweep " + start + " " + stop + " " + points, RenvaVexDialog.commandTimeout);
				// The sweep command answers nothing on success, so any reply line is a refusal.
				if (refused.size() != 0) throw new Exception("renvaVex: " + refused.get(0));
				readSweep(rval, both);
			}
		}
		// Results are ordered by frequency whatever order the pieces or the device gave.
		rval.sort((a, b) -> Double.compare(a.freq, b.freq));
		return rval;
	}
	
	void readSweep(ArrayList<Measurement> into, boolean both) throws Exception {
		ArrayList<String> freqs = command("frequencies", RenvaVexDialog.timeout);
		ArrayList<String> s11 = command("data", RenvaVexDialog.timeout);
		// Without both, S11 stands in for S21 only so the size check passes; its values are not
		// used.
		ArrayList<String> s21 = both ? command("data 1", RenvaVexDialog.timeout) : s11;
		if (s11.size() != freqs.size() || s21.size() != freqs.size()) {
			throw new Exception("renvaVex: " + freqs.size() + " frequencies, " + s11.size() + " S11, " + s21.size() + " S21");
		}
		for (int i = 0; i < freqs.size(); ++i) {
			double freq = Double.parseDouble(freqs.get(i).trim());
			into.add(new Measurement(freq, complex(s11.get(i)), both ? complex(s21.get(i)) : Complex.ZERO));
		}
		RenvaVexDialog.blinkStatus();
	}
	
	static Complex complex(String line) {
		String [] parts = line.trim().split("\\s+");
		// A line with fewer than two numbers throws, and that aborts the whole sweep.
		return new Complex(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
	}
	
	ArrayList<String> command(String cmd, int timeout) throws Exception {
		ArrayList<String> lines = Utils.commandResponse(port, cmd, PROMPT, timeout);
		log.p(2, "renvaVex:", cmd, lines.size() > 0 ? lines.get(0) : "", "lines:", lines.size());
		return lines;
	}
}
