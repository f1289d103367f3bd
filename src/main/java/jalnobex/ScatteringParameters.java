/*
 * Holds the scattering parameters read from one file, keyed by frequency, and answers queries at
 * any frequency. Points arrive through addItem, which also derives an impedance for each point
 * into a companion Impedances and clears the cached file data. findScattering reads the sorted
 * tree. With more than two points and polar interpolation chosen in preferences, it goes through
 * doPolar, interpolate and polar, which use three neighbouring points. Otherwise it interpolates
 * linearly between two neighbours, using the entries kept by setSeconds to extrapolate past either
 * end. Only the file name is written to and read back from the XML-like form.
 */
package jalnobex;

import java.util.ArrayList;
import java.util.Map.Entry;
import java.util.TreeMap;

import jalnobex.Impedances.Mode;

import lists.ComplexList;
import lists.ComplexListList;

import misaNex.SPRM;

import utilities.FileReloadState;
import utilities.S;
import utilities.WarningFrame;
import utilities.XMLLike;

public class ScatteringParameters {

	/**
	 * Neighbours of the end points, used for linear extrapolation past the ends; null while the
	 * tree holds a single point.
	 */
	Entry<Double, SPRM> secondToLast = null;
	Entry<Double, SPRM> second = null;
	Impedances impedances = null;
	public int numPorts = 2;

	boolean isShunt = false;
	FileReloadState fileReloadState = null;
	private TreeMap<Double, SPRM> pointTree = new TreeMap<Double, SPRM>();
	private String fileName;
	public Complex referenceImpedances[] = new Complex[] { Complex.FIFTY, Complex.FIFTY };

	public ScatteringParameters(String name) {
		fileName = name;
	}

	/**
	 * Precondition for setSeconds: the put runs first, so the tree is never empty when setSeconds
	 * is called. A two-port point yields a series or shunt impedance from S21, chosen by isShunt.
	 * Any other port count uses S11.
	 */
	public void addItem(double MHz, SPRM sprm, String[] fields) {
		fileData = null;
		pointTree.put(MHz, sprm);
		cachedString = null;
		setSeconds();

		if (impedances == null) {
			impedances = new Impedances(fileName);
		}

		Complex result;
		if (numPorts == 2) {
			if (isShunt) {
				result = GtoZShuntFromS21(sprm.s21, sprm.Zo1);
			} else {
				result = GtoZSeriesFromS21(sprm.s21, sprm.Zo1, sprm.Zo2);
			}
		} else {
			result = SCMath.rhoToZ(sprm.s11, sprm.Zo1);
		}

		impedances.addRaw(fields);
		impedances.addItem(MHz, result.real(), result.imag());
	}

	/**
	 * Computes Z = 2·Zo·(1 − s21)/s21 against ref2. For example, s21 = 0.5 with Zo = 50 gives
	 * 2·50·0.5/0.5 = 100.
	 */
	public static Complex GtoZSeriesFromS21(Complex s21, Complex ref1, Complex ref2) {
		Complex Zo = ref2;
		final Complex TWO = Complex.TWO;
		final Complex ONE = Complex.ONE;
		Complex imp = (TWO.times(Zo, ONE.minus(s21))).safeDiv(s21);
		return imp;
	}

	public void adumpTree() {
		System.out.println("Scattering Tree");
		for (Entry<Double, SPRM> pnt : pointTree.entrySet()) {
			System.out.println("Tree Now:" + pnt.getKey() + " = " + pnt.getValue());
		}
	}

	/**
	 * Linear blend of each component: frac 0 gives below, 1 gives above, and values outside [0,1]
	 * extrapolate. For example, 1+0i to 3+2i at 0.5 gives 2+1i.
	 */
	public Complex travel(Complex below, Complex above, double frac) {
		Complex rval = new Complex(below.real() + (above.real() - below.real()) * frac,
				below.imag() + (above.imag() - below.imag()) * frac);
		return rval;
	}

	// remembers the second and the second-to-last points, used for extrapolation
	public void setSeconds() {
		// Removing the first entry makes firstEntry return the true second entry. The entry is put
		// back at once, so the tree is unchanged afterwards.
		Entry<Double, SPRM> first = pointTree.firstEntry();
		pointTree.remove(first.getKey());
		second = pointTree.firstEntry();
		pointTree.put(first.getKey(), first.getValue());

		cachedString = null;
		Entry<Double, SPRM> last = pointTree.lastEntry();
		pointTree.remove(last.getKey());
		secondToLast = pointTree.lastEntry();
		pointTree.put(last.getKey(), last.getValue());

		cachedString = null;
	}

