/*
 * Keeps a parameter whose value must be one of a list of options, shown and stored as the text of
 * a button. Options come either from a list set by jamOptions or from calling the script function
 * named "_iso_" plus the parameter's name. Each getOptions call also refreshes the paired
 * SCSelectSweepParam's option display and colors the button red or white by whether the current
 * value is among the options. setValue is the common path for clicks, popup picks, script
 * assignment and sweeps: it parses numeric text to Complex, rejects values that are not options,
 * then writes the button text that workingValue reads back. Values are saved and loaded as a
 * SelectHeader block holding a name and a value.
 */
package params;

import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.PreferencesMenu;
import jalnobex.ScreenImage;

import interfaces.Holder;

import interp.AnArray;
import interp.BadAssign;
import interp.Dictionary;
import interp.Environment;
import interp.ICode;
import interp.SrcTag;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import parameters.SmithButton;
import parameters.WeakActionListener;

import storage.Storage;

import utilities.BigSelection;
import utilities.FocusForum;
import utilities.S;
import utilities.XMLLike;

public class SCSelectParam extends SCSimpleParam {
	public SmithButton field = null;

	@Override
	public ParamType getParamType() {
		return ParamType.SELECTION;
	}

	/**
	 * The base text field is removed and replaced by the button, and the label also becomes the
	 * button's caption. The uncouple listener is added before this one. The sweep parameter is
	 * built last, after the button already holds the value.
	 */
	public SCSelectParam(Holder h, String label, String value) {
		super(h, value, label, null);
		super.removeField();
		field = new SmithButton(label);
		add(field);
		field.setValue(value);
		field.addActionListener(uncouple);
		field.addActionListener(this);
		sweepParam = new SCSelectSweepParam(this, srcTag.get().gets());
	}

	/**
	 * Runs ScreenImage.uncoupleEditLine on each button press.
	 */
	WeakActionListener uncouple = (t, e) -> {
		ScreenImage.uncoupleEditLine();
	};

	/**
	 * Sentinel value for a parameter created from a source tag; while options exist,
	 * verifySelection treats it as the first option.
	 */
	static final String UNINITSTRING = "<_uninitialized_>";

	/**
	 * The tag's name becomes the label, and the value starts as the sentinel.
	 */
	public SCSelectParam(SrcTag stag) {
		this(null, stag.get().gets(), UNINITSTRING);
		srcTag = stag;
	}

	public void doButtonAction() {
		field.doAction();
	}

	@Override
	public void setBackground(Color c) {
		field.setFillColor(c);
	}

	/**
	 * Numeric text is checked as a Complex value and other text as the string itself; a missing
	 * option list or any exception gives false.
	 */
	boolean verifySelection(String s) {
		try {
			ArrayList<Object> options = getOptions();

			if (options == null)
				return false;
			Complex maybe = Complex.valueOf(s);
			if (maybe != null)
				return verifySelection(options, false, maybe); // an int or
																// real (or
																// other number
																// like)

			return verifySelection(options, false, s); // something other than a
														// Complex
		} catch (Exception ex) {
			PreferencesMenu.printStackTrace(ex);
			return false;
		}
	}

	boolean verifySelection(ArrayList<Object> options, boolean doFeedback, Object s) {
		// When options exist, the sentinel is replaced by the first
		// option.
		if (UNINITSTRING.equals(s) && !options.isEmpty())
			s = options.get(0);
		// Membership is decided by List.contains, that is, by equals.
		boolean ok = options.contains(s);
		// With feedback on, the button turns red for a value outside the options and white
		// otherwise.
		if (doFeedback) {
			if (!ok)
				setFieldBackground(Color.RED);
			else
				setFieldBackground(Color.WHITE);
		}
		return ok;
	}

