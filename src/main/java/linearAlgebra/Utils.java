/*
 * Turns interpreter values into complex lists and inverts complex matrices. makeComplexArray looks
 * at the first element only: a nested array or ArrayList gives a ComplexListList, and anything
 * else, including an empty input, gives a ComplexList. invert builds the augmented matrix [A | I],
 * reduces it with ComplexMatrices.eliminateAllButNComplex, and copies out the right half as the
 * inverse.
 */
package linearAlgebra;

import jalnobex.Complex;

import interp.AnArray;
import interp.BadValue;

import java.util.ArrayList;

import lists.ComplexList;
import lists.ComplexListList;

import utilities.S;

public class Utils
{
  public static Object makeComplexArray(Object obj)
    throws BadValue
  {
    if(obj instanceof AnArray)
    {
      if(((AnArray)obj).size() == 0) return new ComplexList(obj);
      // An AnArray holds Storage cells, so the value is read out with get(null).
      Object v = ((AnArray)obj).get(0).get(null);
      if(v instanceof AnArray) return new ComplexListList(obj);
      if(v instanceof ArrayList) return new ComplexListList(obj);
      return new ComplexList(obj);
    }
    if(obj instanceof ArrayList)
    {
      if(((ArrayList)obj).size() == 0) return new ComplexList(obj);
      Object v = ((ArrayList)obj).get(0);
      if(v instanceof AnArray) return new ComplexListList(obj);
      if(v instanceof ArrayList) return new ComplexListList(obj);
      return new ComplexList(obj);
    }
    throw new BadValue("Expected an array", obj);
  }
  static ComplexListList invert(ComplexListList a)
  {
    Complex m[][] = new Complex[a.size()][];

    for(int r = 0; r < a.size(); ++r)
    {
      int w = a.get(r).size();
      // Each row is doubled in width so the identity block can sit to the right of the row's w
      // entries.
      m[r] = new Complex[w*2];
      for(int c = 0; c < m.length; ++c)
      {
        m[r][c] = a.get(r).get(c);
        m[r][c+w] = (r==c)?Complex.ONE : Complex.ZERO;
      }
    }
    ComplexMatrices.eliminateAllButNComplex(new String[0], m);
    ComplexListList rval = new ComplexListList();
    for(int r = 0; r < m.length; ++r)
    {
      ComplexList row = new ComplexList();
      // The right half starts at half the row width; for a 2x2 input, that is columns 2 and 3.
      for(int c = m[r].length/2; c < m[r].length; ++c)
      {
        row.add(m[r][c]);
      }
      rval.add(row);
    }
    return rval;
  }
  static S myS = new S();
  /**
   * Inverts the matrix [[1,2],[3,4]] and prints it together with its inverse.
   */
  public static void main(String[]args)
  {
    ComplexListList  m = new ComplexListList();
    m.add(new ComplexList(Complex.ONE, Complex.TWO));
    m.add(new ComplexList(Complex.THREE, Complex.FOUR));
    ComplexListList rslt = invert(m);
    S.p(m,rslt);
  }
}
