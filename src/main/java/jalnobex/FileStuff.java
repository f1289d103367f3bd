/*
 * Detects and parses many impedance and scattering-parameter file layouts into Impedances or
 * ScatteringParameters objects. readImpedancesFile is the entry point. It first checks that the
 * path is a readable, non-empty regular file. It then picks Touchstone by extension, or else
 * probes the other readers in a fixed order until one accepts the file: the readAIM2180s2p layout,
 * trace files, readAnritsu, the RigExpert converter, GAM, VNAJ XML, plist XML, and finally header
 * sniffing in readImpedancesFromBR. Every text reader goes through MyBufferedReader, which counts
 * lines and rejects unexpected characters. Format errors travel as ImpedanceFileException carrying
 * that reader, so the catcher can report a line number. Errors.SILENT suppresses warnings, and in
 * several readers it also stops after the first parsed point, which turns a read into a cheap
 * format probe.
 */
package jalnobex;

import components.ComponentBase;
import components.ComponentZ;
import components.SmithComponent;

import fileArchive.FileArchive;

import dorvaLin.RigExpertToImpedances;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

import params.SCTextParam;

import traces.ReadTrace;

import misaNex.SPRM;
import misaNex.Y;
import misaNex.Z;

import utilities.FileUtilities;
import utilities.L;
import utilities.S;
import utilities.WarningFrame;
import utilities.XMLLike;

/**
 * The <code>FileStuff</code> class reads various files likely to contain impedances.
 *
 */

// This is an invisible beast....
// In a very primitive way we want to extend JComponent, maybe?
public class FileStuff extends JComponent {

  /**
   * REPORT lets readers raise warnings, dialogs and exceptions. SILENT suppresses them, and in
   * several readers it also makes them return right after the first header or point, so a caller
   * can test whether a file matches a format.
   */
  public static enum Errors {
    REPORT, SILENT
  }

  public FileStuff(int argToCheckUsage) {
  } // for debug

  /**
   * Unchecked exception used to abort a parse from deep inside a reader, including from readLine.
   * It keeps the reader so readImpedancesFile can show the reader's line count.
   */
  public static class ImpedanceFileException extends RuntimeException {
    String message;
    MyBufferedReader myBR;

    /**
     * The report value is accepted but not stored; only the reader and message are kept.
     */
    public ImpedanceFileException(Errors report, MyBufferedReader br, String msg) {
      myBR = br;
      message = msg;
    }

    public String getMessage() {
      return message;
    }

    public MyBufferedReader getBR() {
      return myBR;
    }
  }

  /**
   * Always throws, so any statement after a call to it is not reached.
   */
  static void impedanceFileException(Errors report, MyBufferedReader br, String msg) {
    throw (new ImpedanceFileException(report, br, msg));
  }

  L myL = new L();

  // Warning many errors ignored because of where this function is called.... unsophisticated...
  static boolean okToReadFileNamed(String name) {
    // The flag is only cleared by the checks: the file is not regular, has zero size, its
    // attributes can't be read, or it is not readable. The existence check is the one that returns
    // at once.
    boolean rval = true;
    File file = new File(name);
    Path path = file.toPath();
    try {
      // readAttributes follows symbolic links by default, so a link to a regular file passes this
      // check.
      BasicFileAttributes attr =
          Files.readAttributes(path, BasicFileAttributes.class);
      if (!attr.isRegularFile())
        rval = false;
      // A zero-length file is turned away so that no format reader is ever tried on empty input.
      if (attr.size() == 0)
        rval = false;
    } catch (IOException e) {
      rval = false;
    }
    if (!file.exists())
      return false;
    if (!file.canRead())
      rval = false;

    return rval;
  }

  static boolean wasInterrupted() {
    // isInterrupted leaves the thread's interrupt flag set, unlike Thread.interrupted(), so the
    // flag is still visible to the caller afterwards.
    return Thread.currentThread().isInterrupted();
  }

  /**
   * Reader over whatever FileArchive.open returns, adding a line counter and a per-line character
   * check that throws ImpedanceFileException on unexpected characters.
   */
  public static class MyBufferedReader extends BufferedReader {

    String fileName;
    /**
     * Counts calls to readLine, including the call that hits end of input. After the first line
     * has been read it is 1; the sniffing readers use it to give up after ten lines.
     */
    int lineNumber;
    File file;

    public MyBufferedReader(Errors report, String name)
        throws IOException {
      super(FileArchive.open(report, name));
    }

    /**
     * Characters inside double quotes are not checked, and a backslash inside quotes also skips
     * the character after it. Outside quotes, only tab, the printable ASCII range and the single
     * character Ω pass. For example, a degree sign outside quotes throws with code 176.
     */
    public String readLine() throws IOException {
      boolean inQuotes = false;
      boolean escaped = false;
      // Incremented before the read, so the count also rises on the call that returns null at end
      // of input.
      lineNumber++;
      String rval = super.readLine();
      if (rval == null)
        return rval;
      for (int i = 0; i < rval.length(); i++) {
        char c = rval.charAt(i);
        // The character after a quoted backslash is skipped whatever it is, so an escaped quote
        // does not end the quoted section.
        if (escaped) {
          escaped = false;
          continue;
        }
        if (inQuotes && c == '\\') {
          escaped = true;
          continue;
        }
        if (c == '"') {
          inQuotes = !inQuotes;
          continue;
        }
        if (inQuotes)
          continue;
        // readLine already strips line terminators, so tab is in practice the only control
        // character let through.
        if (c == '\n' || c == ' ' || c == '\t')
          continue;
        // This covers codes 32 to 126. DEL (127) and every character above it fall through to the
        // Ω test.
        if (' ' <= c && c < 127)
          continue;
        String ch = rval.substring(i, i + 1);
        String ohms = "Ω";
        // Ω is the only non-ASCII character accepted unquoted; the whitespace-separated header
        // test in readImpedancesFromBR matches "R(Ω)" and "jX(Ω)".
        if (ch.equals(ohms))// greek captial letter omega! WTF!
          continue;
        // Thrown from inside readLine, so callers that catch only IOException let it propagate up
        // to readImpedancesFile or readTouchstoneFile.
        throw (new ImpedanceFileException(Errors.REPORT, this, "Bad Character " + (int) c + "(decimal)"));
      }
      return rval;
    }

    /**
     * Swallows IOException on close, so close can be called from finally blocks and
     * try-with-resources without a checked exception; the failure is only handed to S.p.
     */
    public void close() {
      try {
        super.close();
      } catch (IOException e) {
        S.p("readline Exception", e);
      }
    }
  }

  /**
   * Returns null for a null name or when opening throws FileNotFoundException; any other
   * IOException propagates to the caller.
   */
  public static MyBufferedReader getInputMyBufferedReader(Errors report, String name)
      throws IOException {
    MyBufferedReader br = null;
    if (name == null)
      return null;
    try {
      br = new MyBufferedReader(report, name);
    } catch (FileNotFoundException e) {
      br = null;
    }
    return br;
  }

  /**
   * Parses a header of the form "Generic fCol fScale rCol xCol": 1-based column numbers plus a
   * frequency multiplier. It then reads the remaining lines through readImpedancesFromCSV. For
   * "Generic 1 1000 2 3", columns 0, 1, 2 are used with freqScale 1000000/1000 = 1000, so a
   * frequency cell of 14000 is stored as 14 MHz.
   */
  static boolean readImpedancesFromGenericCSV(Errors report, String lineIn, MyBufferedReader br,
      Impedances impedances) {
    boolean success = true;
    // Trailing commas are stripped before empty fields are filled with 0, so a row ending "x,,"
    // gains no trailing zero field.
    String line = lineIn.replaceAll(",+$", ""); // remove trailing commas
    line = line.replaceAll(",\\s*,", ",0,"); // any contiguous commas insert a zero
    line = line.replaceAll("^\\s*", "");// any leading blanks
    // Commas and whitespace both separate fields, and any run of them counts as one separator.
    String[] fields = line.split("[,\\s]+");
    int fCol = 0;
    int rCol = 1;
    int xCol = 2;
    double fScale = 1000000.0; // default to Mhz

    try {
      WarningFrame.addWarn("Generic CSV file:" + impedances.getFileName(),
          (fields.length != 5 && report == Errors.REPORT),
          "\n    needs 5 items but got:" + lineIn);
      // Add the 'Generic' aspects of csv parsed and even partial readings of file will have the
      // 'Generic' parts.
      impedances.addRaw(fields);
      // With any other field count, fCol stays 0, so the success test below fails; only five-field
      // headers go on to read data.
      if (fields.length == 5) {
        fCol = Integer.valueOf(fields[1]);
        fScale = myValueOf(fields[2]);
        rCol = Integer.valueOf(fields[3]);
        xCol = Integer.valueOf(fields[4]);
      }
      // Columns here are 1-based, so zero or a negative value is rejected; the conversion to
      // 0-based happens in the call below.
      success = (fCol > 0 && rCol > 0 && xCol > 0);
    } catch (NumberFormatException e) {
      success = false;
    }
    WarningFrame.addWarn("Read Generic CSV:" + impedances.getFileName(),
        (!success && report == Errors.REPORT),
        "\n    First line must have five fields, eg: 'Generic fColumn fMultiplier rColumn xColumn");

    if (success) {
      success = readImpedancesFromCSV(report, br, impedances, 0, fCol - 1, rCol - 1, xCol - 1,
          1000000.0 / fScale);
    }

    return success;
  }

