/*
 * Wraps the FFT routine for two kinds of caller: fft, ifft and magphz work in place on slices of a
 * flat double array, and the two xdft overloads take a list of complex values. Each xdft packs its
 * values into an interleaved real/imaginary buffer and zero-pads it to a power-of-two count of
 * complex slots. It can scale the values by a three-term cosine window (apply) before running the
 * forward or inverse transform. arrayToArrayList then unpacks only as many values as came in.
 */
package dsp;

import jalnobex.Complex;

import interp.AnArray;

import java.util.ArrayList;

import storage.Storage;

// fft(), ifft() and magphz() copy fSize values from mem[fOff] into a buffer of
// tSize values (zero-padded), process the buffer as interleaved complex data,
// and copy the result back to mem[tOff].

public class DSPWrapper {
	/**
	 * The padded buffer is transformed and then written over mem[tOff..tOff+tSize), and that same
	 * buffer is returned. The result is the only output, so tOff may equal fOff for an in-place
	 * transform.
	 */
	public static double[] fft(double[] mem, int tOff, int tSize, int fOff, int fSize) {
		double[] rval = new double[tSize];
		int x;
		for (x = 0; x < fSize; x++) {
			rval[x] = mem[fOff + x];
		}
		for (; x < tSize; x++) {
			rval[x] = 0;
		}
		FFT.transform(rval);
		for (x = 0; x < tSize; x++) {
			mem[tOff + x] = rval[x];
		}
		return rval;
	}
	
	public static double[] ifft(double[] mem, int tOff, int tSize, int fOff, int fSize) {
		double[] rval = new double[tSize];
		int x;
		for (x = 0; x < fSize; x++) {
			rval[x] = mem[fOff + x];
		}
		for (; x < tSize; x++) {
			rval[x] = 0;
		}
		FFT.inverse(rval);
		for (x = 0; x < tSize; x++) {
			mem[tOff + x] = rval[x];
		}
		return rval;
	}
	
	public static double[] magphz(double[] mem, int tOff, int tSize, int fOff, int fSize) {
		double[] rval = new double[tSize];
		int x;
		for (x = 0; x < fSize; x++) {
			rval[x] = mem[fOff + x];
		}
		for (; x < tSize; x++) {
			rval[x] = 0;
		}
		// Each pair at even index x (real) and x+1 (imaginary) becomes magnitude and phase in
		// radians; atan2 gives a phase from -π to π. Example: (3, 4) becomes (5, about 0.927).
		for (x = 0; x < tSize; x += 2) {
			double mag = Math.sqrt(rval[x]*rval[x] + rval[x+1]*rval[x+1]);
			double phz = Math.atan2(rval[x+1], rval[x]);
			rval[x + 0] = mag;
			rval[x + 1] = phz;
		}
		for (x = 0; x < tSize; x++) {
			mem[tOff + x] = rval[x];
		}
		return rval;
	}

	static int sizeFor(int foo) { // smallest power of two not below foo
		int i = 1;
		// Doubling from 1: foo = 5 gives 2, 4, 8 and returns 8, and foo of 0 or 1 returns 1.
		while (i < foo) {
			i *= 2;
		}
		return i;
	}
	
	public static ArrayList<Complex> xdft(ArrayList<Complex> in, boolean dir, double[] window) {
		// For 5 inputs sz is 8, so the workspace holds 16 doubles. j ends at 10, and the loop
		// below zeroes indices 10 to 15.
		int sz = sizeFor(in.size());
		double[] workspace = new double[sz * 2];
		// prime the workspace
		int j = 0;
		for (int i = 0; i < in.size(); i++) {
			workspace[j++] = in.get(i).real();		
			workspace[j++] = in.get(i).imag();		
		}
		// A non-empty window must hold at least three coefficients. Only the real input values are
		// windowed, so the zero padding is unaffected.
		if (window.length != 0) {
			apply(window[0], window[1], window[2], workspace, in.size());
		}
		while (j < workspace.length) {
			workspace[j++] = 0;
		}
		if (dir == true) {
			FFT.transform(workspace);
		} else {
			FFT.inverse(workspace);					
		}
		// Only in.size() values are returned, so the outputs for padded slots are dropped even
		// though the transform used all sz slots.
		return arrayToArrayList(workspace, in.size());
	}

	static ArrayList<Complex> arrayToArrayList(double[] workspace, int sz) {
		ArrayList<Complex> rval = new ArrayList<>();
		for (int i = 0; i < sz * 2; i += 2) {
			rval.add(new Complex(workspace[i], workspace[i+1]));
		}
		return rval;
	}

	public static ArrayList<Complex> xdft(AnArray in, boolean dir, double[] window) {
		int sz = sizeFor(in.size());
		double[] workspace = new double[sz * 2];
		// prime the workspace
		int j = 0;
		for (int i = 0; i < in.size(); i++) {
			Storage st = in.get(i);
			Object obj = st.get(null);
			// Any element whose stored value is not a Complex contributes 0+0i, so the positions
			// of the other values are kept.
			Complex c = Complex.ZERO;
			if (obj instanceof Complex) {
				c = (Complex)obj;
			}
			workspace[j++] = c.real();		
			workspace[j++] = c.imag();		
		}
		if (window.length != 0) {
			apply(window[0], window[1], window[2], workspace, in.size());
		}
		while (j < workspace.length) {
			workspace[j++] = 0;
		}
		if (dir == true) {
			FFT.transform(workspace);
		} else {
			FFT.inverse(workspace);					
		}
		return arrayToArrayList(workspace, in.size());
	}	
	
	// multiplies the first len interleaved complex values by a three-term cosine window
	public static void apply(double coef0, double coef1, double coef2, double[] args, int len) {
		final int Nm1 = len - 1;
		double twoPI = 2 * Math.PI;
		double w;
		for (int n = 0; n <= Nm1; n++) {
			w = coef0;
			// At n = 0 the weight is coef0 - coef1 + coef2. At the midpoint n = Nm1/2 the cosines
			// are -1 and 1, so it is coef0 + coef1 + coef2. The last sample n = Nm1 gets the same
			// weight as n = 0.
			w -= coef1 * Math.cos(twoPI * n / (double)Nm1);
			w += coef2 * Math.cos(2 * twoPI * n / (double)Nm1);
			args[n * 2] *= w;
			args[n * 2 + 1] *= w;
		}
	}
}
