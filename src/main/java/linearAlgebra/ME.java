package linearAlgebra;

import jalnobex.Complex;

/** Matrix Element.
    allows swapping out a real Complex or
    a double double
*/
public interface ME {

/**
 * Factory methods are called on an existing element so code stays independent of the concrete
 * element type.
 */
public ME make( Complex c );

public ME make( ME other );

public ME inverse();

/**
 * The Eq methods modify this element in place.
 */
public void timesEq( ME me );

public void minusEq( ME me );

public void plusEq( Complex c );

public void plusEq( ME me );

public Complex asComplex();

public void set(Complex value);

public void set(double r,double i);


public void zeroOut();

public boolean isZero();

public double magSqrd();

public ME add(ME other);

public ME sub(ME other);

public ME times(ME other);

public ME div(ME other);

}