  /**
   * unsafeEngToDouble's null result becomes a NumberFormatException, so every reader's existing
   * catch blocks also handle text that won't parse.
   */
  static Double myValueOf(String s) throws NumberFormatException {
    Double d = SCMath.unsafeEngToDouble(s);
    if (d == null)
      throw (new NumberFormatException());
    return d;
  }

  static S myS = new S();

  /**
   * Expects a "Created:" line, then "Z0 <ohms>", then a header row beginning Freq(MHz) S11mag(dB)
   * S11phase(deg) S21mag(dB) S21phase(deg). Six-field data rows after the header give S11 and S21
   * in dB and degrees. Returns null on an I/O error or when no header is found.
   */
  public static ScatteringParameters readAIM2180s2p(Errors report, String name)
      throws IOException {
    boolean headerSeen;
    MyBufferedReader br = getInputMyBufferedReader(report, name);
    if (br == null)
      return null;
    Double reference = null;
    ScatteringParameters sp = new ScatteringParameters(name);
    sp.numPorts = 2;
    ATransform transform = new TransformDB("S");
    headerSeen = false;
    boolean sawCreated = false;
    try {
      String line;
      while ((line = br.readLine()) != null) {
        line = line.replaceAll(",", " ");// commas into spaces
        line = line.replaceAll("^\\s*", "");// remove leading spaces
        line = line.replaceAll("\\s*$", "");// remove trailing spaces
        String[] fields = line.split("\\s+");
        if (fields.length > 0 && fields[0].equalsIgnoreCase("Created:")) {
          sawCreated = true;
        } else if (fields.length == 2 && sawCreated && !headerSeen && reference == null
            && fields[0].equalsIgnoreCase("Z0")) {
          reference = 50.;
          reference = Double.valueOf(fields[1]);
        } else if (fields.length > 5 && sawCreated && reference != null
            && fields[0].equalsIgnoreCase("Freq(MHz)")
            && fields[1].equals("S11mag(dB)") && fields[2].equals("S11phase(deg)")
            && fields[3].equals("S21mag(dB)") && fields[4].equals("S21phase(deg)")) {
          // In SILENT mode, finding the header alone accepts the file, so the returned object has
          // no points in it.
          if (report == Errors.SILENT)
            return sp;
          headerSeen = true;
        } else if (!headerSeen) {
          if (br.lineNumber > 10)
            return null; // didn't find it in 10 lines...
        } else if (fields.length == 6) {
          // Main match is right here:
          try {
            double MHz = myValueOf(fields[0]);
            double s11mag = myValueOf(fields[1]);
            double s11deg = myValueOf(fields[2]);
            double s21mag = myValueOf(fields[3]);
            double s21deg = myValueOf(fields[4]);
            // For example, (-20 dB, 90°) becomes magnitude 10^(-20/20) = 0.1 at 90 degrees, about
            // 0 + 0.1j.
            Complex s11 = transform.doTransform(new Complex(s11mag, s11deg));
            Complex s21 = transform.doTransform(new Complex(s21mag, s21deg));
            if (report == Errors.SILENT)
              break;
            // Only S11 and S21 come from the file; the other two parameters are passed as
            // Complex.ZERO.
            SPRM sprm = new SPRM(s11, s21, Complex.ZERO, Complex.ZERO, Complex.FIFTY,
                new Complex(reference));
            sp.addItem(MHz, sprm, fields);
          } catch (NumberFormatException e) {// keep trying.
          } catch (ArrayIndexOutOfBoundsException e) {
            S.p("woops 2180 oob");
          }
        }
      }
    } catch (IOException e) {
      return null;
    } finally {
      if (br != null) {
        br.close();
      }
    }
    // A file whose header never appeared, for example one shorter than ten lines, yields null.
    if (!headerSeen)
      return null;
    return sp;
  }

  /**
   * Reads the rest of a table whose fields are separated by commas or whitespace. f, r and x are
   * 0-based column indexes, and the frequency is divided by freqScale. Rows that are too short or
   * don't parse are skipped silently. Returns true once at least one point was added; in SILENT
   * mode it returns right after the first point.
   */
  public static boolean readImpedancesFromCSV(Errors report, MyBufferedReader br,
      Impedances impedances, int numFields, int f, int r, int x, double freqScale,
      int... dimensions) {
    if (br == null)
      return false;
    boolean someIn = false;
    // With exactly one extra column, each point is tagged "src" with that column's value. With
    // none or several extra columns, the plain three-value addItem is used, so the axis values are
    // read but not stored.
    double[] axes = new double[dimensions.length];
    try {
      String line;
      while ((line = br.readLine()) != null) {
        line = line.replaceAll(",", " ");// commas into spaces
        line = line.replaceAll("^\\s*", "");// remove leading spaces
        line = line.replaceAll("\\s*$", "");// remove trailing spaces
        String[] fields = line.split("\\s+");
        try {
          // addRaw runs before parsing, so lines that then fail, such as headers or comments, are
          // still kept as raw records.
          impedances.addRaw(fields);
          // For example, the row "14.2,50,-3" with f=0, r=1, x=2 and freqScale 1 adds (14.2 MHz,
          // 50, -3).
          double fVal = myValueOf(fields[f]);
          double rVal = myValueOf(fields[r]);
          double xVal = myValueOf(fields[x]);

          // This piece of horse hockey could prolly use checks....
          for (int dim = 0; dim < dimensions.length; dim++) {
            axes[dim] = myValueOf(fields[dimensions[dim]]);
          }
          if (axes.length == 1) {
            impedances.addItem(fVal / freqScale, rVal, xVal, "src", axes[0]);
          } else {
            impedances.addItem(fVal / freqScale, rVal, xVal);
          }
          someIn = true;
          if (report == Errors.SILENT)
            return someIn;
        } catch (NumberFormatException e) {
        } catch (ArrayIndexOutOfBoundsException e) {
        }
      }
    } catch (IOException e) {
      return false;
    }

    return someIn;
  }

  /**
   * Lines with exactly three fields are read as MHz, S11 in dB and degrees, converted to a
   * reflection coefficient, then to impedance against 50 ohms. Lines with any other field count
   * are skipped. A number that doesn't parse throws NumberFormatException out of this method.
   */
  public static void readS11dbDegFile(MyBufferedReader br, Impedances impedances)
      throws IOException {
    String line;
    while ((line = br.readLine()) != null) {
      while (line.length() > 0 && line.charAt(0) == ' ')
        line = line.substring(1);// remove leading blanks
      String fields[] = line.split("\\s+");
      if (fields.length != 3)
        continue;
      double MHz = myValueOf(fields[0]);
      double magDb = myValueOf(fields[1]);
      double degrees = myValueOf(fields[2]);
      // Converts degrees to radians: 90 degrees becomes π/2.
      double angle = degrees * 2 * Math.PI / 360.0;
      double mag = magDb / 20.0;
      mag *= (Math.log(10));
      // These three steps compute 10^(dB/20); for example, -6.02 dB gives a magnitude of about
      // 0.5.
      mag = Math.exp(mag);
      Complex gamma = new Complex(mag * Math.cos(angle), mag * Math.sin(angle));
      Complex z = SCMath.arcGamma(gamma, Complex.FIFTY);
      impedances.addRaw(fields);
      impedances.addItem(MHz, z.real(), z.imag());
    }
  }

