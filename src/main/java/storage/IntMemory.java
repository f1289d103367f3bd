/*
 * Integer-typed memory cell: get and n truncate a stored Complex's real part toward zero and drop
 * any imaginary part, while other values pass through.
 */
package storage;

import jalnobex.Complex;

import interp.Environment;
import interp.Token;

public class IntMemory extends Memory
  {@Override
  public Object get(Environment e)
    { Object v=super.get(e);
      if (v instanceof Complex)
        { Complex c = (Complex) v;
          // For example, 2.7+1i yields a Complex built from 2, while 3+0i already fits, so the
          // stored object itself is returned.
          int asInt = (int)c.real();
          if (c.imag()==0 && asInt==c.real()) return c;
          return new Complex(asInt);
        }
      return v;
    }

  @Override
  public Complex n(Environment e)
    { Complex c =super.n(e);
      int asInt = (int)c.real();
      if (c.imag()==0 && asInt==c.real()) return c;
      return new Complex(asInt);
    }



  /**
   * A memory cell that is typed to contain only integers.
   * @param t
   * @param v
   */
  public IntMemory(Token t,Object v,boolean... ro)
    {super(t,v,ro);}

  public IntMemory(Storage s,boolean... ro)
    {super(s,ro);}

  }
