/*
 * Starts a NEC simulation process through the platform shell, sends it card decks and parses its
 * printed reply into segment currents, far-field patterns, admittance rows and timing figures.
 * executeWorker writes a task's deck plus an EN card, then processResponse reads the reply line by
 * line. processResponse matches tokens from splitLine against fixed markers and drives a small
 * state machine, storing the collected lines, yParams, per-source field stores and timings on the
 * Task. execute wraps the worker, reports failure to WarningFrame and, when a task is given, calls
 * closeAll in a finally block. closeAll closes the process streams, waits for the exit code and
 * records an NECException on the task when it is nonzero. testCommand separately checks an
 * executable by running it with -version and matching the first reply line.
 */
package nec2;

import jalnobex.Complex;
import jalnobex.PreferencesMenu;

import interp.BadValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lists.ComplexList;
import lists.ComplexListList;

import utilities.FileUtilities;
import utilities.MyExecuteLater;
import utilities.S;
import utilities.SimNECLocale;
import utilities.StreamPump;
import utilities.WarningFrame;

public class Execute {
	/**
	 * Computed once at class load; selects cmd.exe /c or sh -c wrapping in both the constructor
	 * and testCommand.
	 */
	public static boolean isWindows = System.getProperty("os.name")
							.toLowerCase().startsWith("windows");

	/**
	 * Leaves process null, so closeAll returns true at once and execute(Task,int) has no streams
	 * to use.
	 */
	public Execute() {
		process = null;
	}

	/**
	 * The child's output stream feeds its standard input, and its input stream carries the child's
	 * printed reply.
	 */
	Process process;
	/**
	 * Last exit status; closeAll treats values beyond plus or minus 10000 as 0.
	 */
	int exitCode = 0;

	/**
	 * Passes doProcess as true, so the reply left after the last line is parsed once more.
	 */
	public Execute(String cmd, String... lines) throws IOException,
														InterruptedException {
		this(cmd,true,lines);
	}

	/**
	 * The working directory is the user's home. Only when lines are given does the constructor
	 * write them, parse replies with no task and wait for the exit; with no lines it returns while
	 * the process may still be running.
	 */
	public Execute(String cmd, boolean doProcess, String... lines)
					throws IOException, InterruptedException {
	// for now this will not time out... it will hang in terminal
		ProcessBuilder builder = new ProcessBuilder();
		if (isWindows) {
			// Quoting keeps a command path containing spaces as one token for cmd.exe.
			cmd = '"' + cmd + '"';
			builder.command("cmd.exe", "/c", cmd);
		} else {
			builder.command("sh", "-c", cmd);
		}
		builder.directory(new File(System.getProperty("user.home")));
		process = builder.start();
		if (lines.length != 0) {
			// Both streams are closed by try-with-resources before waitFor, so the child reaches
			// end of input.
			try (
			    InputStream is = process.getInputStream();
			    StreamPump ps = new StreamPump(process.getOutputStream());
			    ) {
				for (String line: lines) {
					ps.println(line);
					// An NX line ends one deck, and its reply is parsed up to the echoed NX card
					// before the next deck is written.
					if (line.equals("NX\n"))
						processResponse(ps,new BufferedReader(new InputStreamReader(is)),null);
				}
				if (doProcess)
					processResponse(ps,new BufferedReader(new InputStreamReader(is)),null);
			}
			exitCode = process.waitFor();
			assert(exitCode == 0);
		}
	}

	/**
	 * Code 157 maps to a readable hint; any other code comes back as its decimal text, e.g. 3
	 * gives "3".
	 */
	String interpExitCode(int code) { 
		if (code == 157) return "Probably segment too short in connected wires";
		return ""+code;
	}

	/**
	 * Tokens are compared by position, and an empty pattern matches any token. Too few tokens
	 * fails the match, but extra tokens are ignored, so ["a","b","c"] matches ("","b").
	 */
	static boolean partsMatch(String[] parts,String... args) {
		int ptr = 0;
		for (String arg : args) {
			if (ptr >= parts.length) return false;
			if (!arg.equals("") && !arg.equals(parts[ptr])) return false;
			ptr++;
		}
		return true;
	}