  /**
   * Reads at most the first ten lines, looking for a known header, then hands the rest of the
   * reader to the matching parser. The order of the tests matters. The exact
   * "Freq(MHz),R(Ohm),jX(Ohm)" test has to come before the bare "Freq(MHz)" test further down,
   * which would otherwise claim that file with R and X in columns 2 and 3.
   */
  public static boolean
      readImpedancesFromBR(Errors report, MyBufferedReader br, Impedances impedances) {
    if (br == null)
      return false;
    try {
      boolean success = false;
      String line;
      while ((line = br.readLine()) != null) {
        // Once the eleventh line has been read without a match, the file is not recognized.
        if (br.lineNumber > 10)
          return false;
        // fields suits comma-separated headers and ssv suits space-separated ones. An empty line
        // splits into one empty string, so only a line made entirely of commas gives zero fields.
        String fields[] = line.split(",");
        String ssv[] = line.split("\\s+");
        if (fields.length == 0)
          continue;
        // Case-insensitive match: MHz, then dB, then deg must appear in that order within the
        // first comma field. true is returned however many points the following lines yield.
        if (fields[0].matches("(?i).*MHz.+db.+deg.*")) {
          readS11dbDegFile(br, impedances);
          br.close();
          return true;
        }
        // The header field has to include the literal double quotes around it.
        if (fields[0].equalsIgnoreCase("\"Freq MHz\"")) {
          readImpedancesFromCSV(report, br, impedances, 6, 0, 2, 3, 1.0);
          br.close();
          return true;
        }
        // Several AZplots have data preceeded by a line with Generic
        if (isAZplots(fields[0])) {// '.zgen'
          line = br.readLine();
          if (line.matches(".*Freq.*MHz.*Rs.*Xs.*")) {
            readImpedancesFromCSV(report, br, impedances, 3, 0, 1, 2, 1.0);
          }
          br.close();
          return true;
        }
        // Frequencies here are in Hz, so freqScale 1000000 turns 14000000 into 14 MHz; R is read
        // from column 3 and X from column 5.
        if (fields[0].equalsIgnoreCase("Frequency(Hz)")) {
          success = readImpedancesFromCSV(report, br, impedances, 7, 0, 3, 5, 1000000.0);
          br.close();
          return success;
        }
        if (fields[0].equalsIgnoreCase("Freq(MHz)") && fields[1].equalsIgnoreCase("R(Ohm)")
            && fields[2].equalsIgnoreCase("jX(Ohm)")) {
          success = readImpedancesFromCSV(report, br, impedances, 6, 0, 1, 2, 1.0);
          br.close();
          return success;
        }
        // This file format fails upon Omega greek letter in the comma separated list when using
        // Windows.
        // HP8753D spits out things like this.
        if (ssv.length >= 3 && ssv[0].equalsIgnoreCase("Freq(MHz)")
            && ssv[1].equalsIgnoreCase("R(Ω)")
            && ssv[2].equalsIgnoreCase("jX(Ω)")) {
          success = readImpedancesFromCSV(report, br, impedances, 6, 0, 1, 2, 1.0);
          br.close();
          return success;
        }
        // The whole line is passed on, because the Generic header itself carries the column
        // layout.
        if (line.startsWith("Generic ") || line.startsWith("Generic\t")
            || line.startsWith("Generic,")) {
          success = readImpedancesFromGenericCSV(report, line, br, impedances);
          br.close();
          return success;
        }
        // Matched exactly, including the two trailing commas.
        if (line.equals("Freq,R,X,,")) {
          success = readImpedancesFromCSV(report, br, impedances, 0, 0, 1, 2, 1.0);
          br.close();
          return success;
        }
        // copy/paste of RenvaVex screen
        if (fields[0].equalsIgnoreCase("Freq(MHz)")) {
          // This layout takes R and X from columns 2 and 3, not 1 and 2.
          success = readImpedancesFromCSV(report, br, impedances, 9, 0, 2, 3, 1.0);
          br.close();
          return success;
        }
        // Accepts commas or whitespace between Freq, R and X, with anything allowed after X.
        if (line.matches("Freq[,\\s]+R[,\\s]+X.*")) {
          success = readImpedancesFromCSV(report, br, impedances, 3, 0, 1, 2, 1.0);
          br.close();
          return success;
        }

        // Each program banner picks a reader: nec2c output uses whitespace fields, while NEC-2D
        // and NEC-4.x output uses fixed columns. The unescaped dots in "4.1" and "4.2" match any
        // character.
        if (line.matches(".*NUMERICAL\\s+ELECTROMAGNETICS\\s+CODE\\s+\\(nec2c\\).*"))
          return readCCN_NECOutput(br, impedances);
        if (line.matches(".*NUMERICAL\\s+ELECTROMAGNETICS\\s+CODE\\s+\\(NEC-2D\\).*"))
          return read4NEC2_NECOutput(report, br, impedances);
        if (line.matches(".*NUMERICAL\\s+ELECTROMAGNETICS\\s+CODE\\s+\\(NEC-4.1\\).*"))
          return read4NEC2_NECOutput(report, br, impedances);
        if (line.matches(".*NUMERICAL\\s+ELECTROMAGNETICS\\s+CODE\\s+\\(NEC-4.2\\).*"))
          return read4NEC2_NECOutput(report, br, impedances);

      }
    } catch (IOException e) {
      // A read failure becomes a warning naming the file, and false is returned.
      WarningFrame.addWarn("IMPEDANCE FILE IO ERROR", impedances.getFileName());
      return false;
    }
    return false;
  }

  /**
   * The lower-cased text must contain "zplots", and also "generic" or "generated" at an index
   * above 0. For example, "AZplots Generic" gives "generic" at index 8, so the result is true.
   */
  static boolean isAZplots(String line) {
    line = line.toLowerCase();
    if (line.indexOf("zplots") < 0)
      return false;
    if (line.indexOf("generic") > 0)
      return true;
    if (line.indexOf("generated") > 0)
      return true;

    return false;
  }

  /**
   * Each "FREQUENCY= x MHZ" line sets the current frequency. After an "ANTENNA INPUT PARAMETERS"
   * banner and the REAL/IMAG column header, the next line holds the impedance at fixed character
   * columns. Both flags are reset after each read, so each frequency block adds at most one point.
   */
  private static boolean read4NEC2_NECOutput(Errors report, MyBufferedReader br,
      Impedances impedances)
      throws IOException {
    if (br == null)
      return false;
    impedances.verifySizes = false;
    String line;
    String freqString = "0";
    boolean sawAntennaInput = false;
    boolean sawFrequency = false;
    int found = 0;
    while ((line = br.readLine()) != null) {
      line = line.trim();
      String fields[] = line.split("\\s+");
      if (fields.length == 3 && fields[0].equalsIgnoreCase("FREQUENCY=")
          && fields[2].equalsIgnoreCase("MHZ")) {
        freqString = fields[1];
        sawFrequency = true;
      }
      if (sawFrequency && line.matches("- - - ANTENNA INPUT PARAMETERS - - -")) {
        sawAntennaInput = true;
      }
      if (sawFrequency
          && line
              .matches(
                  "- - - STRUCTURE EXCITATION DATA AT NETWORK CONNECTION POINTS - - -"))
        ;
      if (sawFrequency && sawAntennaInput && line.matches(
          ".+REAL\\s+IMAG\\.\\s+REAL\\s+IMAG\\.\\s+REAL\\s+IMAG\\.\\s+REAL\\s+IMAG\\.\\s+.+")) {
        sawFrequency = false;
        sawAntennaInput = false;

        // Read a line that looks like this:
        // 1 1 12.7152687 0.0000 31.5810401 -364.9599x 0.12010 0.77435 0.002852 0.009102
        if ((line = br.readLine()) == null)
          break;
        // The real part occupies characters 60 to 71 (16*3+12 = 60, width 12) and the imaginary
        // part characters 72 to 83.
        int n = 16 * 3 + 12;
        int m = 12;

        // This string determines which port you are looking at.
        String tagNum = line.substring(0, 6);
        // The first six characters with spaces removed give the tag number; if that text doesn't
        // parse, tag stays -1.
        tagNum = tagNum.replaceAll(" ", "");
        int tag = -1;
        try {
          tag = Integer.valueOf(tagNum);
        } catch (NumberFormatException e) {
        }
        String realString = line.substring(n, n + m);
        String imagString = line.substring(n + m, n + m + m);
        try {
          double freq = myValueOf(freqString);
          double real = myValueOf(realString);
          double imag = myValueOf(imagString);
          // Only for tag number 29901, the pair is replaced by its reciprocal before being stored.
          if (tag == 29901) {// Debug somehow this petulant beast got inverted.
            Complex c = (new Complex(real, imag)).inverse();
            real = c.real();
            imag = c.imag();
          }
          impedances.addItem(freq, real, imag);
          found++;
        } catch (NumberFormatException e) {
          if (report == Errors.REPORT)
            WarningFrame.addWarn("4NEC2: Unrecognized file format:" + impedances.getFileName(),
                "\n" + line);
          if (found != 0)
            return true;
          return false;
        }
      }
    }
    // Reaching end of input returns true whatever the count of points found.
    return true;
  }