	/**
	 * Throws BadAssign when the value, after numeric text is parsed, is not an option; andInform
	 * decides whether listeners are told through inform.
	 */
	public void setValue(Object s, boolean andInform) {
		Object sfix = s;
		if (s instanceof String) {
			Object c = Complex.valueOf((String) s);
			if (c != null)
				sfix = c;
		} else if (s instanceof Complex)
			sfix = s;

		if (!verifySelection(getOptions(), false, sfix)) {
			throw new BadAssign("Value not an option:", sfix);
		}
		if (doPrintFlag) {
			printChanges("String", getEditableText(), s);
		}

		// Set first, because workingValue reads the value back from this text, also in the change
		// listeners the updates below tell.
		field.setValue(s + "");

		// The superclass is updated with the parsed Complex when there is one, so numeric options
		// keep their numeric form.
		if (sfix instanceof Complex) {
			super.update((Complex) sfix, false);
		} else if (sfix instanceof String) {
			super.update((String) sfix, false);
		}

		if (andInform)
			inform();
	}

	static S myS = new S();
	static final String SELECTHEADER = "SelectHeader";

	public String getFieldText() {
		String rval = field.getValue();
		return rval;
	}

	public void forceFieldText(String txt) {
		S.e("Forced field text" + this);
	}

	/**
	 * Returns the position of the first non-null option equal to the value, with numeric text
	 * parsed first; a value that is neither a String nor a Complex, or one that is not found,
	 * gives -1.
	 */
	int indexOf(ArrayList<Object> options, Object s) {
		Object sfix = s;
		if (s instanceof String) {
			Complex c = Complex.valueOf((String) s);
			if (c != null)
				sfix = c;
		} else if (s instanceof Complex)
			sfix = s;
		else
			return -1;

		for (int i = 0; i < options.size(); i++)
			if (options.get(i) != null)
				if (sfix.equals(options.get(i)))
					return i;
		return -1;
	}

	/**
	 * Finds the option equal to s, also letting a Complex match a String option that parses to it,
	 * and falls back to the first option: options ["a","b"] with s "c" return "a". With no
	 * options, s comes back unchanged.
	 */
	Object pickLegalValue(ArrayList<Object> options, Object s) {
		if (options.size() == 0)
			return s;

		int index = 0;
		for (index = 0; index < options.size(); index++) {
			Object o = options.get(index);
			Complex v;

			if ((s instanceof Complex) && (o instanceof String) && (v = Complex.valueOf((String) o)) != null && v.equals(s))
				break;

			if (o.equals(s))
				break;

		}
		if (index >= options.size())
			index = 0;
		return options.get(index);
	}

	/**
	 * Returns whether the shown text ended up equal to the requested text.
	 */
	public boolean setFieldText(Complex val) {
		setValue(val.toString(), false);
		return asText().equals(val.toString());
	}

	public boolean setFieldText(String txt) {
		setValue(txt, false);
		return asText().equals(txt);
	}

	@Override
	public void layOut() {
		super.layOut();
		// field stays null until the constructor assigns it after super returns, so earlier calls
		// stop here.
		if (field == null)
			return;
		field.setLocation(super.getFieldLocation());
		field.setSize(super.getFieldSize());
		field.setRepeat(false);
	}

	@Override
	public void weakActionPerformed(Object t, ActionEvent e) {
		invocation(e);
	}

	/**
	 * Does nothing unless FocusForum allows running. With exactly two options a press flips to the
	 * other one; with any other count it opens the selection popup.
	 */
	public void invocation(ActionEvent e) {
		try {

			if (!FocusForum.okToRun())
				return;

			ArrayList<Object> options = getOptions();

			if (options.size() != 2)
				rightClick();
			else
				next(options, 1);
		} catch (Exception ex) {
			PreferencesMenu.printStackTrace(ex);
		}

	}

	public void setF(boolean fill) {
		if (field != null)
			field.setF(fill);
	}

	@Override
	public String getSaveText() {
		// Numeric values are written at full precision so that a reload restores the same number;
		// the value is escaped, matching the escaped read in create.
		String rval = "";
		rval += XMLLike.encapsulate("name", getLabelText());
		Object v = workingValue();
		if (v instanceof Complex)
			v = ((Complex) v).fullPrecisionString();
		rval += XMLLike.encapsEscaped("value", v.toString());
		return XMLLike.encapsulate(SELECTHEADER, rval);
	}

	@Override
	public void whenDeleted() {
	}

	@Override
	public String getCharacterizer() {
		String str = field.getDisplayValue();
		return str;
	}

