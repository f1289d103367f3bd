package renvaVex;

import jalnobex.Complex;
import jalnobex.PreferencesMenu;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import parameters.SCParamCallBack;

import params.SCParam;
import params.SCParamList;

import utilities.SatelliteDialog;
import utilities.XMLLike;

/**
 * The calibration standards as Correct models them: each of open, short, load and thru sits at the
 * end of a lossless 50 ohm offset given as its delay in ps; the load is a resistance with a fringe
 * capacitance (fF) across it. Showing the dialog loads the values of a CalArray; each edit goes
 * back into it and tells the listener "changed".
 */
public class StandardsDialog extends SatelliteDialog {
	SCParamList paramList = new SCParamList(null);
	SCParam openOffset, shortOffset, loadOffset, thruOffset, loadR, loadC;
	ChangeListener onDone;
	CalArray cal = null;
	
	SCParamCallBack edited = (p) -> {
		// Before reveal there is no CalArray, but the listener is still told. onDone must not be
		// null.
		if (cal != null) applyToCal(cal);
		onDone.stateChanged(new ChangeEvent("changed"));
		return null;
	};
	
	void layOut() {
		paramList.getPrimaryImage().setLocation(0, 0);
		paramList.getPrimaryImage().setSize(getContentPane().getWidth(), getContentPane().getHeight());
		repaint();
	}
	
	public StandardsDialog(Window inside, ChangeListener listener) {
		super(inside, "standards");
		onDone = listener;
		// No layout manager. layOut stretches the parameter list over the whole content pane on
		// every resize.
		getContentPane().setLayout(null);
		add(paramList.getPrimaryImage());
		openOffset = paramList.addParam("0", "open offset ps", edited);
		shortOffset = paramList.addParam("0", "short offset ps", edited);
		loadOffset = paramList.addParam("0", "load offset ps", edited);
		thruOffset = paramList.addParam("0", "thru offset ps", edited);
		loadR = paramList.addParam("50", "load R ohms", edited);
		loadC = paramList.addParam("0", "load C fF", edited);
		// One column and six rows, one row per standard value.
		paramList.getPrimaryImage().setLayoutGrid(new Dimension(1, 6));
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				layOut();
			}
		});
		int fs = PreferencesMenu.getDialogFontSize();
		// The size scales with the font. A font size of 14 gives 280 by 168.
		setSize(fs*20, fs*12);
		getContentPane().setBackground(Color.WHITE);
		layOut();
	}
	
	/**
	 * Shows the standards of c beside the dialog at (at, size); later edits change c.
	 */
	public void reveal(Point at, Dimension size, CalArray c) {
		cal = c;
		// Only the real parts are shown; imaginary parts are ignored and are zero after
		// applyToCal.
		openOffset.update(c.openOffset.real(), false);
		shortOffset.update(c.shortOffset.real(), false);
		loadOffset.update(c.loadOffset.real(), false);
		thruOffset.update(c.thruOffset.real(), false);
		loadR.update(c.loadZ.real(), false);
		loadC.update(c.loadFF.real(), false);
		// Placed just right of the given window, tops aligned.
		setLocation(at.x + size.width, at.y);
		setVisible(true);
		toFront();
		// Laid out again once shown, using the content pane's current size.
		layOut();
	}
	
	public void applyToCal(CalArray c) {
		c.openOffset = new Complex(openOffset.asdouble(0.0));
		c.shortOffset = new Complex(shortOffset.asdouble(0.0));
		c.loadOffset = new Complex(loadOffset.asdouble(0.0));
		c.thruOffset = new Complex(thruOffset.asdouble(0.0));
		// The fallbacks match the texts the constructor starts with.
		c.loadZ = new Complex(loadR.asdouble(50.0));
		c.loadFF = new Complex(loadC.asdouble(0.0));
	}
	
	/**
	 * The parameters; the caller wraps them in standards.
	 */
	public String toXMLLike() {
		return paramList.toString();
	}
	
	/**
	 * Reads the parameters up to the end of standards, whose start the caller has taken.
	 */
	public void fromXMLLike(XMLLike x) {
		paramList.fromXMLLike(x, "standards");
	}
}
