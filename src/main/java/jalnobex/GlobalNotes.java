/*
 * Provides a notes dialog whose text is edited in an EvsaZa. toString writes visibility, offset,
 * size, font scale and escaped text into a NOTESBOX entity, and fromXMLLike reads them back in any
 * order. Loading text, clearing and the editor's sourceChanged command all notify change
 * listeners. Visibility changes also request a chart update.
 */
package jalnobex;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import parameters.WeakActionListener;

import evsaZa.EvsaZa;

import utilities.S;
import utilities.SatelliteDialog;
import utilities.XMLLike;

/**
 * Notes dialog. The text lives in a EvsaZa with its error and output panes hidden, and
 * is saved as a NOTESBOX entity.
 */
public class GlobalNotes extends SatelliteDialog {
	EvsaZa evsaZa;

	public GlobalNotes(String name) {
		super(GBL.theFrame, name);
		// Instance field initialisers run after the super call and before this body, so
		// buttonListener is already set when passed here.
		evsaZa = new EvsaZa("notes", null, this, "", buttonListener, null, new String[0]);
		evsaZa.closeErrorFrame();
		evsaZa.clearOutput();
		evsaZa.three.setErrorVisibility(false);
		evsaZa.three.setOutputVisibility(false);
		add(evsaZa, BorderLayout.CENTER);
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				MainMenu.notesBoxVisible(false);
			}

		});
		// Starts hidden at a 50,50 offset from the frame with at least a 300x200 size.
		recover(false);
	}

	public WeakActionListener buttonListener = (t, e) -> {
		String cmd = e.getActionCommand();
		if (cmd.equals("close")) {
			MainMenu.notesBoxVisible(false);
		}
		if (cmd.equals("sourceChanged")) {
			notifyChangeListeners();
		}
	};
	static S myS = new S();

	/**
	 * The notes start hidden and only become visible if a visible entity appears. Missing position
	 * and size entities default to 10, and unknown entities are discarded. Position and size are
	 * truncated to int when applied after the loop.
	 */
	public boolean fromXMLLike(XMLLike xmlLike) {
		double newRelX = 10, newRelY = 10, newW = 10, newH = 10;
		MainMenu.notesBoxVisible(false);
		double fontScale = 1.;
		while (xmlLike.continueUntilEnd("NOTESBOX")) {
			if (xmlLike.takeEntityIf("visible")) {
				MainMenu.notesBoxVisible(true);
				setVisible(true);
				continue;
			}
			if (xmlLike.takeEntityIf("relX")) {
				newRelX = xmlLike.getDouble();
				continue;
			}
			if (xmlLike.takeEntityIf("relY")) {
				newRelY = xmlLike.getDouble();
				continue;
			}
			if (xmlLike.takeEntityIf("width")) {
				newW = xmlLike.getDouble();
				continue;
			}
			if (xmlLike.takeEntityIf("height")) {
				newH = xmlLike.getDouble();
				continue;
			}
			if (xmlLike.takeEntityIf("fontScale")) {
				fontScale = xmlLike.getDouble();
				continue;
			}

			if (xmlLike.takeEntityIf("text")) {
				String txt = xmlLike.getEscapedTextString();

				evsaZa.jam(txt);

				notifyChangeListeners();
				continue;
			}
			xmlLike.discardEntity();
		}
		setSatelliteOffset(new Point((int) newRelX, (int) newRelY));
		setSize((int) newW, (int) newH);
		evsaZa.setFontScale(fontScale);
		return true;
	}

	@Override
	public String toString() {
		String rval = "";
		Point relativeLocated = getSatelliteOffset();
		if (this.isVisible()) {
			// visible is written as an empty entity and only while shown, since fromXMLLike treats
			// its mere presence as true.
			rval += XMLLike.encapsulate("visible", "");
		}
		rval += XMLLike.encapsulate("relX", relativeLocated.x) +

				XMLLike.encapsulate("relY", relativeLocated.y) +

				XMLLike.encapsulate("width", getWidth()) +

				XMLLike.encapsulate("height", getHeight())
				+

				XMLLike.encapsulate("fontScale", evsaZa.getFontScale())

		;
		String txt = XMLLike.escape(evsaZa.getSource());
		rval +=

				XMLLike.encapsulate("text", txt
		);
		rval = XMLLike.encapsulate("NOTESBOX", rval);
		return rval;
	}

	public void clear() {
		evsaZa.jam("");
		notifyChangeListeners();
	}

	@Override
	public void setVisible(boolean yes) {
		// Only acts on a real change. The chart update is requested before the dialog's visibility
		// actually switches.
		if (isVisible() != yes) {
			GBL.updateChart("Notes changed visibility");
			super.setVisible(yes);
		}
	}

	/**
	 * Unlike clear and a loaded text entity, this sets text without notifying listeners.
	 */
	public void setText(String s) {
		evsaZa.jam(s);
	}

	public String getText() {
		return evsaZa.getSource();
	}

	ArrayList<ChangeListener> changeListeners = new ArrayList<ChangeListener>();

	public void addChangeListener(ChangeListener cl) {
		changeListeners.add(cl);
	}

	/**
	 * Requests one chart update per registered listener, so with no listeners no update is
	 * requested.
	 */
	public void notifyChangeListeners() {
		for (ChangeListener cl : changeListeners) {
			GBL.updateChart("Notes changed");
			cl.stateChanged(new ChangeEvent("notes change"));
		}
	}

	/**
	 * Places the dialog at the frame's screen location plus (50,50). Width and height are raised
	 * to at least 300 and 200, so a 100x400 dialog becomes 300x400.
	 */
	public void recover(boolean show) {
		setSatelliteOffset(new Point(50, 50));
		setLocation(this.satelliteOffset.plus(GBL.theFrame.getLocationOnScreen()));
		setSize(Math.max(300, getWidth()), Math.max(200, getHeight()));
		setVisible(show);
		toFront();
	}
}