	@Override
	public boolean willBeOK(String s) {
		return verifySelection(s);
	}

	@Override
	public boolean execute(String s) {
		return false;
	}

	ActionListener actionListener = e -> {
	};

	public void setActionListener(ActionListener al) {
		actionListener = al;
	}

	@Override
	public boolean doTune(int clicks, double clickScale, double controlScale) {
		// Each click moves one option with wrap-around, so clicks of -1 step back one option.
		next(getOptions(), clicks);
		return true;
	}

	// the field's text is the single source of the value
	Object workingValue() {
		String s = getFieldText();
		// Numeric text comes back as a Complex, so "2.5" gives a number and "low" stays a String.
		Complex v = Complex.valueOf(s);
		if (v != null)
			return v;
		return s;
	}

	/**
	 * Moves i places through the options, wrapping at both ends. For example, with 3 options at
	 * index 2 and i=1: 3 wraps to 0. From index 0 with i=-4: -4 becomes -1, then 2. A numeric
	 * value matches an equal option or a String option that parses to it. Options must be
	 * non-empty for the wrap loops to end.
	 */
	void next(ArrayList<Object> options, int i) {
		Object wv = workingValue();
		int index;
		if (wv instanceof Complex) {
			Complex val = (Complex) wv;
			// A number with no matching option leaves index at the option count, so with 3 options
			// and i=1 it wraps from 4 to 1.
			for (index = 0; index < options.size(); index++) {
				if (options.get(index) instanceof String ? val.equals(Complex.valueOf((String) options.get(index))) : val.equals(options.get(index)))
					break;
			}
		} else
			index = indexOf(options, wv);

		// The -1 that indexOf returns for an unknown String makes i=1 land on the first option.
		index += i;

		while (index >= options.size())
			index -= options.size();
		while (index < 0)
			index += options.size();

		// setValue informs listeners first, and then the chart is redrawn.
		setValue(options.get(index), true);

		GBL.updateChart("SelectParam(1)");
	}

	/**
	 * The popup lists each option's text and starts at the current text. A pick goes through
	 * setValue with informing, then through verifySelection, whose getOptions call recolors the
	 * button, and then the chart updates. A null pick changes nothing.
	 */
	void rightClick() {
		ArrayList<Object> tmp = new ArrayList<>(getOptions());
		String[] opts = new String[tmp.size()];
		for (int i = 0; i < opts.length; i++)
			opts[i] = tmp.get(i).toString();
		new BigSelection(getLabelText(), field, opts, asText(), cmd -> {
			if (cmd != null) {
				setValue(cmd, true);
				verifySelection(cmd);
				GBL.updateChart("SelectParam");
			}
		}, BigSelection.Style.BASIC);
	}

	@Override
	public void jam(Object v) {
		set(null, v, true);
	}

	@Override
	public Object set(Environment e, Object v) {
		return set(e, v, false);
	}

	@Override
	public Object set(Environment e, Object v, boolean override) {
		// Script assignment is refused while this parameter is being swept; override, used by jam
		// and by the sweeper, lets it through.
		if (!override && activeSweep())
			throw new BadAssign(srcTag, BadAssign.Format.STRING, "Programmatic assign of variable being swept (1)");
		// Listeners are informed once, after the value is stored.
		setValue(v, false);
		inform();
		return v;
	}

	@Override
	public Object get(Environment e) {
		return workingValue();
	}

	@Override
	public Complex n(Environment e) {
		Object v = workingValue();
		if (v instanceof Complex)
			return (Complex) v;
		// A selection that is not numeric raises a SelectOneOf error through ICode.doThrow.
		ICode.doThrow(getSrcTag(), "SelectOneOf", "Needed numeric value but got" + v);
		return Complex.NaN;
	}

	/**
	 * Snaps the current value to a legal option, as pickLegalValue chooses it, and sets it only if
	 * that changes the value.
	 */
	public void ensureLegal(boolean andInform) {
		Object wv = workingValue();
		Object obj = pickLegalValue(getOptions(), wv);
		if (obj != null && !obj.equals(wv))
			setValue(obj, andInform);
	}

