/*
 * Checks that FileStuff.readImpedancesFile turns each supported impedance layout into an
 * Impedances that gives 100+j50 ohms at 15 MHz, and that it returns null for files it can't read.
 * It also checks that pens in a trace file carry over to the rows that follow them. Each test
 * writes its data into the JUnit temporary directory and reads it back by path. The shared program
 * is started once, before any test of the class. assertZ is the common check: it looks the
 * impedance up with Impedances.Mode.LimitNoWarn and allows 0.01 ohm in R and in X.
 */
package jalnobex;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Color;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import evbeBex.PlotPen;

/**
 * Every layout FileStuff.readImpedancesFile reads (CH10, IN9), each from a small file holding
 * 100+j50 ohms at 10 and 20 MHz, read at 15 MHz; and the files it refuses.
 */
class ImportFormatsTest {

	/**
	 * JUnit gives each test its own directory, so names written here never meet an earlier test's
	 * files.
	 */
	@TempDir
	Path tmp;

	@BeforeAll
	static void start() throws Exception {
		// Starts the program once for the whole class, before any test reads a file.
		TestProgram.start();
	}

	static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	/** name, contents: each holds 100+j50 at 10 and 20 MHz */
	static final String[][] FILES = {
			{ "z.s1p", "! normalised Z\n# MHz Z RI R 50\n10 2 1\n20 2 1\n" },
			// no R: the reference defaults to 50
			{ "noR.s1p", "# MHz Z RI\n10 2 1\n20 2 1\n" },
			{ "ma.s1p", "# MHz S MA R 50\n10 0.4472136 26.565051\n20 0.4472136 26.565051\n" },
			{ "db.s1p", "# GHz S DB R 50\n0.010 -6.9897000 26.565051\n0.020 -6.9897000 26.565051\n" },
			{ "y.s1p", "# MHz Y RI R 50\n10 0.4 -0.2\n20 0.4 -0.2\n" },
			// a series element: Z from S21
			{ "series.s2p", "# MHz S RI R 50\n10 0.5294118 0.1176471 0.4705882 -0.1176471 0.4705882 -0.1176471 0.5294118 0.1176471\n"
					+ "20 0.5294118 0.1176471 0.4705882 -0.1176471 0.4705882 -0.1176471 0.5294118 0.1176471\n" },
			{ "three.s3p", "[Number of Ports] 3\n# MHz S RI R 50\n10 0.4 0.2 0 0 0 0\n0 0 0 0 0 0\n0 0 0 0 0 0\n"
					+ "20 0.4 0.2 0 0 0 0\n0 0 0 0 0 0\n0 0 0 0 0 0\n" },
			{ "four.s4p", "# MHz S RI R 50\n10 0.4 0.2 0 0 0 0 0 0\n0 0 0 0 0 0 0 0\n0 0 0 0 0 0 0 0\n0 0 0 0 0 0 0 0\n"
					+ "20 0.4 0.2 0 0 0 0 0 0\n0 0 0 0 0 0 0 0\n0 0 0 0 0 0 0 0\n0 0 0 0 0 0 0 0\n" },
			{ "aim.csv", "Created: today\nZ0 50\nFreq(MHz) S11mag(dB) S11phase(deg) S21mag(dB) S21phase(deg) Z\n"
					+ "10 -9 0 -6.2838893 -14.036243 0\n20 -9 0 -6.2838893 -14.036243 0\n" },
			{ "trace.ssTrc", "SimNECTrace {MHz} {Z}\n10 0 100 50\n20 0 100 50\n" },
			{ "anritsu.csv", "\"Title\",\"SubTitle\"\n\"10\",\"100+50j\"\n\"20\",\"100+50j\"\n" },
			{ "capture.json", "{\"DotsNumber\":2,\"Measurements\":[{\"fq\":10,\"r\":100,\"x\":50},{\"fq\":20,\"r\":100,\"x\":50}]}" },
			{ "z.GAM", "50\n10\n0.4472136\n26.565051\n\n20\n0.4472136\n26.565051\n" },
			{ "vnaj.xml", XML + "<vna-j-scandata><samples>"
					+ "<sample><frequency>10000000</frequency><r>100</r><x>50</x></sample>"
					+ "<sample><frequency>20000000</frequency><r>100</r><x>50</x></sample></samples></vna-j-scandata>" },
			{ "analyser.xml", XML + "<plist version=\"1.0\"><dict><key>device</key><string>AA</string><array>"
					+ "<dict><key>freq</key><real>10</real><key>r</key><real>100</real><key>x</key><real>50</real></dict>"
					+ "<dict><key>freq</key><real>20</real><key>r</key><real>100</real><key>x</key><real>50</real></dict>"
					+ "</array></dict></plist>" },
			{ "dbdeg.txt", "Freq(MHz) S11(dB) S11(deg)\n10 -6.9897000 26.565051\n20 -6.9897000 26.565051\n" },
			{ "quoted.csv", "\"Freq MHz\",\"|Z|\",\"R\",\"X\"\n10,111.8,100,50\n20,111.8,100,50\n" },
			{ "az.zgen", "AZplots generic\nFreq MHz Rs Xs\n10 100 50\n20 100 50\n" },
			{ "hz.csv", "Frequency(Hz),Z,S,R,Q,X\n10000000,0,0,100,0,50\n20000000,0,0,100,0,50\n" },
			{ "ohm.csv", "Freq(MHz),R(Ohm),jX(Ohm)\n10,100,50\n20,100,50\n" },
			{ "omega.txt", "Freq(MHz) R(\u03a9) jX(\u03a9)\n10 100 50\n20 100 50\n" },
			{ "generic.txt", "Generic 1 1000 2 3\n10000 100 50\n20000 100 50\n" },
			{ "frx.csv", "Freq,R,X,,\n10,100,50\n20,100,50\n" },
			{ "screen.csv", "Freq(MHz),SWR,R,X\n10,2.6,100,50\n20,2.6,100,50\n" },
			{ "plain.txt", "Freq R X\n10 100 50\n20 100 50\n" },
			{ "nec2d.out", nec2d() },
	};

