/*
 * Runs a Swing dialog that drives a network analyzer over a serial or network port: it sweeps
 * from/to/step frequencies given in MHz, applies a calibration and writes Touchstone .s1p or .s2p
 * files. Showing the dialog probes the chosen port with both data getters and keeps the one that
 * answers in gasket, which every sweep then uses. Sweeps and calibrations run on a companion
 * thread through ForkAndCallBack, while modal questions and file dialogs are run on the event
 * thread and waited for. A script component shares paramList and offers hooks that can automate
 * fixture changes, and state is saved and restored through the static XML entry points on the
 * single instance held in self.
 */
package renvaVex;

import jalnobex.Complex;
import jalnobex.FileStuff;
import jalnobex.GBL;
import jalnobex.PreferencesMenu;
import jalnobex.SCMath;
import jalnobex.ScatteringParameters;
import jalnobex.SimNEC;

import analyze.AnalyzeEnv;

import components.ComponentBase;
import components.ProgramComponentBase;

import interfaces.FOfInt;

import interp.ClassStruct;
import interp.Compilable;
import interp.Environment;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;

import lists.SafeChangeListener;

import myFileChooser.MyFileChooser;

import nec2.Execute;

import parameters.Fitters;
import parameters.SCParamCallBack;
import parameters.SmithButton;
import parameters.SmithLabel;
import parameters.WeakActionListener;

import params.SCParam;
import params.SCParamList;
import params.SCSimpleParam;
import params.SCTextParam;

import ixneVik.GenericSerialPort;
import ixneVik.Utils;

import misaNex.SPRM;
import misaNex.Y;

import utilities.MyExecuteLater;
import utilities.S;
import utilities.SatelliteDialog;
import utilities.SimNECLocale;
import universe.Log;
import utilities.XMLLike;

/**
 * main routine for renvaVex drivers.
 */
public class RenvaVexDialog extends SatelliteDialog implements Compilable {

	/**
	 * Static script component shared by the XML, symbol-table and eval entry points; it stays null
	 * until buildDialog runs, so each static user checks it first.
	 */
	static ProgramComponentBase renvaVexComponentBase = null;
	SCParamList paramList = new SCParamList(null);

	/**
	 * Both getters are built up front so determineModel can try each one on the open port; gasket
	 * starts as getData1 and is switched to whichever getter returns a version.
	 */
	GetData2 getData2 = new GetData2();
	GetData1 getData1 = new GetData1();
	GetData1 getDataGuess = null;
	Gasket gasket = getData1;
	
	public static RenvaVexDialog self = null;
	public static final String renvaVex_2 = "renvaVex"; 
	/**
	 * Marker shown on the cal button when the working calibration exists only in memory;
	 * setCalFileName matches it by substring.
	 */
	String UNWRITTEN = "<unwritten>";
	String NONE = "<none>";
	static S myS = new S();
	static int timeout = 2000;
	static int versionTimeout = 250;
	static int commandTimeout = 250;
	SmithLabel testLabel = new SmithLabel("testLabel",0);
	SmithLabel MHzSuffix1 = new SmithLabel("MHz",2);
	SmithLabel MHzSuffix2 = new SmithLabel("MHz",2);
	SmithLabel MHzSuffix3 = new SmithLabel("MHz",2);
	SmithLabel MHzSuffix4 = new SmithLabel("MHz",2);
	SmithLabel modeLabel = new SmithLabel("Mode:",4);
	
	static SmithLabel blinkLabel = new SmithLabel("READY",0);
	
	SmithLabel cfnStatusMessage = new SmithLabel("",0);
	SmithLabel tfnStatusMessage = new SmithLabel("",0);
	int extraRows = 1;
	
	/**
	 * Called back by the script component with the number of rows it needs; layout is redone later
	 * on the event queue only when the count really changes, so repeated calls with the same value
	 * cost nothing.
	 */
	FOfInt setExtraRows = (need) -> {
		if (extraRows == need) return;
		extraRows = need;
		MyExecuteLater.later("renvaVex Layout",() -> layOut());
	};
	
	 /**
	  * Places every control on a grid 24 cells wide (25 on Windows) and 10 + extraRows tall,
	  * inside the window less one pixel. Traced rows: port and status at 0, sweep at 2, cal file
	  * at 4 with its status at 5, Touchstone file at 6 with its status at 7, mode and go at 8, and
	  * the script panel from row 10 over extraRows rows. It must run after buildDialog has created
	  * every placed field.
	  */
	 void layOut() {
		 Rectangle bounds = new Rectangle(0,0,getWidth()-1,getContentPane().getHeight()-1);
		 Dimension grid = new Dimension(24,10+extraRows);
		 if (Execute.isWindows) grid.width += 1;
		 
		 int line = 0;
		 Fitters.placeAtInGrid(portLabel, 0, line, grid, bounds, 2, 1);
		 Fitters.placeAtInGrid(serialPortParam, 2, line, grid, bounds, 12, 1);
		 Fitters.placeAtInGrid(blinkLabel,14,line,grid,bounds, 10,1);
		 line += 2;
		 
		 Fitters.placeAtInGrid(fromLabel, 0, line, grid, bounds, 2, 1);
		 Fitters.placeAtInGrid(fromParam, 2, line, grid, bounds, 4, 1);
		 Fitters.placeAtInGrid(MHzSuffix1, 6, line, grid, bounds, 2, 1);
		 
		 Fitters.placeAtInGrid(toLabel, 8, line, grid, bounds, 2, 1);
		 Fitters.placeAtInGrid(toParam, 10, line, grid, bounds, 4, 1);
		 Fitters.placeAtInGrid(MHzSuffix2, 14, line, grid, bounds, 2, 1);
		 
		 Fitters.placeAtInGrid(stepLabel, 16, line, grid, bounds, 2, 1);
		 Fitters.placeAtInGrid(stepParam, 18, line, grid, bounds, 4, 1);
		 Fitters.placeAtInGrid(MHzSuffix3, 22, line, grid, bounds, 2, 1);
		 line += 2; 

		 Fitters.placeAtInGrid(calNameLabel, 0, line, grid, bounds, 2, 1);
		 Fitters.placeAtInGrid(cfnButton, 2, line, grid, bounds, 12, 1);
		 Fitters.placeAtInGrid(doStandards, 15, line, grid, bounds, 3, 1);
		 Fitters.placeAtInGrid(writeCal, 18, line, grid, bounds, 3, 1);
		 Fitters.placeAtInGrid(doCal, 21, line, grid, bounds, 3, 1);
		 line ++;
		 Fitters.placeAtInGrid(cfnStatusMessage, 0,line,grid, bounds, grid.width,1);

		 line ++;
		 Fitters.placeAtInGrid(tsWriteMode, 0, line, grid, bounds, 2, 1);
		 Fitters.placeAtInGrid(tfnButton, 2, line, grid, bounds, 12, 1);
		 Fitters.placeAtInGrid(symmetricParam, 18, line, grid, bounds, 6, 1);
		 line += 1; 

		 Fitters.placeAtInGrid(tfnStatusMessage, 0,line,grid, bounds, grid.width,1);
		 line ++;
		 
		 Fitters.placeAtInGrid(modeLabel, 12,line, grid, bounds,3,1);
		 Fitters.placeAtInGrid(modeParam,15, line, grid, bounds, 4, 1);
		 Fitters.placeAtInGrid(goBtn, 20, line, grid, bounds, 4, 1);
		 line += 2;
		 Fitters.placeAtInGrid(renvaVexComponentBase,0,line,grid , bounds, grid.width-1, extraRows);

		 repaint();
	}
	
