/*
 * Holds one frequency's copy of the antenna model (wires, sources, ground, frequency, ports) and
 * exposes it to the interpreter as a Dictionary whose entries are lambdas that read the task's
 * fields at lookup time. getYParams records the environment, frequency and sweep flags, builds the
 * NEC source text from this task, and passes the task to Workforce.eval; it returns yParams when
 * that call reports true, otherwise a placeholder matrix. recoverResults copies results from
 * another task and rethrows any stored exception. drc runs the design-rule checks, each throwing
 * on its first violation. applyV assigns driven voltages and then computes currents, field and
 * rendering depending on the evaluation phases.
 */
package nec2;

import Reflection.Reflections;

import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.PreferencesMenu;

import analyze.AnalyzeEnv;
import analyze.Driver;

import interp.AnArray;
import interp.BadValue;
import interp.ClassStruct;
import interp.Dictionary;
import interp.Environment;
import interp.EvalPhase;
import interp.ICode;
import interp.SrcTag;
import interp.Token;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import linearAlgebra.MatricesException;

import lists.ComplexList;
import lists.ComplexListList;

import storage.Storage;

import utilities.S;
import utilities.WarningFrame;
import utilities.XYZ;

// copy part of the user's environment - for a frequency

public class Task extends Dictionary implements Comparable<Task> {

	/**
	 * Copied in by recoverResults and rethrown there once the other results have been taken over.
	 */
	Exception taskException = null;
	GroundSpec gs = new GroundSpec(); // present, nothing, Sommerfeld finite, etc

	public SrcTag         srcTag;               // report errors, Task Creating User Block
	boolean forASweepPoint = false; // decide if 'toks' could be changing
	boolean sweepFieldAccessTimeout = false;
	boolean optimizeFieldAccessTimeout = false;
	ArrayList<String> lines = new ArrayList<String>();
	public BeforeSegmentation b4seg;
	Environment env;
	String necSource;
	static int taskNum = 0;
	/**
	 * Each new Task takes the next value of the shared static counter, so the first task created
	 * gets ID 1.
	 */
	public int taskID = ++taskNum;
	boolean noExtendedKernel = false;

	public Double runTime = 0.0;
	/**
	 * Incremented each time getYParams returns a placeholder matrix; atomic because it is static
	 * and shared by every task.
	 */
	public static AtomicInteger cacheMisses = new AtomicInteger(0);

	public XForm NECWireXYZScale;
	public XForm NECWireRadiusScale;
	public Double NECDeckXYZScale;
	public Double NECDeckRadiusScale;

	public Task(SrcTag st) {
		srcTag = st;
		buildDictionary();
	}
	/**
	 * Five slots start at -1 and are read by index through getTimingDictionary: 0 somnec, 1 fill,
	 * 2 factor, 3 compute, 4 process.
	 */
	public ComplexList timings = new ComplexList(new double[] { -1, -1, -1, -1, -1 });

	public class Options {
		int fieldStep                          = 2;
		public double wireDiameter = 2e-3;   // for NECBLOCKs with 'nil' radius
		int segmentsPerWavelength              = 20;
		double mhosPerMeter                    = 0;
		double growthRate                      = 2.0; // scale NECBlock segments
		double spacingRatio                    = 200; // for wire bundles

		boolean alwaysRender                       = false;
		boolean splitParallelWires                 = false;
		boolean NEC2IgnoreSegmentCenterErrors      = false;
		boolean enforceSpacing                     = true;
		boolean alignParallelSegments              = true;
		boolean trace                              = false;
		String forceNECError                        = "none"; // for testing error handling
	}

	public Options        options = new Options();
	Dictionary optionsDictionary = null;

	/**
	 * Built once by reflection over options and cached; if reflection throws, the trace is
	 * printed, null is returned, and the next call tries again.
	 */
	Dictionary getOptions() {
		if (optionsDictionary == null) {
			try {
				optionsDictionary = Reflections.getDictionary(options);
			} catch (IllegalArgumentException | IllegalAccessException e) {
				PreferencesMenu.printStackTrace(e);
			}
		}
		return optionsDictionary;
	}

	public Wire.WireList originalWiresScaled;

