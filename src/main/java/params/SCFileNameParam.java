/*
 * Holds a full file path as a string parameter inside a SmithButton, which stores the whole path
 * but displays only its last name component. A click is ignored unless FocusForum allows it;
 * otherwise the button takes focus and opens a load/store chooser seeded with the current path,
 * and a chosen path becomes the new value and informs listeners. Saving wraps the label and an
 * absolute form of the path in a FileNameHeader tag. fromXMLLike and restoreText read the value
 * back through jam without informing anyone, and create builds a fresh parameter from the same
 * tag.
 */
package params;

import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.ScreenImage;
import jalnobex.SimNEC;

import interfaces.Holder;

import interp.Environment;
import interp.ICode;
import interp.SrcTag;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;

import myFileChooser.MyFileChooser;

import parameters.SmithButton;
import parameters.WeakActionListener;

import utilities.FocusForum;
import utilities.S;
import utilities.XMLLike;

/**
 *  This class manages a string parameter that holds a complete file name,
 *  including the path and extension. The button shows only the
 *  last part of the name; clicking it opens a file chooser.
 */

public class SCFileNameParam extends SCSimpleParam {

	/**
	 * Holds the full path as its value and the short name as its display value; layOut returns
	 * early while this is still null.
	 */
	public SmithButton field = null;

	@Override
	public ParamType getParamType() {
		return ParamType.FILENAME;
	}

	public SCFileNameParam(Holder h, String label, String value) {
		super(h, value, label, null);
		// The text field built by the superclass is removed so this button takes its place in the
		// layout.
		super.removeField();
		field = new SmithButton(label);
		add(field);
		// Registered before this so the edit line is uncoupled ahead of the chooser handling.
		field.addActionListener(uncouple);
		field.addActionListener(this);
		field.setRepeat(false);
		this.setValue(value, false);
	}

	WeakActionListener uncouple = (t, e) -> ScreenImage.uncoupleEditLine();

	public SCFileNameParam(SrcTag stag) {
		this(null, stag.get().gets(), "<none>");
		srcTag = stag;
	}

	@Override
	public void setBackground(Color c) {
		field.setFillColor(c);
	}

	@Override
	public void update(String s, boolean inform) {
		setValue(s, inform);
	}

	@Override
	public void update(Complex v, boolean inform) {
		setValue(v.fullPrecisionString(), inform);
	}

	@Override
	public void update(double d, boolean inform) {
		setValue(Double.valueOf(d).toString(), inform);
	}

	/**
	 * Set our value as a string and show its file name part.
	 * @param o - a number or a String
	 * @param inform - if true, inform listeners of the change
	 */
	public void setValue(Object o, boolean inform) {
		// Concatenation turns a null argument into the text "null" instead of throwing.
		String str = o + "";
		field.setValue(str);
		field.setNumChars(15);
		// Only the last path component is shown, so "/a/b/ant.txt" displays as "ant.txt".
		String name = new File(asText()).getName();
		field.setDisplayValue(name);
		if (inform)
			inform();
	}

	@Override
	public String asText() {
		return field.getValue();
	}

	static S myS = new S();

	public String getFieldText() {
		String rval = field.getValue();
		return rval;
	}

	public void forceFieldText(String txt) {
		S.e("Forced field text" + this);
	}

	public boolean setFieldText(Complex val) {
		setValue(val.toString(), false);
		// True when the stored text matches exactly what was given, compared through toString.
		return asText().equals(val.toString());
	}

	public boolean setFieldText(String txt) {
		setValue(txt, false);
		return asText().equals(txt);
	}

	@Override
	public void layOut() {
		super.layOut();
		if (field == null)
			return;
		field.setLocation(super.getFieldLocation());
		field.setSize(super.getFieldSize());
	}

	@Override
	public void weakActionPerformed(Object t, ActionEvent e) {
		// When FocusForum refuses, the click does nothing: no focus change, chooser or chart
		// update.
		if (!FocusForum.okToRun())
			return;
		field.grabFocus();
		invocation(e);
		GBL.updateChart("FileNameParam");
	}

	MyFileChooser.Title title = MyFileChooser.title("Load or Store");

	static final String FILENAMEHEADER = "FileNameHeader";

