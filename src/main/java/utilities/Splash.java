/*
 * Keeps an ordered list of release notes, each with a name used as a saved key and a flag saying
 * whether it has been seen. The notes are offered to the user one at a time through a three-button
 * dialog, and the record of which ones were seen is saved and restored. The constructor fills the
 * list, and fromXMLLike marks the notes named in saved data as seen. To skip notes seen earlier,
 * fromXMLLike must run before doSplash, which walks the list from newest to oldest. toString
 * writes the names of the seen notes back inside a SPLASH element. The shown flags are the only
 * state the methods share, and note names are what link saved data to entries.
 */
package utilities;

import java.util.ArrayList;

/**
 * Holds the release notes and their seen state; a new instance starts with every note unseen until
 * fromXMLLike or doSplash marks some.
 */
public class Splash {

	/**
	 * One release note: name is the key written by toString and matched by fromXMLLike, message is
	 * the text given to the dialog, and shown records whether the note counts as seen.
	 */
	class OneSplash{
		String name, message;
		/**
		 * Starts false so every note is unseen until marked; nothing in this class sets it back to
		 * false.
		 */
		boolean shown=false;

		/**
		 * Joins the lines with a newline between each pair and none at either end, so ("k", "a",
		 * "b") gives "a\nb" and a single line gives that line unchanged; with no lines the message
		 * stays empty. Newlines already inside a line are kept, so a note can also be written as
		 * one pre-joined string.
		 */
		public OneSplash(String name,String... lines) {
			this.name=name;
			message="";
			// Empty for the first line and a newline from then on, so the separator goes only
			// between lines, appended in argument order.
			String trigger="";
			for (String line:lines){
				message+=trigger+line;
				trigger="\n";
			}
		}
	}
	/**
	 * Kept in the order the constructor adds them, oldest first; doSplash relies on this order to
	 * offer the newest notes first.
	 */
	ArrayList<OneSplash> splashes=new ArrayList<OneSplash>();
	
	/**
	 * Offers notes to the user, newest first. When singleNote is false, only notes not yet shown
	 * are offered; when it is true, every note is offered, including ones already marked shown. A
	 * note becomes shown when the dialog returns 0 for it, or when it is reached after any other
	 * answer except 1 or -1.
	 */
	public void doSplash(boolean singleNote){
		// Dialog result kept across iterations: while it is 0 each note gets its own dialog, and
		// its first non-zero value decides what happens to every note still left.
		int answer=0;
		// Counts down from the last index so entries added later in the constructor are offered
		// before earlier ones.
		for (int i=splashes.size()-1;i>=0;--i){
			OneSplash s=splashes.get(i);
			// Skips a note only when singleNote is false and the note is already shown; the double
			// negation is equivalent to !singleNote && s.shown.
			if(!(singleNote || !s.shown)) continue;
			// Three buttons; the checks below treat a result of 0 as continue asking, 1 or -1 as
			// leave notes unmarked, and any other value as mark shown.
			String[] dialog=new String[]{"Next","Tell me more later","I know all this"};
			// once anything other than 'Next' is chosen, the remaining notes are handled without asking again
			if(answer==0) answer=FileUtilities.makeChoice(-1,"Release Note", s.message,dialog);
			// A result of 1 or -1 leaves this note unmarked, and because answer is no longer 0,
			// every remaining note is skipped the same way without a dialog. For example, with
			// three unseen notes, 0 on the newest marks it, and then 1 on the second leaves both
			// it and the oldest unmarked, so those two are offered again next time.
			if(answer==1 || answer==-1)continue;
			// Reached for 0 and for any other result such as 2; once answer holds such a non-zero
			// value, each remaining note is marked here without a dialog. So 2 on the newest of
			// three unseen notes marks all three.
			s.shown=true;
		}
	}

