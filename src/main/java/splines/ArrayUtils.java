/*
 * Formats a double array as comma-separated text using the given format, or "%g" by default; for
 * example {1, 2} gives "1.00000,2.00000".
 */
package splines;

public class ArrayUtils {
	public static String ToString(double[] array) {
		return ToString(array, "%g");
	}

	public static String ToString(double[] array, String format) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < array.length; ++i) {
			if (i < array.length - 1)
				s.append(
						String.format(format, array[i]) + ",");
			else
				s.append(String.format(format, array[i]));
		}
		return s.toString();
	}


}
