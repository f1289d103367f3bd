package nec2;

import jalnobex.GBL;
import jalnobex.PreferencesMenu;

import interp.BadValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import utilities.S;

/**
 * Builds the NEC input deck for a task.
 */
public class NECSource {
    /**
     * Shared by all tasks and threads; skeletons with equal text share one segmentation.
     */
    static S myS = new S();
    public static boolean useDiameter = false;
    public static ConcurrentSoftHashMap<String,Object[]> segmentationCache = 
    		new ConcurrentSoftHashMap<>();
    public static AtomicInteger fieldEvaluations = new AtomicInteger(0);
    public static void clearCaches() {
    	segmentationCache.clear();
    }
	/// Skeleton last used for each operating frequency in MHz
	static HashMap<Double,String> freqsDone = new HashMap<>();
	/**
	 * Build the NEC input deck for a task. Segmentations are cached by skeleton
	 * so a geometry already seen reuses its wires and sources.
	 * @param task that needs a NEC description
	 * @return the NEC deck text
	 * @throws BadValue
	 */
	public static String constructNECFile(Task task) throws BadValue {
		String line = "" ;
		// The skeleton is worked out again for every task, and it serves as the cache key for the
		// geometry.
		task.b4seg = new BeforeSegmentation(task);
		String skeleton = task.b4seg.skeleton;
		double MHz = GBL.getOperatingMHz();
		Object[] before = segmentationCache.get(skeleton);
		if (before == null) {
			// Not yet seen: segment, render and check, then cache the result.
			Segmentation segmentation = new Segmentation(task);
			segmentation.doSegmentation();
			if (!task.options.alwaysRender) {
				NECRender.render(task);
			}
			task.drc();
			// The cache holds the task's wire and source lists themselves, so a later task with
			// the same skeleton uses the same objects.
			segmentationCache.put(skeleton, new Object[] {task.wires, task.sources});
		} else {
			task.wires = (Wire.WireList)before[0];
			task.sources = (Source.SourceList)before[1];
		}
		freqsDone.put(MHz,skeleton);
		StringBuilder issued = new StringBuilder();
		// Limited to 1 to 60 degrees and written back to the task, so the RP counts below never
		// divide by zero.
		int fieldStep = Math.max(1, Math.min(60, task.options.fieldStep));
		task.options.fieldStep = fieldStep;
		issued.append("CE QQ 1\n");
		double mhos = 0;
		mhos = task.options.mhosPerMeter;
		String loads = "";
		int segmentCount = 0;
		for (Wire wire : task.wires) {
			segmentCount += wire.numSegments;
			Wire tmp = wire;
			// GW tag #segs start.x start.y start.z end.x end.y end.z wire-radius
			line = String.format("GW %d %d %f %f %f %f %f %f %f\n",
					wire.wireTag,wire.numSegments,
					tmp.ftr.from.x, tmp.ftr.from.y, tmp.ftr.from.z, 
					tmp.ftr.to.x, tmp.ftr.to.y, tmp.ftr.to.z, tmp.ftr.fRadius());
			issued.append(line);
			// LD 5 tag first-seg last-seg mhos-per-meter
			line = String.format("LD 5 %d %d %d %g\n",wire.wireTag, 1, wire.numSegments,mhos);
			// LD cards are saved up and placed after the ground cards, and only when conductivity
			// is not zero.
			if (mhos != 0.0) loads += line;
		}
		// GE 0 or GE 1 (depending on whether there is a ground or not)
		line = "GE " + (task.gs.isPresent() ? 1 : 0) + "\n";
		issued.append(line);
		// EK: extended thin-wire kernel
		line = "EK\n";
			if (!task.noExtendedKernel) issued.append(line);
		switch (task.gs.type) {
			case NONE: line = ""; break;
			case SOMMERFELD: 
				line = "GN 2 0 0 0 " + task.gs.dielectric + " " + task.gs.mhos + "\n";
				break;
			case PERFECT: line = "GN 1\n"; break;
			case MININEC: 
				line = "GN 1\n";
				line += "GD 0 0 0 0 " + task.gs.dielectric + " " +
							task.gs.mhos+" 0 0\n";
				break;
		default:
			break;				
		}
		issued.append(line);
		if (mhos != 0 && loads.equals("")) S.p("woops");
		issued.append(loads);
		int[] info = NEC2PortalDialog.getMPInfo();
		// The MP card is sent only once the total segment count reaches the minimum, e.g. 300
		// segments against 256.
		if (segmentCount >= info[0]) {
			// MP #Proc blockSize
			issued.append(String.format("MP %d %d\n", info[1], info[2]));
		}
		line = buildYYLine(task);
		issued.append(line);
		for (Source source : task.sources) {
			// EX 0 tag segment 0 1.0
			line = buildEXLine(task, source);
			issued.append(line);
			line = String.format("FR 0 1 0 0 %f 1\n",task.taskFreq/1e6);
			issued.append(line);
			// RP 0 (or 3 for mininec) #thetas #phis 1001 initial-theta initial-phi delta-theta delta-phi
			int resolution = task.options.fieldStep;
			if (resolution == 0) resolution = 1;
			// For a step of 5 degrees: 73 phi values, and 19 theta values over ground or 37 in
			// free space.
			int numPhi = 360/resolution + 1;
			int	numTheta = (task.gs.isPresent() ? 90 : 180)/resolution + 1;
			line = String.format("RP %d %d %d 1001 0 0 %d %d\n",
					task.gs.type==GroundSpec.Type.MININEC ? 3 : 0, numTheta, numPhi,
							resolution, resolution);
			boolean doField = true;
			if (task.sweepFieldAccessTimeout) doField = false;
			if (task.optimizeFieldAccessTimeout) doField = false;
			// The preference or alwaysRender turns the field back on, even when access timeouts
			// had turned it off.
			if (PreferencesMenu.alwaysComputeField.has()) doField = true;
			if (task.options.alwaysRender) doField = true;
			if (doField) {
				// Deliberately writes a bad card so that NEC error handling can be tested.
				if (task.options.forceNECError.equals("field")) {
					issued.append("FORCED FIELD ERROR");
				}
				issued.append(line);
			}
			else {
				if (task.options.forceNECError.equals("sweep")) {
					issued.append("FORCED SWEEP ERROR");
				}
			}
			// XQ
			String redline = "XQ\n";
			issued.append(redline);
		}
		return issued.toString();                     
	}
	static String buildEXLine(Task task, Source source) {
		int segments = source.wire.numSegments;
		// Maps the percentage onto segments 1 to N; with 11 segments at 50%, segment 6 is driven.
		int driveSeg = (int)Math.round((segments-1)*(source.percent/100.0)) + 1;
		String line = String.format("EX 0 %d %d 0 1.0\n", source.wire.wireTag,
		driveSeg);
		return line;
	}
	public static String buildYYLine(Task task) throws BadValue {
		String rval = "";
		String pwt, e;
		ArrayList<Integer[]> tagSegs = new ArrayList<Integer[]>();
		for (Source s : task.sources) {
			for (Integer[] tagSeg : tagSegs) {
				// Both values are Integer, so == compares references; values within the small
				// boxed-integer cache compare equal, but larger ones may not.
				if (tagSeg[0] == s.wire.wireTag && tagSeg[1] == s.driveSegment()) {
					pwt = tagSeg[0].toString();
					e = tagSeg[1].toString();
					throw new BadValue("Two sources on same wire segment:",pwt + " " +e);
				}
			}
			tagSegs.add(new Integer[] {s.wire.wireTag,s.driveSegment()});
			rval += " "+s.wire.wireTag+" "+s.driveSegment();
		}
		// If there are no sources, an empty string is returned and the YY card is left out.
		if (!rval.equals("")) rval = "YY" + rval + "\n";
		return rval;
	}
}