	/**
	 * Only spaces and tabs separate tokens. Leading blanks are skipped, but trailing blanks add
	 * one empty token: "a b " gives ["a","b",""], while "" gives an empty array. This matters for
	 * the exact token counts checked in processResponse.
	 */
	static String[] splitLine(String line) {
		ArrayList<String> parts = new ArrayList<>();
		int ptr = 0;
		int len = line.length();
		while (ptr < len) {
			while (ptr < len &&
							(line.charAt(ptr) == ' ' || line.charAt(ptr) == '\t'))
				ptr++;
			int start = ptr;
			while (ptr < len &&
							(line.charAt(ptr) != ' ' && line.charAt(ptr) != '\t'))
				ptr++;
			parts.add(line.substring(start,ptr));
		}
		return parts.toArray(new String[0]);
	}

	/**
	 * Counts processResponse calls; it is used only to tag printed reply lines.
	 */
	static int instance = 0;

	/**
	 * Together with the static synchronized modifier, this keeps concurrent writes of the
	 * bad-response files from interleaving.
	 */
	static Object mutex = new Object();

	static String getLine(BufferedReader br) throws IOException {  // for debugging
		return br.readLine();
	}

	/**
	 * The loop stops at an echoed NX card, a TOTAL RUN TIME line or end of stream. With no current
	 * tables the result is Boolean false, or true when a task received -YY rows. Otherwise the
	 * result is the CurrentMap holding one SourceCurrents per current table, in output order.
	 */
	static Object processResponse(StreamPump thePS,
	    BufferedReader br,Task task) throws IOException {
		++instance;  // for debugging
		// Every raw line is kept so that a reply which ends early can be dumped to files.
		if (task != null) {
			task.lines.clear();
		} else S.p("no task");
		long start = System.currentTimeMillis();
		// Fresh empty accumulators mean a reply without tables leaves empty structures, and -1
		// marks timings never seen.
		State state = State.SEEKING;
		WireCurrents wireCurrents = new WireCurrents(-1);
		SourceCurrents sourceCurrents = new SourceCurrents();
		CurrentMap currentMap = new CurrentMap();
		ComplexListList params = new ComplexListList();
		ArrayList<FieldStore> sourcesFieldStores = new ArrayList<>();
		double fill = -1;  // fill and factor indicate the matrix timings
		double factor = -1;
		double radiation = -1;
		long patternStart= 0, patternTime = -1; // field time
		double somnecTime = -1;
		FieldStore fieldStore = new FieldStore();
		String line;
		while ((line = getLine(br)) != null) {  // reads a line
			if (PreferencesMenu.nec2PrintLines.has())S.p("st"+instance+":",line);
			if (task != null)
				task.lines.add(line);
			String[] parts = splitLine(line);
			// The card number is a wildcard; breaking here leaves any later output in the stream
			// for a following call.
			if (partsMatch(parts,"DATA","CARD","No:","","NX")) { // normal ending
					if (PreferencesMenu.nec2PrintLines.has())S.p("st"+instance+": saw NX card");   // for debugging
				break;
			}
			// Only the line after this header is read as numbers, in the MATRIXTIMING case.
			if (partsMatch(parts,"","MATRIX","TIMING")) {
				state = State.MATRIXTIMING;
				continue;
			}
			if (partsMatch(parts,"TOTAL","RUN","TIME:")) { // normal ending
				// The value is the fourth token, e.g. "TOTAL RUN TIME: 0.125" gives 0.125.
				if (task != null) task.runTime = Double.valueOf(parts[3]);
				break;
			}
			// Two spellings of the somnec timing line carry the value in different columns, and
			// both add into somnecTime.
			if (partsMatch(parts,"somnec","computation"))
				somnecTime += Double.valueOf(parts[2]);
			if (partsMatch(parts,"Somnec","Computation","Time"))
				somnecTime += Double.valueOf(parts[3]);
			if (partsMatch(parts,"Radiation","Compute","Time")) {
				radiation = Double.valueOf(parts[3]);
				continue;
			}
			// The gain goes to whichever FieldStore is current; sourcesFieldStores holds that same
			// object, so a gain line after the table's end still reaches it.
			if (partsMatch(parts,"AVERAGE","POWER","GAIN:"))
				fieldStore.APG = Double.valueOf(parts[3]);

			Log.p(10,"parse state ",state);   // for debugging
			Log.dangle(10,"line:");
			for (String part: parts)
				Log.dangle(10,part);
			Log.p(10);

			// -YY rows are tested before the state switch, so they are captured in every state.
			if (partsMatch(parts,"-YY"))
				addYYLine(params,line);
			else switch (state) {   // parsing logic
				case SEEKING:
					// A new FieldStore for each pattern table keeps each source's field separate.
					if (partsMatch(parts,"","RADIATION","PATTERNS")) {
						Log.p(10,"Radiation started",System.currentTimeMillis()-start);
						fieldStore = new FieldStore();
						state = State.WAITINGFORDEGREESDEGREES;
					} else if (partsMatch(parts,"","CURRENTS","AND","LOCATION")) {
						Log.p(10,"Currents started",System.currentTimeMillis()-start);
						// A new current table closes the previous one, which is kept only if
						// non-empty; a wire tag of -1 means no wire yet.
						if (sourceCurrents.size() != 0) 
							currentMap.add(sourceCurrents);
						sourceCurrents = new SourceCurrents();
						wireCurrents = new WireCurrents(-1);
						state = State.WAITINGFORNoNo;
					}
					break;
				case WAITINGFORNoNo:
					if (partsMatch(parts, "No:", "No:"))
						state = State.PROCESSINGCURRENT;
					break;
				case PROCESSINGCURRENT: {
					// Any row without exactly 10 tokens ends the table, storing the wire group in
					// progress.
					if (parts.length != 10) {
						sourceCurrents.add(wireCurrents);
						state = State.SEEKING;
						break;
					}
					// Rows of one wire arrive together, so a change of tag in column 1 closes the
					// group. Tags 1,1,2 give groups of 2 and 1 rows, indexed by segment order
					// within each tag.
					int tag = Integer.valueOf(parts[1]);
					if (tag != wireCurrents.wireTag) {
						if (wireCurrents.size() != 0)
							sourceCurrents.add(wireCurrents);
						wireCurrents = new WireCurrents(tag);
					}
					// Columns 6 and 7 hold the real and imaginary parts of the segment current.
					double r = Double.valueOf(parts[6]);
					double i = Double.valueOf(parts[7]);
					Complex v = new Complex(r,i);
					wireCurrents.add(v);
				} break;
				case WAITINGFORDEGREESDEGREES:
					if (partsMatch(parts,"DEGREES","DEGREES")) {
						state = State.PROCESSINGPATTERN;
						patternStart = System.currentTimeMillis();
						NECSource.fieldEvaluations.getAndAdd(1);
					};
					break;
				case PROCESSINGPATTERN: { // three formats: for POLARIZATION
					// The Etheta magnitude column depends on row width: 6 tokens gives 2, 11 gives
					// 7 and 12 gives 8. Ephi follows at ptr+2 and ptr+3. Any other width ends the
					// table and records its elapsed time since the DEGREES header.
					int ptr = 8;
					if (parts.length == 6) 
						ptr = 2;   // normal
					else if (parts.length == 11)
						ptr--;    // no phi angle
					else if (parts.length == 12)
						;
					else {
						sourcesFieldStores.add(fieldStore);
						state = State.SEEKING;
						patternTime = System.currentTimeMillis() - patternStart;
						break;
					}
					double theta = Double.valueOf(parts[0]);
					double phi = Double.valueOf(parts[1]);
					float EthetaMag = Float.valueOf(parts[ptr]);
					float EthetaAng = Float.valueOf(parts[ptr+1]);
					float EphiMag = Float.valueOf(parts[ptr+2]);
					float EphiAng = Float.valueOf(parts[ptr+3]);
					// Angles are truncated to whole degrees as keys, so 22.5 and 22 share one
					// entry.
					fieldStore.put((int)theta, (int)phi, EthetaMag,
						EthetaAng,EphiMag,EphiAng);
				} break;
				// Token 1 of the line after the header is the fill time and token 4 the factor
				// time.
				case MATRIXTIMING:
					state = State.SEEKING;
					fill = Double.valueOf(parts[1]);
					factor = Double.valueOf(parts[4]);
					break;
			}
		}
		// End of stream without an NX or TOTAL RUN TIME line means the process stopped early; with
		// collected lines, writeBadSourceAndOut dumps them and throws.
		if (line == null) {
			foo(thePS,br);
			if (task != null) writeBadSourceAndOut(task);
		}
		// The kept lines are dropped once the reply has ended normally.
		if (task != null) task.lines.clear();
		Log.p(10,"done processing",System.currentTimeMillis()-start);
		if (sourceCurrents.size() == 0) {
			if (task != null) task.yParams = params;
			if (task == null || task.yParams == null || task.yParams.size() == 0) 
				return false;
			return true;
		}
		// The last table has no following CURRENTS header to push it, so it is added here.
		currentMap.add(sourceCurrents);
		if (task != null) {
			ComplexListList tmp = buildYParams(task,currentMap);
			Log.p(10,"current map yParams",tmp);
			task.yParams = tmp;
			// Field stores pair with task.sources by position; an exception, such as fewer stores
			// than sources, is swallowed and leaves that source unchanged.
			if (sourcesFieldStores.size() != 0) {
				for (int i = 0; i < task.sources.size(); i++) {
					try { task.sources.get(i).setFieldStore(sourcesFieldStores.get(i)); }
					catch (Exception e) { }
				}
			}
		}
		// The order is somnec, fill, factor, radiation and pattern milliseconds, with -1 for any
		// value not seen.
		if (task != null)
			task.timings = new ComplexList(new double[] {
							somnecTime,fill,factor,radiation,
							patternTime });
		if (somnecTime != -1) ++somnecTime;  // for debugging
		return currentMap;
	}

