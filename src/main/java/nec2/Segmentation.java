/*
 * Turns the task's wire model into a segmented one by mutating the shared `task.wires` and
 * `task.sources` lists in place. `newDoSegmentation` runs the steps in order: snap nearby
 * endpoints, fix each source's point in space, split wires until each carries at most one source,
 * and split wires at crossings and near-touches. It then cuts a three-segment piece centred on
 * each source and raises segment counts for minimum length, growth between neighbours and spacing
 * to other wires. Splitting replaces wires in the list, so sources are mapped back to wires
 * through their fixed `inSpace` points after each change. The static `beforeSegmentation` must be
 * set by `newDoSegmentation` before the helpers that read it.
 */
package nec2;

import interp.BadValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import lists.HashList;

import utilities.S;
import utilities.XY;
import utilities.XYZ;

public class Segmentation {

	/**
	 * Wire and source lists are read and replaced in place by every step below.
	 */
	Task task;

	void renumberWires() {
		renumberWires(task);
	}

	/**
	 * Resets the static counter on Wire, so tags run 1..n in list order and the counter ends at
	 * n+1.
	 */
	public static void renumberWires(Task task) {
		Wire.nextWireTag = 1;
		for (Wire w : task.wires) {
			w.wireTag = Wire.nextWireTag++;
		}
	}

	void trace(Object... args) {
		if (!task.options.trace)
			return;
		S.p(args);
	}

	/**
	 * Returns the first (wire tag, drive segment) pair shared by two sources, or null; `contains`
	 * relies on XY equality, so sources A and B both at tag 3 segment 2 yield (3,2).
	 */
	XY sourceSegmentsUnique() {
		ArrayList<XY> wireSeg = new ArrayList<>();
		for (Source s : task.sources) {
			XY drvn = new XY(s.wire.wireTag, s.driveSegment());
			if (wireSeg.contains(drvn))
				return drvn;
			wireSeg.add(drvn);
		}
		return null;
	}

	public Segmentation(Task t) {
		task = t;
	}

	public void setInSpace(Source s) {
		// Point at the given percent of the wire's length from its `from` end; a 10 m wire at 25%
		// gives 2.5 m.
		double distance = s.wire.ftr.length() * s.percent / 100;
		XYZ xyz = s.wire.ftr.along(distance);
		s.inSpace = xyz;
	}

	/**
	 * reassign each source to the wire its inSpace point lies on and
	 * recompute the source percent along that wire
	 */
	public void assignSourceWires() {
		// uses copy to avoid comodification error
		// not exactly required
		nextw: // in case checks fail, tendency is to continue from this point
				// making error messages disappear
		for (Source s : new ArrayList<Source>(task.sources)) {
			for (Wire w : task.wires) {
				if (LinesInSpace.isPointOnSegment(w.ftr, s.inSpace)) {
					// The percent is re-derived from the distance to the new wire's start; 1.5 m
					// into a 6 m piece gives 25%.
					double toSource = s.inSpace.minus(w.ftr.from).length();
					double frac = toSource / w.ftr.length();
					s.percent = frac * 100.0;
					s.wire = w;
					this.trace("assigning source to wire", s.getUserName(), w);
					// The first wire in list order holding the point wins; a source whose point
					// lies on no wire keeps its old wire and percent.
					continue nextw;
				}
			}
		}
	}

	/**
	 * Linear search by user name; returns null when no wire matches.
	 */
	public Wire findWire(String un) {
		for (Wire w : task.wires) {
			if (w.getUserName().equals(un))
				return w;
		}
		return null;
	}

