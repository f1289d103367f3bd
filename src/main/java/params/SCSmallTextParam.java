/*
 * Holds a free-text parameter that accepts any text and stores assigned values in their string
 * form; when created from a source tag it starts as optional "0" and reports itself as numeric.
 */
package params;

import interfaces.Holder;

import interp.Environment;
import interp.SrcTag;

import parameters.SCParamCallBack;

import utilities.HoverInformer;
import utilities.S;

public class SCSmallTextParam extends SCSimpleParam implements HoverInformer {
	@Override
	public boolean willBeOK(String s) {
		return true;
	}

	@Override
	public ParamType getParamType() {
		return getOptional() ? ParamType.NUMERICPARAM : ParamType.SMALLTEXT;
	}

	static S myS = new S();

	public SCSmallTextParam(Holder h, String value, String lbl, SCParamCallBack cb) {
		super(h, value, lbl, cb);
	}

	public SCSmallTextParam(SrcTag srcTag) {
		super(srcTag);
		setEditableText("0");
		setOptional(true);
		sweepParam = new SCComputedSweepParam(this, srcTag.get().gets());
	}

	@Override
	public boolean setTune(String to) {
		return false;
	}

	@Override
	public String getCharacterizer() { // like the displayValue, for the list of
										// sweepable
		return asText();
	}

	@Override
	public void restoreText(String s) {
		update(s, true);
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
		// override is ignored and listeners are not told, unlike in execute and restoreText.
		update(v + "", false);
		return v + "";
	}

	@Override
	public void hoverEntered() {
	}

	@Override
	public void hoverExited() {
	}

	@Override
	public boolean doTune(int clicks, double clickScale, double controlScale) {
		// Tuning by clicks is not supported.
		return false;
	}

	@Override
	public boolean execute(String s) {
		update(s, true);
		return true;
	}

}