	static final S myS = new S();

	public SPRM findScattering(double freq) {
		SPRM rval = null;

		if ((pointTree.size() > 2) && PreferencesMenu.interpolatePolar()) {
			return doPolar(Mode.LimitNoWarn, freq);
		}

		// The linear path is taken with two points, or with more points when polar interpolation
		// is off.
		if ((pointTree != null) && (pointTree.size() != 0)) {
			if (pointTree.size() == 1) {
				return pointTree.firstEntry().getValue();
			}
			Entry<Double, SPRM> below = pointTree.floorEntry(freq);
			Entry<Double, SPRM> above = pointTree.ceilingEntry(freq);
			// Below the first key, the first two points are used and frac becomes negative. For
			// keys 10 and 20, freq 5 gives frac = (5 − 10)/10 = −0.5.
			if (below == null) {
				below = pointTree.firstEntry();
				above = second;
			} else if (above == null) {
				below = secondToLast;
				above = pointTree.lastEntry();
			}

			// An exact key match selects the stored SPRM itself, so the mirroring below works on
			// a copy of it.
			if (below.getKey() == freq) {
				rval = below.getValue();
			} else if (above.getKey() == freq) {
				rval = above.getValue();
			} else {
				double frac = (freq - below.getKey()) / (above.getKey() - below.getKey());
				WarningFrame.warnIfOutOfRange(fileName, pointTree.firstKey(), freq, pointTree.lastKey());

				Complex belows[] = below.getValue().getCanonicalParams();
				Complex aboves[] = above.getValue().getCanonicalParams();
				Complex mids[] = new Complex[belows.length];
				for (int i = 0; i < belows.length; i++) {
					mids[i] = travel(belows[i], aboves[i], frac);
				}

				// The interpolated point keeps the reference impedances of the lower neighbour.
				rval = new SPRM(mids, below.getValue().Zo1, below.getValue().Zo2);
			}
			// When s12 and s22 are both zero, the result is copied and mirrored so that s12 = s21
			// and s22 = s11.
			if (rval.s12.isZero() && rval.s22.isZero()) {
				rval = new SPRM(rval.getCanonicalParams(), rval.Zo1, rval.Zo2);
				rval.s12 = rval.s21;
				rval.s22 = rval.s11;
			}
			return rval;
		}
		WarningFrame.addWarn(fileName + " is empty ", " ");
		return null;
	}

	public void setName(String name) {
		fileName = name;
	}

	public String getName() {
		return fileName;
	}

	/**
	 * Re-links the impedances to this object on every call. Returns null until a point has been
	 * added.
	 */
	public Impedances getImpedances() {
		if (impedances != null) {
			impedances.setScatterings(this);
		}
		return impedances;
	}

	/**
	 * Computes Z = (Zo/2)·s21/(1 − s21). For example, s21 = 0.5 with Zo = 50 gives 25·0.5/0.5 =
	 * 25.
	 */
	public static Complex GtoZShuntFromS21(Complex s21, Complex Zo) {
		Complex imp = (Zo.safeDiv(Complex.TWO).times(s21)).safeDiv(Complex.ONE.minus(s21));
		return imp;
	}

	/**
	 * Takes the impedance SCMath.arcGamma derives from s11 against Zo, minus Zo itself.
	 */
	static Complex GtoZSeriesFromS11(Complex s11, Complex Zo) {
		Complex Ze = SCMath.arcGamma(s11, Zo);
		Complex z = Ze.minus(Zo);
		return z;
	}

	/**
	 * Created lazily from the name held at the first call.
	 */
	public FileReloadState getFileReloadState() {
		if (fileReloadState == null) {
			fileReloadState = new FileReloadState(getName());
		}
		return fileReloadState;
	}

	public void setFileReloadState(FileReloadState frs) {
		fileReloadState = frs;
	}

	public String complexOut(Complex f) {
		return "" + f.real() + "," + f.imag();
	}

	public String cachedString = null;

	public String toString() {
		// the cached value is cleared, so the string is always rebuilt
		cachedString = null;
		if (cachedString == null) {
			cachedString = getStringValue();
		}
		return cachedString;
	}

	ComplexListList fileData = null;
	public boolean appearsReversed = false;