	/**
	 * Wire, source and yParams lists are copied into new list objects and the ground spec is
	 * copied, but timings is shared with proto and ports, options and field are not carried over.
	 */
	public Task(Task proto) throws NECException, BadValue {
		wires =      new Wire.WireList(proto.wires);
		sources =    new Source.SourceList(proto.sources);
		taskFreq =          proto.taskFreq;
		yParams =    new ComplexListList(proto.yParams);
		srcTag =            proto.srcTag;
		necSource =         proto.necSource;
		forASweepPoint =    proto.forASweepPoint;
		sweepFieldAccessTimeout =   proto.sweepFieldAccessTimeout;
		optimizeFieldAccessTimeout = proto.optimizeFieldAccessTimeout;
		gs = new GroundSpec(proto.gs);

		buildDictionary();
		timings =           proto.timings;
	}

	/**
	 * Takes over the other task's objects by reference rather than copying them; the exception is
	 * rethrown only after all results are assigned.
	 */
	void recoverResults(Task from) throws Exception {
		yParams =           from.yParams;
		sources =           from.sources;
		forASweepPoint =    from.forASweepPoint;
		wires  =            from.wires;
		field  =            from.field;
		runTime =           from.runTime;
		taskException =     from.taskException;
		timings =           from.timings;
		if (taskException != null) {
			throw taskException;
		}
	}

	public ArrayList<Token> ports = new ArrayList<>();
	public Wire.WireList wires = new Wire.WireList();
	Source.SourceList sources = new Source.SourceList();
	Fields field;
	double taskFreq = 3e8;
	public ComplexListList yParams = new ComplexListList();

