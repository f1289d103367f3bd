/*
 * Turns interpreter plot and write commands into recorded plot values and text output. plotCommand
 * and commonWrapper both end in setValue, which looks up or allocates a named item, records the
 * value, and at harmonic index 1 replaces it with a combined figure from applyHarmonics or
 * computePEAK. writeDataOrLegend sends write commands to writeLegend, which selects the target
 * item in EvbeBexEnv.lastPlotWriteItem, or to writeData, which formats numbers through
 * flushWriteStuff and appends them to that item. The static enableWrites,
 * ComponentBase.harmonicIndex and EvbeBexEnv state are shared by all of these paths.
 */
package evbeBex;

import jalnobex.Complex;
import jalnobex.GBL;

import components.ComponentBase;
import components.ComponentGenerator;

import interp.AnArray;
import interp.BuiltIns;
import interp.Dictionary;
import interp.Environment;
import interp.ICode;
import interp.Power;
import interp.SetGet;

import java.awt.Color;
import java.util.ArrayList;
import java.util.IllegalFormatCodePointException;
import java.util.IllegalFormatConversionException;
import java.util.IllegalFormatFlagsException;
import java.util.MissingFormatArgumentException;
import java.util.MissingFormatWidthException;
import java.util.UnknownFormatConversionException;

import evbeBex.EvbeBexEnv.PlotCmd;

import misaNex.VI;

import utilities.S;

public class EvbeBex {

	/**
	 * convert a string to an axis number
	 * 
	 * @param name
	 * @param dflt returned when the name is not recognized
	 * @return
	 */
	public static int getAxisNumber(String name, int dflt) {
		// Matching is case-sensitive, and a null name falls through to dflt because equals on a
		// literal is false for null; the axis codes returned are 1, 2, 4, 8, 16, 32 and 64.
		if ("y1".equals(name))
			return 1;
		else if ("y2".equals(name))
			return 2;
		else if ("xy1".equals(name))
			return 32;
		else if ("xy2".equals(name))
			return 64;
		else if ("Smith".equals(name))
			return 4;
		else if ("PWR".equals(name))
			return 16;
		else if ("SWR".equals(name))
			return 8;
		else
			return dflt;
	}

	static int getAxisNumber(Environment e, SetGet arg) {
		// The argument must evaluate to a String or the cast throws; unrecognized names go to axis
		// 1.
		String name = (String) arg.get(e);
		return getAxisNumber(name, 1);
	}

	/**
	 * The order matches the rgba indexes, so "red" fills rgba[0] and "alpha" fills rgba[3].
	 */
	static String[] partNames = { "red", "green", "blue", "alpha" };

	public static PenColor parseColor(Environment e, SetGet arg, Dictionary dict) {
		// Starts from black, so any part missing from the dictionary keeps black's value.
		PenColor color = new PenColor(Color.BLACK);
		for (int i = 0; i < partNames.length; i++) {
			if (dict != null && partNames != null && dict.get(partNames[i]) != null) {
				Object val = dict.get(partNames[i]).get(e);
				if (val == null)
					ICode.error(arg, "Missing color part:" + partNames[i]);
				if (!(val instanceof Complex))
					ICode.error(arg, "Not a legitimate color specification:" + val);
				float f;
				f = (float) ((Complex) val).real();
				// Negative parts clamp to 0, and values above 1 are read as 0 to 255, so 128
				// becomes 128/255, about 0.502, while 0.5 is kept as a fraction.
				if (f < 0)
					f = 0;
				if (f > 1)
					f = f / 255;
				color.rgba[i] = f;
			}
		}
		return color;
	}