  /**
   * After the REAL IMAGINARY header row, the next line is split on whitespace, and fields 6 and 7
   * give the impedance's real and imaginary parts, with the frequency taken from the latest
   * FREQUENCY line. Both parse failures and rows that are too short stop the read.
   */
  private static boolean readCCN_NECOutput(MyBufferedReader br, Impedances impedances)
      throws IOException {
    if (br == null)
      return false;

    String line;
    String freqString = "0";
    int found = 0;
    while ((line = br.readLine()) != null) {
      line = line.trim();
      // After this rewrite, "FREQUENCY : 14.2 MHz" splits into three fields and matches the test
      // below; without it, the same line would split into four.
      line = line.replaceAll("FREQUENCY :", "FREQUENCY=");
      String fields[] = line.split("\\s+");
      if (fields.length == 3 && fields[0].equalsIgnoreCase("FREQUENCY=")
          && fields[2].equalsIgnoreCase("MHz")) {
        freqString = fields[1];
      }
      if (line
          .matches(".+REAL\\s+IMAGINARY\\s+REAL\\s+IMAGINARY\\s+REAL\\s+IMAGINARY\\s+REAL\\s+IMAGINARY\\s+.+")) {
        // Read a line that looks like this:
        // 1 1 12.7152687 0.0000 31.5810401 -364.9599x 0.12010 0.77435 0.002852 0.009102
        if ((line = br.readLine()) == null)
          break;
        try {
          fields = line.trim().split("\\s+");
          // In a row like "1 1 12.7 0.0 31.5 -364.9 0.12010 0.77435 ...", fields[6] is 0.12010 and
          // fields[7] is 0.77435.
          impedances.addItem(myValueOf(freqString), myValueOf(fields[6]),
              myValueOf(fields[7]));
          found++;
        } catch (NumberFormatException e) {
          WarningFrame.addWarn("CCNec: Unrecognized file format:" + impedances.getFileName(),
              "\n" + line);
          if (found != 0)
            return true;
          return false;
        } catch (ArrayIndexOutOfBoundsException e) {
          if (found != 0)
            return true;
          return false;
        }
      }
    }
    int size = impedances.getSize();
    // Unlike the fixed-column NEC reader, ending with nothing stored gives a warning and false.
    if (size == 0) {
      WarningFrame.addWarn("CCNec: couldn't find any impedance lines in:" + impedances.getFileName());
      return false;
    }
    return true;
  }

  /**
   * Replaces the extension of the last path component with ext, or appends one if there is none.
   * "a/b.txt" with "s2p" gives "a/b.s2p", while "a.b/c" gives "a.b/c.s2p" because that dot comes
   * before the separator. A leading dot in ext is dropped, and a null ext returns "".
   */
  public static String forceExtension(String name, String ext) {
    if (ext == null) {
      ext = "";
      return "";
    }
    if (ext.length() > 0 && ext.charAt(0) == '.') {
      ext = ext.substring(1);
    }
    int slash = name.lastIndexOf(File.separator);
    int dot = name.lastIndexOf(".");
    String base = name;
    if (dot > slash) {
      base = name.substring(0, dot);
    }
    return base + "." + ext;
  }

  /**
   * Returns the text after the last dot of the final path component, or "". A name whose only dot
   * is its first character, such as ".profile", yields "" because the test is i > 0.
   */
  public static String getExtension(String name) {
    String rval = "";
    Character fileSeparator = System.getProperty("file.separator").charAt(0);
    // .....MacOSClassic is ":"
    int i = name.lastIndexOf(fileSeparator);
    if (i >= 0)
      name = name.substring(i + 1);
    i = name.lastIndexOf('.');
    if (i > 0)
      rval = name.substring(i + 1);
    return rval;
  }

  /**
   * Returns a component only for an existing file with the exact lower-case extension "ssce" that
   * passes the version check and starts with an "element" tag; otherwise it returns null.
   */
  public static ComponentBase filenameToComponent(String fileName) {
    File foo = new File(fileName);
    if (!foo.exists())
      return null;
    if (!"ssce".equals(getExtension(foo.getPath())))
      return null;
    String entireFile = FileUtilities.readEntireFileToString(Errors.SILENT, foo);
    XMLLike xmlLike = new XMLLike(entireFile);
    String tmp = VersionControl.fromXMLLike(xmlLike);
    if (tmp != null && VersionControl.abortP(tmp))
      return null;
    if (!xmlLike.takeTagIf("element"))
      return null;
    ComponentBase cb = SmithComponent.fromXMLLike(xmlLike);
    return cb;
  }

  /**
   * The base version returns its input unchanged. type holds the parameter kind taken from the
   * option line, S, Y or Z, which getScatteringParams switches on.
   */
  static class ATransform {
    String type;

    public ATransform(String t) {
      type = t;
    }

    public Complex doTransform(Complex tmp) {
      return tmp;
    }
  }

  /**
   * RI pairs are already real and imaginary parts, so they pass through unchanged.
   */
  static class TransformRI extends ATransform {

    public TransformRI(String t) {
      super(t);
    }

    public Complex doTransform(Complex arg) {
      return arg;
    }

  }

  /**
   * Converts a (dB, degrees) pair to a linear complex value; for example, (0, 180) gives magnitude
   * 1 at 180 degrees, about -1 + 0j.
   */
  static class TransformDB extends ATransform {

    public TransformDB(String t) {
      super(t);
    }

    public Complex doTransform(Complex arg) {
      double mag = arg.real();
      double angle = arg.imag() * 2 * Math.PI / 360.0;
      mag /= 20.;
      mag *= (Math.log(10));
      mag = Math.exp(mag);
      Complex rval = new Complex(mag * Math.cos(angle), mag * Math.sin(angle));
      return rval;
    }
  }

  /**
   * Converts a (linear magnitude, degrees) pair; for example, (2, 90) gives about 0 + 2j.
   */
  static class TransformMA extends ATransform {

    public TransformMA(String t) {
      super(t);
    }

    public Complex doTransform(Complex arg) {
      double mag = arg.real();
      double angle = arg.imag() * 2 * Math.PI / 360.0;
      Complex rval = new Complex(mag * Math.cos(angle), mag * Math.sin(angle));
      return rval;
    }
  }

