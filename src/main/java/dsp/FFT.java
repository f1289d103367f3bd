package dsp;

/**
 * In-place radix-2 fast Fourier transform of interleaved complex data (re0, im0, re1, im1, ...)
 * holding N points, N a power of two.
 * transform computes X[k] = sum x[n] e^(-2 pi i k n / N); inverse computes
 * x[n] = (1/N) sum X[k] e^(+2 pi i k n / N), so inverse(transform(x)) gives x back.
 */
public class FFT {
	public static void transform(double[] data) {
		fft(data, -1);
	}

	public static void inverse(double[] data) {
		fft(data, +1);
		// n counts complex points, half the array length, so each real and imaginary part is
		// divided by the number of points.
		int n = data.length / 2;
		for (int i = 0; i < data.length; i++)
			data[i] /= n;
	}

	static void fft(double[] data, int sign) {
		int n = data.length / 2;
		// put each point at its bit-reversed index
		for (int i = 1, j = 0; i < n; i++) {
			int bit = n >> 1;
			// Counts j up by one in bit-reversed order: clear the run of set high bits, then set
			// the next lower one.
			for (; (j & bit) != 0; bit >>= 1)
				j ^= bit;
			j ^= bit;
			// Swapping only when i < j moves each pair once; an index equal to its own reversal
			// stays put.
			if (i < j) {
				double t = data[2 * i];
				data[2 * i] = data[2 * j];
				data[2 * j] = t;
				t = data[2 * i + 1];
				data[2 * i + 1] = data[2 * j + 1];
				data[2 * j + 1] = t;
			}
		}
		// butterflies, doubling the transform length each pass
		for (int len = 2; len <= n; len <<= 1) {
			int half = len / 2;
			// sign -1 gives the forward kernel e^(-2 pi i k n / N) and +1 the inverse.
			double step = sign * 2 * Math.PI / len;
			for (int k = 0; k < half; k++) {
				double wr = Math.cos(step * k);
				double wi = Math.sin(step * k);
				for (int i = k; i < n; i += len) {
					int a = 2 * i;
					int b = 2 * (i + half);
					// (tr, ti) is the twiddle w times the point at b, as a complex product.
					double tr = wr * data[b] - wi * data[b + 1];
					double ti = wr * data[b + 1] + wi * data[b];
					data[b] = data[a] - tr;
					data[b + 1] = data[a + 1] - ti;
					data[a] += tr;
					data[a + 1] += ti;
				}
			}
		}
	}
}