	/**
	 * setF(true) is set before the colour so the new fill is shown; the value shown on the button
	 * doubles as the run state that goIs tests.
	 */
	void setGo(Color c,String v) {
		goBtn.setF(true);
		goBtn.setFillColor(c);
		goBtn.setValue(v);
	}
	
	boolean goIs(String s) { return goBtn.getValue().equals(s); }
	
	SCParam fromParam, toParam, stepParam;
	SCTextParam modeParam;
	SmithButton goBtn;
	SmithLabel fileNameLabel;
	SmithButton tfnButton;
	SmithLabel calNameLabel;
	SmithButton cfnButton,doCal,doStandards,writeCal;

	SmithLabel portLabel;
	SCTextParam serialPortParam;
	GenericSerialPort serialPort;
	
	SCTextParam symmetricParam,tsWriteMode;
	
	public static final String SYMMETRIC = "symmetric";
	public static final String NOTSYMMETRIC = "NOT symmetric";
	public static final String SHUNT = "shunt";
	public static final String SERIES = "series";
	public static final String REFLECTION = "reflection only";
	String [] symmetricOptions = new String[] {REFLECTION,SYMMETRIC,NOTSYMMETRIC,SHUNT,SERIES};
	
	// ********* Touchstone file writing 

	public static final String REUSE = "write:";
	public static final String AUTOINC = "autoInc:";
	public static final String ASK = "query:";
	String [] writeOptions = new String [] {REUSE,AUTOINC,ASK};

	SmithLabel fromLabel, toLabel, stepLabel;
	SmithLabel cmdStatus = new SmithLabel("Connecting....",4);
	SmithLabel dataStatus = new SmithLabel("Idle",2);
	SmithLabel cmdLabel = new SmithLabel("Cmd:",2);
	SmithLabel fileLabel = new SmithLabel("File:",2);
	
	boolean connected = false;
	
	/**
	 * False for the NONE placeholder or for a file that exists but is read-only; a name that does
	 * not exist yet counts as writable.
	 */
	boolean canWriteFile(SCTextParam nameParam) {
		if (NONE.equals(nameParam.asText())) return false;
		File file = new File(nameParam.asText());
		if (file.exists() && !file.canWrite()) return false;
		return true;
	}

	// next routine is a no-op
	synchronized void reset(String s) {
	}
	
	
	
	/**
	 * Any change to from, to or step rechecks whether the loaded calibration covers the new sweep.
	 */
	SCParamCallBack ftsChanged = (value) -> { color_cfnParam(); return null; };
	
	void addSweepParams() {
		fromParam = paramList.addParam("1","from",ftsChanged);
		toParam = paramList.addParam("30","to",ftsChanged);
		stepParam = paramList.addParam("1","step",ftsChanged);
		// Default sweep is 1 to 30 MHz in 1 MHz steps, giving 30 points.
		fromParam.setRatio(0.999); toParam.setRatio(0.999); stepParam.setRatio(0.999);
	}

	// check cal file covers range
	
	void color_cfnParam() {
		// Colours the cal status line from workingCalArray.covers: a negative result is red (range
		// not covered), zero clears the line, and a positive result is yellow because values will
		// be interpolated. In retrieve mode the result is forced to zero, since the cal controls
		// are hidden there.
		FromToStep fts = getFTS();
		String cfn = cfnButton.getDisplayValue();
		if (cfn.equals(NONE)) { setAStatus(cfnStatusMessage,Color.WHITE,""); return; }
		int coverage = workingCalArray.covers(fts);
		if (amRetrieving()) coverage = 0;
		if (coverage < 0) { setAStatus(cfnStatusMessage,Color.RED,"cal doesn't cover sweep range"); return; }
		if (coverage == 0) { setAStatus(cfnStatusMessage,Color.WHITE,""); return; }
		setAStatus(cfnStatusMessage,Color.YELLOW,"interpolating calibration");
	}
	
	boolean gets2p = false, writes2p = false, symmetric = false, shunt = false, series = false;
	
	/**
	 * Derives the measurement flags from the symmetry choice and forces the output extension to
	 * match. For example, "shunt" gives gets2p true, writes2p false, symmetric true and shunt
	 * true, so the file becomes .s1p; only "symmetric" and "NOT symmetric" write .s2p. The result
	 * is always true, so callers never stop on it.
	 */
	boolean checkConsistent() {
		String symmetry = symmetricParam.asText();
		gets2p = !REFLECTION.equals(symmetry);
		writes2p = SYMMETRIC.equals(symmetry) || NOTSYMMETRIC.equals(symmetry);
		symmetric = !NOTSYMMETRIC.equals(symmetry);
		shunt = SHUNT.equals(symmetry);
		series = SERIES.equals(symmetry);
		String forcedExt = writes2p?"s2p" : "s1p";
		setTouchstoneFileName(FileStuff.forceExtension(touchstoneFileName, forcedExt));
		return true;
	}
	
	// ********* transform routines
	
	SPRM transform(Measurement c,SPRM in) {
		// Series and shunt modes turn a two-port reading into a one-port one: the device impedance
		// comes from S21 (or from 1/Y21 when that preference is on) and is returned as S11 against
		// 50 ohms with the other terms zero. Any other mode returns the input unchanged.
		Complex imp;
		if (series) {
			Complex s21 = in.s21;
			Y y = in.y();
			if (PreferencesMenu.useY21Method.has()) { // use Y21 method
				imp = y.y21.inverse();
			} else imp = ScatteringParameters.GtoZSeriesFromS21(s21, in.Zo1, in.Zo2);
		} else {
			if (shunt) {
				Complex s21 = in.s21;
				imp = ScatteringParameters.GtoZShuntFromS21(s21,in.Zo1);
			} else return in;
		}
		return new SPRM(SCMath.gamma(imp,Complex.FIFTY),Complex.ZERO,Complex.ZERO,Complex.ZERO);
	}
	
	// ************** data macro stuff

	String measuredSymmetry = "";
	/**
	 * Last measured sweep and, for NOT symmetric two-port runs, the sweep taken with the device
	 * turned around; both name the same list when no reversal was taken.
	 */
	ArrayList<Measurement> data,reversed;
	
