package nec2;

import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.PreferencesMenu;
import jalnobex.ScreenImage;

import analyze.AnalyzeEnv;

import interp.Dictionary;
import interp.Environment;
import interp.ICode;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JComponent;

import parameters.SCParamCallBack;

import params.SCMultiParam;
import params.SCParam;
import params.SCParamList;
import params.SCSimpleParam;
import params.SCTextParam;

import storage.Memory;

import utilities.MyExecuteLater;
import utilities.S;
import utilities.SatelliteDialog;
import utilities.SimNECLocale;
import utilities.WarningFrame;
import utilities.XMLLike;

/** 
 * NEC2PortalDialog presents the user with a dialog they can use to configure
 * the nec2c support in simNEC. <P>
 * 
 * It manages the path to the nec2c binary, the log level to be used when
 * running the binary, the crew size and the MP parameters.
 */
public class NEC2PortalDialog extends SatelliteDialog {
	/**
	 * Tag name that wraps this dialog's saved state; fromXMLLikeWorker reads the same tag back.
	 */
	public static final String NEC2PORTAL = "NEC2Portal";
	/**
     * A preference of this dialog held as a double and exposed as a Memory.
     */
	public class DoubleParam extends Memory {
		SCParam pHandle;// handle to the param
		public DoubleParam(final Double init, final String key) {
			// Memory name: key without whitespace, "/" spelled "by"
			super(key.replaceAll("\\s+","").replaceAll("/","by"), new Complex(init));
			// Registers itself in the dialog's doubleParams dictionary as soon as it is built, so
			// the dialog must already have its params and doubleParams fields set up.
			doubleParams.add(this);
			// Every change to the value refreshes the preferences chart and redoes the screen
			// layout.
			pHandle = params.addParam(init,key, new SCParamCallBack() {
				@Override
				public Object cb(final SCSimpleParam p) {
					GBL.updateChart("thePreferences"); ScreenImage.layOut();
					return null;
				}
			});
		}
		/**
		 * Fetch the complex value for this memory.
		 */
		@Override
		public Complex n(final Environment e) { return new Complex(getVal()); }
		/**
		 * Fetch the complex value for this memory
		 */
		@Override
		public Complex get(final Environment e) { return n(null);}
		/**
		 * Set the new (complex) value to this Memory, verifying before
		 * doing it. 
		 */
		@Override
		public Object set(final Environment e, final Object v) {
			// ICode.error is called for non-Complex values, non-zero imaginary parts and values
			// that fail verify; the cast below relies on that first check stopping the set.
			if (!(v instanceof Complex)) ICode.error(null,
					"Attempt to set preference "+pHandle.getLabelText()+" to " 
							+ v);
			final Complex val = (Complex)v;
			if (val.imag() != 0) ICode.error(null,
					"Attempt to set preference "+pHandle.getLabelText()+" to " 
							+ v);
			if (!verify(val.real())) ICode.error(null,
					"Attempt to set preference "+pHandle.getLabelText()+" to " 
							+ v);
			// Only the real part is stored, and the update is pushed to the parameter with false
			// as its flag.
			setVal(val.real());
			return val;
		}
		/**
		 * Verification of new value (has no effect)
		 * @param v candidate new value
		 * @return always true
		 */
		public boolean verify(final double v) {
			// Subclasses can override this to limit the range; the base accepts every value,
			// including NaN and negatives.
			return true;
		}
		/**
		 * Fetch the value of the underlying preference as a double
		 */
		public double getVal() {return pHandle.asdouble(Double.NaN);}
		/**
		 * Set the value of the underlying preference
		 * @param v new value
		 */
		public void setVal(final double v) { pHandle.update(v, false);}
		/**
		 * Show or hide the underlying Param
		 * @param vis Desired visibility
		 */
		public void setVisible(final boolean vis) { pHandle.setVisible(vis);}
	} // end class DoubleParam declaration
	
