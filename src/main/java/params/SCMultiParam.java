/*
 * Holds a numeric parameter whose value is a list of complex numbers, kept in values, with the
 * last element acting as the scalar value that asComplex, update and tuning read or replace. Text
 * from the editor, saved files or the interpreter is parsed into that list, checked against the
 * parameter's range, and pushed through setMultiValues, which refreshes the editable text and may
 * run callbacks. valueArray holds one ArrayIndirect per element so interpreted code can read or
 * assign single entries, and getValueArray rebuilds it whenever its size no longer matches the
 * list. getSaveText and create write and read the same MultiParam name/value form.
 */
package params;

import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.PreferencesMenu;

import analyze.Driver;

import interfaces.Holder;

import interp.AnArray;
import interp.BadAssign;
import interp.BadValue;
import interp.Environment;
import interp.ICode;
import interp.SrcTag;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import lists.ComplexList;
import lists.RestartChangeListener;

import parameters.SCParamCallBack;

import storage.Memory;
import storage.Storage;

import utilities.S;
import utilities.WarningFrame;
import utilities.XMLLike;

/**
 Parameter that can have one or more values.
 */

public class SCMultiParam extends SCParam {
	public static String MULTIPARAMHEADER = "MultiParam";
	/**
	 * The last element is the parameter's current scalar value, and ArrayIndirect index 0 refers
	 * to it.
	 */
	ComplexList values = new ComplexList(Complex.ZERO);

	Complex lastValue() {
		if (values == null || values.size() == 0)
			return Complex.NaN;
		return values.get(values.size() - 1);
	}


	@Override
	public ParamType getParamType() {
		return getOptional() ? ParamType.MULTIVALUED : ParamType.NATIVENUMERIC;
	}