	boolean amRetrieving() { return RETRIEVE.equals(modeParam.asText()); }
	boolean amRepeating() { return REPEATEDLY.equals(modeParam.asText()); }
	
	/**
	 * Runs the script hook go, measures unless replay mode can reuse data taken with the same
	 * symmetry, then asks for a file name and writes it corrected by the working calibration. The
	 * result is null when no data came back, false when no usable file name was chosen, and true
	 * after writing or after an exception, which is shown in red on the Touchstone status line.
	 */
	Object writeTouchstoneData() throws FileNotFoundException,IOException {
		try {
			MyExecuteLater.later("renvaVex go",() -> renvaVexComponentBase.invokeMethod("go"));	
			setStatusMessage(Color.YELLOW,"Working");
			if (modeParam.asText().equals(REPLAY) && data != null && measuredSymmetry.equals(symmetricParam.asText())) {} else {
				data = gasket.getData(getFTS(), gets2p,amRetrieving());
				reversed = data;
				// Only an asymmetric two-port live sweep needs a second pass; if the reverse step
				// is cancelled, reversed stays equal to data.
				if (gets2p && !symmetric && !amRetrieving()) {
					boolean gotIt = confirm("reverse","Reverse Device");
					if (gotIt) {
						reversed = gasket.getData(getFTS(),gets2p, amRetrieving());
						confirm("reset","Restore Device");
					}
				}
				measuredSymmetry = symmetricParam.asText();
			}
			// The replay branch also comes here, so a replay with nothing recorded yet ends
			// without writing.
			if (data == null) return data;
			Correct correct = new Correct(workingCalArray);
			Object fileName = chooseFileName();
			if (!(fileName instanceof String)) return false;
			setTouchstoneFileName((String)fileName);
			if (NONE.equals(fileName)) return false;
			VNAUtils.writeTouchstoneData((String)fileName, gets2p, writes2p,series,shunt,
					correct,data,reversed);
			setStatusMessage(Color.WHITE,"Ready");
			return true;			
		} catch (Exception e) {
			e.printStackTrace();
			setAStatus(tfnStatusMessage,Color.RED,"Error Writing File...\n" + e.getMessage());
			return true;
		}
	}
		
	String digits = "0123456789";
	/**
	 * REUSE returns the current name with no dialog; the other modes open a save dialog seeded
	 * with a name. AUTOINC, when the name has an extension, keeps any trailing non-digits and adds
	 * one to the digit run before them with carry. Traces: meas09.s1p becomes meas10.s1p,
	 * run5a.s1p becomes run6a.s1p, 99.s1p becomes 100.s1p, and data.s1p with no digits becomes
	 * data1.s1p.
	 */
	String chooseFileName() {
		String fileName = touchstoneFileName;
		String mode = tsWriteMode.asText();
		if (mode.equals(REUSE)) return touchstoneFileName;
		String fileSeparator = System.getProperty("file.separator");
		// Splits off the directory part, keeping its trailing separator; with no separator x is
		// -1, so path is empty and name is the whole string.
		int x = fileName.lastIndexOf(fileSeparator); String path = fileName.substring(0,x+1); String name = fileName.substring(x+1);
		x = name.lastIndexOf("."); String suffix = "";
		if (x >= 0) {  suffix = name.substring(x); name = name.substring(0,x); }
		if (mode.equals(AUTOINC) && x >= 0) {
			String rslt = ""; int ptr = name.length()-1;
			while (ptr >= 0 && !Character.isDigit(name.charAt(ptr))) { rslt = name.substring(ptr,ptr+1) + rslt; ptr -= 1; }
			// The name held no digits at all, so a 1 is appended after it.
			if (rslt.equals(name)) rslt += "1";
			else {
				int inc = 1;
				while (ptr >= 0 && Character.isDigit(name.charAt(ptr))) {
					int val = digits.indexOf(name.charAt(ptr));
					val += inc;
					// A digit that wraps past 9 keeps the carry; the first one that does not wrap
					// clears it, so the digits to its left are copied unchanged.
					if (val >= 10) val -= 10; else inc = 0;
					rslt = digits.substring(val,val+1) + rslt;
					ptr -= 1;
				}
				// A carry left over from the highest digit adds a new leading 1.
				if (inc != 0) rslt = "1" + rslt;
			}
			if (ptr >= 0) rslt = name.substring(0,ptr+1) + rslt;
			fileName = path + rslt + suffix;
		}
		// The extension becomes the dialog filter, for example .s1p turns into *.s1p.
		suffix = "*" + suffix;
		S.p("filename",fileName);
		Object obj = fileChooser(false, "Touchstone File to Write", fileName, suffix);
		if (obj instanceof String) fileName = (String)obj;
		return fileName;
	}
	
	
	/**
	 * The measurement and file write run off the event thread; the callback then decides, on the
	 * event thread, whether to reset the go button or start another sweep.
	 */
	void touchstoneSave() {
		new ForkAndCallBack(() -> { // do on companion thread
			try {
				setStatusMessage(Color.WHITE,"Working");
				Object rval = writeTouchstoneData();
				setStatusMessage(Color.WHITE,"Ready");
				return rval;
			} catch (Exception e) {
				setStatusMessage(Color.RED,"ERROR " + e.getMessage());
				return e;
			}
	    },(el) -> { // result on event thread
   			doneWithMeasurement();
	    });
	}


	// this gets called on completion of measurement, do not call explicitly
	
	void doneWithMeasurement() {
		// A BAD button is left alone; once and retrieve modes return it to go. In repeat mode, a
		// button still showing stop schedules the next sweep, so the loop runs until goAction
		// turns the button back to go.
		if (goIs(BAD)) return;
		if (ONCE.equals(modeParam.asText())) setGo(Color.WHITE,GO);
		if (RETRIEVE.equals(modeParam.asText())) setGo(Color.WHITE,GO);
		if (goIs(STOP) && amRepeating()) MyExecuteLater.later("renvaVex Repeat",() -> touchstoneSave());
	}
	
	SafeChangeListener tfnChangedListener = new SafeChangeListener((e) ->tfnChanged());
	
	void tfnChanged() {
		checkConsistent();
	}

	
	String default_cfn = SimNECLocale.defaultHidden("renvaVex.nvCal");
	String default_tfn = SimNECLocale.defaultHidden("renvaVex.s1p");
	String touchstoneFileName = NONE;
	String touchstoneFileNameFromXML = default_tfn;
	String calFileName = NONE;
	String calFileNameFromXML = null;
	
	/**
	 * Keeps the full path for writing but shows a trimmed form, and lets the go button recover
	 * from BAD once the name gains a valid extension.
	 */
	void setTouchstoneFileName(String n) { 
		touchstoneFileName = n;
		String displayed = trimFileName(n);
		tfnButton.setDisplayValue(displayed);
		updateGoColor();
	}
	