	public static PenStroke parseStroke(Environment e, SetGet arg, AnArray ary) {
		int i = 0;
		// The expected form is ["stroke", n1, n2, ...]; for ["stroke", 2, 5] i becomes 1 and
		// PenStroke receives the two numbers 2 and 5.
		if (ary.size() < 2)
			ICode.error(arg, "Illegal stroke array");
		if ("stroke".equals(ary.get(i).get(e)))
			i++;
		else
			ICode.error(arg, "Stroke array must start with '\"stroke\"'");
		Complex[] args = new Complex[ary.size() - i];
		for (int j = 0; j < args.length; j++) {
			Object tmp = ary.get(i + j).get(e);
			if (!(tmp instanceof Complex))
				ICode.error(arg, "Stroke args must be numbers");
			args[j] = (Complex) tmp;
		}
		return new PenStroke(args);
	}

	static final S myS = new S();

	/**
	 * Code to implement the ISM plot command
	 * 
	 * @param e
	 * @param all
	 * @return
	 */
	public static Complex plotCommand(Environment e, SetGet all[]) {
		PenColor penColor = null;
		PenStroke penStroke = null;
		// Fixed slots are command, line type, label, axis label and axis name; from index 5 come
		// exactly one number plus at most one color dictionary and one stroke array, in any order.
		if (all.length < 6)
			ICode.error(all, "Badly formed plot command");

		PlotCmd plotCmd = (PlotCmd) all[0].get(e);
		String lineType = (String) all[1].get(e);
		String label = (String) all[2].get(e);
		String axisLabel = (String) all[3].get(e);

		int axis = getAxisNumber(e, all[4]);
		// A false result from setAxisLabel is reported as an error against the axis label
		// argument.
		boolean ok = EvbeBexEnv.setAxisLabel(axis, axisLabel);
		if (!ok)
			ICode.error(all[3], "Axis can't have two labels");

		Complex value = null;
		int iForValue = 0;
		for (int i = 5; i < all.length; i++) {
			Object obj = all[i].get(e);
			if (obj instanceof Complex) {
				if (value != null)
					ICode.error(all[i], "Unexepected plot value");
				value = (Complex) obj;
				iForValue = i;
				// Power values are accepted only with the totalPower and plain plot commands.
				if (value instanceof Power && plotCmd != PlotCmd.TOTALPOWER && plotCmd != PlotCmd.PLOTCMD)
					ICode.error(all[i], "Power must be plotted with totalPower or plot");
			} else if (obj instanceof Dictionary) {
				if (penColor != null)
					ICode.error(all[i], "Can't specify two colors");
				penColor = parseColor(e, all[i], (Dictionary) obj);
			} else if (obj instanceof AnArray) {
				if (penStroke != null)
					ICode.error(all[i], "Can't have two Strokes");
				penStroke = parseStroke(e, all[i], (AnArray) obj);
			} else {
				ICode.error(all[i], "Unrecognized argument to plot");
			}

		}
		PlotPen pp = null;
		// A pen is built only when a color or stroke was given; otherwise setValue receives a null
		// pen tag.
		if (penStroke != null || penColor != null)
			pp = new PlotPen("unusedName?", penColor, penStroke);
		if (value == null)
			ICode.error(all, "Missing value to plot");
		// A complex value is allowed on SWR and Smith axes, for "wave" lines, for RMS and peak
		// commands, or when it is NaN; iForValue is at least 5 once a value exists, so that test
		// always passes here.
		if (value.imag() != 0 && iForValue != 0 && axis != getAxisNumber("SWR", 1) && axis != getAxisNumber("Smith", 1) && !lineType.equals("wave")
				&& plotCmd != PlotCmd.RMSCMD && plotCmd != PlotCmd.PEAKCMD && !value.isNaN()) {
			ICode.error(all[iForValue], "value has non-zero imaginary part");
		}

		// The braced hash prefix keeps user labels in their own namespace, so "gain" is stored as
		// "{" + hash + "}gain".
		label = "{" + ICode.betterHash("G.Plt.") + "}" + label;
		setValue(plotCmd, label, value, Complex.ONE, axis, new Object[] { pp, lineType });

		return new Complex(-243); // eventually it should return a reference,
									// like for arrays
	}