	/**
	 * Registers every release note in order, oldest first. The name is the key stored by toString,
	 * so renaming an entry makes saved data miss it and the note counts as unseen again. The first
	 * string passed becomes the first line of the message.
	 */
	public Splash() {
		// Added first, so doSplash offers it last.
		splashes.add(new OneSplash("FileArchive",
				"1.8a Impedance File Archive",
				"    When you save a design, SimNEC will"," include any impedance files in the .ssn",
				" file.  When reloading the circuit, if the"," impedance cannot be found, SimNEC will attempt",
				" attempt to restore the file."		 					
		));
		splashes.add(new OneSplash("SpeedUp",
				"1.8b Anvil Internal Speedup",
				"    Rewrote small parts of Anvil to increase"," speed.  Anvil intenstive projects now run about"," twice as fast."
		));
		splashes.add(new OneSplash("StaleDataSampling",
				"1.8b Stale Data Detection",
				"    Added 'sampling' mode to stale data support."," This operates the same as 'warn' except it only"," operates roughly 5% of the time.  (Reduces overhead.)"
		));
		// The empty string argument produces a blank line, because a newline separator is still
		// added before it and before the line after it.
		splashes.add(new OneSplash("OptionalButtonArg",
				"1.8b Button Push Modifiers",
				"    The argument for a button routine as in:"," \t\t\t\tButton b(m) {pl m;}",
				" which is set to the modifiers of the button press:","    {shift:0, control:0, alt:0, meta:0}","","    The 'm' argument is now optional."
		));
		splashes.add(new OneSplash("CachedSegmentation",
				"1.8c Segmentation",
				"    Sped up segmentation of large structures."," Now cache Segmentation and Design Rules checker",
				" to eliminate redundant computations."
		));
		splashes.add(new OneSplash("dBiFix",
				"1.8c NEC2 Display",
				"    Fixed bug in 'dBi' computation."
		));
		splashes.add(new OneSplash("maxDBiAndbackDBi",
				"1.8c NEC2 Portal",
				"    Fixed bug in computing the maxdBi"," and 'backDBi.","    These can be accessed, only as a"," 'final value' (not during a sweep) using","    $fields = _NECBLOCK.field;","    fg = $fields.maxDBi;","    bg = $fields.backDBi;"
		));
		splashes.add(new OneSplash("WireGuageInMeters",
				"1.8c NEC2 Portal",
				"    Fixed bug that occured when using","          NECUnits = 'meters'; "," and specifying wire diameter using a 'gauge'",
				"          WireDiameter = 10g; "
		));
		splashes.add(new OneSplash("GetFieldAt",
				"1.8c NEC2 Portal",
				"    Added 'GetFieldAt' function to _NECBLOCK.field"
		));
		splashes.add(new OneSplash("TwoDField",
				"1.8c NEC Display",
				"    Added '2DField'.  Added Gain pattern grid."," Use 'align' to choose view of pattern."
		));
		splashes.add(new OneSplash("maxAndBack",
				"1.8c NECBLOCK",
				"    Replaced 'maxDBi' and 'backDbi' and associated","angles with 'max' and 'back' dictionaries."
		));
		splashes.add(new OneSplash("forEachAndFor",
				"1.8d for statements",
				"    Fixed bug in for statements which","caused premature returns from functions."
		));
		splashes.add(new OneSplash("SquareChart",
				"1.8d Square Chart",
				"    Provide minimal access SquareChart internals.","For example:","    \tSquareChart.y1.banner = 'foobar';","will set the banner for y1.  Other parameters","can be modified as well.  The set of parameters","available change in name and number over time.","Intended as for adventurous Anvil users."
		));
		splashes.add(new OneSplash("newNECDisplay1",
				"1.8d NEC Display",
				"    Lots of new work done here.  See the","manual for how to control the gain plots","and the 'view'."
		));
		splashes.add(new OneSplash("fieldInterp1",
				"1.9a NEC2 Field",
				"    NEC2 fields are now 'interpolated'.","Linear interpolation is used in all cases."
		));
		splashes.add(new OneSplash("newNECLocale",
				"1.9 .SimNEC/M/m directory",
				"    Simplified this directory.  Moved 'libraries'","and 'nec2c' directories down into Examples."
		));
		splashes.add(new OneSplash("snaps",
				"1.9 NEC Display",
				"    Changed 'snaps' to be truly 'looking down'","the axis.  Rotated 'snapZ' to have 'x' point","east."
		));
		splashes.add(new OneSplash("axesSize",
				"1.9 NEC Display",
				"    Changes XYZ axes to have the same length","regardless of scale."
		));
		splashes.add(new OneSplash("gainCircles1",
				"1.9 NEC Display",
				"    Fixed gain circle plotting."
		));
		splashes.add(new OneSplash("sweepCache",
				"1.9 NEC Cache",
				"    Fixed problem reported as"," 'Sommerfeld field not being property computed'."
		));
		splashes.add(new OneSplash("WireLoads",
				"1.9 Wire loads",
				"    MhosPerMeter was being ignored on occasion."
		));
		splashes.add(new OneSplash("FieldPointDictionary1",
				"1.9 Memory 'leak'.",
				"    Found large consumer of memory and (mostly)","tamed it.  Memory requirements should be substantially","lower now."
		));
		splashes.add(new OneSplash("FieldPointDictionary2",
				"1.9 Memory 'leak'.",
				"    Found other memory leaks.  Hopefully their","repair didn't break anything along the way.","Please let me know of any unusual behavior."
		));
		splashes.add(new OneSplash("NECDisplay2",
				"1.9 NEC Display",
				"    Completely reformated the NEC Display.","See NEC2 Portal manual for details."
		));
		splashes.add(new OneSplash("AddedBeep",
				"1.9 Beep()",
				"    OS dependent keystroke sound."
		));
		splashes.add(new OneSplash("SaveChangedFileDialog",
				"1.9 Load Circuit and new circuit","   The dialog of saving a modified circuit","has been changed.  If you say 'yes', the file","is saved and then the dialog moves directly","to choosing the next circuit.","   (It used to ask you to select a place to","save to, essentially it did a 'save As', but","didn't use that term and so was destructive."
		));
		splashes.add(new OneSplash("WEAKNESS2",
				"1.9 Memory Leaks","   The pursuit of memory leaks continues.","One possible side effect is that a button","becomes ineffective.  Please report such issues","ASAP so I can fix them and not have others run into","the same problem.","    MY SINCERE THANKS!"
		));
		// Only one string is passed, so the message is just this heading with no newline added.
		splashes.add(new OneSplash("revival",
				"1.9 Revive more dead buttons."
		));
		splashes.add(new OneSplash("viewReversal",
				"1.9 NEC Display","   Reversed the direction of 'viewAz'"
		));
		splashes.add(new OneSplash("_NECBLOCKvisible",
				"1.9 Symbol Explorer",
				"  Added '_NECBLOCK' to the symbol table explorer","{That '?' under 'SimNEC' on the menu bar.)"
		));
		splashes.add(new OneSplash("NEC2Daemon",
				"1.9 NEC2 engine",
				"  Did some rework on invoking NEC2 from SimNEC.","Should be somewhat faster...."
		));
		splashes.add(new OneSplash("throughReportCalc",
				"1.9 NEC Display",
				"  Minor rework of NEC Display to better use","the 'x' report.  Provide a calculator for","comparing 'x' and 'max'."
		));
		splashes.add(new OneSplash("fixedMoreButtons",
				"1.9 Fixed more buttons"
		));
		splashes.add(new OneSplash("NECInternalErrorReportingDaemon",
				"1.9 NEC Internal Errors",
				"    Marginally better error handling for NEC","internal errors... but only marginally better."
		));
		splashes.add(new OneSplash("BeamCalc",
				"1.9 NEC Display","    Determine 'second best max gain', called","'side lobe' for now.","    Determine dimensions of beam to (roughly)","closest degree."
		));
		splashes.add(new OneSplash("Elevation0a",
				"1.9 NEC Display","   When using Sommerfeld or MiniNEC ground...","if the 'x location' elevation is 0 or below,","the 'ele' field will be marked as red and the","2DAzimuth lines will be greyed."
		));
		splashes.add(new OneSplash("RightClickOnGainPoint1",
				"1.9 NEC Display","    If the 'x location' 'mode' is set to","'free', right clicking on a field point","will move the x to that field point."
				));
		splashes.add(new OneSplash("NECDeck",
				"1.9 NEC Decks",
				"    Minimal support for NEC2 decks.","Copy a NEC2 deck into an N block and","surround it appropriately.  SimNEC will","process GW (wire) and EX (excitation) cards","and generate NECWires and NECSources.","    See examples/nec2work/NECDeck.ssn","for an example."
		));
		splashes.add(new OneSplash("SideLobeAt360",
				"1.9 NEC Display",
				"    Fixed 'sidelobe shown at max' bug."
		));
		splashes.add(new OneSplash("verifyNEC2CdotEXE",
				"1.9 NEC on Windows",
				"    Check for 'up to date' version of nec2c.exe"
		));
		splashes.add(new OneSplash("BodyGraphicAntenna",
				"1.9 BodyGraphic",
				"    Added 'BodyGraphic(antenna);'"
		));
		splashes.add(new OneSplash("VCCSSense",
				"1.9 Voltage Controlled Current Source",
				"    Swapped the direction of the output current."
		));
		splashes.add(new OneSplash("NECDeck2",
				"1.9 NEC deck(s)",
				"    Allow the use of variables for (nearly)","everything except wire tags and segment numbers."
		));
		splashes.add(new OneSplash("EXandNTcards",
				"1.9 NEC2 deck(s)",
				"    Allow multiple sources, including current","sources. Scale sources to allow for adjusting","power using the Generator element."
		));
		splashes.add(new OneSplash("CurentModeChain1",
				"2.0 NEC2 deck(s)",
				"    Fixed current source chain."
		));
		splashes.add(new OneSplash("comments",
				"2.0c5 NEC2 decks",
				"    improved comment syntax."
		));
		splashes.add(new OneSplash("Currentsourcephase",
				"2.0c5 NEC2 decks",
				"    fixed current source phase"
		));
		splashes.add(new OneSplash("CurrentAtGround",
				"2.0c5 NEC2 Display",
				"    show proper current when wire is"," connected to MiniNEC or Perfect ground."
		));
		splashes.add(new OneSplash("GWVariables",
				"2.0c7 NEC2 decks",
				"    fixed bug when using variables in GW"," cards."
		));
		splashes.add(new OneSplash("GWRadiusToDiameter",
				"2.0c7 NEC2 decks",
				"    Convert GW radius to diameter."
		));
		splashes.add(new OneSplash("GS",
				"2.0c7 NEC2 decks",
				"    Support GS card."
		));
		splashes.add(new OneSplash("repairNECWire",
				"2.0c8 NECWire bug repaired."
		));
		splashes.add(new OneSplash("dBiGain",
				"2.0c12 NEC2 Display",
				"    Take losses into account when reporting"," dBi."
		));
		splashes.add(new OneSplash("onlyOneGSCard",
				"2.0c14 NEC2 Deck",
				"    Fix detection of 'more than 1 GS card'."
		));
		splashes.add(new OneSplash("RUSENECSrcCurrentDirection",
				"2.0c16 RUSE NEC2",
				"    Fixed bug where current direction was incorrect."
		));
		splashes.add(new OneSplash("GSAppliedToRadius",
				"2.0c16 RUSE NEC2",
				"    The GS card should now affect radius as well."
		));
		splashes.add(new OneSplash("NECDeckPhantom",
				"2.0c16 NEC Decks",
				"    Changed NEC2 Deck support to assume any NT card"," was necessarily involved with an EX current source."," Thus, it is now assumed that the first port of the NT"," card specifies the phantom wire segment being driven"," by the EX and the second port specifies the wire/segment"," of the actual wire being driven."
		));
		splashes.add(new OneSplash("ImpedanceLoadClearErrors",
				"2.0c17 Selecting Impedance File",
				"    Clear all errors when a new impedance file is selected.",
				" Errors not associated with the impedance fil will be rediscovered."
		));
		splashes.add(new OneSplash("FileClassifyDirectorySize",
				"2.0c17 FileChooser Classifier",
				"    When the FileChooser classifier runs, limit the number",
				" of classified files to 250.  (This just means that",
				" directories with files > 250 will not have all the files",
				" will be check for being 'impedance' files."
		));
		splashes.add(new OneSplash("restoreSegmentCenterError",
				"2.0c19 NEC2 Segment Center Error.",
				"    Restore 'segment in center of wire' error."
		));
		splashes.add(new OneSplash("NEC2IgnoreSegmentCenterErrors",
				"2.0c19 NEC2 Segment Center Error.",
				"    Added support for:",
				"    dcl NEC2IgnoreSegmentCenterErrors = 'yes';",
				" Use at one's own peril."
		));
		splashes.add(new OneSplash("StreamPump",
				"2.0d1  NEC2 Windows Hang",
				"    Fixed problem with Windows hang on large"," wire count designs."
		));
		splashes.add(new OneSplash("FileArchiveRace",
				"2.0d2  File Archive",
				"    Fix race condition."
		));
		splashes.add(new OneSplash("WireEndsSegments",
				"2.0d3   NEC2 Display",
				"    Wire junctions:  Select between"," displaying wire ends and segments, only"," wire ends, or no 'dots'.  Wire ends"," are now in blue."
		));
		splashes.add(new OneSplash("BetterPump",
				"2.0d6   NEC2 Engine",
				"    Better peformance."
		));
		splashes.add(new OneSplash("ImpedanceFileWorkingDir",
				"2.0d6   Impedance Files",
				"    (Hopefully) fixed bug with accessing"," impedance files."
		));
		splashes.add(new OneSplash("IncircuitWithMultiParam",
				"2.0d6   InCircuitWith",
				"    Fixed bug where InCircuitWith did not properly"," save and restore MultiValued Parameters."
		));
		// The last argument ends with an escaped quote and a "\n", so this message ends with a
		// newline of its own, beyond those added between lines.
		splashes.add(new OneSplash("IncircuitWithOriginalValue",
				"2.0d7   InCircuitWith",
				"    Fixed bug which required a protected parameter"," be assigned.  i.e. ",
				"    Required        InCircuitWith(G.MHz=12){}"," instead of just \t  InCircuitWith(G.MHz){}\"\n"
		));
		splashes.add(new OneSplash("WhenIsFieldComputed",
				"2.0d8   NEC2 Field Computation",
				"    Changed default of ",
				" Preferences.Features.NEC2_Always_Compute_Field",
				" to true.  So, the field is always computed.",
				"    Added: ",
				"         dcl SuppressField = 'yes';"," to override it when you know the field is unecessary"," and you're doing long computatinos."
		));
		splashes.add(new OneSplash("SpreadSheetStrings",
				"2.0d8   Spread Sheet",
				"    To display a string in a cell, say"," \t\t=\"string\";"," The 'BAD:' prefix has been removed for strings."," The cell still reports as 'NaN'.xf"
		));
		splashes.add(new OneSplash("SpreadSheetZeros",
				"2.0d9   Spread Sheet",
				"    Save and restore fields whose vaulues"," were 'o'."
		));
		// Uses the same name as the previous entry, so when that name is read back fromXMLLike
		// marks both. toString writes the name once for each of them that is shown.
		splashes.add(new OneSplash("SpreadSheetZeros",
				"2.0d9   Spread Sheet",
				"    Save and restore fields whose vaulues"," were '0'."
		));
		splashes.add(new OneSplash("SpreadSheetLabels",
				"2.0d10   Spread Sheet",
				"    Added ability to add labels to"," the spreadsheet.  Right now, aimed specifically"," at matrices such as:",
				"           length:  diameter;",
				" element1:    12       5m    ",
				" element2:    11       5m    "
		));
		splashes.add(new OneSplash("SpreadSheetLabelsSingleCell",
				"2.0d11   Spread Sheet",
				"    An individual cell can be labelled using","a '::' construct.  For example:",
				"      toRight::     12",
				"          14     ::toLeft"
		));
		splashes.add(new OneSplash("LinearDiscreteRange1",
				"2.0d12  Parameter Ranges",
				"    Fixed bug where the discrete range was","ignored if the update mode was 'linear'.","    Please keep an eye out for unusual range","behavior.  I don't see how this slipped through","all these years ago."
		));
		splashes.add(new OneSplash("FieldAccessTimers",
				"2.0d12  NEC2 Field Access Timers",
				"    During a sweep or optimization, if the","code doesn't access the 'field', field computation","will be suspended for the duration.",
				"preferences/NEC2_Enable_Field_Access_Timeouts enables this",
				"preferences/NEC2_Always_Compute_Field will overide this"
		));
		// Shares its name with the entry above, so the two are restored as seen or unseen
		// together.
		splashes.add(new OneSplash("FieldAccessTimers",
				"2.0d13wFAT  Nelder Mead",
				"    Added 'elapsed' to dictionary."
		));
		splashes.add(new OneSplash("SpreadSheetInit",
				"2.0d14wFAT  Nelder Mead",
				"    Fixed bug in spreadsheet initialization"," of labels."
		));
		// Also shares the SpreadSheetInit key with the entry before it; loading that name marks
		// both.
		splashes.add(new OneSplash("SpreadSheetInit",
				"2.0d16    Text Dialogs",
				"    Better auto-indent.",
				"    Better shading of matched () {} and []."
		));
		splashes.add(new OneSplash("DedicatedDaemon",
				"2.0d17    NEC2 Processing",
				"    Improved non-sweeping performance."," Of interest for optimization routines but"," otherwise not of much use."
		));
		splashes.add(new OneSplash("HangInSymbolExplorer",
				"2.0d18    Symbol Explorer",
				"    Hopefully fixed hang."
		));
		splashes.add(new OneSplash("ScrollInSymbolExplorer",
				"2.0d21    Symbol Explorer",
				"    Added Scrolling to symbol explorer.",
				" Use the mouse wheel to scroll up/down"," when the symbols don't all fit."
		));
		splashes.add(new OneSplash("FieldStore",
				"2.0d22    Memory Usage",
				"    Cut memory usage in half.  This is"," really only a problem when one is using the"," field during a long scan."
		));
		splashes.add(new OneSplash("ClearSegmentCache",
				"2.0d22    Memory Usage",
				"    More thorough garbage collection when"," clearing the segmentation cache."
		));
		splashes.add(new OneSplash("NECDisplayAndCaptures",
				"2.1a2    NEC Display",
				" Changed menu bar to 'images' and 'captures'."," Added 'whole window' (white background only)."
		));
		splashes.add(new OneSplash("OrderSourcesBeforeIsolation",
				"2.1a3    AutoSegmentation",
				"    Fixed bug where a wire with more than 2"," sources ('taps') failed atuosegmentation."
		));
		splashes.add(new OneSplash("outputSize",
				"2.1a3    Programming Dialog",
				"    Added warning when the 'output' document"," is getting large.  This usually indicates"," a 'pl' somewhere in the offending block.","    Large output buffers often result in slow"," circuit evaluation."
		));
		splashes.add(new OneSplash("backToBufferedReader",
				"2.1a5    NEC2 Performance",
				"   Attempted to restore nec2 daemon performance."
		));
		splashes.add(new OneSplash("EvsaZaSplitPane",
				"2.1a5    Programming Dialogs",
				"   Added ability to resize the three frames"," within the programming dialog."
		));
		splashes.add(new OneSplash("UpdateChartFromNECDisplay",
				"2.1a7    NEC Display",
				"   Fixed bug where changing the 'x' mode"," (or az or ele in 'free' mode) caused a ",
				" new sweep to occur."
		));
		splashes.add(new OneSplash("LowPassReRender",
				"2.1a7    NEC Display",
				"   In the 'x' mode (lower left hand part of screen)",
				" When in 'free' mode, you can change 'az' and 'ele'",
				" faster than the picture can be redrawn.  So as not",
				" to queue up a bunch of small changes and render once",
				" for each change, SimNEC will now 'consolidate' a bunch",
				" of az or ele changes and after a short time, request",
				" a new render of the image.  This causes a slight ",
				" delay for any change, but makes the rendering more",
				" responsive to larger changes."
		));
		splashes.add(new OneSplash("FieldAccessTimerRework",
				"2.1a8    Field Access Timers",
				"   Reworked implementation.  Also, at the start",
				" of every sweep and every optimization, the 'initial'"
				," value is reset to the factor default."
		));
		splashes.add(new OneSplash("AddNECDisplayNote",
				"2.1a8   NEC Display",
				"   Added a function to allow notes to be written",
				" on the NEC Display:",
				"   AddNECDisplayNote(name,color,'note','note'...);"
		));
		splashes.add(new OneSplash("ReworkFAT",
				"2.1a8   Field Access Timers",
				"   Rewrote implementation.  Hopefully no bad side effects."
		));
		splashes.add(new OneSplash("GlobalNotes",
				"2.1a8   Global Notes",
				"   Removed 'errors' and 'output' from global notes."
		));
		splashes.add(new OneSplash("FixThreeSplitPane",
				"2.1a10   'Programming' Dialogs.",
				"   Fixed bug with showing 'output' in the 'output' pane."
		));
		splashes.add(new OneSplash("NECDisplayForDan",
				"2.1a11   NEC Display",
				"   Added 'frequency'",
				"   Now show 'az' and 'ele' as int.",
				"   Restricted showing the 'grid' to when the ",
				" max gain is at the extreme.",
				"   Added 'track gain' mode to the viewpoint modes.",
				"   Grey out Snap buttons when 'tracking' in view.",
				"   Added 'SWR' to markers on Square Chart."
		));
		// From here most entries pass a single string built with "+" and "\n", so OneSplash
		// receives one line and keeps its newlines as given, including the trailing one.
		splashes.add(new OneSplash("textDialogDivider",
				"2.1b1\tText Dialog\n"
				+ "      WARNING:  when using a 'text dialog' which has an\n"
				+ "  'error' frame and an 'output' frame, SimNEC\n"
				+ "  now allows you to change the relative sizes of\n"
				+ "  those frames.  The horizontal line of '-----'\n"
				+ "  may be moved up and down to control the split.\n"
		));
		// The final empty string adds nothing to the concatenation.
		splashes.add(new OneSplash("saveRestoreDividers",
				"2.1b2\tText Dialog\n"
				+ "      The division between 'error', 'source', and\n"
				+ "  'output' are now saved and restored.\n"
				+ ""
		));
		splashes.add(new OneSplash("savingChangedFiles1",
				"2.1b2\tLoad Circuit and Clear Circuit\n"
				+ "      Fixed bug where 'file changed, save?' dialog was\n"
				+ "   told 'yes', the file was not saved.\n"
		));
		splashes.add(new OneSplash("calc",
				"2.1b2\tNEC Display\n"
				+ "      Fixed bug where the calculator for 'max-x' was wrong.\n"
		));
		splashes.add(new OneSplash("TrackX",
				"2.1b2\tNEC Display\n"
				+ "      Changed 'track x' to always force the 'ele' to be 0.\n"
				+ "  Otherwise, the user could change the 'ele' and the grid\n"
				+ "  would disappear.\n"
		));
		splashes.add(new OneSplash("ViewTracking",
				"2.1b2\tNEC Display\n"
				+ "      Now 'grey out' the 'az' and 'ele' parameters when\n"
				+ "  tracking x or gain to show the user they can't be changed.\n"
		));
		splashes.add(new OneSplash("FileChooserPreviousDirectory",
				"2.1b3\tFile Chooser\n"
				+ "      Fixed bug which returned every 'load file' used the home\n"
				+ "  directory regardless of the previous load file.\n"
		));
		splashes.add(new OneSplash("Traps",
				"2.1b4\tLC Circuit Elements\n"
				+ "      Fixed bug which ignored the Q when computing\n"
				+ "  the resonant frequency.\n"
		));
		splashes.add(new OneSplash("pdfsanddocx",
				"2.1b5\tFile Explorer\n"
				+ "      Double clicking on a '.pdf. or '.docx' file will open\n"
				+ "   that file for reading.\n"
		));
		splashes.add(new OneSplash("WholeImage",
				"2.1b7\tNEC Display\n"
				+ "      Fixed bug in images/whole frame to file.\n"
		));
		splashes.add(new OneSplash("bugFixpdfsanddocx",
				"2.1b6\tFile Explorer\n"
				+ "      Fixed bug which happened a lot.\n"
		));
		splashes.add(new OneSplash("noDots",
				"2.1b8\tNEC Display\n"
				+ "      Changed plotting of wire dots options to\n"
				+ "      segments,\n"
				+ "      wire ends,\n"
				+ "      no dots\n"
		));
		splashes.add(new OneSplash("GroundSpecs",
				"2.1b8\tNEC2 Grounds\n"
				+ "      Made the specification of mhos and dielectric\n"
				+ "  optional.  They default to .005 and 13 respectively.\n"
		));
		splashes.add(new OneSplash("Sources",
				"2.1b8\tNEC2 SouceFiles\n"
				+ "      Set factory default to NOT write the NEC files.\n"
				+ "  This feature can be enabled by setting:\n"
				+ "\t\t  preferences\n"
				+ "\t\t  internal switches\n"
				+ "\t\t  NEC2_save_source_files\n"
				+ "\t\tto 'on'.  This can be done programmatically with:\n"
				+ "\n"
				+ "\t\t\tPreferences.Features.NEC2_save_source_files=1;\n"
		));
		splashes.add(new OneSplash("Conductivities",
				"2.1b8\tConductivities constant\n"
				+ "      Added a constant 'Conductivities'.  This is a dictionary\n"
				+ "  with the conductivity of several metals often used for\n"
				+ "  building antennas.\n"
		));
		splashes.add(new OneSplash("SelectOneOfDictionary",
				"2.1b8\tSelectOneOf\n"
				+ "      Enhanced 'SelectOneOf' to allow a dictionary to\n"
				+ "   specify the options available.  The legal options\n"
				+ "   would be the names in the dictionary. This Requires\n"
				+ "   the options list to be specified using a variable:\n"
				+ "\t\t   $options = {a:1, b:2, c:3};\n"
				+ "\t\t   SelectOneOf $options foo;\n"
				+ "      This can be combined with dictionary '[]' access\n"
				+ "   such as:\n"
				+ "\t\t   value = $options[foo];\t// 1,2, or 3\n"
		));
		splashes.add(new OneSplash("ELVATROGuide",
				"2.1b10\tELVATRO Examples Guide\n"
				+ "      I keep trying to get a clean distribution with\n"
				+ "  only ONE version of the guide....\n"
		));
		splashes.add(new OneSplash("ErrorPane",
				"2.1b11\tText Dialog Error Frame\n"
				+ "      Fixed bug where not all errors caused the\n"
				+ "   error frame to become visible.\n"
		));
		splashes.add(new OneSplash("DialogFont",
				"2.1b11\tDialog Fonts\n"
				+ "      Fixed Preferences/fontChoice.\n"
		));
		splashes.add(new OneSplash("_NECBLOCKoptions",
				"2.1b11\t_NECBLOCK\n"
				+ "      Moved most of the runtime options for\n"
				+ "   NEC2 to _NECBLOCK.options.  This is where\n"
				+ "   one would now set FieldStep, conductivity,\n"
				+ "   segments/wavelength, etc.  This makes it\n"
				+ "   easier to keep track of all the options\n"
				+ "   and their names.\n"
				+ "      Use the Symbol Explorer to see what's there\n"
				+ "   but not necessarily what they are used for.\n"
				+ "      The old methods for setting options are\n"
				+ "   still supported but their use is not recommended\n"
				+ "   for new designs.\n"
		));
		splashes.add(new OneSplash("NECDisplaySimpleLabelFill",
				"2.1c2 NEC Display\n"+
				"\t  Fixed bug in Windows repaint.\n"
		));
		splashes.add(new OneSplash("necppnec2c",
				"2.1c7 NEC2C and Sommerfeld Ground\n"+
				"\t  replaced nec2c with a different version\n"+
						"   lifted from the nec2++ project.  This fixes\n"+
				"   a bug with wires placed close to Sommerfeld\n"+
				"   grounds.\n"
		));
		splashes.add(new OneSplash("enforceSpacing",
				"2.1c7 NEC2C Segmentation\n"+
				"\t  Enforce rule where closely spaced lines\n"+
						"  should not have segments longer than the space\n"+
				"  between lines.  This can cause the segment count\n"+
				"  to grow, perhaps unexpectedly.\n"+
						"      This is an ongoing development effort.\n"+
						"  It can be turned off by saying:\n"+
				"\t\t  _NECBLOCK.options.enforceSpace=0;\n"
		));
		splashes.add(new OneSplash("paintFramesNECDisplay",
				"2.1c12 NEC2 Display\n"+
		"\t\tAnother attempt to clean up the\n" +
				"\tNEC Display.\n"
		));
		splashes.add(new OneSplash("NECDisplay",
				"2.1c13 NEC Display\n"+
		"\t\tAttempt to center 'never before'\n" +
				"\twindow.\n"
		));
		// Reuses the NECDisplay key of the entry before it, so both are marked together on load.
		splashes.add(new OneSplash("NECDisplay",
				"2.1c13 NEC Display\n"+
		"\t\tHad to rework the fix for the\n" +
				"\tgarbled text.  Hopefully this doesn't\n"+
						"\tmake things worse.\n"
		));
		splashes.add(new OneSplash("nec2cSmallerImage",
				"2.1c13 nec2c\n"+
		"\t\tRecompiled for size.  Still working\n" +
				"\ton speed.  Ignoring stepped traces for now.\n"
		));
		splashes.add(new OneSplash("conductivities",
				"2.1d1\tConductivities Dictionary\n" +
				"\t\tAdded a dictionary for the conductivity\n" +
				"\tof various commonly used materials.  An example:\n" +
				"\t\t\tMhosPerMeter = Conductivities.copper;\n"
		));
		splashes.add(new OneSplash("nec2c1p8",
				"2.1d2\tnec2c version 1.8\n" +
				"\t\tfixes a problem with wires close to\n" +
				"\tSommerfeld ground.\n"
		));
		splashes.add(new OneSplash("nec2c1p9",
				"2.1d4\tnec2c version 1.9\n" +
				"\t\tSuppressed re-computation of somnec ground\n" +
				"\twhen no change is necessary.  This significantly speeds\n" +
				"\tup sweeps where the frequency and ground description are\n" +
				"\tnot changing.  Helps a bit with optimizations.  Definitely\n" +
				"\thelps with 'multiple sources' designs.\n" +
				"\t\tThis change was made in nec2c so one must\n" +
				"\tupdate Examples.\n" 
		));
		// Added last, so doSplash offers it first.
		splashes.add(new OneSplash("NECDisplayGlitches",
				"2.1d5\tNEC Display\n" +
				"\t\tCleaned up repaint of NEC Display so that it\n" +
				"\tdoesn't glitch with curor movements.\n" 
		));
		
	}
	/**
	 * Restores the shown flags from saved data. While input.continueUntilEnd("SPLASH") returns
	 * true, it reads the current entry's name, marks every note with that name as shown and then
	 * discards the entry. Unknown names match nothing and are ignored. Notes not named keep their
	 * current flag, and the method returns true in every case.
	 */
	public boolean fromXMLLike(XMLLike input){
		while(input.continueUntilEnd("SPLASH")){
			// Compared with note names by exact, case-sensitive String.equals.
			String split=input.peekName();
			for (OneSplash s:splashes){
				// Scans the whole list instead of stopping at the first match, so all entries
				// sharing a name are marked; a stored name "ALWAYS" never marks anything here.
				if(split.equals(s.name) && !s.name.equals("ALWAYS")) s.shown=true;
			}
			// Only the entry's name is used; whatever it contains is dropped.
			input.discardEntity();
		}
		return true;
	}
	
	/**
	 * Writes the shown flags in the form fromXMLLike reads: one empty element per shown note,
	 * named after it and in list order, wrapped in a SPLASH element. With nothing shown, the
	 * SPLASH element is still written with empty content.
	 */
	public String toString(){
		String rval="";
		for (OneSplash s:splashes){
			// Unseen notes are left out, which keeps them unseen after a reload; two shown notes
			// with the same name give two identical elements.
			if(s.shown)rval+=XMLLike.encapsulate(s.name, "");
		}
		// The outer name must be "SPLASH", the same name fromXMLLike passes to continueUntilEnd,
		// so the saved text can be read back.
		return XMLLike.encapsulate("SPLASH", rval);
	}	

}