	/**
	 * With report set, a source point too near xyz throws NECException naming both wires; without
	 * it, the method only returns true.
	 */
	public boolean trapIfTooClose(boolean report, Wire wire, XYZ xyz) {
		for (Source s : task.sources) {
			if (s.inSpace.tooClose(xyz)) {
				if (report) {
					String err = "splitting a " + "   wire:"
							+ wire.getUserName() + " at " + xyz + "\n"
							+ "too near drive point on wire:"
							+ s.wire.getUserName();
					s.inSpace.tooClose(xyz);
					throw new NECException(wire, err);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * split the wire at the given point
	 * 
	 * @param msg
	 *            description used in the trace output
	 * @param wire
	 *            the wire to split
	 * @param originalAt
	 *            the split point
	 * 
	 *            the original wire is replaced by two wires, each partOf the
	 *            original wire unless the wire is already part of another,
	 *            then that is inherited. Sources are reassigned afterwards.
	 * 
	 *            returns null if the split point touches an endpoint of the
	 *            original wire.
	 * @returns Wire array holding the first half, the second half and the
	 *          original wire
	 */
	public Wire[] splitWire(String msg, Wire wire, XYZ originalAt) {
		// Null is returned when the point touches either end, so callers that index the result
		// depend on the point being interior.
		if (originalAt.touches(wire.ftr.from))
			return null;
		if (originalAt.touches(wire.ftr.to))
			return null;
		Wire w1 = null, w2 = null;
		// The split point is rebuilt from its distance along this wire, so the new shared endpoint
		// lies on the wire's own line.
		double distance = originalAt.minus(wire.ftr.from).length();
		Wire w = wire;
		task.wires.remove(w);
		XYZ atWithRadius = w.ftr.along(distance);
		w1 = new Wire(w.tag, w.ftr.from, atWithRadius);
		w2 = new Wire(w.tag, atWithRadius, w.ftr.to);
		w1.setUserName(w.getUserName() + "$1");
		w2.setUserName(w.getUserName() + "$2");
		task.wires.add(w1);
		task.wires.add(w2);
		// Both halves start at one segment; callers such as peelOffSegment and subdivideDrivenWire
		// set the real counts afterwards.
		w1.numSegments = 1;
		w2.numSegments = 1;
		// partOf always names the top-level wire, so repeated splits of pieces still point to the
		// first wire.
		if (w.partOf != null)
			w1.partOf = w2.partOf = w.partOf;
		else {
			w2.partOf = w;
			w1.partOf = w;
		}
		this.trace("split wire ", msg, "\n from ", w, "\n   to ", w1,
				"\n   to ", w2);
		// Sources must be remapped because the wire they referenced has just left the list.
		assignSourceWires();
		return new Wire[] { w1, w2, wire }; // in order
	}

	/**
	 * For each wire, the fractions along it where another wire crosses, filled by checkForGrid.
	 */
	HashMap<Wire, ArrayList<Double>> intersections = new HashMap<Wire, ArrayList<Double>>();

	void addIntersection(Wire w1, Double along) {
		// Values near 0 or near 1 are dropped because a piece there would have no length; exact
		// duplicates are skipped below.
		if (Math.abs(along) < w1.ftr.from.quantum())
			// 0 included in added value, plus no use
			return;
		if (Math.abs(along) > 1)
			this.trace("ERT:LAJD:DLJ");
		if (Math.abs(1 - Math.abs(along)) < w1.ftr.to.quantum())
			return;
		ArrayList<Double> tmp = intersections.get(w1);
		if (tmp == null) {
			tmp = new ArrayList<Double>();
			intersections.put(w1, tmp);
		}
		if (!tmp.contains(along))
			tmp.add(along);
	}

	/**
	 * Pairs already connected at an end are skipped; every other pair that intersects records a
	 * fraction on both wires.
	 */
	void checkForGrid() {
		intersections.clear();
		for (int i = 0; i < task.wires.size(); i++) {
			for (int j = i + 1; j < task.wires.size(); j++) {
				Wire w1 = task.wires.get(i);
				Wire w2 = task.wires.get(j);
				Integer connected = w1.ftr.connectionType(w2.ftr);
				if (connected != null)
					continue;
				double[] to = LinesInSpace.toIntersection(w1.ftr, w2.ftr);
				if (to != null) {
					addIntersection(w1, to[0]);
					addIntersection(w2, to[1]);
				}
			}
		}
		for (Wire w : intersections.keySet()) {
			task.wires.remove(w);
			ArrayList<Double> tos = intersections.get(w);
			// Appending 1.0 closes the last piece at the far end; fractions [0.3, 0.7] become
			// pieces 0–0.3, 0.3–0.7 and 0.7–1.
			tos.add(1.0);
			Collections.sort(tos);
			XYZ cursor = w.ftr.from;
			int i = 0;
			for (double to : tos) {
				XYZ at = w.ftr.from.plus(w.ftr.v().times((to)));
				// Quantum is interpolated linearly from the start end's to the far end's, matching
				// the fraction used for the point.
				double r = w.ftr.from.quantum()
						+ (w.ftr.to.quantum() - w.ftr.from.quantum()) * to;
				at.setQuantum(r);
				double len = cursor.distance(at);
				if (Math.abs(len) < 0.01)
					S.e("Here");
				Wire newWire = new Wire(w.tag, cursor, at);
				task.wires.add(newWire);
				newWire.setUserName(w.getUserName() + "$" + (++i));
				// Unlike splitWire, a piece of a wire with no partOf gets none.
				if (w.partOf != null)
					newWire.partOf = w.partOf;
				// Each piece starts where the previous one ended, so the chain stays connected.
				cursor = newWire.ftr.to;
			}
		}
	}

	/**
	 * Unconnected wires whose closest points lie on both wires and are nearer than the larger
	 * maximum radius are both split at the midpoint of those points, making a shared node.
	 */
	void joinCrossedWires() {
		// restart the scan after every join because the wire list changed
		next: //
		while (true) {
			for (int i = 0; i < task.wires.size(); i++) {
				for (int j = i + 1; j < task.wires.size(); j++) {
					Wire w1 = task.wires.get(i);
					Wire w2 = task.wires.get(j);
					Integer connected = w1.ftr.connectionType(w2.ftr);
					if (connected != null)
						continue;
					Segment closest = LinesInSpace.closest(w1.ftr, w2.ftr);
					if (!LinesInSpace.isPointOnSegment(w1.ftr, closest.from))
						continue;
					if (!LinesInSpace.isPointOnSegment(w2.ftr, closest.to))
						continue;
					if (closest.length() < Math.max(w1.ftr.maxRadius(),
							w2.ftr.maxRadius())) {
						XYZ joinAt = closest.from.plus(closest.to).div(2);
						S.e("Join", joinAt, w1, w2);
						splitWire("join crossed", w1, joinAt);
						splitWire("join croessed", w2, joinAt);
						continue next;
					}
				}
			}
			return;
		}
	}

	/* ================ mergeEndpoints =============== */

	ArrayList<XYZ> points = new ArrayList<XYZ>();

	/**
	 * Returns the first registered point within radius, not the nearest; an exact match returns
	 * null because nothing needs to move; a new point is registered for later ends.
	 */
	XYZ shouldMove(XYZ xyz, double radius) {
		double tmp;
		for (XYZ at : points) {
			tmp = at.distance(xyz);
			if (tmp == 0)
				return null;
			if (tmp < radius)
				return at;
		}
		points.add(xyz);
		return null;
	}

	/**
	 * Each endpoint snaps onto an earlier endpoint within that end's radius; with radius 0.01, an
	 * end 0.005 from a registered point moves onto it.
	 */
	void mergeEndpoints() {
		points = new ArrayList<XYZ>();
		for (Wire w : task.wires) {
			XYZ move = shouldMove(w.ftr.from, w.ftr.fRadius());
			if (move != null)
				w.ftr.from = move;
			move = shouldMove(w.ftr.to, w.ftr.tRadius());
			if (move != null)
				w.ftr.to = move;
		}
	}

	/* ================ find parallel segments =============== */

	Wire extractPiece(Segment s, Wire w) {
		// A piece matching the wire in either direction is the whole wire; otherwise the wire is
		// split so the returned wire spans exactly s.
		if (s.from.equals(w.ftr.from) && s.to.equals(w.ftr.to))
			return w;
		if (s.to.equals(w.ftr.from) && s.from.equals(w.ftr.to))
			return w;
		Wire wires[];
		if (s.from.equals(w.ftr.from)) {
			wires = splitWire("start of parallel", w, s.to);
			return wires[0];
		} else if (s.to.equals(w.ftr.to)) {
			wires = splitWire("end of parallel", w, s.from);
			return wires[1];
		} else {
			wires = splitWire("middle of parallel start", w, s.from);
			// Splitting the second half at s.to leaves s as the first piece of that split.
			wires = splitWire("middle of parallel end", wires[1], s.to);
			return (wires[0]);
		}
	}

	/**
	 * Reports true if any pair shares a parallel run of at least five minimum segment lengths;
	 * shorter runs are ignored.
	 */
	boolean findParallelSegments(Wire.WireList wl) {
		double minLen = beforeSegmentation.minSegLength;
		boolean rval = false;
		for (int i = 0; i < wl.size() - 1; i++) {
			Wire wi = wl.get(i);
			for (int j = i + 1; j < wl.size(); j++) {
				Wire wj = wl.get(j);
				Segment[] par = LinesInSpace.parallelParts(wi.ftr, wj.ftr);
				if (par == null)
					continue;
				if (par[0].length() < minLen * 5.0) // 5 typical number of
													// segments along wire
					continue;
				rval  =true;
			}
		}
		return rval;
	}

	/* ================== do segmentation ==================== */
	static S myS = new S();
	/**
	 * Static, so it is shared by all instances; newDoSegmentation sets it before any step that
	 * reads minSegLength or growthRate.
	 */
	static BeforeSegmentation beforeSegmentation;

	public void newDoSegmentation() {
		beforeSegmentation = task.b4seg;
		alignParallelSegments = task.options.alignParallelSegments;
		// Alignment stays off unless some parallel run exists.
		if (!findParallelSegments(task.wires))
			alignParallelSegments = false;
		String str = task.env.findValueFor("DumpWires", "no");
		// Dumps are enabled by the DumpWires value "yes" in any case, or by trace.
		boolean dumpWires = "yes".equalsIgnoreCase(str);
		dumpWires |= task.options.trace;
		if (dumpWires)
			dumpWires("Wires to Segment");
		mergeEndpoints();
		// Source points are fixed on the merged wires before any split, and later steps only remap
		// them to the new pieces.
		for (Source s : task.sources)
			setInSpace(s);
		assignSourceWires();
		if (dumpWires)
			dumpWires("after set in space");
		// Separating sources first lets each later step assume a wire carries at most one source.
		isolateSources();
		if (dumpWires)
			dumpWires("after isolate sources");
		renumberWires();
		if (dumpWires)
			dumpWires("before grid");
		checkForGrid();
		if (dumpWires)
			dumpWires("after checkForGrid");
		joinCrossedWires();
		if (dumpWires)
			dumpWires("after joinCrossed");
		assignSourceWires();
		if (dumpWires)
			dumpWires("after join");
		subdivideDrivenWires();
		assignSourceWires();
		if (dumpWires)
			dumpWires("after driven");
		// Rough segmentation only raises counts, so the three segments set on driven pieces
		// survive unless minSegLength needs more.
		roughlySegmentWires();
		if (dumpWires)
			dumpWires("after roughly");
		applyGrowthLimits();
		if (dumpWires)
			dumpWires("after growth");
		renumberWires();
		assignSourceWires();
		if (dumpWires)
			dumpWires("before spacing");
		// Spacing runs last because it depends on the final segment lengths of all wires.
		applySpacing();
		if (dumpWires)
			dumpWires("after spacing");
	}

	// raise the segment count of wires whose segments are long compared
	// to their distance from other, unconnected wires
	void applySpacing() {
		next: //
		while (true) {
			for (int i = 0; i < task.wires.size(); i++) {
				Wire w = task.wires.get(i);
				for (int j = 0; j < task.wires.size(); j++) {
					if (i == j)
						continue;
					Wire w1 = task.wires.get(j);
					// Perpendicular pairs are skipped; a zero cosine would make the division below
					// undefined.
					double cos = w.ftr.v().cos(w1.ftr.v());
					if (cos == 0)
						continue;
					if (LinesInSpace.colinear(w, w1))
						continue; // these are ends of split wire

					Integer connected = w.ftr.connectionType(w1.ftr);
					if (connected != null)
						continue;
					Segment closest = LinesInSpace.closestSegmentPoints(w.ftr,
							w1.ftr);
					double d = closest.length();
					// A closest distance of 0.1 with cos 0.5 gives d = 0.2.
					d /= Math.abs(cos); // d ~ distance along w
					double segLen = w.getSegLength();
					// The ratio is floored at 1, so segments may never be longer than d.
					double maxOK = Math.max(1, task.options.spacingRatio);
					maxOK *= d;
					if (segLen > maxOK) {
						// For a 10 m wire with maxOK 0.5: 10/0.5+2 = 22, made odd as 23; the scan
						// restarts because lengths changed.
						int tmp = (int) (w.ftr.length() / maxOK + 2);
						if (tmp % 2 == 0)
							tmp++;
						w.numSegments = tmp;
						continue next; // start over with the new segmentation
					}
				}
			}
			return;
		}
	}

	public void dumpSources(String msg) {
		S.p("---------------", msg, "---------------");
		this.trace("---------------", msg, "---------------");
		for (Source s : task.sources) {
			S.p(s);
			this.trace(s);
		}
	}

	public void applyGrowthLimits() {
		// The rate is at least 2, with 1% slack; a configured 1.5 gives 2.02.
		double growthRate = Math.max(Math.abs(beforeSegmentation.growthRate), 2)
				* 1.01;
		// inexact double compare problem
		// restart the scan after every subdivision because the wire list changed
		next://
		while (true) {
			for (Wire w : task.wires) {
				double mySegLength = w.getSegLength();
				// The list includes w itself, so it is never empty, and get(0) is the shortest
				// segment length meeting this end.
				Wire.WireList attached = attachedAt(w.ftr.from);
				double tmp = attached.get(0).getSegLength();
				if (mySegLength > tmp * growthRate) {
					// W is refined at whichever end meets a neighbour whose segments are more than
					// the rate shorter.
					subdivide(w, -1);
					continue next;
				}
				attached = attachedAt(w.ftr.to);
				tmp = attached.get(0).getSegLength();
				if (mySegLength > tmp * growthRate) {
					subdivide(w, 1);
					continue next;
				}
			}
			return;
		}
	}

	/**
	 * One line per source: name, point and current wire.
	 */
	void dumpSources(Task t, String msg) {
		for (Source s : task.sources)
			S.p("source", s.getUserName(), s.inSpace, s.wire.getUserName());
	}

	void dumpWires(String msg) {
		dumpSources(task, msg);
		dumpWires(task, msg);
	}

	/**
	 * A header with task id, list id and size, then one line per wire.
	 */
	static void dumpWires(Task task, String msg) {
		S.p("------------------", task.taskID, msg, task.wires.id,
				task.wires.size(), "------------------");
		for (Wire w : task.wires)
			S.p("", w);
	}

	/**
	 * increase the number of pieces and create more wires
	 * 
	 * @param where
	 *            0 = increase the segment count, -1 = subdivide at beginning,
	 *            1 = subdivide at end
	 */
	void subdivide(Wire w, int where) {
		// For a driven wire of 3 segments the count becomes 5, then one segment is peeled off each
		// end: 1 + 4, then 4 → 3 + 1, so the centre piece keeps three.
		if (getSourceDriving(w) != null) {
			w.numSegments = Math.max(w.numSegments, 3);
			if (w.numSegments < 3)
				w.numSegments = 3;
			else {
				w.numSegments = w.numSegments + 2;
				Wire wires[] = peelOffSegment(w, -1);
				peelOffSegment(wires[1], 1);
			}
			return;
		}
		// A zero count is treated as one; a single-segment wire becomes two segments instead of
		// being split.
		if (w.numSegments == 0)
			w.numSegments = 1;
		if (where == 0)
			w.numSegments += 2;
		if (w.numSegments == 1)
			w.numSegments = 2;
		else
			peelOffSegment(w, where);
	}

	/**
	 * Splits one segment length off the start (-1) or the end (1) and gives the rest n−1 segments;
	 * any other value returns null.
	 */
	Wire[] peelOffSegment(Wire w, int where) {
		double len = w.getSegLength();
		if (where == -1) {
			Wire wires[] = splitWire("peel off segment", w, w.ftr.along(len));
			wires[0].numSegments = 1;
			// A 5-segment wire gives a 1-segment head and a 4-segment remainder.
			wires[1].numSegments = w.numSegments - 1;

			return wires;
		} else if (where == 1) {
			len = w.ftr.length() - len;
			Wire wires[] = splitWire("peel off segment", w, w.ftr.along(len));
			wires[0].numSegments = w.numSegments - 1;
			wires[1].numSegments = 1;
			return wires;
		}
		return null;
	}

	/**
	 * Wires with either end within that end's radius of the point, shortest segments first; a wire
	 * with both ends near it is added twice.
	 */
	Wire.WireList attachedAt(XYZ point) {
		Wire.WireList rval = new Wire.WireList();
		for (Wire w : task.wires) {
			if (w.ftr.from.distance(point) < w.ftr.fRadius())
				rval.add(w);
			if (w.ftr.to.distance(point) < w.ftr.tRadius())
				rval.add(w);
		}
		Collections.sort(rval, segLengthSorter);
		return rval;
	}

	Comparator<Wire> segLengthSorter = (w1, w2) -> {
		if (w1.getSegLength() < w2.getSegLength())
			return -1;
		if (w1.getSegLength() > w2.getSegLength())
			return 1;
		return 0;
	};

	/**
	 * guesstimate wire segmentation
	 */
	public void roughlySegmentWires() {
		for (Wire w : task.wires) {
			double length = w.ftr.length();
			// For length 1.0 and minimum 0.3: 3 + 1 = 4, made odd as 5; an existing higher count
			// is kept.
			int min = (int) (length / beforeSegmentation.minSegLength) + 1; // fencepost
			w.numSegments = Math.max(w.numSegments, min);
			if (w.numSegments % 2 == 0) // even
				w.numSegments++; // make odd
		}
	}

	public Source getSourceDriving(Wire w) {
		// Returns the first source whose point lies on the wire, or null.
		for (Source s : task.sources) {
			// check segment that has driving pt
			if (LinesInSpace.isPointOnSegment(w.ftr, s.inSpace)) {
				return s;
			}
		}
		return null;
	}

	boolean alignParallelSegments = false; // detect and align sources
	// on parallel wires

	HashList<String, Double> splitPoints;

	public boolean subdivideDrivenWire(Source s) {
		boolean change = false;
		assignSourceWires();
		Wire w = s.wire;
		// Point on the wire at the source's distance from the start.
		XYZ at = w.ftr.along(s.inSpace.minus(w.ftr.from).length());
		double minLen = beforeSegmentation.minSegLength;
		double toFrom = w.ftr.from.distance(s.inSpace);
		double toTo = w.ftr.to.distance(s.inSpace);
		double closest = Math.min(toFrom, toTo); // source is not centered
		// With alignment on, the half-length is capped at 1.5 minimum segments, so aligned
		// parallel wires get equal driven pieces.
		if (alignParallelSegments)
			closest = Math.min(closest, minLen * 3.0 / 2.0);
		double drivenLength = 2 * closest;
		double residue = w.ftr.length() - drivenLength;
		// if residue is between two quantums, might be fenceposting
		// so don't use quantum * 2
		if (at.getQuantum() < residue && residue < drivenLength / 5) {
			drivenLength = drivenLength * 3.0 / 5.0;
		}
		XYZ towardFrom = w.ftr.from.minus(s.inSpace).unitfy()
				.times(drivenLength / 2).plus(s.inSpace);
		XYZ towardTo = w.ftr.to.minus(s.inSpace).unitfy()
				.times(drivenLength / 2).plus(s.inSpace);
		Wire working = w;
		if (!towardFrom.touches(w.ftr.from)) {
			towardFrom.equals(w.ftr.from);
			// Index 1 keeps the part containing the source; the split below keeps part 0 for the
			// same reason.
			working = splitWire("driven trim off a piece at from", working,
					towardFrom)[1];
			change = true;
		}
		if (!towardTo.touches(w.ftr.to)) {
			working = splitWire("driven trim off piece at to", working, towardTo)[0];
			change = true;
		}
		// Three segments put the source in the middle one.
		working.numSegments = 3;
		return change;
	}

	public void subdivideDrivenWires() {
		for (Source s : task.sources)
			subdivideDrivenWire(s);
	}

	/**
	 * Repeats until a full pass splits nothing; the driven piece spans 1.5 segment lengths each
	 * side, so 3 or 5 segments centre the source.
	 */
	public void oldsubdivideDrivenWires() {
		boolean changed = true;
		while (changed) {
			changed = false;
			for (Source s : task.sources) {
				assignSourceWires();
				Wire w = s.wire;
				S.p("subdivide wire", w.getUserName());
				Segment seg = w.ftr;
				XYZ xyz = s.inSpace;
				double radius = s.wire.ftr.maxRadius();
				XYZ toFrom = seg.from.minus(xyz);
				XYZ toTo = seg.to.minus(xyz);
				double wireLength = s.wire.ftr.length();
				double drivenLength = 2 * Math.min(toFrom.length(), toTo.length());
				double residue = Math.abs(wireLength - drivenLength);
				int numSegs = 3;
				// Trimming is skipped when the leftover is within one radius; a leftover under a
				// third of the driven length uses 5 segments.
				if (residue > radius) { // no point going less than radius
					if (residue < drivenLength / 3)
						numSegs = 5;
					// 1.5 for center driving point
					double segLength = drivenLength / numSegs; // segment around
																// source
					// trim off ends and/or split segment
					XYZ leftEnd = xyz
							.plus(toFrom.unitfy().times(segLength * 1.5));
					XYZ rightEnd = xyz
							.plus(toTo.unitfy().times(segLength * 1.5));
					if (leftEnd.distance(seg.from) > seg.fRadius()) {
						w = splitWire("subdivide driven segment", w, leftEnd)[1];
						changed = true;
					}
					if (rightEnd.distance(seg.to) > seg.tRadius()) {
						w = splitWire("subdivide driven segment", w, rightEnd)[0];
						changed = true;
					}
				}
				w.numSegments = numSegs;
			}
		}
		// Tags are renumbered once all splits are done.
		renumberWires();
	}

	// ================ isolate sources =================

	/**
	 * separate sources into own wires
	 * 
	 */
	void isolateSources() {
		// recheck because split may have fixed this
		again: //
		while (true) {
			// Percents are grouped by wire name; a wire holding two or more is split midway
			// between the two smallest, and the scan restarts until each wire has at most one.
			splitPoints = new HashList<String, Double>();
			for (Source s : task.sources) {
				double pcnt = s.percent;
				splitPoints.add(s.wire.getUserName(), pcnt);
			}
			for (Source s : task.sources) {
				String n = s.wire.getUserName();
				ArrayList<Double> pcnts = splitPoints.get(s.wire
						.getUserName());
				Collections.sort(pcnts);
				if (pcnts.size() >= 2) {
					XYZ at0 = s.wire.ftr.alongPercent(pcnts.get(0));
					XYZ at1 = s.wire.ftr.alongPercent(pcnts.get(1));
					double apart = pcnts.get(0) - pcnts.get(1);
					// Sources within 0.1 percent of each other cannot be separated, so this is an
					// error.
					if (Math.abs(apart) <= 0.1) {
						String err = "wire " + n + " two sources too close"
								+ "\n " + pcnts.get(0) + " and "
								+ pcnts.get(1);
						throw new NECException(n, err);
					}
					// Sources at 20% and 60% of a 10 m wire split it at 4 m.
					XYZ at = at0.plus(at1).times(0.5);
					splitWire("separate sources", s.wire, at);
					assignSourceWires();
					continue again;
				}
			}
			return;
		}
	}

	/**
	 * switch order of wire vector and reverse source percent along this wire
	 * 
	 * @param s
	 */

	public void mirrorSource(Source s) {
		// Swapping the ends reverses the direction, so 30% becomes 70%.
		XYZ tmp = s.wire.ftr.from;
		s.wire.ftr.from = s.wire.ftr.to;
		s.wire.ftr.to = tmp;
		s.percent = 100.0 - s.percent;
	}

	public void doSegmentation() throws BadValue {
		newDoSegmentation();
		// Final remap so every source refers to a wire in the finished list.
		assignSourceWires();
	}

}
