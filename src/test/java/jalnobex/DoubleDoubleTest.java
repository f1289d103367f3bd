/*
 * Checks that DoubleDouble sums, products and quotients keep the bits a double rounds away, each
 * against an exact power of two.
 */
package jalnobex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DoubleDoubleTest {
	@Test
	void sumProductAndQuotientKeepWhatADoubleLoses() {
		DoubleDouble one = new DoubleDouble(1);
		// 1e-20 is far below half an ulp of 1, so plain doubles lose it, while the pair keeps it.
		assertEquals(0.0, (1 + 1e-20) - 1);
		assertEquals(1e-20, one.add(new DoubleDouble(1e-20)).sub(one).asdouble(), 1e-35);
		// (1 + 2^-30)^2 = 1 + 2^-29 + 2^-60, past a double's 53 bits
		DoubleDouble a = new DoubleDouble(1 + Math.scalb(1.0, -30));
		DoubleDouble rest = a.mul(a).sub(new DoubleDouble(1 + Math.scalb(1.0, -29)));
		assertEquals(Math.scalb(1.0, -60), rest.asdouble(), 1e-33);
		// 1/3 differs from the double nearest it by 1/3 * 2^-54
		DoubleDouble third = one.div(new DoubleDouble(3));
		assertEquals(Math.scalb(1.0, -54) / 3, third.sub(new DoubleDouble(1.0 / 3)).asdouble(), 1e-30);
	}
}
