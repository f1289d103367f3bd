/*
 * Lays out six repeating tune buttons plus the standards and undo panels, and serves as the hub
 * for saving, loading and exporting sessions. A tune button click looks up whichever editable
 * parameter currently has focus and nudges it up or down by a fixed step. Saving joins XML-like
 * text from many subsystems, wraps it in SmithChartCircuit and then in a session-version tag
 * picked from the features in use. restore reads that version tag back and hands each inner tag to
 * the subsystem that owns it. Most state lives in GBL singletons, and redraws are deferred through
 * MyExecuteLater.
 */
package jalnobex;

import AllaTor.AllaTor_2;

import analyze.AnalyzeEnv;

import bands.BandMenu;

import components.ComponentBase;
import components.ComponentIsolate;
import components.ComponentLoad;

import zalsanex.Dialog;

import fileArchive.FileArchive;

import interp.Syntax;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.JComponent;

import myFileChooser.MyFileChooser;

import renvaVex.RenvaVexDialog;

import nec2.NECRender;

import parameters.Fitters;
import parameters.LineEditable;
import parameters.SCParamCallBack;
import parameters.SmithButton;
import parameters.WeakActionListener;

import params.SCSimpleParam;

import evbeBex.EvbeBexEnv;

import spreadSheet.SpreadSheetDialog;

import universe.Universe;

import utilities.FileUtilities;
import utilities.MyExecuteLater;
import utilities.S;
import utilities.SatelliteDialog;
import utilities.SimNECLocale;
import utilities.WarningFrame;
import utilities.XMLLike;

