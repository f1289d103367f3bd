package dsp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class FFTTest {
	@Test
	void transformOfConstantPlusToneHasTwoBins() {
		// x[n] = 2 + e^(2 pi i 3n/8): bin 0 holds 2*8, bin 3 holds 8
		double[] data = new double[16];
		for (int n = 0; n < 8; n++) {
			data[2 * n] = 2 + Math.cos(2 * Math.PI * 3 * n / 8);
			data[2 * n + 1] = Math.sin(2 * Math.PI * 3 * n / 8);
		}
		FFT.transform(data);
		double[] expected = new double[16];
		expected[0] = 16;
		expected[6] = 8;
		assertArrayEquals(expected, data, 1e-12);
	}

	@Test
	void inverseUndoesTheTransformDividingByN() {
		double[] signal = {1, -2, 0.5, 3, -1, 0, 4, 2.5};
		double[] data = signal.clone();
		FFT.transform(data);
		FFT.inverse(data);
		assertArrayEquals(signal, data, 1e-12);
	}

	@Test
	void lengthThatIsNoPowerOfTwoIsRefused() {
		assertThrows(IllegalArgumentException.class, () -> FFT.transform(new double[6]));
	}
}