  public static SPRM getScatteringParams(Errors report, ArrayList<String> parts, ATransform trans,
      Complex Zo1, Complex Zo2) {
    // The first entry is the frequency, and each following pair is one complex value. A two-port
    // row of 9 strings gives 4 values, and a one-port row of 3 strings gives 1.
    int numComplexes = (parts.size() - 1) / 2;
    // At least four slots are allocated, so for one-port data slots 1 to 3 stay null and are
    // passed to SPRM as null.
    Complex[] vals = new Complex[Math.max(4, numComplexes)];
    for (int i = 0; i < numComplexes; i++) {
      Complex tmp =
          new Complex(myValueOf(parts.get(1 + i * 2)), myValueOf(parts.get(1 + i * 2 + 1)));
      tmp = trans.doTransform(tmp);
      vals[i] = tmp;
    }
    if (trans.type.equalsIgnoreCase("S")) {
      // Only arrays whose length is not 4 are transposed. Two-port rows, and the 4-slot one-port
      // array, keep file order, while 3-port (9) and 4-port (16) arrays are reordered.
      if (vals.length != 4) {
        vals = transpose(vals);
      }
      return new SPRM(vals, Zo1, Zo2);
    } else if (trans.type.equalsIgnoreCase("Y")) {
      if (numComplexes == 1) {// one-port data
        // For one-port admittance data, the value is inverted and passed with Zo1 to SCMath.gamma
        // to get the reflection coefficient.
        Complex gamma =
            SCMath.gamma(vals[0].inverse().times(new Complex[] {Zo1}), Zo1);
        SPRM sprm =
            new SPRM(gamma, vals[1], vals[2], vals[3], Zo1, Zo2);
        return sprm;
      } else if (numComplexes == 4) {
        Y y = new Y(vals[0], vals[1], vals[2], vals[3]);
        // The Y branch gives y.sprm Zo1 for both ports, while the Z branch passes Zo1 and Zo2. The
        // Touchstone caller keeps both references equal.
        SPRM sprm = y.sprm(Zo1, Zo1);
        return sprm;
      } else {
        // Three-port admittance data lands here: a warning is raised, then control falls through
        // to the empty SPRM below.
        WarningFrame.addWarn("Unsupported SPARAM format or port count:", report == Errors.REPORT,
            trans.type);
      }
    } else if (trans.type.equalsIgnoreCase("Z")) {
      if (numComplexes == 1) {// one-port data
        Complex gamma =
            SCMath.gamma(vals[0].times(new Complex[] {Zo1}), Zo1);
        SPRM sprm =
            new SPRM(gamma, vals[1], vals[2], vals[3], Zo1, Zo2);
        return sprm;
      } else if (numComplexes == 4) {
        Z z = new Z(vals[0], vals[1], vals[2], vals[3]);
        SPRM sprm = z.sprm(Zo1, Zo2);
        return sprm;
      } else {
        WarningFrame.addWarn("Unsupported SPARAM format or port count:", report == Errors.REPORT,
            trans.type);
      }
    } else {
      WarningFrame.addWarn("Unsupported SPARAM format:", report == Errors.REPORT, trans.type);
    }

    // Unsupported cases return an empty SPRM rather than null, so the caller still stores a point.
    return new SPRM();
  }

  /**
   * Swaps rows and columns of a square matrix stored row by row. For 9 entries, index 1 (row 0,
   * column 1) moves to index 3 (row 1, column 0). A length that is not a perfect square only
   * prints a message, and slots the loops never fill stay null.
   */
  static Complex[] transpose(Complex[] params) {
    Complex[] rval = new Complex[params.length];
    int sqr = (int) Math.round(Math.sqrt(params.length));
    if (sqr * sqr != params.length)
      System.err.println("bad params length " + sqr);
    for (int column = 0; column < sqr; column++) {
      for (int row = 0; row < sqr; row++) {
        int from = column * 1 + row * sqr;
        int to = column * sqr + row * 1;
        rval[to] = params[from];
      }
    }
    return rval;
  }

  // Screen out lines with Noise in them, preprocess other lines.
  public static String readTouchstoneLine(MyBufferedReader br)
      throws IOException {
    // Returns null both at end of input and on a comment line mentioning noise parameters, which
    // ends the caller's read loop so any data after it is ignored. Text after '!' is cut only when
    // the '!' is not the first character; a line starting with '!' is returned whole and the
    // caller skips it.
    String rval;
    rval = br.readLine();
    if (rval == null)
      return rval;
    if (rval.matches("(?i).*!.*noise.*parameter.*"))
      return null;
    int bangAt = rval.indexOf("!");
    if (bangAt > 0)
      rval = rval.substring(0, bangAt);
    return rval;
  }

  /**
   * Splits on tabs, spaces and underscores and compares word by word, ignoring case, with "*"
   * matching any word; the word counts must be equal. For example, "[Number of Frequencies] 201"
   * matches numberOfFrequenciesStrings.
   */
  private static boolean touchStoneOption(String line, String[] syntax) {
    String[] parts = line.split("[\t _]+");
    if (parts.length != syntax.length)
      return false;
    for (int i = 0; i < parts.length; i++) {
      if (syntax[i].equalsIgnoreCase("*"))
        continue;
      if (syntax[i].equalsIgnoreCase(parts[i]))
        continue;
      return false;
    }
    return true;
  }

  /**
   * true exactly when myValueOf accepts the text.
   */
  private static boolean isNumber(String str) {
    try {
      myValueOf(str);
    } catch (NumberFormatException e) {
      return false;
    }
    return true;
  }

  /**
   * A match counts only at an index above 0, so a bare name starting with "shunt" is not treated
   * as shunt, but "dir/shunt.s2p" is.
   */
  static boolean shuntName(String name) {
    String lc = name.toLowerCase();
    if (lc.indexOf("shunt") > 0)
      return true;
    if (lc.indexOf("snt") > 0)
      return true;
    if (lc.indexOf("shnt") > 0)
      return true;
    return false;
  }

  /**
   * Read a 1 to 4 port touchstone file.<br>
   * returns null if anything wrong.<br>
   * Return is accompanies by message to user via warning.doDialog().
   * 
   * @param report, true relative to printing error messages to warning.WarningFrame().
   * @param name, the filename
   */
  public static ScatteringParameters readTouchstoneFile(Errors report, String name)
      throws IOException {
    // Any ImpedanceFileException raised during parsing becomes a null result, while IOException
    // still reaches the caller.
    try {
      return actualReadTouchstoneFile(report, name);
    } catch (ImpedanceFileException e) {
      return null;
    }
  }