	/**
	 * Cached until addItem clears it. Each row holds the frequency as a complex value, followed by
	 * the canonical parameters.
	 */
	public ComplexListList getFileData() {
		if (fileData != null) {
			return fileData;
		}

		ComplexListList rval = new ComplexListList();

		ArrayList<Double> keys = new ArrayList<>(pointTree.keySet());
		ArrayList<SPRM> path = new ArrayList<>(pointTree.values());
		for (int i = 0; i < keys.size(); i++) {
			SPRM sprm = path.get(i);
			ComplexList data = new ComplexList(sprm.getCanonicalParams());
			data.add(0, new Complex(keys.get(i)));
			rval.add(data);
		}

		fileData = rval;
		return rval;
	}

	/**
	 * Only the file name is stored, relative to SimNEC's base; the constructor below turns it back
	 * into an absolute path. Points are not stored.
	 */
	public String getStringValue() {

		String rval = "";
		String relative = SimNEC.relativePath(fileName);
		rval += XMLLike.encapsEscaped("fileName", relative);

		return rval;
	}

	/**
	 * Reads entities until the end of the block and discards any it does not recognise. The tree
	 * stays empty.
	 */
	public ScatteringParameters(XMLLike xmlLike) {
		String blockName = xmlLike.takeTag();

		while (xmlLike.continueUntilEnd(blockName)) {
			if (xmlLike.takeEntityIf("fileName")) {
				String absolute = SimNEC.absolutePath(xmlLike.getEscapedTextString());
				setName(absolute);
			} else {
				xmlLike.discardEntity();
			}
		}

	}

	void doWarn(Mode mode, double mid) {
	};

	boolean doExtrap(Mode mode) {
		return true;
	};

	/**
	 * Outside the data, the two nearest end points are used, plus a third point further in.
	 * Inside, the third point is the next one above the ceiling, or the one below the floor if
	 * none exists. For keys 10, 20 and 30 with mid 25, this picks 20, 30 and then 10 with
	 * thirdHigher false. Since doExtrap returns true, mid is kept and the result extrapolates.
	 */
	public SPRM doPolar(Mode mode, double mid) {
		Double fKey = pointTree.floorKey(mid);
		Double cKey = pointTree.ceilingKey(mid);
		Double tKey = null;

		boolean thirdHigher = false;
		if (fKey == null) {
			doWarn(mode, mid);
			fKey = pointTree.firstKey();
			cKey = pointTree.higherKey(fKey);
			tKey = pointTree.higherKey(cKey);
			thirdHigher = true;
			if (!doExtrap(mode)) {
				mid = fKey;
			}
		}

		if (cKey == null) {
			doWarn(mode, mid);
			cKey = pointTree.lastKey();
			fKey = pointTree.lowerKey(cKey);
			tKey = pointTree.lowerKey(fKey);
			thirdHigher = false;

			if (!doExtrap(mode)) {
				mid = cKey;
			}
		}

		if (tKey == null) {
			tKey = pointTree.higherKey(cKey);
			thirdHigher = true;
		}

		if (tKey == null) {
			tKey = pointTree.lowerKey(fKey);
			thirdHigher = false;
		}

		SPRM rval = interpolate(fKey, mid, cKey, pointTree.get(fKey), pointTree.get(cKey), thirdHigher, tKey, tKey!=null?pointTree.get(tKey):new SPRM());

		return rval;
	}

	/**
	 * A zero key difference means mid matched a key exactly, so the stored SPRM itself is
	 * returned.
	 */
	SPRM interpolate(Double fKey, Double mid, Double cKey, SPRM fVal, SPRM cVal, boolean thirdHigher, Double thirdKey,
			SPRM thirdVal) {
		
		Double kDiff = cKey - fKey;

		if (kDiff == 0) {
			return fVal;
		}

		SPRM rslt = polar(fKey, mid, cKey, fVal, cVal, thirdKey, thirdVal, thirdHigher);
		return rslt;

	}

	/**
	 * Each of the four parameters is interpolated separately through Impedances.polar, and the
	 * result keeps fVal's reference impedances.
	 */
	SPRM polar(Double fKey, Double mid, Double cKey, SPRM fVal, SPRM cVal, Double tKey, SPRM tVal, Boolean thirdHigher) {

		Complex mids[] = new Complex[4];

		for (int i = 0; i < 4; i++) {
			Complex tmp = Impedances.polar(new Complex(fKey), new Complex(mid), new Complex(cKey),
					fVal.allParams[i], cVal.allParams[i], new Complex(tKey), tVal.allParams[i], thirdHigher, fileName);
			mids[i] = tmp;
		}

		SPRM rval = new SPRM(mids, fVal.Zo1, fVal.Zo2);

		return rval;

	}

}