	/**
	 * Cuts a name to its last path part only when it is over 20 characters and has a separator
	 * after its first character; a name ending in a separator keeps its full form instead of
	 * showing nothing.
	 */
	String trimFileName(String n) {
		String value = n;
		int index = value.lastIndexOf(File.separator);
		if (n.length() > 20 && index > 0) {
			value = value.substring(index+1);
		}
		if (value.length() == 0) value = n;
		return value;
	}

	
	
	/**
	 * Names containing the NONE or UNWRITTEN marker only change what the button shows and leave
	 * calFileName as it was; any other name is stored and shown trimmed.
	 */
	void setCalFileName(String n) { 
		boolean isNone = n.indexOf(NONE) >= 0;
		boolean isUnwritten = n.indexOf(UNWRITTEN) >= 0;
		if (isNone) n = NONE;
		if (isUnwritten) n = UNWRITTEN;
		if (isNone || isUnwritten) cfnButton.setDisplayValue(n);
		else {
			calFileName = n;
			String displayed = trimFileName(n);
			cfnButton.setDisplayValue(displayed);
		}
	}
	
	
	WeakActionListener cfnAction = (t,e) -> cfnButtonClicked();
	
	SmithButton make_cfnButton() {
		cfnButton = new SmithButton(NONE);
		cfnButton.addActionListener(cfnAction);
		return cfnButton;
	}

	WeakActionListener tfnAction = (t,e) -> tfnButtonClicked();
	/**
	 * Written inside the event-thread task of fileChooser and read back once invokeAndWait
	 * returns; cleared first so a failed run returns null.
	 */
	Object fileChooserResult;
	
	SmithButton make_tfnButton() {
		tfnButton = new SmithButton(NONE);
		tfnButton.addActionListener(tfnAction);
		return tfnButton;
	}
	
	/**
	 * With no extension on the current name the save dialog filters on *.s1p.
	 */
	void tfnButtonClicked() {
		String ext = FileStuff.getExtension(touchstoneFileName);
		if (ext == "") ext = "s1p";
		Object obj;
		obj = fileChooser(false,"Touchstone File To Write",touchstoneFileName, "*." + ext);
		if (obj instanceof String) setTouchstoneFileName((String)obj);
	}
	