	/**
	 * Use the name to look up a EvbeBexItem. If the name doesn't exist a new
	 * item is allocated on the given axis.
	 * 
	 * @param cmd      the plot command
	 * @param name     name of the plot item
	 * @param value    to plot
	 * @param value1   second value, used by circle plots
	 * @param axis     the axis number
	 * @param tags     pen, line type and other tags
	 */
	public static void setValue(PlotCmd cmd, String name, Complex value, Complex value1, int axis, Object[] tags) {
		EvbeBexItem pli = null;
		pli = EvbeBexEnv.findEvbeBexItem(name);
		if (pli == null) {
			pli = EvbeBexEnv.alloc(name, axis);
			PlotPen pp = PlotPen.findPen(tags);
			// A new item takes the pen color only when it is not fully transparent, and the color
			// is then forced to full opacity; the plot menu is refreshed only when an item is
			// allocated.
			if (pp != null && pp.penColor != null && pp.penColor.getColor().getAlpha() != 0)
				pli.setAlwaysColor(pp.penColor.getColorForceAlpha(1));
			GBL.theChartControl.updatePlotMenu();
		}
		// The plain value is always recorded first with Complex.ONE as the second value; the
		// branches below then overwrite it with justSetValue when the command needs more.
		pli.setValue(cmd, new VI(value, Complex.ONE, tags));
		if (cmd == PlotCmd.CIRCLECMD) // circle plots also record value1
			pli.justSetValue(new VI(value, value1, tags));
		// RMS, total power and peak are combined only at harmonic index 1, from the item's
		// harmonicValues.
		if (cmd == PlotCmd.RMSCMD && ComponentBase.harmonicIndex == 1) {
			Complex rms = applyHarmonics(false, pli);
			pli.justSetValue(new VI(rms, Complex.ONE, tags));
		}
		if (cmd == PlotCmd.TOTALPOWER && ComponentBase.harmonicIndex == 1) {
			Complex total = applyHarmonics(true, pli);
			pli.justSetValue(new VI(total, Complex.ONE, tags));
		}
		if (cmd == PlotCmd.PEAKCMD && ComponentBase.harmonicIndex == 1) {
			Complex peak = computePEAK(pli);
			pli.justSetValue(new VI(peak, Complex.ONE, tags));
		}
	}

	/**
	 * Calculate the rms or total power for all of the harmonic components.
	 * 
	 * @param isPower
	 * @param pli
	 * @return
	 */
	public static Complex applyHarmonics(boolean isPower, EvbeBexItem pli) {
		double sum = 0.0;
		VI[] pliValues = pli.harmonicValues;
		// Harmonic 0 is included here, and indexes past the stored values or with no value are
		// skipped.
		for (int j = 0; j < ComponentGenerator.harmonicWeights.length; j++) {
			if (j > pliValues.length - 1 || pliValues[j] == null)
				continue; // skip harmonics that have no value
			Complex v = pliValues[j].v;
			// Power sums v.real times the squared weight magnitude, e.g. 2 with weight magnitude
			// 0.5 gives 0.5; RMS sums squared magnitudes and takes the root, so two unit-weight
			// values 3 and 4 give sqrt(9 + 16) = 5.
			if (isPower) {
				double root = ComponentGenerator.harmonicWeights[j].magnitude();
				double tmp = v.real() * root * root;
				sum += tmp;
			} else {
				Complex val = ComponentGenerator.harmonicWeights[j].times(v);
				double tmp = val.magnitude();
				sum += tmp * tmp;
			}
		}
		if (isPower)
			return new Power(sum);
		else
			return new Complex(Math.sqrt(sum), 0);
	}