	/**
	 * Reads a SelectHeader block and skips unknown entities; a block without both a name and a
	 * value yields null.
	 */
	public static SCSimpleParam create(SCParamList h, XMLLike xmlLike) {
		if (xmlLike == null)
			return null;
		SCSimpleParam rval = null;
		String name = null;
		String value = null;
		xmlLike.takeTagIf(SELECTHEADER);
		while (xmlLike.continueUntilEnd(SELECTHEADER)) {
			if (xmlLike.takeEntityIf("name")) {
				name = xmlLike.getTextString();
			} else if (xmlLike.takeEntityIf("value")) {
				value = xmlLike.getEscapedTextString();
			} else
				xmlLike.discardEntity();
		}
		if (name != null && value != null)
			rval = new SCSelectParam(h, name, value);
		return rval;
	}

	ArrayList<Object> jammedOptions = null;

	/**
	 * Any RuntimeException from the script call gives an empty option list.
	 */
	public Object executeGetOptionsFunction() {
		Object val = null;
		try {
			val = classStruct.invokeIfExists("_iso_" + srcTag.get().gets());
			return val;
		} catch (RuntimeException e) {
			return new ArrayList<Object>();
		}
	}

	/**
	 * Dictionary options are its keys, an ArrayList is copied element by element, and an AnArray
	 * yields its stored values; any other result is reported as an error and gives an empty list.
	 */
	ArrayList<Object> convertOptions(Object val) {
		ArrayList<Object> rval = new ArrayList<>();
		if (val instanceof Dictionary) {
			Dictionary d = (Dictionary) val;
			for (Storage st : d)
				rval.add(st.getKey());
			return rval;
		} else if (val instanceof ArrayList) {
			for (Object o : (ArrayList<?>) val) {
				rval.add(o);
			}
			return rval;
		} else if (val instanceof AnArray) {
			for (Storage st : (AnArray) val) {
				rval.add(st.get(null));
			}
			return rval;
		}
		ICode.error(srcTag, "Illegal set of options" + val);
		return rval;

	}

	/**
	 * A jammed list is returned itself, not copied. Every call also refreshes the sweep
	 * parameter's display and recolors the button for the current value.
	 */
	public ArrayList<Object> getOptions() {
		ArrayList<Object> rval = new ArrayList<>();
		if (jammedOptions != null)
			rval = jammedOptions;
		else {
			Object val = executeGetOptionsFunction();
			rval = convertOptions(val);
		}
		if (sweepParam instanceof SCSelectSweepParam) {
			SCSelectSweepParam s = (SCSelectSweepParam) sweepParam;
			s.setOptionsVisual(rval);
		}
		verifySelection(rval, true, get(null));
		return rval;
	}

	Boolean initDone = false;

	/**
	 * Runs ensureLegal once, without informing; later calls return at once.
	 */
	public void initOptions() {
		synchronized (initDone) {
			if (initDone)
				return;
			ensureLegal(false);
			initDone = true;
		}
	}

	public AnArray getOptionsArray() {
		ArrayList<Object> tmp = getOptions();
		AnArray rval = new AnArray();
		// Each option becomes a one-element row.
		for (Object o : tmp)
			rval.add(new Object[] { o });
		return rval;
	}

	/**
	 * Rejects a null or empty list. The current value is checked against the new list with color
	 * feedback. If the value is not there, the first new option is set. This works because
	 * jammedOptions is assigned first and setValue verifies against getOptions.
	 */
	public void jamOptions(ArrayList<Object> lst) {
		if (lst == null || lst.size() == 0)
			throw new BadAssign("Can't have no options", "");
		boolean ok = verifySelection(lst, true, get(null));
		jammedOptions = lst;
		if (!ok) {
			setValue(lst.get(0), false);
		}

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

	@Override
	public void stab(SCSimpleParam newOnes) {
		// Takes over the value of newOnes when it is legal here. A sentinel value counts as legal
		// whenever options exist, and in that case the current text is kept instead.
		super.stab(newOnes);
		String old = ((SCSelectParam) newOnes).workingValue().toString();
		if (willBeOK(old)) {
			if (!old.equals(UNINITSTRING))
				setValue(old, false);
			else
				setValue(asText(), false);
		}
	}
}