	/**
	 * Runs the load or save dialog through invokeAndWait so a worker thread can wait for the
	 * answer; on either exception the stack trace is printed and null is returned.
	 */
	Object fileChooser(boolean load, String title, String oldName, String suffix) {
		fileChooserResult = null;
		try {
			MyExecuteLater.invokeAndWait(() -> {
				if (load) fileChooserResult = MyFileChooser.showLoadDialog(MyFileChooser.title(title),oldName,suffix);
				else fileChooserResult = MyFileChooser.showSaveDialog(MyFileChooser.title(title),oldName,suffix);
			});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return fileChooserResult;
	}

	/**
	 * Loops until the user cancels, picks the NONE entry, which resets to an identity calibration,
	 * or picks a file that reads correctly; a file that fails to read reopens the dialog.
	 */
	void cfnButtonClicked() {
		while (true) {
			Object obj = fileChooser(true,"Cal File Name",this.calFileName, "*.nvCal");
			if (obj == null) return;
			String fn = (String)obj;
			if (fn.indexOf(NONE) >= 0) {
				fn = NONE;
				setCalFileName(NONE);
				workingCalArray = CalArray.Unity();
				setAStatus(cfnStatusMessage,Color.WHITE,"");
				break;
			}
			boolean success = readCalibrationFile(fn);
			if (success) {
				setCalFileName(fn);
				break;
			}
		}
		color_cfnParam();
	}
		
	/**
	 * NONE always succeeds with an identity calibration. An existing file is parsed into
	 * workingCalArray and rechecked against the sweep; a missing file or a parse error returns
	 * false and leaves the previous calibration in place.
	 */
	boolean readCalibrationFile(String fn) {
		setAStatus(cfnStatusMessage,Color.WHITE,"");
		if (fn.equals(NONE)) { workingCalArray = CalArray.Unity(); return true; }
		if (new File(fn).exists()) {
			try {
				CalArray ca = CalArray.read(fn);
				workingCalArray = ca;
				color_cfnParam();
				return true;
			} catch (FileNotFoundException e) {
				setAStatus(cfnStatusMessage,Color.RED,"file not found"); e.printStackTrace();
			} catch (IndexOutOfBoundsException e) {
				setAStatus(cfnStatusMessage,Color.RED,"bad file format"); e.printStackTrace();
			} catch (IOException e) {
				setAStatus(cfnStatusMessage,Color.RED,"File IO Error"); e.printStackTrace();
			} catch (Exception e) {
				setAStatus(cfnStatusMessage,Color.RED,"ERROR:" + e.getMessage()); e.printStackTrace();
			}
		}
		setAStatus(cfnStatusMessage,Color.YELLOW,"missing:"+ fn);
		return false;
	}
	
	boolean isGreen(SmithButton btn) { return Color.GREEN.equals(btn.getFillColor()); }
	boolean isRed(SmithButton btn) { return Color.RED.equals(btn.getFillColor()); }
	boolean isWhite(SmithButton btn) { return Color.WHITE.equals(btn.getFillColor()); }
	boolean isGray(SmithButton btn) { return Color.LIGHT_GRAY.equals(btn.getFillColor()); }
	boolean isYellow(SmithButton btn) { return Color.YELLOW.equals(btn.getFillColor()); }

	void setButtonColor(SmithButton b,Color c) {
		b.setFillColor(c);
	}
	
	
	
	/**
	 * Acts only while the go button reads BAD, ignoring case. An .s1p name turns it white and
	 * keeps its label, an .s2p name resets it to go, and any other extension keeps it red and BAD.
	 */
	void updateGoColor() {
		String ext = FileStuff.getExtension(touchstoneFileName);
		boolean wasBad = BAD.equalsIgnoreCase(goBtn.getValue());
		if (!wasBad) return;
		if ("s1p".equals(ext)) setGo(Color.WHITE,goBtn.getValue());
		else if ("s2p".equals(ext)) setGo(Color.WHITE,GO);
		else setGo(Color.RED,BAD);
	}
	
	// ***** test for device
	
	int model;
	/**
	 * A non-null version string selects this getter; the mode is reset to once only when the model
	 * number changes, since the mode list differs between models.
	 */
	void tryGetData1() {
		String tmp = getData1.getVersion(serialPort);
		Log.p(1,"Testing for renvaVex resulted in:",tmp);
		if (tmp != null) {
			setTitle("renvaVex version:" + tmp);
			gasket = getData1;
			if (model != 1) modeParam.update("once",false);
			model = 1;
		}
	}

	void tryGetData2() {
		String tmp = getData2.getVersion(serialPort);
		Log.p(1,"Testing for renvaVex v2 resulted in:",tmp);
		if (tmp != null) {
			setTitle("renvaVex2 version:" + tmp);
			gasket = getData2;
			if (model != 2) modeParam.update("once",false);
			model = 2;
		}
	}
	
	/**
	 * Close errors are ignored so the port reference is always dropped.
	 */
	void detach() { 
		if (serialPort != null) try {
			serialPort.close();
		} catch (IOException e1) {
		}
		serialPort = null;
	}
	
	void disconnect() {
		detach();
		setGo(Color.RED,"NO PORT");
		serialPort = null; 
	}

	/**
	 * Starts from model 0 and a red failure status, then opens the named port. The port name picks
	 * which getter to try first (CDC-ACM suggests the second, ChibiOS the first); otherwise each
	 * is tried in turn. A model that stays 0 turns the port field red, and any found model shows
	 * Ready and a white Go.
	 */
	void determineModel() {
		model = 0;
		setStatusMessage(Color.RED,"Connection Failed");
		String name = serialPortParam.asText();
		if (name.equals(NONE)) { disconnect(); return; }
		try {
			if (serialPort != null) serialPort.close();
			Log.p(1,"Attempting to connect to:",name);
			Log.p(1,"Must Be One Of:",Utils.getComPortNames());
			serialPortParam.setBackground(Color.WHITE);
			serialPort = GenericSerialPort.open(name,false);
			if (serialPort != null) {
				if (name.indexOf("CDC-ACM") >= 0) tryGetData2();
				if (name.indexOf("ChibiOS") >= 0) tryGetData1();
				if (model == 0) tryGetData1();
				if (model == 0) tryGetData2();
				if (model != 0) setGo(Color.WHITE,"Go");
			}
		} catch (Exception e) {
			Log.p(1,"renvaVex exception:",e.getMessage());
		}
		Log.p(1,"renvaVex model:",model);
		if (model == 0) serialPortParam.setBackground(Color.RED);
		if (model != 0) setStatusMessage(Color.WHITE,"Ready");
		layOut();
	}
	
	/**
	 * Lists the serial ports, with the script's networkPortName, when set, placed first.
	 */
	SCTextParam.GetOptionsRoutine getPortOptions = new SCTextParam.GetOptionsRoutine() {
		public Object[] get() {
			ArrayList<String> names = Utils.getComPortNames();
			String alt = getNetworkPortName();
			if (alt != null) names.add(0,alt);
			Object[] options = names.toArray(new String[0]);
			return options;
		}
	};
	
	SCParamCallBack symmetricChanged = (obj) -> { checkConsistent(); return null; };

	SCTextParam makeTSWriteMode() {
		// Default REUSE writes to the current file without asking; changes recheck consistency so
		// the extension stays in line.
		tsWriteMode = paramList.addTextParam(REUSE, "tsWriteMode", symmetricChanged,4);
		tsWriteMode.addOption(writeOptions);
		tsWriteMode.setRatio(0.999);
		return tsWriteMode;
	}
	
	SCTextParam makeSymmetricParam() {
		// Defaults to reflection only, a one-port .s1p measurement.
		symmetricParam = paramList.addTextParam(REFLECTION, "symmetry", symmetricChanged,4);
		symmetricParam.addOption(symmetricOptions);
		symmetricParam.setRatio(0.999);
		return symmetricParam;
	}

	String defaultPort = "ChibiOS/RT Virtual COM Port";
	
	SCTextParam makeSerialPortParam() {
		// Skipped while a saved state is loading so restoring parameters does not open the port;
		// always-callback makes choosing the same port again reconnect.
		serialPortParam = paramList.addTextParam("<failed>", "serialPort",(obj)-> { 
			if (!AnalyzeEnv.getLoading()) determineModel();
			return null;
		},5);
		serialPortParam.setRatio(0.999);
		serialPortParam.setGetOptionsRoutine(getPortOptions);
		serialPortParam.setAlwaysCallBack(true);
		return serialPortParam;
	}

	static Color blinkOnColor = Color.YELLOW;
	static Color blinkOffColor = Color.WHITE;
	
	/**
	 * Swaps the label fill between yellow and white; the colour is read at once but the change is
	 * queued on the event thread.
	 */
	public static void blinkStatus() {
		Color c = blinkLabel.getFillColor();
		if (c.equals(blinkOnColor)) c = blinkOffColor; else c = blinkOnColor;
		final Color newColor = c;
		MyExecuteLater.later("renvaVex blink",() -> { blinkLabel.setF(true); blinkLabel.setFillColor(newColor); });
	}
	
	public void setStatusMessage(Color c,String s) {
		blinkLabel.setValue(s); blinkLabel.setFillColor(c);
	}
	
	/**
	 * An empty message forces white and turns the fill off; all label changes are queued on the
	 * event thread, so this may be called from worker threads.
	 */
	void setAStatus(SmithLabel status, Color c, String s) {
		if (c == null) c = Color.WHITE;
		boolean empty = s.equals("");
		if (empty) c = Color.WHITE;
		final Color clr = c;
		MyExecuteLater.later("renvaVex Status",() -> {
			status.setF(!empty); status.setFillColor(clr); status.setValue(s);	
		});
	}
	
	/**
	 * Repeats the save dialog until the name does not exist yet or the user picks Write Anyway,
	 * which is option 0; closing the question box gives -1 and asks again. Cancelling, or picking
	 * NONE, writes nothing.
	 */
	void writeCalData() {
		String n; Object obj;
		while (true) {
			setAStatus(cfnStatusMessage, Color.WHITE, "");
			obj = MyFileChooser.showSaveDialog(MyFileChooser.title("Save Cal to File..."),calFileName,"*.nvCal");
			if (obj == null || !(obj instanceof String)) return;
			n = (String)obj;
			if (n.equals(NONE)) { setAStatus(cfnStatusMessage,Color.RED,"Write Failed"); return; }
			File f = new File(n);
			if (!f.exists()) break;
			boolean yes = new Choose("FILE EXISTS",n,"Write Anyway","Specify New File").rval == 0;
			if (yes) break;
		}
		setCalFileName(n);
		actuallyDoWriteCal((String)obj);
	}

	/**
	 * Writes one header line with the program version, then the calibration's text form; a failure
	 * to open or write marks the cal as unwritten in red.
	 */
	void actuallyDoWriteCal(String name) {
		try {
			try (FileOutputStream fos = new FileOutputStream(name); PrintStream ps = new PrintStream(fos)) {
				ps.println("!Written By SimNEC " + SimNEC.getVersionString());
				ps.print(workingCalArray.toString());
				ps.close();
				setCalFileName(name);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			setCalFileName(UNWRITTEN);
			setAStatus(cfnStatusMessage,Color.RED,"Write Failed");
		} catch (IOException e1) {
			e1.printStackTrace();
			setCalFileName(UNWRITTEN);
			setAStatus(cfnStatusMessage,Color.RED,"Write Failed");
		}
	}
	
	/**
	 * Rebuilds the sweep fields from retrieved data, turning Hz into MHz. For 30 points from 1e6
	 * to 30e6 Hz, step is (30e6 - 1e6) / 29 = 1e6, which shows as 1 MHz. Fewer than two points
	 * leave the fields as they are.
	 */
	void setFromTo() {
		try {
			if (data == null) return;
			if (data.size() < 2) return;
			double from = Double.valueOf(data.get(0).freq);
			double to = Double.valueOf(data.get(data.size()-1).freq);
			double step = (to-from)/(data.size()-1);
			fromParam.update(from/1e6,false);
			toParam.update(to/1e6,false);
			stepParam.update(step/1e6,false);
		} catch (Exception e) {
			setAStatus(tfnStatusMessage,Color.RED,"ERROR:" + e.getMessage());
			e.printStackTrace();
			setAStatus(tfnStatusMessage,Color.RED,"Couldn't read frequencies");
		}
	}

	/**
	 * Retrieve mode uses the device's own data, so every calibration control is hidden there.
	 */
	void setCalVisibility() {
		boolean visible = !amRetrieving();
		calNameLabel.setVisible(visible);
		cfnButton.setVisible(visible);
		doStandards.setVisible(visible);
		doCal.setVisible(visible);
		writeCal.setVisible(visible);
		cfnStatusMessage.setVisible(visible);
	}
	
	/**
	 * Pressing go while it shows stop only flips it back to go, which ends a repeat loop.
	 * Otherwise it needs a found model, turns the button into stop and starts a save; retrieving
	 * an asymmetric two-port measurement is refused with a message.
	 */
	void goAction() {
		setAStatus(tfnStatusMessage,Color.WHITE,"");
		if (model == 0) { setStatusMessage(Color.RED,"No Connection"); return; }
		tfnButton.grabFocus();
		if (goIs(STOP)) { setGo(Color.WHITE,GO); return; }
		if (goIs("BAD")) return;
		if (!checkConsistent()) return;
		setGo(Color.RED,STOP);
		if (amRetrieving()) {
			if (symmetricParam.asText().equals(NOTSYMMETRIC)) {
				new Choose("ILLEGAL COMBINATION","Can't Retrieve Asymmetric Measurement\nABORTING\n(Sorry)","OK");
				setGo(Color.WHITE,"GO");
				return;
			}
		}
		touchstoneSave();
		if (amRetrieving()) setFromTo();
	}
	
	/**
	 * Modal option box that blocks the calling thread until it is answered; rval is the chosen
	 * index, or -1 if the box was closed or the wait failed.
	 */
	class Choose  {
		public String [] options; public String title; public String msg;
		public Choose(String heading,String text,String... choices) {
			title = heading; msg = text; options = choices;
			try { MyExecuteLater.invokeAndWait( () -> { getAnswer(); }); }
			catch (InvocationTargetException e) { S.p("bad 1"); }
			catch (InterruptedException e) { S.p("bad 2"); }
		}
		public int rval = -1;
		public void getAnswer( ) {			
			int n = JOptionPane.showOptionDialog(self, msg, title,  JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
			rval = n; 
		}
	}
	
	/**
	 * Calls the named script function; a script returning 1 means the fixture was set
	 * automatically, so only a 500 ms settling pause follows and no dialog is shown.
	 */
	boolean OKorAbort(String funcName, String msg) {
		Object rslt = renvaVexComponentBase.invokeMethod(funcName);
		if (Complex.ONE.equals(rslt)) { MyExecuteLater.safeSleep(500); return true; }
		if (new Choose("",msg,"OK","Abort").rval == 0) return true;
		return false;
	}
	
	/**
	 * Same scripted shortcut as OKorAbort, but the fallback box offers OK or Cancel.
	 */
	boolean confirm(String funcName, String what) {
		Object rslt = renvaVexComponentBase.invokeMethod(funcName);
		if (Complex.ONE.equals(rslt)) { MyExecuteLater.safeSleep(500); return true; }
		if (new Choose("",what,"OK","Cancel").rval == 0) return true;
		return false;
	}
	
	/**
	 * Calibration applied to every written file; it starts as the identity calibration and is
	 * replaced by reading a file or finishing doCal.
	 */
	CalArray workingCalArray = CalArray.Unity();
	
	/**
	 * Empty or unparsable sweep fields read as 0.0 MHz.
	 */
	FromToStep getFTS() { return FromToStep.fromMHz(
		fromParam.asdouble(0.0),
		toParam.asdouble(0.0),
		stepParam.asdouble(0.0)); }
	
	/**
	 * Only a source of "changed" edits the calibration; the result is then marked unwritten
	 * because it differs from any saved file.
	 */
	void standardsDone(ChangeEvent e) {
		Object cmd = e.getSource();
		if ("changed".equals(cmd)) { standardsDialog.applyToCal(workingCalArray); setCalFileName(UNWRITTEN); }
	}
	
	StandardsDialog standardsDialog = new StandardsDialog(null,(e) -> standardsDone(e));
	
    static final String DISPLAYEDVALUETAG = "CalFileNameDisplayed";
    
	/**
	 * A missing calibration is replaced by a 1 to 100 step 1 placeholder before the standards
	 * dialog opens.
	 */
	void standardsClicked() {
		if (workingCalArray == null) workingCalArray = new CalArray(new FromToStep(1,100,1),null);
		standardsDialog.reveal(getLocation(), getSize(), workingCalArray);
	}
	
	void writeCalClicked() {
		writeCalData();
	}
	
	/**
	 * Takes the standards in a fixed order: open and short as one-port sweeps, then load and thru
	 * as two-port sweeps, waiting for each fixture change through the script or a box. An abort or
	 * an exception returns false, and the reset hook runs in all cases.
	 */
	boolean gatherCal(CalArray newCalArray) {
		try {
	        setStatusMessage(Color.YELLOW,"Working");
			FromToStep fts = newCalArray.fts;
			if (!OKorAbort("open","connect open")) return false;
			ArrayList<Measurement> data = gasket.getData(fts,false,false);
			newCalArray.addMeasurements(data,FOSLT.CalPart.OPEN);
			if (!OKorAbort("short","connect short")) return false;
			data = gasket.getData(fts,false,false);
			newCalArray.addMeasurements(data,FOSLT.CalPart.SHORT);
			if (!OKorAbort("load","connect Reference Load\nand terminate port2")) return false;
			data = gasket.getData(fts,true,false);
			newCalArray.addMeasurements(data,FOSLT.CalPart.LOAD);
			if (!OKorAbort("through","connect through")) return false;
			data = gasket.getData(fts,true,false);
			newCalArray.addMeasurements(data,FOSLT.CalPart.THRU);
	        setStatusMessage(Color.WHITE,"Ready");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			renvaVexComponentBase.invokeMethod("reset");
		}
		return true;
	}
	
	/**
	 * The new calibration is built over the current sweep and seeded from the working one; it
	 * replaces the working one only when gathering returns true, and the user is then asked where
	 * to save it.
	 */
	void doCalClicked() {
		standardsClicked();
		tfnButton.grabFocus();
		FromToStep fts = getFTS();
		final CalArray newCalArray = new CalArray(fts,workingCalArray);
		setStatusMessage(Color.WHITE,"Getting Calibration Data");
	    new ForkAndCallBack(() -> { // do on companion thread
			boolean answer = gatherCal(newCalArray);
			return answer;
	    },(rslt) -> { // result on event thread
	        try {
	        	Object e = rslt.getResult();
	        	if (e instanceof Boolean) {
	        		if (((Boolean)e).booleanValue()) {
						workingCalArray = newCalArray;
						setStatusMessage(Color.WHITE,"Ready");
						setCalFileName(UNWRITTEN);
						writeCalData();
	    			} else {
	    				setStatusMessage(Color.WHITE,"Do Cal Aborted");
	    				color_cfnParam();
	    			}
	        	}
	        } catch (Exception e) {
				setStatusMessage(Color.RED,"ERROR:" + e.getMessage());
	        }
	    });
	}
	
	SCParamCallBack modeChange = (obj) -> {
		setCalVisibility();
		return null;
	};
	
	String GO = "go";
	String STOP = "stop";
	String BAD = "BAD";
	String ONCE = "once";
	String REPEATEDLY = "repeatedly";
	String REPLAY = "replay"; // re-write data set last retrieved
	String RETRIEVE = "retrieve once"; // retrieve once from device
	
	/**
	 * Model 1 offers all four modes, including replay and retrieve; model 2 offers once and
	 * repeatedly; with no model only a placeholder is listed.
	 */
	SCTextParam.GetOptionsRoutine getModeOptions = new SCTextParam.GetOptionsRoutine() {
		public Object[] get() {
			if (model == 1) return new String[]{ONCE,REPEATEDLY,REPLAY,RETRIEVE};
			if (model == 2) return new String[]{ONCE,REPEATEDLY};
			return new String[]{"bad device"};
		}
	};
	
	SCTextParam addModeParam() {
		modeParam = paramList.addTextParam("once", "mode",modeChange,4);
		modeParam.setGetOptionsRoutine(getModeOptions);
		modeParam.setJustification(2);
		modeParam.setRatio(0.999);
		return modeParam;
	}
	
	/**
	 * Default script text: every hook returns false so the dialog asks the user at each step, and
	 * go counts runs. The commented lines show the optional networkPortName and logLvl settings
	 * read by getNetworkPortName and getVNALogLevel.
	 */
	static String[] eParamSource = new String[] {
			"//Scripts",
			"//String networkPortName = 'renvaVex.local:8888'; // network port name;",
			"//logLvl; //uncomment to enable logging",
			"//num = (to-from)/step + 1; // compute number of points",
			"dcl go() {++runs; return false;}",
			"dcl open() {return false;}",
			"dcl short() {return false;}",
			"dcl load() {return false;}",
			"dcl through() {return false;}",
			"dcl reverse() {return false;}",
			"dcl reset() {return false;}",
	};
	
	String makeSource() {
		String rval = "";
		for(String s : eParamSource) rval += s + "\n";
		return rval;
	}
	
	/**
	 * Builds the whole dialog from scratch; the model number is used only in the title. The script
	 * component is created last, after every parameter is in paramList, and the resize listener
	 * keeps the grid in step with the window.
	 */
	public void buildDialog(int model) {
		setTitle("renvaVex " + model);
		getContentPane().setLayout(null);
		getContentPane().removeAll();

		// initial values
		
		calFileName = default_cfn;
		touchstoneFileName = default_tfn;
		SimNECLocale.defaultHidden("renvaVex.cal");
		
		add(portLabel = new SmithLabel("port:",4));
		add(makeSerialPortParam());
		add(blinkLabel);
		
		add(cfnStatusMessage);
		//---------- set up from, to, step
		
		addSweepParams();
		add(fromLabel = new SmithLabel("from:",4));
		add(fromParam);		   
		add(MHzSuffix1);
		add(toLabel = new SmithLabel("to:",4));
		add(toParam);		 
		add(MHzSuffix2);
		add(stepLabel = new SmithLabel("step:",4));
		add(stepParam);		 
		add(MHzSuffix3);
		//---------- set up touchstone file name -----------
		
		add(fileNameLabel = new SmithLabel("file:",4));

		//------------- set up go button and mode  
		
		add(make_tfnButton());
		add(tfnStatusMessage);	

		add(makeSymmetricParam());
		
		add(makeTSWriteMode());
		
		add(goBtn = new SmithButton(GO));
		goBtn.addActionListener(goBtnAction);

		add(modeLabel);

		add(addModeParam());
		
		//---------- set up cal file name, standards, docal, write cal
		
		add(calNameLabel = new SmithLabel("calFile:",4));
		add(make_cfnButton());
		
		add(doStandards = new SmithButton("standards"));
		doStandards.addActionListener(doStandardsAction);
		
		add(doCal = new SmithButton("doCal"));
		doCal.addActionListener(doCalAction);

		add(writeCal = new SmithButton("writeCal"));
		writeCal.addActionListener(doWriteCalAction);
		
		// Built with the shared paramList so the script can see from, to, step and the other named
		// parameters.
		renvaVexComponentBase = new ProgramComponentBase(GBL.theFrame,renvaVex_2,makeSource(),paramList);
		renvaVexComponentBase.setColumns(setExtraRows, 6);
		add(renvaVexComponentBase);
        
        addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				layOut();
			}
		});
        int fs = PreferencesMenu.getDialogFontSize();
        setSize(fs*40,fs*15);
        layOut();
		getContentPane().setBackground(Color.WHITE);
	}
	