	/**
	 * Writes one line to the process, pauses a second, prints one more reply line and pauses
	 * again.
	 */
	static void foo(StreamPump p,BufferedReader br) {
		p.println("bad line");
		MyExecuteLater.safeSleep(1000);  
		try {
			String line = br.readLine();
			S.p("line:",line);
		} catch (IOException e) {
			e.printStackTrace();
		}
		MyExecuteLater.safeSleep(1000);  
	}

	/**
	 * With collected lines, this writes the deck and reply to badNEC2.nec and badNEC2.out in the
	 * locale folder and then throws NECException naming both files. With no lines it only logs.
	 */
	static synchronized void  writeBadSourceAndOut(Task task) {
		synchronized(mutex) {
		Log.p(5,"BAD NEC RESPONSE:\nsrc:\n",task.necSource);
		if (task.lines.size() != 0) {
			for (String s : task.lines) Log.p(5,"    "+s);
			String source = SimNECLocale.getLocalePathTo("badNEC2.nec");
			String response = SimNECLocale.getLocalePathTo("badNEC2.out");
			FileUtilities.writeEntireFile(source,task.necSource,"EN");
			FileUtilities.writeEntireFile(response,task.lines);
			throw new NECException("NEC ABORTED EARLY ","\n see:"+source+
					"\n and:"+response);
		} else Log.p(5,"     (no output available)");
		}
	}