	/**
	 * @param pli
	 * @return the maximum amplitude of the instantaneous time-domain voltage or
	 *         current
	 */
	public static Complex computePEAK(EvbeBexItem pli) {
		double maxMagnitude = 0;
		// The step scales with the harmonic count, e.g. 4 weights give pi/360, which is 720
		// samples per cycle, so higher harmonics keep enough samples per period.
		double thetaInc = Math.PI / ComponentGenerator.harmonicWeights.length / 90;
		// A full cycle is swept because even harmonics are not antisymmetric over the two halves,
		// so the peak of |sum| may lie in either half.
		for (double theta = 0; theta < 2 * Math.PI; theta += thetaInc) {
			double sum = 0;
			// Index 0 and zero weights are skipped; each remaining harmonic adds mag times
			// sin(phase + num times theta) to the instantaneous sum.
			for (int num = 1; num < ComponentGenerator.harmonicWeights.length; num++) {
				if (ComponentGenerator.harmonicWeights[num].isZero())
					continue;
				if (num >= pli.harmonicValues.length || pli.harmonicValues[num] == null)
					continue;
				Complex pliHarm = pli.harmonicValues[num].v;
				Complex harm = ComponentGenerator.harmonicWeights[num].times(pliHarm);
				double radians = harm.radians();
				double mag = harm.magnitude();
				double angle = radians + theta * num;
				double tmp = (mag * Math.sin(angle));
				sum += tmp;
			}
			if (Math.abs(sum) > maxMagnitude)
				maxMagnitude = Math.abs(sum);
		}
		// The largest absolute sum is multiplied by the square root of 2; with no contributing
		// harmonics the result is 0.
		return new Complex(maxMagnitude * Math.sqrt(2.));
	}

	/**
	 * Gates both writeDataOrLegend and flushWriteStuff; while it is false, write commands return
	 * NaN and produce no text.
	 */
	public static boolean enableWrites = false;

	public static Complex writeDataOrLegend(Environment e, SetGet all[]) {
		if (ComponentBase.harmonicIndex != 1)
			return Complex.NaN; // write only worries about the first harmonic.
		if (!enableWrites)
			return Complex.NaN; // avoid wasting any time computing data that
								// aren't going anywhere.

		PlotCmd cmd = (PlotCmd) all[0].get(e);
		// Any command other than WRITE is treated as a legend command.
		if (cmd == PlotCmd.WRITE)
			return EvbeBex.writeData(e, all);
		else
			return EvbeBex.writeLegend(e, all);
	}

	static Complex writeLegend(Environment e, SetGet[] all) {
		Object obj = all[1].get(e);
		if (!(obj instanceof String))
			ICode.error(all[1], "expected file name");

		String str = null;
		if (obj instanceof String) {
			str = (String) obj;
		} else
			ICode.error(all[1], "expected file name");
		str = (String) obj;
		// A name made only of whitespace, or an empty name, becomes "dflt.dat".
		if (str.matches("\\s+"))
			str = "";
		if (str.equals(""))
			str = "dflt.dat";

		// Later writeData output is appended to this item until another legend command selects a
		// different file.
		EvbeBexEnv.lastPlotWriteItem = EvbeBexEnv.findOrAllocWriteItem(str);
		for (int i = 2; i < all.length; i++) {
			obj = all[i].get(e);
			if (!(obj instanceof String)) {
				ICode.error(all[i], "Expected string");
			}
			// Each remaining string argument is added to the item as one banner entry.
			EvbeBexEnv.lastPlotWriteItem.addBanner((String) obj);
		}
		return Complex.ONE;
	}