  public static synchronized ScatteringParameters actualReadTouchstoneFile(Errors report,
      String name)
      throws IOException {
    // The port count comes from the extension, and the '#' option line sets the parameter type,
    // number format and frequency units. Version 2 bracket keywords are checked against the port
    // count. Numbers are collected across lines until one frequency's worth, 1 + 2·n², is present.
    // Being static and synchronized, calls for any file are serialized on the class.
    ScatteringParameters sp = new ScatteringParameters(name);
    boolean hasDot = false;
    MyBufferedReader br = null;
    String riMAdbString = "";
    String ext = getExtension(name);
    // Shunt handling is decided from the file name alone.
    sp.isShunt = shuntName(name);
    ArrayList<String> data = new ArrayList<>();
    if ("s4p".equalsIgnoreCase(ext)) {
      sp.numPorts = 4;
    } else if ("s3p".equalsIgnoreCase(ext)) {
      sp.numPorts = 3;
    } else if ("s2p".equalsIgnoreCase(ext)) {
      sp.numPorts = 2;
    } else if ("s1p".equalsIgnoreCase(ext)) {
      sp.numPorts = 1;
    } else {
      // Any other extension, including an upper/lower mix like "S2P", is accepted only because of
      // equalsIgnoreCase; a name with no Touchstone extension returns null.
      return null;
    }

    br = getInputMyBufferedReader(report, name);
    if (br == null)
      return null; // didn't read ...
    // Some files are just 'not' readable...
    boolean gotData = false;
    double fUnits = 1.;// nominal??
    ATransform transform = new ATransform("");
    String type = "";
    String line = null;
    try {
      while ((line = readTouchstoneLine(br)) != null) {// read touchstone file here

        if (line.startsWith("!") || line.startsWith("//")) {
          continue; // no fields to see here
        }
        if (line.startsWith("#")) {
          // "#MHz S RI R 50" becomes "# MHz S RI R 50", so the split below isolates '#' as its own
          // token.
          line = "# " + line.substring(1);// make sure its sep out.
        }
        line = line.replaceAll("\\s+", " ");// all whitespace into a single space
        line = line.replaceAll("^\\s*", "");// remove leading spaces
        line = line.replaceAll("\\s*$", "");// remove trailing spaces
        if (line.length() == 0)
          continue;
        String[] las = line.split(" ");
        String[] parts = las;
        if (parts.length == 0)
          continue;

        // ReadOption line:
        // three significant options: frequency units
        // type of parameters (S, Y or Z) {Pick up from elsewhere}
        // impedance units {Pick up from elsewhere}

        if (parts.length > 1 && parts[0].equalsIgnoreCase("#")) {
          type = "";// "S Y Z"
          // First break the line into tokens, allowing for separating = signs.
          if (parts.length == 5) {
            // A five-token line such as "# GHz S MA R=50" is split again on whitespace, '+' or
            // '=', giving the six tokens "#", "GHz", "S", "MA", "R", "50".
            parts = line.split("[\\s+=]");
          }
          if (parts.length == 6) {
            // Six tokens need an S, Z or Y type, an R in fifth place and a number in sixth. For
            // example, "# MHz S RI R 50" gives type S, format RI and reference 50.
            type = parts[2];
            if ( (type.equalsIgnoreCase("S") || type.equalsIgnoreCase("Z")|| type.equalsIgnoreCase("Y"))
                && parts[4].equalsIgnoreCase("R") && isNumber(parts[5])) {
              riMAdbString = parts[3];
            } else {
              impedanceFileException(report, br, "Missing or badly formed option line\n\"" + line
                  + "\"" + "\n  should be \"# [HZ KHZ MHZ GHZ] [S Z] [MA DA RI] R #\"");
              return null;
            }
          } else if (parts.length == 3) {
            // Three tokens, such as "# MHz RI", default the type to S; four tokens, such as "# MHz
            // S DB", give both. With two tokens, such as "# GHz", the format stays as before, and
            // an empty one fails as an illegal unit format below.
            riMAdbString = parts[2];
            type = "S";// default
          } else if (parts.length == 4) {
            type = parts[2];
            riMAdbString = parts[3];
          }
          if (riMAdbString.equalsIgnoreCase("RI")) {
            transform = new TransformRI(type);
          } else if (riMAdbString.equalsIgnoreCase("MA")) {
            transform = new TransformMA(type);
          } else if (riMAdbString.equalsIgnoreCase("DB")) {
            transform = new TransformDB(type);
          } else {
            impedanceFileException(report, br,
                "Illegal unit format:" + riMAdbString);
            return null;
          }

          if ("GHZ".equalsIgnoreCase(parts[1])) {
            fUnits = 1.0e9;
          } else if ("MHZ".equalsIgnoreCase(parts[1])) {
            fUnits = 1.0e6;
          } else if ("KHZ".equalsIgnoreCase(parts[1])) {
            fUnits = 1.0e3;
          } else if ("HZ".equalsIgnoreCase(parts[1])) {
            fUnits = 1.0;
          } else {
            impedanceFileException(report, br,
                "Illegal frequency units:"+parts[1]);
            return null;
          }

          // A reference is taken only from a sixth token, otherwise 50 ohms is used, and both
          // ports are always given the same value.
          if (parts.length > 5) {
            sp.referenceImpedances[0] = new Complex(myValueOf(parts[5]));
          } else {
            sp.referenceImpedances[0] = Complex.FIFTY;
          }
          sp.referenceImpedances[1] = sp.referenceImpedances[0];

        } else {// here get optionline, comment, or data:
          // If the optionline has right number of fields, continue to next line...
          // Should be in circular array of found options for syntax errors...

          String[] versionStrings = new String[] {"[Version]", "2.0",};
          String[] fourPortStrings = new String[] {"[Number", "of", "ports]", "4",};
          String[] threePortStrings = new String[] {"[Number", "of", "ports]", "3",};
          String[] misaNexStrings = new String[] {"[Number", "of", "ports]", "2",};
          String[] onePortStrings = new String[] {"[Number", "of", "ports]", "1"};
          String[] misaNexDataOrderStrings = new String[] {"[Two-Port", "Data", "Order]", "21", "12",};
          String[] numberOfFrequenciesStrings = new String[] {"[Number", "of", "Frequencies]", "*"};
          String[] networkDataStrings = new String[] {"[Network", "data]",};
          String[] endStrings = new String[] {"[End]"};
          // The two reference values are compared as text, so "50" and "50.0" count as differing
          // and the file is rejected.
          if (parts.length == 3 && "[Reference]".equalsIgnoreCase(parts[0])
              && isNumber(parts[1]) && isNumber(parts[2])) {
            sp.referenceImpedances[0] = new Complex(myValueOf(parts[1]));
            sp.referenceImpedances[1] = new Complex(myValueOf(parts[2]));
            System.out.println(
                "references:" + sp.referenceImpedances[0] + "," + sp.referenceImpedances[1]);
            if (!parts[1].equalsIgnoreCase(parts[2])) {
              impedanceFileException(report, br, "Differing port impedances isn't supported");
              return null;
            }
          } else {
            if (touchStoneOption(line, versionStrings)) {
            } else if (touchStoneOption(line, onePortStrings)) {
              if (sp.numPorts != 1) {
                impedanceFileException(report, br,
                    "File extension inconsistent \nwith Number of Ports Options");
                return null;
              }
            } else if (touchStoneOption(line, misaNexStrings)) {
              if (sp.numPorts != 2) {
                impedanceFileException(report, br,
                    "File extension inconsistent \nwith Number of Ports Options");
                return null;
              }
            } else if (touchStoneOption(line, threePortStrings)) {
              if (sp.numPorts != 3) {
                impedanceFileException(report, br,
                    "File extension inconsistent \nwith Number of Ports Options");
                return null;
              }
            } else if (touchStoneOption(line, fourPortStrings)) {
              if (sp.numPorts != 4) {
                impedanceFileException(report, br,
                    "File extension inconsistent \nwith Number of Ports Options");
                return null;
              }
            } else if (touchStoneOption(line, misaNexDataOrderStrings)) {
            } else if (touchStoneOption(line, numberOfFrequenciesStrings)) {
            } else if (touchStoneOption(line, networkDataStrings)) {
            } else if (touchStoneOption(line, endStrings)) {
            } else if (parts[0].substring(0, 1).equalsIgnoreCase("[")) {
              doDialog(report, "WARNING: Unsupported option line:\n\"" + line
                  + "\"\n Using default values");
            } else {// must be data line(s)...
              // Tokens are collected across lines because 3-port and 4-port rows span several
              // lines.
              for (String scn : parts) {
                data.add(scn);
              }
              // Multiple lines of data
              if (data.size() < 1 + (sp.numPorts * sp.numPorts * 2)) {
                continue;// allows sneaky little blank lines
              }// Still may be blank lines
              if (data.size() != 1 + (sp.numPorts * sp.numPorts * 2)) {
                impedanceFileException(report, br, "Data line(s) must have "
                    + (1 + (sp.numPorts * sp.numPorts * 2)) + " numbers " + "\n\"" + line + "\""
                    +"\n   line number:"+br.lineNumber);
                return null;
              }
              // A data row that comes before any valid '#' line fails here, because no number
              // format has been chosen yet.
              if ("".equals(riMAdbString)) {
                impedanceFileException(report, br, "Missing or badly formed '#' line.... Sorry");
                return null;
              }
              try {
                SPRM sprm = getScatteringParams(report, data, transform, sp.referenceImpedances[0],
                    sp.referenceImpedances[1]);
                // The frequency is the first token, scaled to Hz; for example, 1.5 under "# GHz"
                // becomes 1.5e9.
                double f = myValueOf(data.get(0));
                f *= fUnits;
                if (hasDot) {
                  if (!sprm.s21.essentiallyEquals(sprm.s12, 0.01))
                    sp.appearsReversed = true;
                  if (!sprm.s11.essentiallyEquals(sprm.s22, 0.01))
                    sp.appearsReversed = true;
                }
                // Dividing by 1e6 stores the frequency in MHz, so 1.5e9 Hz becomes 1500. The raw
                // record passed is the last line's tokens only, even when the row spanned several
                // lines.
                sp.addItem(f / 1.0e6, sprm, parts);
                gotData = true;
                // Clearing the buffer starts the next frequency from empty.
                data.clear();
              } catch (NumberFormatException e) {
                impedanceFileException(report, br, "Badly formed number");
                return null;
              }

            }
          }
        }

      }
    } catch (IOException e) {
      // An I/O failure becomes an ImpedanceFileException, which readTouchstoneFile maps to null.
      impedanceFileException(report, br, "ERROR reading file");
      return null;
    } finally {
      if (br != null)
        br.close();
    }
    // In REPORT mode, a file without a complete row always throws, with the dangling-data message
    // taking precedence when partial numbers are left over. In SILENT mode it simply returns null.
    if (!gotData) {
      if (report == Errors.REPORT && data.size() != 0)
        impedanceFileException(report, br, "DANGLING DATA AT END OF FILE");
      if (report == Errors.REPORT)
        impedanceFileException(report, br, "Apparently empty (or badly formatted file)");
      return null;
    }
    if (sp.appearsReversed && report == Errors.REPORT)
      WarningFrame.addWarn("Warning: File appears to be old SimNEC format:" + name, true,
          "\n    See SimNEC Manual for how to repair.\n    (Search for 'Reversing legacy S2P Files';)");
    return sp;
  } // readTouchStoneFile