	WeakActionListener goBtnAction = (t,e) -> goAction();
	WeakActionListener doStandardsAction = (t,e) -> standardsClicked();
	WeakActionListener doCalAction = (t,e) -> doCalClicked();
	WeakActionListener doWriteCalAction = (t,e) -> writeCalClicked();
	

	public  RenvaVexDialog(Window inside) {	
		super(inside,"renvaVex");
		// self is set before building so code reached during construction finds the instance.
		self = this;
		buildDialog(1);
	}
	
	
	
	public Object labelChange(SCSimpleParam p) { return null; }

	// xml persistence

	public String toXMLLikeWorker() {
		// File paths are stored relative to the program's base path and turned back into absolute
		// paths on load; the displayed cal name is saved too, so its NONE or unwritten marker
		// survives.
		String rval = "";
		rval = XMLLike.encapsEscaped("touchstoneFileName", SimNEC.relativePath(touchstoneFileName));
		rval += XMLLike.encapsEscaped("calFileName",SimNEC.relativePath(calFileName));
		rval += XMLLike.encapsulate("parameters", paramList.toString());
		
		rval += renvaVexComponentBase.toXMLLike();
		rval += XMLLike.encapsulate("w",getWidth()) ;
		rval += XMLLike.encapsulate("h",getHeight()) ;
		rval += XMLLike.encapsulate("x",getX()) ;
		rval += XMLLike.encapsulate("y",getY()) ;
		
		rval += XMLLike.encapsulate("standards",standardsDialog.toXMLLike());
		rval += XMLLike.encapsEscaped(DISPLAYEDVALUETAG, cfnButton.getDisplayValue());
		rval = XMLLike.encapsulate("renvaVex",rval);
		return rval;
	}
	