	/**
	 * Parses a whitespace-separated string into a list of values;
	 * unparsable tokens become NaN.
	 */
	ComplexList arrayValueOf(String s) {
		ComplexList rvals = new ComplexList();
		// Collapsing whitespace runs to one space and trimming the ends keeps split from producing
		// empty tokens, so "  1 2\t3 " gives the three tokens 1, 2 and 3.
		s = s.replaceAll("\\s+", " ");
		s = s.replaceAll("^\\s", "");
		s = s.replaceAll("\\s$", "");
		String[] parts = s.split(" ");
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i];
			Complex c = Complex.valueOf(part);
			// Complex.valueOf yields null for text it cannot parse, and the instanceof test fails
			// for null, so such a token becomes NaN and keeps its position in the list.
			if (c instanceof Complex) {
				rvals.add(c);
			} else {
				rvals.add(Complex.NaN);
			}
		}
		return rvals;
	}

	String arrayToString(ComplexList vals) {
		String result = "";
		for (Complex val : vals) {
			// Each value is preceded by a space, so the text starts with a space and an empty list
			// gives an empty string; values are formatted to getNumChars characters in the current
			// polar or rectangular mode.
			result += " "
					+ val.toString(getNumChars(),
					true, true, inPolarMode());
		}
		return result;
	}

	void changeAction(String what) {
		S.p("change in valueArray:", what);
	}

	public SCMultiParam(SrcTag srcTag) {
		super(srcTag);
		setEditableText("0");
		setOptional(true);
		sweepParam = new SCComputedSweepParam(this, srcTag.get().gets());
	}

	public SCMultiParam(Holder h, String value, String lbl) {
		this(h, value, lbl, null);
	}

	public SCMultiParam(Holder h, String value, String lbl, SCParamCallBack cb) {
		super(h, value, lbl, cb);
		values = arrayValueOf(value);
		// Builds one element wrapper per parsed value so valueArray matches the list from the
		// start.
		getValueArray();
	}

	public Complex[] getComplexArray() {
		if (values == null)
			return null;
		return values.toArray(new Complex[0]);
	}

	@Override
	public boolean willBeOK(String s) {
		if (isDef(s))
			return true;
		ComplexList newValues = arrayValueOf(s);
		boolean rval = true;
		boolean wasComplex = false;
		rval = rval && newValues != null;
		rval = rval && newValues.size() > 0;
		if (rval) {
			for (Complex scn : newValues) {
				double val = scn.real();
				// Only real parts are range-checked; imaginary parts are not examined here.
				rval = rval && isInRange(val);
			}
		}
		String msg = "";
		String from = "";
		from = "Multivalue Scan of " + getLabelText();
		if (!rval) {
			if (wasComplex) {
				msg = "Can't have complex values here";
			} else {
				msg = " not in range:" + getRangeString();
			}
		}
		WarningFrame.addWarn(from, !rval, msg);
		return rval;
	}

	public void jamValues() {
		// An empty list is replaced by a single one, so there is always a last value to tune.
		if (values.size() < 1) {
			values = new ComplexList(Complex.ONE);
			getValueArray();
		}
		String str = arrayToString(values);
		// The list is written out and parsed back, so each value is replaced by its formatted text
		// at getNumChars characters, and the element wrappers and editable text are refreshed.
		setMultiValues(str, false);
	}

	@Override
	public boolean setTune(String to) {
		if (!willBeOK(to))
			return false;
		// Only the last element changes; earlier values are kept and then rewritten through
		// jamValues.
		values.setLast(Complex.valueOf(to));
		jamValues();
		// The superclass action handler is invoked directly, with a synthetic event whose command
		// is setTune.
		super.actionPerformed(new ActionEvent(this, 1,
				"setTune"));
		return true;
	}

	@Override
	public boolean doTune(int clicks, double clickScale, double controlScale) {
		if (definedParam != null) {
			WarningFrame.addWarn("Can't tune defined param", getPath());
			return false;
		}
		// Tuning starts from the current last value, with zero as the fallback, and a result whose
		// real part leaves the range is rejected instead of clamped.
		Complex to = tuneWorker(ascomplex(Complex.ZERO), clicks, clickScale, controlScale);
		if (!isInRange(to.real()))
			return false;
		update(new Complex(to), true);
		field.jam(this.asText());
		GBL.updateChart("SCMultiParam doTune");
		return true;
	}

	public void setMultiValues(ComplexList newValues, boolean exec) {
		if (doPrintFlag) {
			printChanges("MultiValue by array ", asText(),
					arrayToString(newValues));
		}
		// Each element is clamped in place, so the caller's list is modified and then adopted as
		// values without a copy.
		for (int i = 0; i < newValues.size(); i++) {
			Complex tmp = newValues.get(i);
			tmp = forceInRange(tmp);
			newValues.set(i, tmp);
		}
		// Unchanged input does nothing at all: no text refresh, no staleness mark and no
		// callbacks.
		boolean changed = !newValues.equals(values);
		if (changed) {
			values = newValues;
			// update replaces the last element of the adopted list and, with exec, runs change
			// listeners and callbacks.
			update(values.getLast(), exec && changed);
			setEditableText(asText());
			RestartChangeListener.maybeStale(this);
			if (exec) {
				inform();
			}
		}
	}

	@Override
	public Complex asComplex() {
		SCDefinedParam.evaluating(this);
		if (definedParam != null) {
			// A defined parameter is re-evaluated on every read, and its result replaces the whole
			// list: a Complex becomes one element, any other non-null object is converted by
			// ComplexList, and null or an empty result gives a single NaN.
			Object obj = definedParam.valueOf();
			try {
				ComplexList newValues;
				if (obj instanceof Complex)
					newValues = new ComplexList((Complex) obj);
				else if (obj != null)
					newValues = new ComplexList(obj);
				else
					newValues = new ComplexList(Complex.NaN);
				if (newValues.size() == 0)
					newValues.add(Complex.NaN);
				values = newValues;
				field.setOverlay(asText());
			} catch (BadValue e) {
				PreferencesMenu.printStackTrace(e);
			}
		}
		if (values == null)
			values = new ComplexList(Complex.NaN);
		return values.getLast(Complex.NaN);
	}

	public void setMultiValues(String text, boolean exec) {
		if (doPrintFlag) {
			printChanges("MultiValue via string ", asText(), text);
		}
		// The raw text is shown first and then replaced by the normalized formatting once parsed;
		// this path neither clamps to range nor compares with the old list.
		setEditableText(text);
		values = arrayValueOf(text);
		getValueArray();
		setEditableText(asText());
		if (exec)
			executeCallBacks();
	}

	@Override
	String numericImage(Complex f) {
		// Ignores f and shows the whole list.
		return arrayToString(values);
	}

	@Override
	public void restoreText(String str) {
		setEditableText(str);
		// Definition text is kept only as editable text; anything else is parsed into values.
		if (!this.isDef(str))
			setMultiValues(str, false);
	}

	static S myS = new S();

	@Override
	public String getSaveText() {
		// A defined parameter saves its definition text rather than its current values.
		if (definedParam != null)
			return getEditableText();
		if (values != null && values.size() != 0) {
			String rval = "";
			String prefix = "";
			for (Complex value : values) {
				// Values are saved as full-precision strings joined by single spaces with no
				// leading space, unlike asText.
				rval += prefix + value.fullPrecisionString();
				prefix = " ";
			}
			if (getOptional())
				return getOptionalSaveText(rval);
			return rval;
		}
		// A null or empty list saves as 0.
		return "0";
	}

	public String getOptionalSaveText(String content) {
		String rval = "";
		rval += XMLLike.encapsulate("name", getLabelText());
		// The value is escaped, and create reads it back with getEscapedTextString.
		rval += XMLLike.encapsEscaped("value", content);
		return XMLLike.encapsulate(MULTIPARAMHEADER, rval);
	}

	@Override
	public boolean execute(String s) {
		if (!willBeOK(s))
			return false;
		// Values are set without exec, and callbacks and inform then run from here.
		setMultiValues(s, false);
		executeCallBacks();
		inform();
		return true;
	}

	@Override
	public String asText() {
		return arrayToString(values);
	}

	Object doAssign(int i, Object v) {
		return v;
	}

	/**
	 * One element of the value list; elements are indexed from the end of the list.
	 */
	class ArrayIndirect extends Memory {
		/**
		 * Counts from the end: with values [a, b, c], index 0 is c and index 2 is a.
		 */
		int index = 0;

		public ArrayIndirect(int i) {
			super("arrayElement", null, false);
			index = i;
		}

		@Override
		public Object set(Environment e, Object v) {
			if (definedParam != null)
				throw new BadAssign(srcTag, "Can't assign to defined param");
			// An index at or past the list size is rejected, which happens when the list shrank
			// after this wrapper was made.
			if (index >= values.size())
				throw new BadAssign(srcTag, "Index out of bounds "
						+ SCMultiParam.this.getPath() + "[" + index + "]}");
			if (!(v instanceof Complex))
				throw new BadAssign(srcTag, "Attempt to assign non-numeric to "
						+ SCMultiParam.this.getPath() + "[" + index + "]");
			// Assigning an equal value returns early without callbacks.
			if (values.get(values.size() - 1 - index).equals((Complex) v))
				return v;
			// The list is copied first because setMultiValues clamps and adopts the list it
			// receives; the copy then differs from values, so the change runs callbacks.
			ComplexList newValues = new ComplexList(values);
			newValues.set(values.size() - 1 - index, (Complex) v);
			setMultiValues(newValues, true);
			updateNumericImage();
			GBL.paintThis(field);
			return v;
		}

		@Override
		public Complex n(Environment e) {
			// An index past the end means the list shrank after this wrapper was created;
			// ICode.error reports it.
			if (index >= values.size())
				ICode.error(null, "Array Data stale for " + SCMultiParam.this.getPath());
			return values.get(values.size() - 1 - index);
		}

		@Override
		public Object get(Environment e) {
			if (index >= values.size())
				ICode.error(null, "Array Data stale for " + SCMultiParam.this.getPath());
			return values.get(values.size() - 1 - index);
		}
	}

	public ComplexList getComplexList() {
		return values;
	}

	public AnArray getValueArrayValues() {
		AnArray rslt = new AnArray();
		// Each element becomes a one-entry row holding its current value; ArrayIndirect.get
		// ignores the null environment.
		for (Storage m : getValueArray()) {
			rslt.add(new Object[]{m.get(null)});
		}
		return rslt;
	}

	@Override
	public AnArray getValueArray() {
		if (values == null)
			values = new ComplexList(Complex.ZERO);
		// Cached wrappers are reused whenever the count matches; they hold indices, not values, so
		// new values with the same count need no rebuild.
		if (valueArray.size() == values.size())
			return valueArray;
		valueArray.clear();
		for (int i = 0; i < values.size(); i++)
			valueArray.add(0, new ArrayIndirect(i));
		return valueArray;
	}

	/**
	 * Jamming passes override, which skips the sweep and range checks in set.
	 */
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
		Complex c = Complex.NaN;
		ComplexList multi = null;
		// Drag tuning is checked before anything else, so even an assignment that changes nothing
		// goes through it.
		checkDragTuning(srcTag, override);
		try {
			if (v instanceof Complex)
				c = (Complex) v;
			else if (v instanceof String) {
				c = Complex.valueOf((String) v);
				if (c == null)
					throw new BadAssign(srcTag, v);
			} else if (v instanceof AnArray) {
				multi = new ComplexList((AnArray) v);
				if (multi == null || multi.size() == 0)
					throw new BadAssign(srcTag, v);
			} else if (v instanceof ArrayList) {
				multi = new ComplexList(v);
				if (multi == null || multi.size() == 0)
					throw new BadAssign(srcTag, v);
			} else
				throw new BadAssign(srcTag, v);
		} catch (BadValue ex) {
			// Conversion failures are reported as BadAssign naming this parameter's path.
			throw new BadAssign(srcTag, "Bad value for " + getPath() + ":" + ex.getMessage());
		}
		ComplexList newValues = new ComplexList();
		if (multi != null) {
			// Every element must be real; a nonzero imaginary part rejects the whole assignment.
			for (Complex scn : multi) {
				if (scn.imag() != 0)
					throw new BadAssign(srcTag, c);
				newValues.add(scn);
			}
		} else {
			if (c.imag() != 0)
				throw new BadAssign(srcTag, c);
			// Only single-value input sets c; list input leaves c at NaN, which is also what this
			// method returns for it.
			newValues = new ComplexList(c);
		}
		// An assignment equal, element by element, to the current list returns before the sweep
		// and range checks.
		if (newValues.size() == values.size()) {
			int i = 0;
			for (i = 0; i < newValues.size() && newValues.get(i).equals(values.get(i)); i++) {
			}
			if (i == newValues.size())
				return c;
		}
		// Without override, assigning to this parameter while it is being swept is refused.
		if (!override && activeSweep() && Driver.amSweeping())
			throw new BadAssign(srcTag, "Programmatic assign of variable being swept (7)");
		if (!override && !isInRange(c))
			throw new BadAssign(srcTag, BadAssign.Format.STRING, "Out Of Range:" + c);
		// Stored without exec, so callbacks do not run, though setMultiValues still clamps each
		// element.
		setMultiValues(newValues, false);
		return c;
	}

	@Override
	public void update(Complex val, boolean exec) {
		// Only the last element is replaced, while the edit field shows the whole list.
		values.setLast(val);
		numericValue = val;
		field.setEditValue(asText());
		// With exec, change listeners, callbacks and inform run in that order.
		if (exec) {
			tellChangeListeners();
			executeCallBacks();
			inform();
		}
	}

	@Override
	public void update(double val, boolean exec) {
		update(new Complex(val), exec);
	}

	public static SCSimpleParam create(SCParamList h, XMLLike xmlLike) {
		if (xmlLike == null)
			return null;
		SCSimpleParam rval = null;
		String name = null;
		String value = null;
		// The opening tag is optional, and entities other than name and value are discarded up to
		// the closing tag.
		xmlLike.takeTagIf(MULTIPARAMHEADER);
		while (xmlLike.continueUntilEnd(MULTIPARAMHEADER)) {
			if (xmlLike.takeEntityIf("name"))
				name = xmlLike.getTextString();
			else if (xmlLike.takeEntityIf("value"))
				value = xmlLike.getEscapedTextString();
			else
				xmlLike.discardEntity();
		}
		// Both name and value are required, or null is returned; the sweep parameter is named
		// after the saved name.
		if (name != null && value != null) {
			rval = new SCMultiParam(h, value, name);
			rval.sweepParam = new SCComputedSweepParam(rval, name);
		}
		return rval;
	}
}