  /**
   * The file is created or overwritten. PrintStream reports write errors only through checkError,
   * so those don't throw here, while a failure to open does.
   */
  public synchronized static void writeEntireFile(String fn, String contents)
      throws FileNotFoundException, IOException {
    try (FileOutputStream fw = new FileOutputStream(fn)) {
      try (PrintStream ps =
          new PrintStream(fw)) {
        ps.print(contents);
        ps.flush();
      }
    }
  }

  /**
   * read ummm, several formats
   * 
   * @param-eter report if true report warnings
   */
  public static synchronized Impedances readImpedancesFile(Errors report, String name) {
    // A null name is logged, and in SILENT mode null is returned at once.
    if (name == null) {
      S.e("null file name to readImpedancesFile?");
      if (report == Errors.SILENT)
        return null;
    }
    MyBufferedReader br = null;

    // A path that is unreadable, empty or not a regular file returns null without any warning.
    if (!okToReadFileNamed(name)) {
      return null;
    }
    try { // finally close br
      Impedances rval = null;
      // Touchstone is chosen by extension alone. The later probes run in a fixed order, each
      // reopening the file, and the first one that succeeds wins.
      if ("s1p".equalsIgnoreCase(getExtension(name)) || // Should use newer methods?????
          "s2p".equalsIgnoreCase(getExtension(name)) ||
          "s3p".equalsIgnoreCase(getExtension(name)) ||
          "s4p".equalsIgnoreCase(getExtension(name))) {
        ScatteringParameters scatterings = readTouchstoneFile(report, name);
        if (scatterings == null)
          return null;
        rval = scatterings.getImpedances();
        return rval;
      }
      ScatteringParameters scatterings = readAIM2180s2p(report, name);
      if (scatterings != null) {
        rval = scatterings.getImpedances();
        return rval;
      }
      if ("ssTrc".equalsIgnoreCase(getExtension(name))) {
        rval = (new ReadTrace()).read(report, name);
        return rval;
      }
      rval = readAnritsu(report, name);
      if (rval != null) { // change flow for speed
        return rval;
      }
      // This probe always runs silently, whatever the caller's report mode.
      rval = RigExpertToImpedances.rigExpertToImpedances(Errors.SILENT, name);
      if (rval != null) { // change flow for speed
        return rval;
      }
      // maybe should copy file in old format???
      Impedances impedances = new Impedances(name);
      br = getInputMyBufferedReader(report, name);
      if (br == null)
        return null; // didn't read ...
      File aFile = new File(name);
      // The stored name becomes the absolute path, not the name as given.
      impedances.setName(aFile.getAbsolutePath());
      // If the GAM parse fails, the file still falls through to the remaining probes.
      if ("GAM".equalsIgnoreCase(getExtension(name))) {
        if (readGAMFileImpedances(report, impedances, name)) {
          return impedances;
        }
      }
      if (readVNAJ(report, impedances, name))
        return impedances;
      if (newReadRigExpert(report, impedances, name))
        return impedances;
      if (readImpedancesFromBR(report, br, impedances)) {
        return impedances;
      }
      // When no reader accepts the file, the exception thrown here is caught below; the line count
      // shown is how far header sniffing read.
      impedanceFileException(report, br, "Unrecognized File Format (1)");
    } catch (IOException e) {
      return null;
    } catch (Exception e) {
      // In SILENT mode any exception becomes null. In REPORT mode, exceptions other than
      // ImpedanceFileException, and ones that carry no reader, are rethrown. Java's precise
      // rethrow lets "throw e" compile here without a throws clause, since IOException is already
      // caught above.
      if (report == Errors.SILENT)
        return null;
      if (!(e instanceof ImpedanceFileException))
        throw e;
      // br now refers to the exception's reader, which the finally block closes.
      br = ((ImpedanceFileException) e).getBR();
      if (br != null) {
        doDialog(report, "Error in file:" + br.fileName + " line:" + br.lineNumber
            + "\n " + e.getMessage());
      } else {
        throw e;
      }
    } finally {
      // MyBufferedReader.close swallows its own errors, so this can't replace an exception already
      // in flight.
      if (br != null)
        br.close();
    }
    return null;
  }

  /**
   * lookingAt anchors only at the start of the line, so anything may follow the two quoted fields.
   */
  static Pattern anritsuPattern = Pattern.compile("\"(.+)\",\"(.+)\"");

  static Impedances readAnritsu(Errors report, String name) {
    Impedances rval = null;
    try (MyBufferedReader br = new MyBufferedReader(report, name)) {
      while (true) {
        String line = br.readLine();
        if (line == null)
          return rval;
        Matcher m = anritsuPattern.matcher(line);
        if (!m.lookingAt()) {
          if (br.lineNumber > 1)
            continue;
          return null;
        }
        if (br.lineNumber == 1) {
          if (!"Title".equalsIgnoreCase(m.group(1)))
            return null;
          if (!"SubTitle".equalsIgnoreCase(m.group(2)))
            return null;
        }
        Complex freqMHz = Complex.valueOf(m.group(1));
        Complex z = Complex.valueOf(m.group(2));
        if (freqMHz == null || z == null)
          continue;
        if (rval == null)
          rval = new Impedances(name);
        rval.addItem(freqMHz.real(), z.real(), z.imag());
      }
    } catch (IOException e) {
      PreferencesMenu.printStackTrace(e);
    }
    return null;
  }

  /**
   * Parse VNAJ files.
   * 
   * @param report informs user of problems, disabled for concatenation
   * @param fName file name of source file
   */
  public static boolean readVNAJ(Errors report, Impedances impedances, String fName) {
    // The file must start with exactly xmlHeaderString, which is stripped before parsing. Only
    // samples elements are read, and within each sample only r, x and frequency in Hz are read;
    // for example, frequency 14000000 is stored as 14 MHz.
    String all = FileUtilities.readEntireFileToString(report, new File(fName));
    if (all == null)
      return false;
    if (!all.startsWith(xmlHeaderString))
      return false;
    all = all.substring(xmlHeaderString.length());
    XMLLike xmlLike;
    try {
      xmlLike = new XMLLike(all);
    } catch (XMLLike.XMLException xe) {// This isn't an xml file, go away.
      return false;
    }
    if (!xmlLike.takeTagIf("vna-j-scandata"))
      return false;
    while (xmlLike.continueUntilEnd("vna-j-scandata")) {
      // These are reset only per outer element, so a sample missing r or x reuses the previous
      // sample's value.
      double r = 0.;
      double x = 0.;
      double f = 0.;
      if (xmlLike.takeTagIf("samples")) {
        while (xmlLike.continueUntilEnd("samples")) {
          if (xmlLike.takeTagIf("sample")) {
            // Checked once per sample, so a loading thread that has been interrupted stops with
            // false.
            if (wasInterrupted()) {// This is an efficient computation to check this thread.
              S.p("was interrupted");
              return false;
            }
            while (xmlLike.continueUntilEnd("sample")) {
              String name = xmlLike.peekName();
              if (name.equals("x")) {
                xmlLike.takeEntityIf("x");
                x = xmlLike.getDouble();
              } else if (name.equals("r")) {
                xmlLike.takeEntityIf("r");
                r = xmlLike.getDouble();
              } else if (name.equals("frequency")) {
                xmlLike.takeEntityIf("frequency");
                f = xmlLike.getDouble();
              } else {
                xmlLike.discardEntity();
              }
            }
            impedances.addItem(f / 1.e6, r, x);
            if (report == Errors.SILENT)
              return true;// exit with just first sample
          } else {
            xmlLike.discardEntity();
          }
        }
      } else {
        xmlLike.discardEntity();
      }
    }
    return true;
  }