	public void addPorts(Token... tkns) {
		for (int i = 0; i < tkns.length; i++) {
			ports.add(tkns[i]);
		}
	}
	/**
	 * Wires, sources and frequency are chained with a multiplier of 23. Ports are not included,
	 * since equality does not compare them.
	 */
	@Override
	public int hashCode() {
		int rval = wires.hashCode( );
		rval = rval * 23 + sources.hashCode();
		rval = rval * 23 + Double.valueOf(taskFreq).hashCode();
		return rval;
	}
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Task)) return false;
		if (compareTo((Task) o) == 0) {
			return true;
		} else {
			return false;
		}
	}
	@Override
	public int compareTo(Task other) {
		S.p("comparing tasks");
		if (other == null) throw new NullPointerException();
		Task o = other;
		int soFar = 0;
		if (soFar == 0) soFar = Double.valueOf(taskFreq).compareTo(o.taskFreq);
		if (soFar == 0) soFar = wires.compareTo(o.wires);
		if (soFar == 0) soFar = sources.compareTo(o.sources);
		if (soFar == 0) soFar = Boolean.valueOf(forASweepPoint).compareTo(other.forASweepPoint);
		return soFar;
	}

	static Fields dummyField = new Fields();
	/**
	 * Clears old entries first so repeated calls do not duplicate them; each lambda reads the
	 * field when looked up, so later reassignment of wires, sources or yParams is visible without
	 * rebuilding.
	 */
	void buildDictionary() {
		clear();
		add("wires", (e)-> {return wires.asAnArray(); });
		add("sources", (e)-> {return sources.asAnArray();});
		add("freq", (e)-> new Complex(taskFreq));
		add("yprms", (e)-> yParams);
		add("ground", (e)-> { if (gs != null) return gs.getDictionary(); else return null; });
		add("field", (e)-> {
			if (sweepFieldAccessTimeout || optimizeFieldAccessTimeout) {
				WarningFrame.addWarn("WARNING !!! The NEC field was accesed", true, " after the grace period");
			}
			// Reading the field also extends both field-access allowances; if no field has been
			// computed yet, the shared empty dummyField is returned instead of null.
			Driver.fat.allowMore();
			ICode.fat.allowMore();
			if (field == null) return dummyField;
			else return field; });
		add("runTime", (e)-> new Complex(runTime));
		add("options",(e)-> getOptions());
		add("timings", (e)-> getTimingDictionary());
		add("taskID",(e)-> new Complex(taskID));
	}

	Dictionary timingDictionary = null;
	/**
	 * Created once; the entries read the timings field when looked up, so they follow a timings
	 * list replaced by recoverResults.
	 */
	Dictionary getTimingDictionary() {
		Dictionary d = timingDictionary;
		if (d == null) {
			d = timingDictionary = new Dictionary();
			d.add("somnec", (e)->timings.get(0));
			d.add("fill", (e)->timings.get(1));
			d.add("factor", (e)->timings.get(2));
			d.add("compute", (e)->timings.get(3));
			d.add("process", (e)->timings.get(4));

		}
		return d;
	}

	void computeTotalField() {
		Fields.computeTotalField(this);
	}
	/**
	 * Requires env to be set first; the kernel is disabled when the value is "no", "false" or
	 * complex zero, and anything else leaves noExtendedKernel false.
	 */
	void checkExtendedKernel() {
		Object obj = env.findValueFor("UseExtendedKernel", "false");
		noExtendedKernel = false;
		if ("no".equals(obj)) noExtendedKernel = true;
		else if ("false".equals(obj)) noExtendedKernel = true;
		else if (Complex.ZERO.equals(obj)) noExtendedKernel = true;
	}

	// frequency in Hz
	public ComplexListList getYParams(Environment e) throws Exception { 
		// Stored before checkExtendedKernel, which reads it.
		env = e;
		// Converts MHz to Hz, e.g. 14.2 MHz gives 1.42e7.
		taskFreq = GBL.getOperatingMHz() * 1e6;
		if (taskFreq < 0) {
			GBL.getOperatingMHz();
			S.p("HTF");
		}
		checkExtendedKernel();
		forASweepPoint = AnalyzeEnv.getIsASweepPoint() && !ICode.amInDeferred() && !ICode.isInInCircuitWith;

		sweepFieldAccessTimeout = !    Driver.fat.isOK() && !ICode.amInDeferred() && forASweepPoint;
		optimizeFieldAccessTimeout =  !ICode.fat.isOK();

		// Must come after the frequency and flags are set, because the NEC text is built from this
		// task's current state.
		necSource = NECSource.constructNECFile(this);

		// check to see if on Workforce is already working on result for this task
		boolean already = Workforce.eval(this);
		if (already) {
			return yParams;
		} {
			// make a fake result
			ComplexListList fake = new ComplexListList();
			for (int i = 0; i < sources.size(); i++) {
				ComplexList row = new ComplexList();
				for (int j = 0; j <  sources.size(); j++) {
					row.add( fakeYParam);
				}
				fake.add(row);
			}
			cacheMisses.getAndAdd(1);
			return fake;
		}
	}
	/**
	 * Distinct subclass so placeholder entries can be told apart from computed values by their
	 * type.
	 */
	public static class FakeYParam extends Complex {
		public FakeYParam(double v) {
			super(v);
		}
	}
	public FakeYParam fakeYParam = new FakeYParam(1e-6);

	static S myS = new S();

	/**
	 * Resets the model to an empty free-space setup at 3e8 Hz; ports, yParams and field are left
	 * as they were.
	 */
	public void init() {
		wires = new Wire.WireList();
		sources = new Source.SourceList();
		taskFreq =    3E8;
		gs = new GroundSpec(); // i.e free space, no ground

	}
	/**
	 * Points the source at the matching wire already in the list when one exists; positions at or
	 * below 0.01 or at or above 99.99 are rejected.
	 */
	public Source addSource(Object p, Wire w, double loc)  throws BadValue {
		Wire tmp = wires.findEquivalent(w); // reference the model one  if possible
		if (tmp != null)  w = tmp;

		if (loc <= 0.01 || 99.99 <= loc) throw new BadValue("can't locate source at:", loc);
		Source source = new Source(this, p, w, loc);
		for (Source s : sources) {
			if (s.wire.wireTag != source.wire.wireTag) {
			}
		}
		sources.add(source);
		return source;
	}
	/**
	 * Finds the shortest segment length, then raises the segment count of any wire whose segments
	 * exceed 250 times that length, multiplying by 3, then 5/3, 7/5 and so on. E.g. length 1000,
	 * one segment, shortest 1: 1 becomes 3 (333 per segment), then 5 (200), and stops. Returns 0
	 * when max/min is below 250, else the ratio; it changes numSegments as a side effect, and an
	 * empty wire list returns 0.
	 */
	double segmentLengthsRatio() {
		double segLen;
		double minSegLen = Double.MAX_VALUE;
		for (Wire  w : wires) {
			segLen = w.ftr.length() / w.numSegments;
			minSegLen = Math.min(minSegLen, segLen);
		}
		// too long segments also cause problems
		for (Wire  w : wires) {
			double fact = 3.0;
			while (250 < w.ftr.length() / w.numSegments / minSegLen) {
				w.numSegments = (int) (w.numSegments * fact / (fact-2));
				fact += 2;
			}
		}

		double maxSegLen = Double.MIN_VALUE;
		for (Wire  w : wires) {
			segLen = w.ftr.length() / w.numSegments;
			maxSegLen = Math.max(maxSegLen, segLen);
		}
		double ratio =  maxSegLen / minSegLen;

		if (ratio < 250) return 0; else return ratio;
	}
	/**
	 * Checks each unordered pair once, skipping connected and parallel pairs. The minimum gap is
	 * both maximum radii plus the larger minimum radius; e.g. uniform radii 1 mm and 2 mm need 1 +
	 * 2 + 2 = 5 mm.
	 */
	public void checkSpacing() throws BadValue {
		Wire w1;
		Wire w2;
		Segment seg1, seg2;
		for (int i = 0; i < wires.size(); i++) {
			for ( int j = i+1; j < wires.size(); j++) {
				w1 = wires.get(i); w2 = wires.get(j);
				seg1 = w1.ftr;       seg2 = w2.ftr;
				if (seg1.connectionType(seg2) != null) {
					continue;
				}
				Segment tmp = LinesInSpace.closestSegmentPoints(seg1, seg2);
				if (tmp == null) {
					 // lines parallel, have no closest point
					 continue;
				}
				double closest = tmp.length();
				double minForRadii = seg1.maxRadius() + seg2.maxRadius() + Math.max(seg1.minRadius(), seg2.minRadius());

				if (closest < minForRadii) {
					tmp = LinesInSpace.closestSegmentPoints(seg1,  seg2);
					S.p("here 24", seg1, seg2, tmp);
					S.p("    w1", w1);
					S.p("    w2", w2);
					String msg = "wires too close (radii) " + w1.getUserName() + "" + "->" + w2.getUserName()  ;
					throw new NECException(w1, msg);
				}
			}
		}
	}

	/**
	 * Rejects a segment length below 0.2 times the maximum radius and any wire whose two end radii
	 * differ. It then tests each segment center (i = 0.5, 1.5, ...) against wires with a different
	 * partOf; centers inside another wire only add a warning rather than throwing.
	 */
	public void checkRadii() throws NECException {
		for (Wire w : wires) {
			double ratio = w.getSegLength() / w.ftr.maxRadius();
			if (ratio < 0.2) {
				throw new NECException(w, "length/radius < .2"); 
			}

			double diff = w.ftr.fRadius() - w.ftr.tRadius();
			if (diff != 0) {
				throw new  NECException(w, "Tapered wires not supported");
			}
			for (double i = 0.5;   i < w.numSegments;    i ++) {
				// middle of same wire
				double segLen = w.getSegLength();
				XYZ xyz = w.ftr.along(segLen * i);
				for (Wire w1 : wires) {
					// but this segment doesnt overlap partOf segment
					if (w == w1 || w.partOf == w1.partOf) continue;
					if (xyz.touches(w1.ftr.from) || xyz.touches(w1.ftr.to)) continue;
					if (!LinesInSpace.isPointInsideSegmentError(w1.ftr, xyz)) continue;
					LinesInSpace.isPointInsideSegmentError(w1.ftr, xyz);
					String msg = "center of " + w1.getUserName() + " segment " + (i + .5) + " is inside " + w.getUserName() ;
					WarningFrame.addWarn("radiusCheck", true, msg );
				}
			}

		}
	}
	/**
	 * Runs only when a ground is present. A wire with one end at z = 0 and the other above passes
	 * over a finite ground but is rejected over Sommerfeld ground.
	 */
	public void checkGrounds() throws NECException {
		if (!gs.isPresent()) return;
		Wire w;
		for (Wire w1 : wires) {
			w = w1;
			if (w.ftr.from.z <= 0 && w.ftr.to.z <= 0) throw new NECException(w, "Entire Wire at or below ground "+ w);
			// wire end below ground
			if (w.ftr.from.z < 0) throw new NECException(w, "Wire end below Ground"+ w);
			if (w.ftr.to.z < 0) throw new NECException(w, "Wire end below Ground"+ w);
			// wire end on ground if infinite
			if (gs.isSommerfeld() && w.ftr.from.z == 0) throw  new NECException(w, "Wire touching Sommerfeld Ground"+ w);
			if (gs.isSommerfeld() && w.ftr.to.z   == 0) throw  new NECException(w, "Wire touching Sommerfeld Ground"+ w);
		}
	}
	/**
	 * Every radius must be positive, and indexes 0 and 1 are read, so radii needs at least two
	 * entries. If an equivalent wire already exists, that wire is retagged and returned instead of
	 * adding a duplicate.
	 */
	public Wire addWire(SrcTag tag, ComplexList f, ComplexList t, double[] radii, boolean isDeckWire) throws BadValue {
		for (double r : radii) if (r <= 0) throw new BadValue("Radius can't be zero", r);
		Wire wire = new Wire(tag, f, t, radii);
		wire.isDeckWire = isDeckWire;
		// sanity checks
		// minimum length  to avoid tip singularity
		if (wire.ftr.length()/4d < radii[0]) ICode.error(tag, "length/radius ratio < 4:" + wire.ftr);
		if (wire.ftr.length()/4d < radii[1]) ICode.error(tag, "length/radius ratio < 4" + wire.ftr);
		Wire tmp = wires.findEquivalent(wire);
		boolean repeated = tmp != null;
		if (repeated) wire = tmp;
		if (wire.ftr.from.distance(wire.ftr.to) < 1e-6) {
			throw new BadValue("Wire has zero length", wire);
		}
		wire.tag = tag;

		if (!repeated) wires.add(wire);
		return wire;
	}
	/**
	 * Only positive source powers are summed, so a source absorbing power does not reduce the
	 * total.
	 */
	public double totalPower() {
		double sum = 0;
		double pwr;
		for (Source s : sources) {
			pwr = s.power();
			if (pwr > 0) sum += pwr;
		}
		return sum;
	}

	public void applyV(ClassStruct cls, AnArray v) {
		try {
			ComplexList voltages = new ComplexList(v);
			// Expects one voltage per two port tokens, e.g. four port tokens need two voltages;
			// voltages are matched to sources by index.
			if (voltages.size() != ports.size() / 2) throw new MatricesException("Conditional creation of NECSource?");

			for (int i = 0; i < voltages.size(); i++) {
				Source src = sources.get(i);
				src.drivenVoltage = voltages.get(i);
				String uName = src.getUserName();
				Storage st = cls.get(uName);
				// Storage found under the source's user name receives the updated source.
				if (st != null) {
					st.jam(src);
				}
			}
			EvalPhase ePhase = AnalyzeEnv.getEvalPhase();
			EvalPhase sPhase = AnalyzeEnv.getSweepPhase();
			Fields.computeTotalWireCurrents(this);
			if (ePhase == EvalPhase._scaleToGeneratorVoltage_) {
				computeTotalField();
			}
			// A task that is not for a sweep point stops here unless in the scale-to-generator
			// phase, and then renders during the trace-path or epilog sweep phases.
			if (!forASweepPoint) {
				if (ePhase != EvalPhase._scaleToGeneratorVoltage_) {
					return;
				} else if (sPhase == EvalPhase._tracePath_) {
					NECRender.render(this);
				} else if (sPhase == EvalPhase._forEpilog_) {
					NECRender.render(this);
				}
			}
			// render only every tenth evaluation
			if (ePhase == EvalPhase._scaleToGeneratorVoltage_ && options.alwaysRender) {
				// The counter advances only when this branch runs, so rendering happens on its
				// 10th, 20th, and so on, pass.
				if (++throttle % 10 == 0) NECRender.render(this);
			}
			return;
		} catch(BadValue e) {
			ICode.error(null, "INTERNAL CONSISTENCY ERROR voltages for NECBLOCK");
			e.printStackTrace();
		}
	}
	int throttle = 0;
	public void setGround(GroundSpec g) {
		gs = g;
	}
	void checkLength() {
		for (Wire w : wires) {
			// Any wire longer than 1000 model units is rejected.
			if (w.ftr.length() > 1000) throw new NECException(w, "Wire too long:" + w.getUserName());
		}

	}
	/**
	 * Checks run in this order and the first one that throws stops the rest.
	 */
	void drc() throws BadValue {
		checkSpacing();
		checkGrounds();
		checkRadii();
		checkLength();
	}

}