	/// Static ONLY instance
	public static NEC2PortalDialog self = null;
	static S myS = new S();
	/** Preferences model defining what is presented in this dialog.
	 */
	SCParamList	params		= new SCParamList(null);
	/// list of Double parameters a la DoubleParam
	Dictionary	doubleParams = new Dictionary();
	/// List of host names where we distribute nec2c work
	public SCTextParam	serversParam;
	/** Set the presented version of nec2c
	 * @param v the new version string
	 */
	public static void setVersion(final String v) {
		// Before buildDialog has run there is no version field, so any call made that early is
		// dropped.
		if (necVersion != null) 
			necVersion.update(v,true);
	}
	/// String holding nec version
	public static SCTextParam necVersion = null;
	/// Level of logging from nec2c. Can be set in NEC dialog.
	public static DoubleParam necLogLevel;
	/**
	 * Number of workers in the distributed nec2c crew; it starts at 16, and getNECCrewSize raises
	 * it to at least 1.
	 */
	public static DoubleParam necCrewSize;
	/// Port used by a distributed computing (remote) client
	public static DoubleParam serverPortParam;
	/// MP parameters: min_segments, num_threads, block size
	public static SCMultiParam necMPInfo;
	/// Path to NEC Command
	public static SCTextParam necCommand;
	/** layOut - lay out the parameters to fill the dialog
	 */
	void layOut() {
		// One pixel is taken off each size so the parameter image sits inside the content pane.
		final Rectangle a = new Rectangle(0,0,getWidth()-1,getContentPane().getHeight()-1);
		final JComponent p = params.getPrimaryImage();
		p.setSize(a.width, a.height);
		p.setLocation(a.x, a.y);
		// One column with one row per parameter, so the rows grow or shrink with the dialog
		// height.
		final Dimension g = new Dimension(1,params.params.size());
		params.getPrimaryImage().setLayoutGrid(g);
		params.layOut();
		repaint();
	}
	/**
	 * Called to verify that the possible path cmd is a nec2c
	 * executable.
	 */
	static SCTextParam.BOfS necCommandVerifier = 
		cmd -> { return verifyNECCommand(cmd,false); };
	/**
	 * Called to verify that the possible path cmd is a nec2c
	 * executable.
	 * @param cmd String containing the path to the executable
	 * @param fromSeek true to suppress the error dialog
	 * @return true if the command is usable (or is "<none>")
	 */
	static boolean verifyNECCommand(final String cmd, final boolean fromSeek) {
		if ("<none>".equals(cmd)) { Log.p(1,"NEC verify command is '<none>'"); return true; }
		final String reason = Execute.testCommand(cmd,fromSeek);
		// During a seek, error dialogs and warnings are held back, because many candidate files
		// are expected to fail.
		if (!fromSeek && reason != null) 
			GBL.doDialog("BAD NEC COMMAND\n"+reason);
		// The warning is cleared whenever the command passes or is being sought, and it is raised
		// only by a failed check made by the user.
		WarningFrame.addWarn("NEC Command",!fromSeek && reason != null, ""+reason);
		Log.p(1,"NEC verify command:",cmd,"reason if failure:",reason);
		if (reason == null) { return true; }
		return false;
	}
	/** Verify the MPInfo parameters.
	 * TODO: implement verification
	 */
	static Object verifyMPInfo() {
		return null;
	}
	/** buildDialog - build the nec2c dialog.
	 */
	public void buildDialog() {
		setTitle("NEC2 Portal");
		// Null layout: layOut places the parameter image by hand whenever the dialog is resized.
		getContentPane().setLayout(null);
		getContentPane().removeAll();
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(final ComponentEvent e) {layOut();}
		});
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(final WindowEvent e) {
			}
		});
		getContentPane().setBackground(Color.WHITE);
		// A new path drops the cached verified command, so the next safeNecCommand checks it
		// again.
		necCommand = params.addTextParam("<none>", "necCommand", 
				t -> { processNEC2Support();	return null;}, 7);
		necVersion = params.addTextParam("<version>", "necVersion", // Verifier - none
				t -> {return null;}, 0);
		necLogLevel  = new DoubleParam(0.0, "logLevel");
		// Files picked through the path field are checked with a visible error dialog.
		necCommand.setLoadFileVerifier(necCommandVerifier);
		necCrewSize  = new DoubleParam(16.0, "necCrewSize");
		serverPortParam = new DoubleParam(0.0, "serverPort");
		serversParam = params.addTextParam("", "servers", serversCallBack, 0);
		// The three fields, "256 16 32", are the minimum segment count, the processor count and
		// the block size, read by getMPInfo.
		necMPInfo = new SCMultiParam(params,"256 16 32", "necMP #segs #Proc blockSize", 
				t-> {return verifyMPInfo();});
		params.addParam(necMPInfo);
		add(params.getPrimaryImage());
		// This ratio is set for every parameter, and then the command path alone gets a wider 0.75
		// ratio so it has room for long file paths.
		for (final SCSimpleParam p : params.params) p.setRatio(0.25);
		necCommand.setRatio(0.75);
		int fs = PreferencesMenu.getDialogFontSize();
		// The font size is at least 32, so with 6 parameters the dialog starts at 640 by 192
		// pixels.
		fs = Math.max(32, fs);
		final int lines = params.params.size();
		setSize(fs*20,fs*lines);
		layOut();
	}
	/// Hand the server list to the Workforce.
	SCParamCallBack serversCallBack =
			e -> { Workforce.processServerList(serversParam.asText());
			return null;
			};
	/** Represent the working NEC2 command path. This variable is used as a
	 * cache for this information.
	*/
	public static String verifiedNECCommand;
	/**
	 * Report whether no NEC path has been given (ignores whether path makes sense).
	 * @return truth regarding whether path is "<none>".
	 */
	static boolean necCommandEmpty() {
		if (necCommand == null) return true;
		return necCommand.asText().equals("<none>");
		
	}
	/**
	 * Report on whether we have reason to believe that 
	 * the user has installed the nec2c binary and inserted
	 * the path to nec2c command into the correct place
	 * in the UI.<P>
	 * If the path is not "<none>", calls testCommand; if all is
	 * well returns true.
	 * @return true if we have reason to believe the user
	 * has correctly installed nec2c.
	 */
	public static boolean isNECEnabled() {
		if (necCommandEmpty()) return false;
		final String cmd = necCommand.asText();
		// Runs the test each time with error reporting on, so a failure can put up a dialog.
		final String reason = Execute.testCommand(cmd,false);
		if (reason == null) return true;
		return false;
	}
	
	/** processNEC2Support - forget the verified command path so the
	 * next access searches for and memorizes it again.
	 */
	static void processNEC2Support() {
		verifiedNECCommand = null;
		// Relies on self having been set; calling this before the singleton exists throws a
		// NullPointerException.
		self.layOut();
	}
	/**
	 * Instantiate this dialog.
	 * @param inside GBL.theFrame
	 */
	public NEC2PortalDialog(final Window inside) {
		super(inside, "NEC2 Portal");
		// self is set before buildDialog, because callbacks fired during the build reach the
		// dialog through self.
		self = this;
		buildDialog();
	}
	/**
	 * Describe this dialog as XML-like text for saving.
	 * 
	 * @return the XML-like description
	 */
	public String toXMLLikeWorker() {
		String rval = "";
		rval += XMLLike.encapsulate("logLevel", getNECLogLevel());
		rval += XMLLike.encapsulate("parameters", params.toString());
		rval += XMLLike.encapsulate("w", getWidth());
		rval += XMLLike.encapsulate("h", getHeight());
		rval += XMLLike.encapsulate("x", getX());
		rval += XMLLike.encapsulate("y", getY());
		rval  = XMLLike.encapsulate("NEC2Portal",rval);
		return rval;
	}
	/// Our public face for the Singleton paradigm
	public static String toXMLLike() {
		if (self != null) return self.toXMLLikeWorker();
		return "";
	}
	/**
	 * Get, instantiate if needed, the Singleton
	 * @param in parent component, if needed
	 * @return the NEC2PortalDialog singleton
	 */
	public static NEC2PortalDialog singleton(final Window in) {
		if (self == null) {
			self = new NEC2PortalDialog(in);
		}
		return self;
	}
	/**
	 * Populate this dialog by reading from the supplied file.
	 * @param xmlLike XML-like handle to the next object
	 * @return always true for good
	 */
	boolean fromXMLLikeWorker(final XMLLike xmlLike) {
		xmlLike.takeTagIf("NEC2Portal");
		Complex val;
		int fs = PreferencesMenu.getDialogFontSize();
		// Size and position used when the saved data leaves them out: 40 by 12 font units at
		// (100,100).
		int w = fs*40, h = fs*12, x = 100, y = 100;
		while (xmlLike.continueUntilEnd("NEC2Portal")) { 
			if (xmlLike.takeEntityIf("logLevel")) {
				val = xmlLike.getComplex();
				// A saved log level that is complex or unacceptable is reported through
				// ICode.error.
				necLogLevel.set(null, val);
			} else if (xmlLike.takeEntityIf("x")) {
				x = xmlLike.getInteger();
			}else if (xmlLike.takeEntityIf("y")) {
				y = xmlLike.getInteger();
			}else if (xmlLike.takeEntityIf("w")) {
				w = xmlLike.getInteger();
			}else if (xmlLike.takeEntityIf("h")) {
				h = xmlLike.getInteger();
			} else if (xmlLike.takeTagIf("parameters")) {
				params.fromXMLLike(xmlLike, "parameters");
			} else xmlLike.discardEntity();
		}
		// Loaded parameters may have changed the path, so the cache is cleared and, if needed, a
		// path is sought before sizing the window.
		processNEC2Support();
		seekNECCommandIfNone();
		setSize(w, h);
		setLocation(x, y);
		layOut();
		return true;
	}
	
	/**
	 * Public facing reader for this dialog.
	 * @param fromFileParent XML-like input stream
	 * @return success truth
	 */
	public static boolean fromXMLLike(final XMLLike fromFileParent) {
		// Creates the singleton, with GBL.theFrame as parent, if it does not exist yet.
		return (getInstance().fromXMLLikeWorker(fromFileParent));
	}

	/**
	 * reveal - make THIS dialog visible.
	 */
	public void reveal() {
		final boolean already = isVisible();
		setVisible(true);
		toFront();
		if (already) return;
	}
	/**
	 * getInstance - get the SINGLETON for this class.
	 * @return this dialog
	 */
	public static NEC2PortalDialog getInstance() {
		if (self == null) {
			self = new NEC2PortalDialog(GBL.theFrame);
		}
		return self;
	}
	/**
	 * The public interface to show this dialog.
	 */
	public void expose() {
		getInstance().reveal();
		layOut();
		GBL.paintThis(getInstance());
	}
	/**
	 * Just set up this dialog as we would.
	 * @param args nowhere near used
	 */
	public static void main(final String args[]) {
		final NEC2PortalDialog dialog = new NEC2PortalDialog(null);
		  dialog.reveal();
		  AnalyzeEnv.setLoading(false);
		  MyExecuteLater.safeSleep(10000);
	}
	/**
	 * Autodetect the nec2c command if none is set.
	 */
	public static void seekNECCommandIfNone() {
		if ("".equals(necCommand.asText())) {
			seekNECCommand();
		} else if("<none>".equals(necCommand.asText())) {
			seekNECCommand();
		}
	}
	/**
	 * Look in the locale's nec2c directory for a nec2c we can use.
	 */
	static void seekNECCommand() {
		final String dir = SimNECLocale.getLocalePathTo("Examples/nec2c.jalnobex/bin");
		Log.p(1,"seek NEC2 Command path",dir);
		// If there is no locale directory, or it cannot be listed, this returns with the path
		// unchanged.
		if (dir == null) return;
		final File [] maybes = new File(dir).listFiles();
		if (maybes == null) return;
		final ArrayList<String> names = new ArrayList<String>();
		for (final File maybe : maybes) {
			final String p = maybe.getPath();
			names.add(p);
		}
		// The names are sorted so the search order, and so the file chosen, does not depend on the
		// order the file system lists them.
		Collections.sort(names);
		for (final String p : names) {
			Log.p(1,"    trying path",p);
			// Stops at the first candidate that passes, checking quietly, and saves it as the
			// command path.
			if (verifyNECCommand(p,true)) {
				necCommand.update(p, false);
				Log.p(1,"    FOUND!",p);
				break;
			}	
		}
	}
	/**
	 * safeNecCommand - fetch the nec2c command to run, seeking one if
	 * needed. Returns null, with a warning, if none is available.
	 * @return String that is a path to the nec2c to be run as a process.
	 */
	public static String safeNecCommand() {
		// If no verified path yet, quietly auto-detect path to nec2c executable.
		if (verifiedNECCommand == null) {
			// isNECEnabled is called again after the seek because seekNECCommand can replace the
			// path.
			if (!isNECEnabled()) seekNECCommand();
			if (isNECEnabled()) verifiedNECCommand = necCommand.asText();
		}
		if (verifiedNECCommand == null) {
			Log.p(1,"NEC2C ERROR", "NO NEC Command Available");
			WarningFrame.addWarn("NEC2C ERROR", "NO NEC Command Available");
			return null;
		}
		File f = new File(verifiedNECCommand);
		// A cached path that has since gone away or lost its execute permission is dropped, and
		// null is returned along with a warning.
		if (!(f.exists() && f.canExecute())) {
			verifiedNECCommand = null;
		}
		WarningFrame.addWarn("NEC2C ERROR", verifiedNECCommand == null, "NO NEC SERVICE FOUND\n (nec2c not yet configured?)");
		return verifiedNECCommand;
	}
	/**
	 * Get the port currently set to communicate
	 * with a distributed nec2c crew.
	 * @return the port
	 */
	public static int getServerPort() {
		// Returns 0 when there is no dialog or no port parameter.
		if (self == null) return 0;
		if (serverPortParam == null) return 0;
		return (int)serverPortParam.getVal();
	}
	/**
	 * Get the level of log information desired by the user
	 * @return the log level
	 */
	public static int getNECLogLevel() {
		if (necLogLevel == null) return 0;
		Complex v = necLogLevel.n(null);
		// Negative values are taken as their absolute value, and the fraction is cut off, so -2.7
		// gives 2.
		return ((int)Math.max(0, Math.abs(v.real())));
	}
	/**
	 * Fetch the crew size
	 * @return the size
	 */
	public static int getNECCrewSize() {
		// With no parameter the crew size is 8, which differs from the 16 the parameter starts at.
		if (necCrewSize == null) return 8;
		Complex v = necCrewSize.n(null);
		return ((int)Math.max(1, Math.abs(v.real())));
	}
	/** getMPInfo - fetch the three parameters of the MP controls.
	 * @return the three parameters as integers
	 */
	public static int [] getMPInfo() {
		Complex[] vs = necMPInfo.getComplexArray();
		// Defaults used for any missing field: no segment minimum, 8 processors, block size 32;
		// negative values become 0.
		int[] rval = new int[] {0,8,32};
		if (vs.length > 0) rval[0] = (int)Math.max(0,vs[0].real());
		if (vs.length > 1) rval[1] = (int)Math.max(0,vs[1].real());
		if (vs.length > 2) rval[2] = (int)Math.max(0,vs[2].real());
		return rval;
	}
} // end class NEC2PortalDialog implementation