	/**
	 * Pairs after "-YY" become complex entries of one row, e.g. "-YY 0.01 -0.002" gives
	 * 0.01-0.002j. An even token count, fewer than 3 tokens or a different first token returns
	 * false without adding a row, and a non-numeric token throws NumberFormatException.
	 */
	static boolean addYYLine(ComplexListList yParams, String line) {
	// returns true if line flush with the string "-YY" matched params accordingly
		String[] parts = line.trim().split("\\s+");
		if (parts.length < 3 || parts.length%2 != 1 || !"-YY".equals(parts[0]))
			return false;
		ComplexList row = new ComplexList();
		for (int i = 1; i < parts.length; i += 2) {
			Complex y = new Complex(Double.valueOf(parts[i]).doubleValue(),
								Double.valueOf(parts[i+1]).doubleValue());
			row.add(y);
		}
		yParams.add(row);
		return true;
	}

	/**
	 * Table i is first attached to source i. Then, for each table, each source contributes the
	 * current at its 1-based drive segment from every wire group carrying its tag. Sources on tags
	 * 1 and 2 driven at segments 11 and 5 give the row [I(1,11), I(2,5)].
	 */
	static ComplexListList buildYParams(Task task, CurrentMap map) {
	// used if no "yParams" means that NEC2c computed currents
		ComplexListList yParams = new ComplexListList();
		for (int i = 0; i < task.sources.size(); i++) {
			task.sources.get(i).sourceCurrents = map.get(i);
		}
		for (SourceCurrents sc : map) {
			ComplexList row = new ComplexList();
			for (Source s : task.sources) {
				int drive = s.driveSegment();
				int wireTag = s.wire.wireTag;
				for(WireCurrents wc : sc) 
					if (wc.wireTag == wireTag)
						row.add(wc.get(drive-1));
			}
			yParams.add(row);
		}
		Log.p(10,"yParams from currents",yParams);
		return yParams;
	}