	/** The output layout of NEC-2D: impedance at fixed columns 60-71 and 72-83. */
	static String nec2d() {
		StringBuilder sb = new StringBuilder("  NUMERICAL ELECTROMAGNETICS CODE (NEC-2D)\n");
		for (int f : new int[] { 10, 20 }) {
			sb.append("  FREQUENCY= ").append(f).append(".000 MHZ\n");
			sb.append("  - - - ANTENNA INPUT PARAMETERS - - -\n");
			sb.append("  TAG   SEG.  VOLTAGE (VOLTS)   CURRENT (AMPS)   IMPEDANCE (OHMS)   ADMITTANCE (MHOS)   POWER\n");
			sb.append("  NO.   NO.     REAL      IMAG.      REAL      IMAG.      REAL      IMAG.      REAL      IMAG.    (WATTS)\n");
			// The two %6d fields fill columns 0-11 and each %12.5E field takes 12 columns, so the
			// fifth and sixth reals (100 and 50) land at 60-71 and 72-83. The current 0.008-j0.004
			// equals 1/(100+j50), so voltage over current agrees with that impedance.
			sb.append(String.format("%6d%6d%12.5E%12.5E%12.5E%12.5E%12.5E%12.5E%12.5E%12.5E%12.5E\n",
					1, 6, 1.0, 0.0, 0.008, -0.004, 100.0, 50.0, 0.008, -0.004, 0.004));
		}
		return sb.toString();
	}

	static void assertZ(double r, double x, Impedances imps, double mhz, String name) {
		assertNotNull(imps, name);
		Complex z = imps.findImpedance(mhz, Impedances.Mode.LimitNoWarn).getZ();
		// The 0.01 ohm tolerance absorbs the rounding of FILES' seven-digit values. For example,
		// the gamma of 100+j50 on 50 ohms is (50+j50)/(150+j50), magnitude 1/sqrt(5) = 0.4472136
		// and angle 26.565051 degrees.
		assertEquals(r, z.real(), 0.01, name + " R " + z);
		assertEquals(x, z.imag(), 0.01, name + " X " + z);
	}

