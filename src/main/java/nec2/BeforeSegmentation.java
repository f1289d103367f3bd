/*
 * Prepares a task for segmentation: the constructor registers itself as task.b4seg and reads
 * switches and numbers from the task environment, using the current options as fallbacks. It then
 * derives minSegLength from the frequency, renders at the start of a sweep and scales every wire
 * to meters. Scaling replaces each wire object and repoints sources, so it runs before renumbering
 * and before the skeleton text of options, frequency, gs, wires and sources is built.
 */
package nec2;

import jalnobex.Complex;

import analyze.AnalyzeEnv;

import interp.EvalPhase;
import interp.MyValueOf;

import utilities.MyStringBuilder;
import utilities.S;
import utilities.XYZ;

class BeforeSegmentation {
	double newPerWL = 10;
	double growthRate = 2;
	double minSegLength; // min without growth
	boolean dumpWires = false;
	String skeleton;
	S myS = new S();

	/**
	 * Treats num as a radius in inches: a non-null gauge name for the doubled diameter counts as a
	 * match.
	 */
	static boolean isAGuage(double num) {
		String isGuage = MyValueOf.gaugeFromDiameterInInches(num * 2);
		if (isGuage != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A matching radius is converted from inches to meters (r * 0.0254); any other value passes
	 * through unscaled.
	 */
	static Double guageToMeters(double num) {
		if (isAGuage(num)) {
			return num * .0254;
		} else {
			return num;
		}
	}

	/**
	 * Every source whose wire equals was is pointed at now, so sources stay attached to the
	 * replacement wire.
	 */
	Wire replaceSourceWire(Task task, Wire was, Wire now) {
		for (Source s : task.sources) {
			if (s.wire.equals(was)) {
				s.wire = now;
			}
		}
		return now;
	}

	void scaleWires(Task task) {
		// With no deck radius scale set, both deck scales become 1, so deck wires keep their
		// coordinates and radii.
		if (task.NECDeckRadiusScale == null) {
			task.NECDeckRadiusScale = task.NECDeckXYZScale = 1.;
		}
		Wire.WireList newWireList = new Wire.WireList();
		task.originalWiresScaled = new Wire.WireList();
		for (Wire was : task.wires) {
			Wire now = was;
			if (was.isDeckWire) {
				XYZ f = was.ftr.from;
				XYZ t = was.ftr.to;
				f = f.times(task.NECDeckXYZScale);
				t = t.times(task.NECDeckXYZScale);
				Double fromRadius = was.ftr.fRadius();
				Double toRadius = was.ftr.tRadius();
				// If either end radius matches a gauge, both radii are converted from inches and
				// the radius scale is not applied.
				if (isAGuage(was.ftr.fRadius()) || isAGuage(was.ftr.tRadius())) {
					fromRadius = guageToMeters(was.ftr.fRadius());
					toRadius = guageToMeters(was.ftr.tRadius());
				} else {
					fromRadius = was.ftr.fRadius() * task.NECDeckRadiusScale;
					toRadius = was.ftr.tRadius() * task.NECDeckRadiusScale;
				}
				now = new Wire(was.tag, f, t, new double[] { fromRadius, toRadius });
				now.setUserName(was.getUserName());
			} else {
				XYZ f = was.ftr.from.times(task.NECWireXYZScale.toMeters);
				XYZ t = was.ftr.to.times(task.NECWireXYZScale.toMeters);
				Double fromRadius = was.ftr.fRadius();
				Double toRadius = was.ftr.tRadius();
				if (isAGuage(was.ftr.fRadius()) || isAGuage(was.ftr.tRadius())) {
					fromRadius = guageToMeters(was.ftr.fRadius());
					toRadius = guageToMeters(was.ftr.tRadius());
				} else {
					fromRadius = was.ftr.fRadius() * task.NECWireRadiusScale.toMeters;
					toRadius = was.ftr.tRadius() * task.NECWireRadiusScale.toMeters;
				}
				now = new Wire(was.tag, f, t, new double[] { fromRadius, toRadius });
				now.setUserName(was.getUserName());
			}
			replaceSourceWire(task, was, now);
			newWireList.add(now);
			task.originalWiresScaled.add(now);
			now.partOf = now;
		}
		// The list is swapped only after the loop, so the loop reads the old wires throughout;
		// originalWiresScaled holds the same new objects.
		task.wires = newWireList;
	}

	/**
	 * A found string gives true only for "yes" in any case, and a found Complex gives true when
	 * nonzero; a missing name or any other type returns dfault.
	 */
	boolean findSwitch(Task task, String name, boolean dfault) {
		Object obj = task.env.findValueFor(name, (Object) null);
		if (obj instanceof String) {
			return ((String) obj).equalsIgnoreCase("yes");
		} else if (obj instanceof Complex) {
			return !((Complex) obj).isZero();
		} else {
			return dfault;
		}
	}

	public BeforeSegmentation(Task task) {
		task.b4seg = this;
		task.options.alwaysRender = findSwitch(task, "AlwaysRender", task.options.alwaysRender);
		task.options.NEC2IgnoreSegmentCenterErrors = findSwitch(task, "NEC2IgnoreSegmentCenterErrors",
				task.options.NEC2IgnoreSegmentCenterErrors);
		task.options.trace = findSwitch(task, "TraceSegmentation", task.options.trace);
		task.options.forceNECError = task.env.findValueFor("ForceNECError", task.options.forceNECError);
		task.options.mhosPerMeter = task.env.findValueFor("MhosPerMeter", task.options.mhosPerMeter);
		task.options.spacingRatio = task.env.findValueFor("SegmentSpacingRatio", task.options.spacingRatio);
		if (task.options.spacingRatio == 0) {
			task.options.spacingRatio = 200;
		}
		task.options.growthRate = task.env.findValueFor("SegmentLengthGrowthRate", task.options.growthRate);
		task.options.segmentsPerWavelength = (int) task.env.findValueFor("SegmentsPerWavelength",
				task.options.segmentsPerWavelength);
		// Negative counts become positive and zero becomes 1, so minSegLength is never computed by
		// dividing by zero; -5 gives 5.
		task.options.segmentsPerWavelength = Math.max(1, Math.abs(task.options.segmentsPerWavelength));
		task.options.fieldStep = (int) task.env.findValueFor("FieldStep", task.options.fieldStep);

		// With taskFreq in hertz and 3e8 as the speed of light, 14e6 gives about 21.4 m, and 10
		// segments per wavelength give a minSegLength of about 2.14 m.
		double wavelength = 3e8 / task.taskFreq;
		minSegLength = wavelength / task.options.segmentsPerWavelength;

		EvalPhase sPhase = AnalyzeEnv.getSweepPhase();
		// Rendering happens only at the start of a sweep, and before the wires are scaled.
		if (sPhase == EvalPhase.startOfSweep) {
			NECRender.render(task);
		}

		scaleWires(task);
		
		MyStringBuilder bld = new MyStringBuilder(MyStringBuilder.Infix.NOINFIX);
		// report options
		Segmentation.renumberWires(task);
		bld.appendln("" + task.getOptions());
		bld.appendln("freq:" + task.taskFreq);
		bld.appendln(task.gs);
		for (Wire w : task.wires) {
			bld.appendln(w);
		}
		for (Source s : task.sources) {
			bld.appendln(s);
		}
		// While tracing, a random suffix makes the skeleton text differ on every construction.
		if (task.options.trace) {
			bld.appendln("trace" + Math.random());
		}
		skeleton = bld.toString();
		if (task.wires.get(0).wireTag != 1) {
			S.p("how?");
		}
	}

}