	/**
	 * Reads and prints lines until end of stream or an IOException.
	 */
	void consumeLines(BufferedReader br) {
		while (true) try {
			String line = br.readLine();
			if (line == null) return;
		else S.p("read line",line);
		} catch (IOException e) {
			return;
		}
	}

	/**
	 * Discards only bytes already available, so the call never blocks waiting for more.
	 */
	void flushResponse(PrintStream ps,InputStream is) throws IOException {
		ps.flush();
		byte[] trashcan = new byte[100];
		while (is.available() != 0)
			is.read(trashcan);
	}

	/**
	 * Currents of one wire tag's segments in printed order; tag -1 marks a group not yet tied to a
	 * wire.
	 */
	static class WireCurrents extends ComplexList {
		int wireTag;

		public WireCurrents(int t) { wireTag = t; }

		public String toString() {
			return "wireCurrents "+wireTag+super.toString(); }
	}

	enum State {
		SEEKING,WAITINGFORNoNo,PROCESSINGCURRENT,
		WAITINGFORDEGREESDEGREES,PROCESSINGPATTERN,MATRIXTIMING};

	/**
	 * One current table, that is one excitation's wire groups.
	 */
	static class SourceCurrents extends ArrayList<WireCurrents> {
	}

	static class CurrentMap extends ArrayList<SourceCurrents> {
		public String toString() {
			String rval = "CurrentMap:\n";
			for (SourceCurrents sc : this) {
				rval += "    Source:\n";
				for (WireCurrents wc : sc)
					rval += "        "+wc+"\n";
			}
			return rval;
		}
	}

	/**
	 * The worker result is reported to WarningFrame, and closeAll runs in finally, also when the
	 * worker throws.
	 */
	public boolean execute(OutputStream toProcess,InputStream fromProcess,
		Task task, int id) throws Exception {
		boolean success = false;
		try {
		success = executeWorker(toProcess, fromProcess, task,id);
		WarningFrame.addWarn("NEC 2 DAEMON",!success,"Failure to execute command");
		} finally {
			if (task != null)
				closeAll(task);
		}
		return success;
	}

	/**
	 * Needs a process started by a constructor; it uses that process's streams.
	 */
	public boolean execute(Task task, int id) throws Exception {
		return execute(process.getOutputStream(), process.getInputStream(),task,id);
	}

	/**
	 * Closing standard input signals end of input before waiting. writeBadSourceAndOut throws
	 * while the task still holds reply lines, and then the later steps are skipped. Otherwise a
	 * nonzero code is stored negated, e.g. exit 3 gives "-3", and only zero returns true.
	 */
	public boolean closeAll(Task task) throws Exception {
		if (process == null) return true;  // with old
		process.getOutputStream().close();
		process.getInputStream().close();
		exitCode = process.waitFor();
		if (exitCode < -10000 || 10000 < exitCode) exitCode = 0;
		if (exitCode != 0) {
			S.p(5, "ERROR: Failure to Close Command exitCode:", exitCode, -exitCode);
			writeBadSourceAndOut(task);
			errorToWarningFrame(process, "Failure to Close Command error code " + exitCode + " " + exitCode);
		}
		process.destroy();
		if (exitCode != 0)
			task.taskException = new NECException("BAD NEC EXIT CODE:", ""+-exitCode);
		if (exitCode == 0)
			return true;
		return false;
	}

	/**
	 * Success means processResponse returned a CurrentMap or Boolean true; thePS is closed when
	 * the block exits, also on exceptions.
	 */
	public boolean executeWorker(OutputStream toProcess,InputStream fromProcess,
		Task task, int id) throws BadValue,IOException {
		Log.p(10,"--------------- ISSUING ------------------");
		Log.p(10,task.necSource);
		Utils.footprint(task.forASweepPoint,task.necSource);
		try (	// takes care of the error cases
			StreamPump thePS = new StreamPump(toProcess);
		) {
			thePS.print(task.necSource);  // writes all nec text
			thePS.print("EN\n");
			Object rslt = processResponse(thePS,
									new BufferedReader(new InputStreamReader(fromProcess)),
									task); // gets and all response (except 4 fields)
			return rslt != null && !Boolean.FALSE.equals(rslt);
		}
	}