	@Test
	void everyLayoutGivesItsImpedance() throws Exception {
		// The checks are gathered and run together by assertAll, so one failing layout still lets
		// every other layout report.
		List<Executable> checks = new ArrayList<>();
		for (String[] f : FILES) {
			File file = tmp.resolve(f[0]).toFile();
			Files.writeString(file.toPath(), f[1]);
			// Both rows of every file hold the same value, so any interpolation at 15 MHz, between
			// 10 and 20, must give 100+j50.
			checks.add(() -> assertZ(100, 50, FileStuff.readImpedancesFile(FileStuff.Errors.REPORT, file.getPath()), 15, f[0]));
		}
		// the output of nec2c itself, for a dipole at 14 and 15 MHz
		File nec = tmp.resolve("dipole.out").toFile();
		// Copied out of the test resources so the reader gets a real file path, like the other
		// layouts.
		try (InputStream in = getClass().getResourceAsStream("dipole.nec2c.out")) {
			Files.copy(in, nec.toPath());
		}
		// 14 MHz is one of the dipole's computed frequencies, so 64.663-j56.474 ohms is expected
		// as read.
		checks.add(() -> assertZ(64.663, -56.474, FileStuff.readImpedancesFile(FileStuff.Errors.REPORT, nec.getPath()), 14, "nec2c"));
		assertAll(checks);
	}

	/**
	 * Polar interpolation (the default) of 50, 100, 150 ohms at 10, 20, 30 MHz: the gamma points
	 * lie on a line, so the value goes along it; at 25 MHz the third point is the lower one, 10 MHz.
	 */
	@Test
	void threePointsOnALineInterpolateAlongIt() throws Exception {
		File file = tmp.resolve("line.s1p").toFile();
		// Normalised to 50 ohms, the rows are 50, 100 and 150 ohms, real. Their gammas are 0, 1/3
		// and 0.5, all on the real axis.
		Files.writeString(file.toPath(), "# MHz Z RI R 50\n10 1 0\n20 2 0\n30 3 0\n");
		assertZ(125, 0, FileStuff.readImpedancesFile(FileStuff.Errors.REPORT, file.getPath()), 25, "line.s1p");
	}

	@Test
	void unreadableAndUnknownFilesGiveNothing() throws Exception {
		File empty = tmp.resolve("empty.s1p").toFile();
		Files.writeString(empty.toPath(), "");
		File unknown = tmp.resolve("notes.txt").toFile();
		Files.writeString(unknown.toPath(), "this is\nno impedance file\n");
		File badOption = tmp.resolve("bad.s1p").toFile();
		// Q is not one of the parameter letters the readable files use (Z, S, Y).
		Files.writeString(badOption.toPath(), "# MHz Q RI R 50\n10 2 1\n");
		File badNumber = tmp.resolve("bad.ssTrc").toFile();
		// The letters O in 1OO make the R column unparsable.
		Files.writeString(badNumber.toPath(), "SimNECTrace {MHz} {Z}\n10 0 1OO 50\n");
		// Covers a path with no file and the directory itself, as well as the four written files.
		// Each is tried with every FileStuff.Errors value, so no reporting mode may yield a
		// result.
		for (String name : new String[] { tmp.resolve("missing.s1p").toString(), tmp.toString(), empty.getPath(),
				unknown.getPath(), badOption.getPath(), badNumber.getPath() })
			for (FileStuff.Errors report : FileStuff.Errors.values())
				assertNull(FileStuff.readImpedancesFile(report, name), name + " " + report);
	}

	/** A trace file as file > save trace writes it: a pen line only where the pen changes. */
	@Test
	void aTracePenHoldsForEveryRowUntilTheNextPen() throws Exception {
		File file = tmp.resolve("pens.ssTrc").toFile();
		// The first pen line (red) covers the three rows after it; the second (blue) covers only
		// the 16 MHz row.
		Files.writeString(file.toPath(), "SimNECTrace {MHz} {Z}\n"
				+ "!plotPen  {1.0 0.0 0.0 1.0} 2.0 {}\n!penShapes -1\n10.0 0.0 100.0 50.0\n12.0 0.0 100.0 50.0\n14.0 0.0 100.0 50.0\n"
				+ "!plotPen  {0.0 0.0 1.0 1.0} 1.0 {}\n16.0 0.0 100.0 50.0\n");
		Impedances read = FileStuff.readImpedancesFile(FileStuff.Errors.REPORT, file.getPath());
		List<Color> pens = new ArrayList<>();
		for (misaNex.VI vi : read.getPath()) {
			PlotPen pen = PlotPen.getPlotPen(vi, null);
			// A point without a pen is recorded as null rather than skipped, so the list keeps one
			// entry per row.
			pens.add(pen == null ? null : pen.getPenColor().getColor());
		}
		assertEquals(List.of(Color.RED, Color.RED, Color.RED, Color.BLUE), pens);
	}
}