  /**
   * read a Z file in GAM design format: a reference impedance followed by
   * frequency, gamma magnitude and gamma angle triples.
   * 
   * @return false if the file couldn't be read or parsed
   */
  public static boolean readGAMFileImpedances(Errors report, Impedances impedances,
      String fName) {
    // The first line is the reference impedance, then each point takes three lines. For example,
    // Zo 50 with "14.0", "0.5", "90" gives gamma 0.5 at π/2, about 0 + 0.5j. One blank line
    // between triples is skipped, and fewer than three leftover lines at the end are ignored.
    ArrayList<String> lines = FileUtilities.readEntireFileToStringArrayList(report, new File(fName));
    if (lines == null || lines.size() == 0)
      return false;
    try {
      double Zo = myValueOf(lines.get(0));
      lines.remove(0);
      while (lines.size() >= 3) {
        double freqMHz = myValueOf(lines.get(0));
        lines.remove(0);
        double gammaMag = myValueOf(lines.get(0));
        lines.remove(0);
        double gammaAng = myValueOf(lines.get(0));
        lines.remove(0);
        if (0 != lines.size() && 0 == lines.get(0).length()) {
          lines.remove(0); // skip blank line
        }
        gammaAng = gammaAng / 360. * Math.PI * 2; // Degrees to radians
        Complex gamma = new Complex(gammaMag * Math.cos(gammaAng), gammaMag * Math.sin(gammaAng));
        Complex aGamma = SCMath.arcGamma(gamma, new Complex(Zo, 0));
        // The raw record holds the angle in radians, since the conversion happened above.
        impedances.addRaw(new String[] {"" + freqMHz, "" + gammaMag, "" + gammaAng});
        impedances.addItem(freqMHz, aGamma.real(), aGamma.imag());
      }
    } catch (NumberFormatException nf) {
      return false;
    }
    return true;
  }

  /**
   * Compared exactly, so an XML declaration with a different encoding spelling, attribute order or
   * quote style is not recognized.
   */
  static String xmlHeaderString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

  public static XMLLike readXMLFile(Errors report, String fName) {
    String all = FileUtilities.readEntireFileToString(report, new File(fName));
    if (all == null)
      return null;
    XMLLike xmlLike = new XMLLike(all);
    if (xmlLike.isXML())
      return xmlLike;
    return null;
  }

  /**
   * Parse Rig Expert files. Abandon loading upon exception.<br>
   * ??? Perhaps records abandoned points???
   * 
   * @param fName name of the source file
   * @return false iff nothing loaded
   */
  public static boolean newReadRigExpert(Errors report, Impedances impedances, String fName) {
    // Expects a plist holding a dict, skips entries until an array, then reads each dict in the
    // array as freq, r and x via getKeyVal, in that order. Returns false if no array is found, and
    // true even for an empty array.
    String all;
    try {
      all = FileUtilities.readEntireFileToString(report, new File(fName));
      XMLLike xmlLike = new XMLLike(all);
      if (!xmlLike.isXML())
        return false;
      if (!xmlLike.takeTagIf("plist"))
        return false;
      if (!xmlLike.takeTagIf("dict"))
        return false;
      while (true) {
        if (xmlLike.amAtEnd())
          return false;
        String name = xmlLike.peekName();
        if (name == null)
          return false;
        if (xmlLike.takeTagIf("array"))
          break;
        xmlLike.takeEntityIf(name);// take any unhandled tag.
      }
      if (xmlLike.amAtEnd())
        return false;
      while (xmlLike.continueUntilEnd("array")) {
        if (!xmlLike.takeTagIf("dict"))
          return false;
        double freq = getKeyVal(xmlLike, "freq");
        double r = getKeyVal(xmlLike, "r");
        double x = getKeyVal(xmlLike, "x");
        impedances.addItem(freq, r, x);
        // throw away everything else.
        xmlLike.mustEnd("dict");
      }
    } catch (XMLLike.XMLException xe) {// This isn't an xml file, go away.
      return false;
    }
    return true;
  }

  /**
   * Consumes a key entity and discards its text, so name is not compared, then returns the
   * following real entity as a number. Returns null when either entity is absent.
   */
  public static Double getKeyVal(XMLLike xmlLike, String name) {
    if (xmlLike.takeEntityIf("key")) {
      xmlLike.getEscapedTextString();
      if (xmlLike.takeEntityIf("real")) {
        String value = xmlLike.getEscapedTextString();
        return myValueOf(value);
      }
    }
    return null;
  }

  // Abort or raise missing files on JComponent use
  public static void doDialog(Errors report, String message) {
    // Does nothing when warnings are globally off or in SILENT mode. With the "CrashUnknownFormat"
    // feature enabled, it throws instead of showing a modal error dialog.
    if (GBL.noWarnings)
      return;
    if (report == Errors.SILENT)
      return;
    if (GBL.thePreferencesMenu != null && GBL.thePreferencesMenu.hasFeature("CrashUnknownFormat")) {
      if (report == Errors.REPORT)
        throw (new RuntimeException("bad file format trap"));
    }
    JOptionPane.showMessageDialog(GBL.theFrame, message, "", JOptionPane.ERROR_MESSAGE);// be nice
                                                                                        // to work
                                                                                        // outside
                                                                                        // of
                                                                                        // SmithView.
  }

  /**
   * These properties are read once, when the class is loaded.
   */
  public static String userHome = System.getProperty("user.home");
  public static String userDir = System.getProperty("user.dir");
  public static String fileSeparator = System.getProperty("file.separator");

  /**
   * read a file to create a Z-Block
   * 
   * @param fileName
   * @return a delta Z Component.
   */
  public static ComponentBase filenameToZBlock(String fileName) {
    // The file is not read here. The name is handed to the component's "file" parameter, and
    // checkAndAction(true) is invoked on it.
    SmithComponent sc = new SmithComponent(SmithComponent.SERIES_Z); // Z-Block component type
    ComponentZ cbz = (ComponentZ) SmithComponent.specialize(sc);
    SCTextParam fParam = (SCTextParam) cbz.findParamByName("file");
    fParam.setFieldText(fileName);
    fParam.checkAndAction(true);
    return cbz;

  }

  public static String bracket(String name) {
    if (name.equals("<none>")) {
      return name;
    }
    if (name.indexOf("]") > 0)
      return name;
    return "[" + name + "]";
  }

  public static String getDirectoryOf(String lastName) {
    // "/a/b/c.s2p" gives "/a/b/", keeping the trailing separator; a name with no separator gives
    // "".
    int index = lastName.lastIndexOf(fileSeparator);
    if (index < 0)
      return "";
    return lastName.substring(0, index) + fileSeparator;
  }

  public static String getFileName(String name) {
    // The result keeps the leading separator: "/a/b/c.s2p" gives "/c.s2p".
    int index = name.lastIndexOf(fileSeparator);
    if (index < 0)
      return name;
    return name.substring(index);
  }

  public static String dropExtension(String oldName) {
    // null and "" both give null. Only an extension in the last component is removed, so
    // "a/b.c.s2p" gives "a/b.c" and "a.b/c" is unchanged.
    if (oldName == null)
      return null;
    if (oldName.equals(""))
      return null;
    int lastSep = oldName.lastIndexOf(File.separator);
    int lastDot = oldName.lastIndexOf(".");
    if (lastDot > lastSep)
      return oldName.substring(0, lastDot);
    return oldName;
  }

  public static boolean recursiveDelete(File repoDirFile) {
    try (Stream<Path> pathStream = Files.walk(repoDirFile.toPath())) {
      // Reverse order puts each path's children before the path itself, so directories are already
      // empty when they are deleted. Individual delete results are ignored, and true means only
      // that the walk itself succeeded.
      pathStream
          .sorted(Comparator.reverseOrder())
          .map(Path::toFile)
          .forEach(File::delete);
      return true;
    } catch (IOException e) {
      return false;
    }
  }

} // end FileStuff
