package elvatro;

import jalnobex.Complex;
import jalnobex.SCMath;

import ccs.CCSEnvironment;

import interp.Dictionary;

import misaNex.ABCD;
import misaNex.VI;

import utilities.S;

public class PeakV {

	static final S myS = new S();

	/**
	 * Same search as Compute.computeMaximumV, but the reported distance is never negative and is
	 * zero when the drive point is kept.
	 */
	public static Dictionary computePeakV(String who, Compute elvatro, VI viDrvn) {
		if (viDrvn == null) return null; // may happen when no Z is selected (before a sweep has been set).
		Complex gamma = elvatro.getGamma();
		Complex Zo = elvatro.getZo();
		// Checked after getZo, which does not use gamma.
		if (gamma == null) return null; // this happens when no interval is selected and you do a compute peakV.
		double length = elvatro.getPhysicalLengthInFeet();
		final double Pi = 3.14159265358979323846;
		final double twoPi = (double)2 * Pi;
		Complex Zsrc = viDrvn.getZ();
		double srcRadians = (SCMath.gamma(Zsrc,Zo)).radians();
		if (srcRadians < 0) srcRadians += twoPi;
		double spanRadians = 2 * (gamma.imag()) * (length);
		double dstRadians = srcRadians + spanRadians;
		if (dstRadians > twoPi) { 
			dstRadians = twoPi; // don't cycle over-voltage
			}
		double distance = (dstRadians - srcRadians) / (gamma.imag()) / 2;
		distance = Math.abs(distance); // distance must not be negative.
		ABCD abcd = new ABCD().getABCDforTline(elvatro.getZo(),elvatro.getGamma(),-distance);
		VI rslt = abcd.apply(viDrvn);
		// A lower voltage along the line means the drive point itself is the peak.
		if (rslt.v.magnitude() < viDrvn.v.magnitude()) {
			rslt=viDrvn; // you're better off at the drive point.
			// note that there's no phase angle associated with this (yet).
			distance = 0.0;
			}
		Complex magv = new Complex(rslt.v.magnitude());
		// rslt.v is treated as RMS, so the peak is √2 times its magnitude: 100 V RMS gives about
		// 141.4 V peak.
		Dictionary dict=Dictionary.createDictionary("peakV",magv.times(Complex.ROOT2),"RMS",rslt.v,"feetFromDrive",new Complex(distance),"atZ",rslt.getZ()); // make a result dictionary that shows position and value...
		return dict;
		}

	public static Dictionary computePeakV(String string, CCSEnvironment ccsEnv, double mtrs, VI elementvi) {
		return null;
		}
	}