	/**
	 * Two decks are separated by NX, so the constructor parses the first reply before sending the
	 * second deck.
	 */
	public static void oldmain(String[] args) {
		try {
			String[] cmds = {
				"CE Example 1. zero length wire\n",
				"GW 16 21  1.000000 0.100000 0.000000 21.000000 0.100000 0.000000 0.001000\n",
				"GE 0\n",
				"GN 1\n",
				"EX 0 16 11 0 1.\n",
				"XQ\n",
				"NX\n",
				"CE Example 2. zero length wire\n",
				"GW 16 21  1.000000 0.100000 0.000000 21.000000 0.100000 0.000000 0.001000\n",
				"GE 0\n",
				"GN 1\n",
				"EX 0 16 11 0 1.\n",
				"XQ\n",
				"EN\n",
			};
			new Execute("/users/someuser/.SimNEC/1/0/nec2c",cmds);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	
	}

	/**
	 * A -version reply is accepted when its first line starts with any of these prefixes;
	 * lookingAt anchors at the start without needing a full match.
	 */
	static Pattern versionA = Pattern.compile("nec2c\\.ae6ty\\.(.*)");
	static Pattern versionB = Pattern.compile("5b4az\\.ae6ty\\.(.*)");
	static Pattern versionC = Pattern.compile("necpp\\.nec2c\\.(.*)");

	/**
	 * Returns null when the version is confirmed, otherwise a message. It sets execute permission
	 * once if missing, closes the child's input at once and waits for the exit before reading the
	 * first line. A nonzero exit warns unless silent.
	 */
	public static String testCommand(String cmd,boolean silent) {
		ProcessBuilder builder = new ProcessBuilder();
		File f = new File(cmd);
		if (!f.exists()) return "Command not found: '"+cmd+"'";
		if (!f.canExecute()) { f.setExecutable(true);
			if (!f.canExecute()) return "Bad Execute Permission: '"+cmd+"'"; }
		if (isWindows) {
			cmd = '"' + cmd + '"';
			builder.command("cmd.exe", "/c", cmd+" -version");
		} else {
			builder.command("sh", "-c", cmd+" -version");
		}
		try {
			Process process = builder.start();
			process.getOutputStream().close();
			BufferedReader br = new BufferedReader(
								new InputStreamReader(process.getInputStream()));
			int exitCode = process.waitFor();
			if (exitCode != 0) {
				if (!silent) errorToWarningFrame(process,exitCode);
				return "BAD EXITCODE "+exitCode;
			}
			String line = br.readLine();
			process.destroy();
			Matcher m = versionA.matcher(line);
			if (!m.lookingAt()) m = versionB.matcher(line);
			if (!m.lookingAt()) m = versionC.matcher(line);
			if (m.lookingAt()) {
				NEC2PortalDialog.setVersion(line);
				return null;
			} else {
				NEC2PortalDialog.setVersion("<none>");
				return "Can't confirm version";
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Reached only when starting or waiting for the process throws.
		return "Unable to run: '"+cmd+"'"+
			"\nPlease select new command and"+
			"\nRestart SimNEC";
	}

	static void errorToWarningFrame(Process process, Object msg) {
		WarningFrame.addWarn("NEC Failure Code",msg.toString());
	}

	/**
	 * Waits at most 10 seconds, returning null on timeout; otherwise the exit code becomes a real
	 * Complex.
	 */
	public Complex getExitCode() throws InterruptedException {
		if (!process.waitFor(10, TimeUnit.SECONDS)) return null;
		int exitCode = process.waitFor();
		return new Complex(exitCode);
	}

	static int index = 0;
	static S myS = new S();

	/**
	 * Times 3000 sequential launches with no input lines; since the constructor then does not
	 * wait, each printed exitCode is the initial 0.
	 */
	public static void main(String ... args) {
		try {
			long start = System.currentTimeMillis();
			for (int i = 0; i < 3000; ++i) {
				Execute rslt = new Execute(cmd,false);
				S.p("result",i,rslt.exitCode);
			}
			long end = System.currentTimeMillis();
			S.p("end-start",end-start);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	static String DIR;
	static String cmd1;
	/**
	 * The process starts in the user's home directory, so this writes the date output to a file
	 * named bar there.
	 */
	static String cmd  = "/bin/date > bar";
	static {
		DIR = "/Users/someuser/.simnec/1/examples/";
		cmd1 = DIR+"examples/nec2c.jalnobex/bin/nec2c-mac-m1 "+
									" <"+DIR+
									"lastFieldNEC2.nec"+
									" > "+"bar";
	}
}