public class Controller extends JComponent implements 
		WeakActionListener, SCParamCallBack {
	/**
	 * Grid is 6 columns by 4 rows: row 0 holds the six tune buttons, and rows 1 and 2 hold the
	 * standards and undo panels at full width. getNeededLines reports the height of 4.
	 */
	Dimension layOutGrid = new Dimension(6,4);
	int pitch,width;
	String [] tuneNames = {"<<<","<<","<",">",">>",">>>"};
	/**
	 * Matches tuneNames by index, e.g. "<<" maps to -0.01. checkTuningButtons splits each entry
	 * into a sign and a magnitude.
	 */
	double [] tuneScaleDelta = {-.1,-.01,-.001,.001,.01,.1};
	SmithButton [] tuneButtons;
	LineEditable foundTuneParam;
	static final int SAVE_PREFERENCES = 1;
	static final int EXPORT = 2;
	
	/**
	 * setF(false) and setFocusable(false) keep the focused parameter focused when a button is
	 * clicked, so findFocused still finds it.
	 */
	public SmithButton addTuneButton(String name) {
		SmithButton tb = new SmithButton(name);
		tb.setF(false);  // so fonts are right size...
		tb.setFocusable(false); // took away focus from slider...!
		tb.addActionListener(this);
		add(tb);
		return tb;
	}

	public void addTuneButtons() {
		tuneButtons = new SmithButton[tuneNames.length];
		for (int i = 0; i < tuneNames.length; i++) {
			SmithButton tb = addTuneButton(tuneNames[i]);
			tuneButtons[i] = tb;
			// Repeat mode lets a held button keep firing, so one press can apply many tuning
			// steps.
			tb.setRepeat(true);
		}
	}
	public void layOut() {
		Dimension area = getSize();
		for (int i = 0; i < tuneButtons.length; i++) {
			Fitters.placeAtInGrid(tuneButtons[i],i,0,layOutGrid,area,1,1);
		}
		Fitters.placeAtInGrid(GBL.theStandards, 0,1,layOutGrid,area,layOutGrid.width,1);
		Fitters.placeAtInGrid(GBL.theUndo, 0,2,layOutGrid,area,layOutGrid.width,1);
		GBL.paintThis(this);
	}
	/**
	 * Exports the swept reflection data as a one-port Touchstone file. This needs an enabled sweep
	 * parameter, and on success the chosen path is kept as the next default.
	 */
	public void doWriteS1P() {
		boolean noParam = GBL.theScatterGun.primeSweepParam==null;
		double workingZo = GBL.thePreferencesMenu.getTouchstoneReference();
		String format = GBL.thePreferencesMenu.getTouchstoneFormat();
		if (noParam) {
			GBL.doDialog("ERROR: NO SWEEP PARAMS ENABLED");
			return;
		}
		String startName = GBL.thePreferencesMenu.getLastS1PFileName();
		Object obj = MyFileChooser.showSaveDialog(
				MyFileChooser.title("Save File Name"),
				startName,"*.s1p");
		// Anything other than a String from the chooser means no file was picked, so nothing is
		// written.
		if (!(obj instanceof String)) return;
		String name = (String) obj;
		Writer output = null;
		File file = new File(name);
		try {
			output = new BufferedWriter( new FileWriter(file) );
			// The option line takes its format and reference impedance straight from preferences,
			// with no rescaling here.
			output.write("# MHz "+format+" RI R "+workingZo+"\n");
			output.write("! SimNEC "+SimNEC.getVersionString()+"\n");
			GBL.theChartControl.writeTouchstoneS1P(output,format,workingZo);
			//  NOTE: tranforming (re-normalizing) marker list... not done
			GBL.thePreferencesMenu.setLastS1PFileName(name);			
			return;
		} catch ( IOException e ) {
			GBL.doDialog("Can't write file:"+name);
			return;			
		}
	}
	
	public void doWriteS2P() {
		boolean noParam = GBL.theScatterGun.primeSweepParam==null;
		if (noParam) {
			GBL.doDialog("ERROR: NO SWEEP PARAMS ENABLED");
			return;
		}
		String startName = GBL.thePreferencesMenu.getLastS2PFileName();
		Object obj = MyFileChooser.showSaveDialog(
				MyFileChooser.title("SaveFileName"),
				startName,"*.s2p");
		if (!(obj instanceof String)) return;
		String name = (String) obj;
		Writer output = null;
		File file = new File(name);
		try {
			output = new BufferedWriter( new FileWriter(file) );
			double scale = GBL.thePreferencesMenu.getTouchstoneReference();
			String fmt = GBL.thePreferencesMenu.getTouchstoneFormat();
			// Any format except "S" forces the reference to 1.0 and logs a warning, so the data is
			// written unnormalised.
			if (!fmt.equalsIgnoreCase("S")) {
				scale = 1.0;
				WarningFrame.addWarn(
						"Touchstone 2 format "+fmt+"...",
						"\n\tForcing reference impedance to 1");
			}
			// Locale.ROOT keeps '.' as the decimal separator in every locale, e.g. 50 becomes
			// "50.0000".
			String ref = String.format(Locale.ROOT,"%g",scale); // to use as ref Z0 (and zero/1 diff)
			output.write("# MHz "+fmt+" RI R "+ref+"\n");
			output.write("! SimNEC "+SimNEC.getVersionString()+"\n");
			GBL.theChartControl.writeTouchstoneS2P(output,fmt,scale);
			//  NOTE: tranforming (re-normalizing) marker list... not done
			GBL.thePreferencesMenu.setLastS2PFileName(name);			
			return;
		} catch ( IOException e ) {
			GBL.doDialog("Can't write file:"+name);
			return;			
		}		
	}
	
	/**
	 * Saves only over a file that already exists and is writable, with preferences left out and
	 * the output beautified. It returns false without writing otherwise.
	 */
	public boolean doSaveTo(String name) {
		File f = new File(name);
		if (!f.exists()) return false;
		if (!f.canWrite()) return false;
		
		boolean rv = saveToFile(name,getSaveString(false,true),true);
		return rv;
	}
	/**
	 * Returns the write result when a name was chosen, true when the chooser returned some
	 * non-String object, and false when it returned null.
	 */
	public boolean doSave(boolean includePreferences, boolean beautify) {
	String startName = SimNEC.getLastLoadStoreName();
	startName = SimNECLocale.dontLoadLastCircuit(startName);
	Object name = MyFileChooser.showSaveDialog(
			MyFileChooser.title("Save File Name"),
			startName,"*.ssn");
	if (name instanceof String) {
		SimNEC.newSetLastOpenName((String) name);	
		return saveToFile((String) name,getSaveString(includePreferences,beautify),beautify);
	} else if (name!=null) return true;
	else return false;
	}
	int saves = 0;
	static S myS=new S();
	/**
	 * Builds the full session text. Each GBL object adds its own wrapped XML through toString, so
	 * the order here sets the section order in the file.
	 */
	public String  getSaveString(boolean includePreferences, boolean beautify) {
		String text = "";
		if (includePreferences) text += GBL.thePreferencesMenu.toXMLLike();
		text += VersionControl.toXMLLike();
		text += EvbeBexEnv.toXMLLike();
		if (beautify) text += FileArchive.toXMLLike(); // only save for nicer file
		text += SpreadSheetDialog.toXMLLike();
		text += GBL.theCircuitMenu; // includes xml wrapper
		text += GBL.theScatterGun;
		text += GBL.theImports;
		text += GBL.theStandards;
		text += GBL.theRoundChart;
		text += GBL.theSquareChart;
		text += GBL.theChartControl;
		text += GBL.theNotes;
		text += GBL.theWindow; // before theController...
		text +=  BandMenu.toXMLLike(); // new bandMenu
		text += Dialog.toXMLLike();
		text += RenvaVexDialog.toXMLLike();
		text += Marker.getSaveString();
		text += MiscState.toXMLLike();
		text += AllaTor_2.singleton().toXMLLike();
		text += NECRender.toXMLLike(); // after Smith params...
		text += this+"\n";
		text =  XMLLike.encapsulate("SmithChartCircuit",text);
		// Defaults to the last entry, SimNEC1p0. Each later check overrides the earlier ones, so
		// the last feature found wins. For example, a circuit with a switch and an isolate gets
		// version_7, and one also needing NEC gets version_9.
		String sessionVersion = SimNECSessionString_Versions[SimNECSessionString_Versions.length-1];
		if (hasMultiValued()) sessionVersion = neededForMultiParam;
		if (hasSwitch()) sessionVersion  = neededForSwitch;
		if (hasNewISO()) sessionVersion = neededForIsolate;
		if (ComponentLoad.willWriteEQU()) sessionVersion = neededForEQU;
		if (GBL.theCircuitMenu !=null)
			if (GBL.theCircuitMenu.neededForNEC()) sessionVersion = neededForNEC;
		// PLACE FIRST TO IDENTIFY FILE
		text =  XMLLike.encapsulate(sessionVersion,text);
		return text;
	}
	/**
	 * Scans the circuit's display order and returns true at the first ComponentIsolate it finds.
	 */
	boolean hasNewISO() {
		Iterator<ComponentBase> it = GBL.theCircuitMenu.getDisplayOrder().iterator();
		while (it.hasNext()) {ComponentBase cb = it.next();
		if (cb instanceof ComponentIsolate) return true;
		}
		return false;
	}
	boolean hasMultiValued() {
		return Syntax.observedMultiValued;
	}
	boolean hasSwitch() {
		return Syntax.observedSwitch;
	}

	static String neededForMultiParam = "SimSmithSession_version_5";
	static String neededForSwitch = "SimSmithSession_version_6";
	static String neededForIsolate = "SimSmithSession_version_7";
	static String neededForEQU = "SimSmithSession_version_8";
	static String neededForNEC =  "SimSmithSession_version_9";
	static String SimNEC1p0 = "SimNEC1p0";  // self referential for linking to version string...
	/**
	 * restore tries every entry in this order and keeps the last one that matches, so any tag a
	 * file may carry must stay listed here.
	 */
	static String [] SimNECSessionString_Versions = {
		"SimSmithSession_version_1","SimSmithSession_version_2",
		"SimSmithSession_version_4",neededForMultiParam,neededForSwitch,neededForIsolate,
		neededForEQU,neededForNEC,
	"SimSmithSession_version_3", SimNEC1p0
	};
	
	/**
	 * Prepends the UTF-8 XML declaration and beautifies the text first if asked. It returns
	 * whatever FileUtilities.writeEntireFile reports.
	 */
	public static boolean  saveToFile(String name, String text, boolean beautify) {
		if (beautify) text = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"+
				new XMLLike(text).beautify();
		else text = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"+text;
		return FileUtilities.writeEntireFile(name, text);
	}
	static Boolean queued = false;
	/**
	 * Merges bursts of requests into one deferred undo save. While a save is waiting, further
	 * calls return at once, and the flag clears only after the save has run.
	 */
	public static void queueSave() {
		synchronized (queued) {
			if (queued) return;
			queued = true;
		}
		MyExecuteLater.later("Controller_queueSave", ()->{
			GBL.theUndo.save();
			queued = false;
		});
	}
	boolean newTrySavingSession = false;
	String oldDetect = null;
	/**
	 * A call with init true stores a snapshot of the circuit, imports, notes, markers and
	 * spreadsheet, and returns null. Later calls compare against that snapshot and return "clean",
	 * or, when it differs, the user's answer "yes", "no" or "abort". They return null if no
	 * snapshot was ever taken.
	 */
	public String wereChangesMade(boolean init, boolean closing) {
		String detect = GBL.theCircuitMenu.toString();
		detect+=GBL.theImports.toString();
		detect+=GBL.theNotes.toString();
		detect+=Marker.getSaveString(); // save markers as part of circuit...
		detect+=SpreadSheetDialog.toXMLLike(); // save Text & optimizations as part of circuit...
		String rval=null;			
		if (!init) {   // has changed since init...
			if (oldDetect!=null) {
				if (XMLLike.compare(oldDetect,detect)) rval="clean";
				else rval ="dirty";
			}	
		} else {
			oldDetect = detect;
		}
		if ("dirty".equals(rval)) {
			int choice = -1;
			// Asks again for as long as makeChoice returns -1, so the caller always gets one of
			// the three options.
			while (choice==-1) {
				choice = FileUtilities.makeChoice(-1, "Circuit Has Been Changed",
						"Save It?", wereOptions);
			}
			rval = wereOptions[choice];
		}
		return rval;
	}
	String [] wereOptions = {"yes","no","abort"};
	String oldSaveString = "";
	String oldPreferencesString = "";
	public void saveSession(boolean beautify) {
		String text = getSaveString(false,beautify);
		String prefs = GBL.thePreferencesMenu.toXMLLike();
		// A plain save is skipped when neither the session text nor the preferences have changed
		// since the last write. A beautified save always goes ahead.
		if (!beautify&&prefs.equals(oldPreferencesString)&&text.equals(oldSaveString)) return;   
		// Writes only while this flag is set. A failed write clears it, so each warning shows
		// once. The flag's final value comes from the preferences write, which runs after the
		// circuit write.
		if (newTrySavingSession) {
			newTrySavingSession = false;
			newTrySavingSession = saveToFile(SimNECLocale.getLastCircuitFileName(),text,beautify);
			oldSaveString = text;
			if (!newTrySavingSession) 
				GBL.doDialog("WARNING: (only once) can't write:\n"+
			    SimNECLocale.getLastCircuitFileName());
			text = GBL.thePreferencesMenu.toXMLLike();
			newTrySavingSession = saveToFile(SimNECLocale.getPreferencesFileName(),text,beautify);
			if (!newTrySavingSession) 
				GBL.doDialog("WARNING: (only once) can't write:\n"+
			    SimNECLocale.getPreferencesFileName());
			oldPreferencesString = text;
		}
	}
	/**
	 * Marks preferences as reading a new circuit before anything else. A missing file only ensures
	 * the sweeper labels exist and returns false. A file that fails to parse returns false without
	 * the screen and view fixes.
	 */
	public boolean loadFile(String name) {
		GBL.thePreferencesMenu.readingNewCircuit();
		File file = new File(name);
		if (!file.exists()) {
			GBL.theCircuitMenu.ensureSweeperLabels();
			return false;
		}
		SimNEC.newSetLastOpenName(name);
		XMLLike xmlLike = FileStuff.readXMLFile(FileStuff.Errors.SILENT, name);
		if (xmlLike!=null) {
			boolean success = restore(xmlLike);
			if (success) {
				GBL.theCircuitMenu.afterLoadingCircuit();
			}
			ensureOnScreen();
			clearViewAndEdit();
			return success;
		}
		return false;
	}
	public static void clearViewAndEdit() {
		// The refresh is nested inside a second deferred task, so rebuilding, clearing the
		// equation and laying out all happen within that inner task.
		MyExecuteLater.later("Controller_clearViewAndEdit",   ()-> {
			MyExecuteLater.later("Controller_clearViewAndEdit_2",   ()-> {
		Universe.queueBuild("Controller.clearViewAndEdit");
		ScreenImage.uncoupleEditLine();
		ScreenImage.clearEquation("loadingFile");
		ScreenImage.layOut();
		GBL.updateChart("clearViewAndEdit");
		});
		});
	}

	/**
	 * Markers are cleared even for a preferences-only file. That kind of file loads only
	 * preferences and returns true without touching the circuit.
	 */
	public static boolean restore(XMLLike xmlLike) {
		Marker.removeAllMarkers();
		String sessionString = null;		
		
		if (xmlLike.takeTagIf("PREFERENCES")) {
			PreferencesMenu.fromXMLLike(xmlLike);
			return true;
		}
		for (String version:SimNECSessionString_Versions)
		if (xmlLike.takeTagIf(version)) sessionString = version; // detect version string if there...
		if (sessionString==null) {
			GBL.doDialog("ERROR: unrecognized session file format\n please update SimNEC and try again");
			return false;
		}
		String tag;
		String answer;
		
		// Missing the SmithChartCircuit wrapper is reported through xmlLike.exception before the
		// section loop starts.
		if (!xmlLike.takeTagIf("SmithChartCircuit")) xmlLike.exception("<SmithChartCircuit>");
		while (xmlLike.continueUntilEnd("SmithChartCircuit")){
			xmlLike.peekName();
			if ((tag=VersionControl.fromXMLLike(xmlLike))!=null) {
				if (VersionControl.abortP(tag)) return false;
			}
			else if(xmlLike.takeTagIf("PREFERENCES")) {
				answer = FileUtilities.selectOption("File contains preferences",
						"Would you like to load them?","yes","no");
				if (answer.equalsIgnoreCase("yes"))				
					PreferencesMenu.fromXMLLike(xmlLike);
				else {
					GBL.thePreferencesMenu.ignorePreferences(xmlLike);
				}
			} 
			else if(xmlLike.takeTagIf("FILEARCHIVE"))  FileArchive.fromXMLLike(xmlLike); 
			else if (xmlLike.takeEntityIf("CONTROLLER"))   legacyFromXMLLike(xmlLike); 
			else if(xmlLike.takeTagIf("SPREADSHEET"))  SpreadSheetDialog.fromXMLLike(xmlLike); 
			else if(xmlLike.takeTagIf("PLOTENVIRONMENT"))  EvbeBexEnv.fromXMLLike(xmlLike); 
			else if(xmlLike.takeTagIf("CIRCUIT")) GBL.theCircuitMenu.fromXMLLike(xmlLike);
			else if(xmlLike.takeTagIf("SCATTERGUN")) GBL.theScatterGun.fromXMLLike(xmlLike);
			else if(xmlLike.takeTagIf("NEWCONTROLLER")) fromXMLLike(xmlLike);
			else if(xmlLike.takeTagIf("CHARTIMPORTS")) GBL.theImports.fromXMLLike(xmlLike);
			else if(xmlLike.takeTagIf("STANDARDS")) GBL.theStandards.fromXMLLike(xmlLike);
			else if(xmlLike.takeTagIf("ROUNDCHART")) GBL.theRoundChart.fromXMLLike(xmlLike);
			else if(xmlLike.takeTagIf("SQUARECHART")) GBL.theSquareChart.fromXMLLike(xmlLike);
			else if(xmlLike.takeTagIf("CHARTCONTROL")) GBL.theChartControl.fromXMLLike(xmlLike);
			else if(xmlLike.takeTagIf("NOTESBOX")) GBL.theNotes.fromXMLLike(xmlLike);
			else if(xmlLike.takeTagIf("SimNECLibraries")) AllaTor_2.singleton().fromXMLLike(xmlLike);
			else if(xmlLike.takeTagIf(MiscState.wrapper))   MiscState.fromXMLLike(xmlLike);
			else if(xmlLike.takeTagIf("MARKERS")) Marker.restore(xmlLike);
			else if(xmlLike.takeTagIf(GBL.theWindow.encapsString)) GBL.theWindow.fromXMLLike(xmlLike);
			else if(xmlLike.takeTagIf("NEWBANDMENU")) BandMenu.fromXMLLike(xmlLike);
			else if(xmlLike.takeTagIf(NECRender.RENDERSTRING)) NECRender.fromXMLLike(xmlLike);
			else if(xmlLike.takeTagIf("ZALSANEX")) Dialog.fromXMLLike(xmlLike);
			else if(xmlLike.takeTagIf("renvaVex")) RenvaVexDialog.fromXMLLike(xmlLike);			
			else xmlLike.discardEntity();
		}
			
		// Requires the closing tag of the same version that opened the file.
		xmlLike.mustEnd(sessionString);
		Universe.queueBuild("Controller.restore");
		GBL.updateChart("Controller restore");
		return true;
	}
	public static void ensureOnScreen() {
		MyExecuteLater.later("Controller_ensureOnScreen",   ()-> {
			// isOnAScreen gives a new location only when the frame needs moving. A null result
			// leaves the frame where it is.
			Point moveTo = SatelliteDialog.isOnAScreen(GBL.theFrame);
			if (moveTo!=null) {
				WarningFrame.addWarn("MOVED MAIN WINDOW BECAUSE...", "\n    upper left corner did not seem to be\n    on a screen.");
				GBL.theFrame.setLocation(moveTo);
			}
		});
	}
	/**
	 * When maintainStartingFlag reports a problem, the user can continue, abort or clear history.
	 * Choice 1 exits the process, and choice 2 skips reloading the last circuit but still rebuilds
	 * and refreshes.
	 */
	public void doRestoreSession() {
		Boolean allOK = FileUtilities.maintainStartingFlag(true);
		int result = 0;
		if (!allOK) {
			result = FileUtilities.makeChoice(2,"WARNING!", "SimNEC may have closed down badly.\nWould you like to...",
              "Continue","Abort","clear history");
			if (result==1) System.exit(1);
		}
		boolean success=true;
		if (result != 2) 
			success = loadFile(SimNECLocale.getLastCircuitFileName());
		if (!success) GBL.doDialog("unable to read:"+SimNECLocale.getLastCircuitFileName());
		GBL.theSweeperMenu.doRebuild();
		clearViewAndEdit();
	}

	public boolean getAndLoadFile() {
	String startIn = SimNEC.getLastLoadStoreName();
	startIn = SimNECLocale.dontLoadLastCircuit(startIn);
	Object name = MyFileChooser.showLoadDialog(
			MyFileChooser.title("Choose Circuit File to Open"), 
			startIn,"*.ssn *.ssx *.ss");
	if (name instanceof String) {
		return doLoad((String) name);
	} else return false;
	}
	public boolean doLoad(String name) {
		boolean success = false;
		SimNEC.newSetLastOpenName(name);
		boolean oldLoading = AnalyzeEnv.getLoading();
		AnalyzeEnv.setLoading(true);
		SimNEC.setTheBanner("");    // in case of big fall...
		if (name.equals("<none>")||name.equals("<null>")) { // placeholder names: nothing to load
		} else {
			success =  loadFile(name);
			if (success){
				SimNEC.newSetLastOpenName(name);
			} else {
				GBL.doDialog("Can't read file:"+name);
			}
		}
		ScreenImage.layOut();
		AnalyzeEnv.setLoading(oldLoading);
		GBL.updateChart("Controller doLoad");
		GBL.paintThis(GBL.theFrame);
		Universe.queueBuild("Controller.load");
		return success;
	}
	public Controller() {
		setName("Controller");
		// The tune buttons must exist before any resize event, because layOut reads tuneButtons
		// and would fail if it were null.
		addTuneButtons();
		add(GBL.theStandards);
		add(GBL.theUndo);
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				layOut();
			}});
	}
	
	/**
	 * Checks the panels in a fixed priority order and returns the first focused editable, or null
	 * if none has focus.
	 */
	public LineEditable findFocused() {
		LineEditable rval = null;
		rval = GBL.theCircuitMenu.seekFocus();
		if (rval==null) rval = GBL.theScatterGun.seekFocus();
		if (rval==null) rval = GBL.theRoundChart.seekFocus();
		if (rval==null) rval = NECRender.seekFocus();
		if (rval==null) rval = Marker.seekFocus();
		if (rval==null) rval = ScreenImage.seekFocus();
		return rval;
	}
	public void weakActionPerformed(Object t, ActionEvent e) {
		// The focused parameter is looked up again on every click, because focus may have moved
		// since the last one.
		foundTuneParam = findFocused();
		checkTuningButtons(e);
	}
	/**
	 * A step of 0 exercises doTune without changing the value and returns its result. With nothing
	 * focused it reports true.
	 */
	public boolean verifyFocused() {
		LineEditable param = findFocused();
		if (param==null) return true; // instead of insisting on focus, accept and ignore...
		boolean rval = param.doTune(0, 1.0, 1.0);
    	return rval;		
	}
	private void checkTuningButtons(ActionEvent e) {
		for (int i=0;i<tuneNames.length;i++) {
			double scale = tuneScaleDelta [i];
			double sign = Math.signum(scale);
			scale = Math.abs(scale);
			// Only the button that fired the event tunes. For example, ">>" calls doTune(1, 0.01,
			// 1.0) on the focused parameter, and nothing happens when none is focused.
			if (e.getSource()==tuneButtons[i]&&
					foundTuneParam != null) {
				foundTuneParam.doTune((int)sign, scale, 1.0);
			}
		}
	}
	@Override
	public Object cb(SCSimpleParam who) {
		GBL.updateChart("Controller call back");
		GBL.paintThis(this);
		return null;
	}
	public void fromFields(String [] fields) {
		GBL.doDialog("OLD CONTROLLER PARAMETERS HAVE BEEN DEPRECATED... SO VERY SORRY");
		return;
	}
	/**
	 * The CONTROLLER entity has already been taken by the caller, so returning after the dialog
	 * lets restore carry on with the next section.
	 */
	public static boolean legacyFromXMLLike(XMLLike xmlLike) {
		GBL.doDialog("OLD CONTROLLER PARAMETERS HAVE BEEN DEPRECATED... SO VERY SORRY");
		return true;
	}
	/**
	 * Writes an empty NEWCONTROLLER element, which keeps the section present in saved files.
	 */
	public String toString() {
		String rval = "";
		rval = XMLLike.encapsulate("NEWCONTROLLER", rval);
		return rval;
	}
	/**
	 * Skips every entity inside NEWCONTROLLER up to its end tag, so any contents are read past and
	 * ignored.
	 */
	public static void fromXMLLike(XMLLike xmlLike) {
		while (xmlLike.continueUntilEnd("NEWCONTROLLER")) {
			xmlLike.discardEntity();
		}
	}
	public int getNeededLines() {
		return layOutGrid.height;
	}

}
