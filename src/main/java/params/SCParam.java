/*
 * Holds a single-valued complex numeric parameter in numericValue, edited through a text field and
 * validated against the parameter's range before most changes. Editor text goes through willBeOK
 * and then update, tuning derives a new value from the current one, and interpreted code assigns
 * through set, which refuses defined or swept parameters and may run an ExecuteOnSet hook
 * afterwards. jam with a Complex changes the value directly, bypassing those checks.
 */
package params;

import jalnobex.Complex;
import jalnobex.ScreenImage;

import analyze.Driver;

import interfaces.Holder;

import interp.BadAssign;
import interp.Environment;
import interp.ICode;
import interp.SrcTag;

import parameters.SCParamCallBack;

import utilities.HoverInformer;
import utilities.S;
import utilities.WarningFrame;

public class SCParam extends SCSimpleParam implements HoverInformer {
	public boolean isOK() {
		String text = field.getText();
		return willBeOK(text);
	}

	@Override
	public boolean willBeOK(String s) {
		// Text starting with = is a definition and is accepted without range checking.
		if (s.startsWith("="))
			return true;
		Complex c = Complex.valueOf(s);
		// Unparsable text fails without posting a warning.
		if (c == null)
			return false;
		boolean rval = isInRange(c);
		String from = "";
		String msg = "";
		if (!rval) {
			msg = " not in range:" + getRangeString();
			// The out-of-range value names the warning's source; a valid value posts with empty
			// text and a false flag.
			from = c.toString();
		}
		WarningFrame.addWarn(from, !rval, msg);
		return rval;
	}

	@Override
	public ParamType getParamType() {
		return getOptional() ? ParamType.NUMERICPARAM : ParamType.NATIVENUMERIC;
	}

	static S myS = new S();

	public SCParam(Holder h, String value, String lbl, SCParamCallBack cb) {
		super(h, value, lbl, cb);
	}

	public SCParam(Holder h, Complex value, String lbl, SCParamCallBack cb) {
		super(h, value.toString(), lbl, cb);
		// The text form seeds the superclass, then update sets the exact Complex without running
		// callbacks.
		update(value, false);
	}

	public SCParam(SrcTag srcTag) {
		super(srcTag);
		setEditableText("0");
		setOptional(true);
		sweepParam = new SCComputedSweepParam(this, srcTag.get().gets());
	}

	@Override
	public boolean setTune(String to) {
		// This validates the target text. An equal target, compared
		// without regard to case, does nothing but still returns true.
		if (willBeOK(to)) {
			if (!asText().equalsIgnoreCase(to)) {
				update(to, true);
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean doTune(int clicks, double clickScale,
						  double controlScale) {
		if (definedParam != null) {
			WarningFrame.addWarn("can't tune defined parameter", getLabelText());
			return false;
		}
		// ascomplex is given 1.0 as its fallback, and the tuned result is applied with callbacks
		// and no range check.
		Complex from = ascomplex(1.0);
		Complex to = tuneWorker(from, clicks, clickScale, controlScale);
		update(to, true);
		unPinkify();
		return true;
	}

	@Override
	public String getCharacterizer() {
		return asText();
	}

	@Override
	public boolean execute(String s) {
		if (!willBeOK(s))
			return false;
		update(s, true);
		return true;
	}

	@Override
	public void hoverEntered() {
		ScreenImage.setEquation("SCParam", ascomplex(Complex.NaN).fullPrecisionString());
	}

	@Override
	public void hoverExited() {
		ScreenImage.setEquation("SCParam", "");
	}

	ExecuteOnSet executeOnSet = null;

	public void setExecuteOnSet(ExecuteOnSet e) {
		executeOnSet = e;
	}

	public void jam(double d) {
		jam(new Complex(d));
	}

	@Override
	public void jam(Object v) {
		// A Complex is stored and shown directly, skipping the defined, sweep, range and drag
		// checks and the ExecuteOnSet hook; other values go through set with override.
		if (v instanceof Complex) {
			numericValue = (Complex) v;
			updateNumericImage();
			return;
		}
		set(null, v, true);
	}

	@Override
	public Object set(Environment e, Object v) {
		return set(e, v, false);
	}

	@Override
	public Object set(Environment e, Object v, boolean override) {
		Complex c = Complex.NaN;
		if (v instanceof Complex)
			c = (Complex) v;
		else if (v instanceof String) {
			c = Complex.valueOf((String) v);
			if (c == null)
				ICode.error(srcTag, "Illegal vlaue for assign:" + v);
		} else
			ICode.error(srcTag, "Illegal value for assign:" + v);
		// An unchanged value returns before any check, so even a defined or swept parameter
		// accepts it.
		if (c.equals(numericValue))
			return c;
		if (definedParam != null)
			throw new BadAssign(srcTag, BadAssign.Format.STRING, "Programmatic assign of variable which is defined (2)");
		if (!override && activeSweep() && Driver.amSweeping())
			throw new BadAssign(srcTag, BadAssign.Format.STRING, "Programmatic assign of variable being swept (3)");
		// Checks run in a fixed order: defined, sweep unless overridden, drag tuning, then range
		// unless overridden.
		checkDragTuning(srcTag, override);
		if (!override && !isInRange(c))
			throw new BadAssign(srcTag, BadAssign.Format.STRING, "Out Of Range:" + c);
		// Stored without callbacks; the ExecuteOnSet hook, if any, runs after the value is in
		// place.
		update(c, false);
		if (executeOnSet != null)
			executeOnSet.exec();
		return c;
	}

	public interface ExecuteOnSet {
		void exec();
	}
}