	public static String toXMLLike() {
		if (self != null) return self.toXMLLikeWorker();
		return "";
	}
	
	/**
	 * Window size and place default to 40 by 12 font sizes at 100,100 when no saved value is
	 * found. The script component gets first look at each entry, and unknown entries are skipped.
	 * File names are only held in the FromXML fields until reveal applies them.
	 */
	boolean fromXMLLikeWorker(XMLLike xmlLike) {
		xmlLike.takeTagIf("renvaVex");
		int fs = PreferencesMenu.getDialogFontSize();
		int w = fs*40; int h = fs*12;
		int x = 100, y= 100;
		while (xmlLike.continueUntilEnd("renvaVex")) {
			if (renvaVexComponentBase.fromXMLLike(xmlLike)) continue;
			if (xmlLike.takeEntityIf("touchstoneFileName")) { touchstoneFileNameFromXML = SimNEC.absolutePath(xmlLike.getEscapedTextString()); continue; }
			if (xmlLike.takeEntityIf("calFileName")) { calFileNameFromXML = SimNEC.absolutePath(xmlLike.getEscapedTextString()); continue; }
			if (xmlLike.takeEntityIf("x")) { x = xmlLike.getInteger(); continue; }
			if (xmlLike.takeEntityIf("y")) { y = xmlLike.getInteger(); continue; }
			if (xmlLike.takeEntityIf("w")) { w = xmlLike.getInteger(); continue; }
			if (xmlLike.takeEntityIf("h")) { h = xmlLike.getInteger(); continue; }
			if (xmlLike.takeTagIf("parameters")) { paramList.fromXMLLike(xmlLike,"parameters"); continue; }
			if (xmlLike.takeTagIf("standards")) { standardsDialog.fromXMLLike(xmlLike); continue; }
			if (xmlLike.takeEntityIf(DISPLAYEDVALUETAG)) { String dv = xmlLike.getEscapedTextString(); cfnButton.setDisplayValue(dv); continue; }
			xmlLike.discardEntity();
		}
		checkConsistent();
		setSize(w, h); setLocation(x, y); layOut();
		return true;
	}
	
	
	public static boolean fromXMLLike(XMLLike xmlLike) {
		return getInstance().fromXMLLikeWorker(xmlLike);
	}
	