	/**
	 * Lets the user choose a file and takes its name as the new value.
	 * @param e -- an ActionEvent.
	 * @return false if the chooser was cancelled
	 */
	public boolean invocation(ActionEvent e) {
		String oldVal = asText();

		Object rslt = MyFileChooser.showLoadStoreDialog(title, oldVal, "*", "<none>");

		// A null result means the chooser was cancelled, and the value is left as it was.
		if (rslt == null)
			return false;
		String s = (String) rslt;
		// willBeOK in this class always returns true, so this path sets the background white.
		if (!willBeOK(s)) {
			setBackground(myPink);
		} else {
			setBackground(Color.WHITE);
		}
		// Unlike jam, this informs listeners of the new path.
		setValue((String) rslt, true);
		return true;
	}

	public void setF(boolean f) {
		if (field != null)
			field.setF(f);
	}

	@Override
	public String getSaveText() {
		String rval = "";
		rval += XMLLike.encapsulate("name", getLabelText());
		String value = asText();
		// Force absolute !!
		value = SimNEC.absolutePath(value);
		rval += XMLLike.encapsEscaped("value", value);
		// Produces FileNameHeader wrapping a plain name entity and an escaped value entity, the
		// shape fromXMLLike and create read back.
		return XMLLike.encapsulate(FILENAMEHEADER, rval);
	}

	@Override
	public void whenDeleted() {
	} // empty!

	@Override
	public String getCharacterizer() {
		// Characterizes the parameter by its short displayed name, not the full path.
		String str = field.getDisplayValue();
		return str;
	}

	@Override
	public boolean willBeOK(String s) {
		return true;
	}

	@Override
	public boolean execute(String s) {
		return false;
	}

	@Override
	public boolean doTune(int clicks, double clickScale, double controlScale) {
		return false;
	}

	@Override
	public Object set(Environment e, Object v) {
		setValue(v, false);
		// Listeners are informed on every set, even when the value is unchanged.
		this.inform();
		return v;
	}

	@Override
	public Object get(Environment e) {
		return asText();
	}

	@Override
	public Complex n(Environment e) {
		// A file name has no numeric form, so a numeric request is reported as an error at this
		// parameter's source tag.
		ICode.doThrow(getSrcTag(), "FileName", "was asked for number");
		return Complex.NaN;
	}

	@Override
	public void restoreText(String text) {
		fromXMLLike(new XMLLike(text));
	}

	/**
	 * Spec value to param , but don't change anything else: aka semi-private
	 */
	public void jam(String s) {
		// Updates the stored path, the displayed name and the superclass's editable text without
		// informing listeners.
		field.setValue(s);
		field.setDisplayValue(new File(s).getName());
		super.setEditableText(s);
	}

	public boolean fromXMLLike(XMLLike xmlLike) {
		// Null input counts as success and changes nothing.
		if (xmlLike == null)
			return true;
		// Returns false and leaves the value untouched when the next tag is not FileNameHeader;
		// unknown entities inside the tag are discarded.
		if (xmlLike.takeTagIf(FILENAMEHEADER)) {
			while (xmlLike.continueUntilEnd(FILENAMEHEADER)) {
				if (xmlLike.takeEntityIf("name")) {
					// the saved name is ignored here
				} else if (xmlLike.takeEntityIf("value")) {
					String val = xmlLike.getEscapedTextString();
					jam(val);
				} else
					xmlLike.discardEntity();
			}
			return true;
		}
		return false;
	}

	public static SCSimpleParam create(SCParamList h, XMLLike xmlLike) {
		if (xmlLike == null) {
			return null;
		}
		SCSimpleParam rval = null;
		String name = null;
		String value = null;
		// The result of takeTagIf is ignored, so the loop runs whether or not the header tag was
		// there.
		xmlLike.takeTagIf(FILENAMEHEADER);
		while (xmlLike.continueUntilEnd(FILENAMEHEADER)) {
			if (xmlLike.takeEntityIf("name")) {
				name = xmlLike.getTextString();
			} else if (xmlLike.takeEntityIf("value")) {
				value = xmlLike.getEscapedTextString();
			} else
				xmlLike.discardEntity();
		}
		// A parameter is built only when both entities were found; otherwise null is returned.
		if (name != null && value != null) {
			rval = new SCFileNameParam(h, name, value);
		}
		return rval;
	}

	@Override
	public void stab(SCSimpleParam newOnes) {
		super.stab(newOnes);
	}

	@Override
	public void setFieldBackground(Color c) {
		super.setFieldBackground(c);
		field.setFillColor(c);
	}

	@Override
	public Color getFieldBackground() {
		return field.getBackground();
	}

	public void setFileChooserTitle(String t) {
		// The new title takes effect the next time the chooser opens.
		title = MyFileChooser.title(t);
	}

} // end of class SCFileNameParam

// End of SCFileNameParam.java