	static Complex writeData(Environment e, SetGet[] all) {
		Object obj;
		String format = "";
		obj = all[1].get(e);
		ArrayList<Complex> args = new ArrayList<Complex>();
		ArrayList<String> exprs = new ArrayList<String>();

		if (!(obj instanceof String))
			ICode.error(all[0], "expected format string");
		format = (String) obj;

		// Each value is followed by the expression text it came from, which is consumed along
		// with it; a string argument flushes the pending numbers with the current format and then
		// becomes the format for the numbers after it.
		for (int i = 2; i < all.length;) {
			// Arguments are consumed in pairs, so a format string in the value slot also consumes
			// the following element, e.g. fmt, 1, "a", "%g\n", "", 3, "c".
			Object arg = all[i++].get(e);
			Object expr = "";
			if (i < all.length)
				expr = all[i++].get(e);

			if (arg instanceof String) {
				// The pending numbers are formatted with the old format before the new one takes
				// over; this also runs when no numbers are pending.
				String error = flushWriteStuff(format, args, exprs);
				if (error != null)
					ICode.error(all[0], "Somewhere:" + error);
				args.clear();
				exprs.clear();
				format = (String) arg;
				continue;
			}
			args.add((Complex) arg);
			exprs.add((String) expr);
		}
		// Numbers left after the last format string are flushed with it here.
		if (args.size() != 0) {
			String error = flushWriteStuff(format, args, exprs);
			if (error != null)
				ICode.error(all[0], "Somewhere:" + error);
		}
		return Complex.ONE;
	}

	static String flushWriteStuff(String format, ArrayList<Complex> args, ArrayList<String> exprs) {
		if (!enableWrites)
			return null;
		Object[] fmtArgs = new Object[args.size()];
		for (int i = 0; i < fmtArgs.length; i++)
			fmtArgs[i] = (Object) args.get(i).real();

		String tmp = "";
		try {
			// Returns null on success or when writes are disabled, and a short message for the six
			// format exceptions caught; other format exceptions propagate.
			tmp = String.format(format, fmtArgs);
		} catch (IllegalFormatConversionException e) {
			return "Illegal format conversion";
		} catch (UnknownFormatConversionException e) {
			return "unknown format conversion";
		} catch (MissingFormatArgumentException e) {
			return "Missing argument for format";
		} catch (IllegalFormatCodePointException e) {
			return "Illegal format code point";
		} catch (IllegalFormatFlagsException e) {
			return "Illegal format flag";
		} catch (MissingFormatWidthException e) {
			return "Missing format width";
		}

		if (EvbeBexEnv.lastPlotWriteItem == null)
			EvbeBexEnv.lastPlotWriteItem = EvbeBexEnv.findOrAllocWriteItem("SimNEC.dat");
		PlotWriteItem lastPlotWriteItem = EvbeBexEnv.lastPlotWriteItem;
		// Formatted text is concatenated onto newAValue, and the expression texts are appended in
		// the same order as their values.
		lastPlotWriteItem.newAValue += tmp;
		for (String expr : exprs)
			lastPlotWriteItem.exprs.add(expr);
		return null;
	}

	/**
	 * Sets the axis label and records the value described by args.
	 * 
	 * @param cmd
	 * @param args
	 */
	public static void commonWrapper(PlotCmd cmd, BuiltIns.PlotArgs args) {
		boolean ok = EvbeBexEnv.setAxisLabel(getAxisNumber(args.axisName, 1), args.axisLabel);
		if (!ok)
			ICode.error(null, "axis:" + args.axisName + " has more than one label");
		int axisNumber = getAxisNumber(args.axisName, 1);
		// Tag order is pen, line type, a ["Value1", value1] pair, then a "THROUGHCOMMAND" marker;
		// null fields are left out rather than stored as null.
		ArrayList<Object> tagList = new ArrayList<Object>();
		if (args.plotPen != null)
			tagList.add(args.plotPen);
		if (args.lineType != null)
			tagList.add(args.lineType);
		if (args.value1 != null)
			tagList.add(new Object[] { "Value1", args.value1 });
		if (cmd == PlotCmd.THROUGHCMD)
			tagList.add("THROUGHCOMMAND");
		Object[] tags = tagList.toArray();

		setValue(cmd, args.tag, args.value, args.value1, axisNumber, tags);
	}

	public static void SWR(String name, Complex val) {
		// Calls setValue directly, so the name is used without the hash prefix and none of
		// plotCommand's argument checks apply; the two-element tag array holds only nulls.
		setValue(PlotCmd.PLOTCMD, name, val, Complex.ONE, getAxisNumber("SWR", 1), new Object[2]);
	}
}