	/**
	 * Hiding the dialog closes the port and showing it reconnects, so the device is held only
	 * while the dialog is on screen.
	 */
	public void setVisible(boolean b) { 
		if (b == false) detach(); else determineModel();
		super.setVisible(b);
	}
	
	// throw up dialog, make sure components get layed out
	
	public void reveal() {
		// The first reveal after a load applies the saved names. A saved NONE display gives an
		// identity calibration; otherwise the file is read, falling back to identity if that
		// fails, and a saved unwritten marker is shown again. The standards are then applied to
		// the result.
		boolean already = isVisible();
		setVisible(true);
		toFront();
		if (renvaVexComponentBase != null) {
			renvaVexComponentBase.rebuild();
			MyExecuteLater.later("renvaVex Rebuild",() -> layOut());
		}
		if (already) return;
		
		if (!already && calFileNameFromXML != null) {
			determineModel();
			String displayed = cfnButton.getDisplayValue();
			setCalFileName(calFileNameFromXML);
			setTouchstoneFileName(touchstoneFileNameFromXML);
			calFileNameFromXML = null;
			if (NONE.equals(displayed)) {
				setCalFileName(NONE);
				readCalibrationFile(NONE);
			} else {
				boolean success = readCalibrationFile(calFileName);
				if (!success) {
					setCalFileName(NONE);
					workingCalArray = CalArray.Unity();
				}
				if (UNWRITTEN.equals(displayed)) setCalFileName(UNWRITTEN);
			}
			standardsDialog.applyToCal(workingCalArray);		
			return;
		}
	}
	
	/**
	 * Created lazily inside the main frame; the constructor fills in self.
	 */
	public static RenvaVexDialog getInstance() {
		if (self == null) new RenvaVexDialog(GBL.theFrame);
		return self;
	}
	
	

	/**
	 * Standalone run: opens the dialog, clears the loading flag so port changes connect, and keeps
	 * the main thread alive for ten seconds.
	 */
	public static void main(String[] args) {
		RenvaVexDialog dialog = new RenvaVexDialog(null);
		dialog.reveal();
		AnalyzeEnv.setLoading(false);
		MyExecuteLater.safeSleep(10000);
	}
	
	/**
	 * An empty or absent script value gives null, so no network entry is added to the port list.
	 */
	String getNetworkPortName() {
		if (renvaVexComponentBase == null) return null;
		SCSimpleParam obj = renvaVexComponentBase.findParamByName("networkPortName");
		if (obj == null) return null;
		if ("".equals(obj.asText())) {
			return null;
		} else return "" + obj.asText();
	}
	
	/**
	 * Takes the absolute value of the script's logLvl and rounds it, so -2.6 gives 3; no script or
	 * no such parameter gives 0.
	 */
	public static int getVNALogLevel() {
		if (renvaVexComponentBase == null) return 0;
		Object obj = renvaVexComponentBase.findParamByName("logLvl");
		if (obj instanceof SCParam) {
			double lvl = Math.abs(((SCParam)obj).asdouble(0.0));
			return (int)Math.round(lvl);
		}
		return 0;
	}

	@Override
	public ClassStruct buildSymbolTable(Environment e) { 
		// Symbol table and class setup both go straight to the script component; null is returned
		// in both cases.
		renvaVexComponentBase.buildSymbolTable(e);
		return null;
	}

	@Override
	public ClassStruct initializeClass(Environment e) { 
		renvaVexComponentBase.initializeClass(e);
		return null;
	}

	public static ComponentBase getComponentBase() {
		return renvaVexComponentBase;
	}
	
	/**
	 * The script is evaluated only while the dialog exists and is on screen.
	 */
	public static void eval() {
		if (self != null && self.isVisible() && renvaVexComponentBase != null) {
			renvaVexComponentBase.eval();
		}
	}

}
