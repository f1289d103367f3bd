/*
 * Stores a complex matrix element as two DoubleDouble parts, real r and imaginary i. timesEq,
 * minusEq and plusEq change this element, while add, sub, times, div and inverse return new ones.
 */
package linearAlgebra;

import jalnobex.Complex;
import jalnobex.DoubleDouble;

import utilities.S;

public class MEdbl implements ME {


public static final S myS = new S();

DoubleDouble r=new DoubleDouble();
DoubleDouble i=new DoubleDouble();

public void spike() {
r=null;
i=null;
}

/** zero value constructor */
public MEdbl() {
r.set(0.0);
i.set(0.0);
}

@Override
public ME make(Complex c)
{ return new MEdbl(c); }

/**
 * The cast means any other ME implementation throws ClassCastException here, and likewise in every
 * arithmetic method.
 */
@Override
public ME make(ME me)
{ MEdbl v=(MEdbl) me;
return new MEdbl(v.r,v.i); }

/**
 * Field initializers run before this body, so set writes into fresh DoubleDouble objects.
 */
private MEdbl(Complex c) { r.set(c.real()); i.set(c.imag()); }

private MEdbl(DoubleDouble x, DoubleDouble y) { r.set(x); i.set(y); }

private MEdbl(MEdbl ri) { r.set(ri.r); i.set(ri.i); }

public String toString() { return (new Complex(r.asdouble(),i.asdouble())).toString(); }

// a is real, b is imag
// 1/(a+bi) is (a-bi)/(a*a+b*b)
public ME inverse()
{
DoubleDouble bottom=r.mul(r).add(i.mul(i));
return new MEdbl( r.div(bottom), i.neg().div(bottom) );
}


// (a+bi)(c+di)==(ac-bd)+(ad+bc)i
public void timesEq( ME me ) {
MEdbl a=(MEdbl)me;
// Both parts are computed before either is set, because the imaginary part needs the old r.
DoubleDouble tmpr=r.mul(a.r).sub(i.mul(a.i));
DoubleDouble tmpi=r.mul(a.i).add(i.mul(a.r));
r.set(tmpr);
i.set(tmpi);
}

public void plusEq( Complex c ) {
r.addSelf(new DoubleDouble(c.real()));
i.addSelf(new DoubleDouble(c.imag()));
}

@Override
public void plusEq( ME me ) {
MEdbl v=(MEdbl)me;
r.addSelf(v.r);
i.addSelf(v.i);
}

public Complex asComplex()
{ return new Complex(r.asdouble(),i.asdouble()); }

public void set( Complex value)
{ r.set(value.real()); i.set(value.imag()); }

public void set( double r, double i)
{ this.r.set(r); this.i.set(i); }

public void zeroOut() { r.set(0.0); i.set(0.0); }

public void minusEq( ME me ) {
MEdbl a=(MEdbl)me;
r.subSelf(a.r);
i.subSelf(a.i);
}

public boolean isZero() {
if (r.isZero() && i.isZero()) return true;
return false;
}

public double magSqrd()
{
return r.mul(r).add(i.mul(i)).asdouble();
}

public ME add(ME other) {
MEdbl a=(MEdbl)other;
return new MEdbl( r.add(a.r), i.add(a.i) ); 
}

public ME sub(ME other) {
MEdbl a=(MEdbl)other;
return new MEdbl( r.sub(a.r), i.sub(a.i) ); 
}

/**
 * Multiplies a copy of other by this, so neither operand changes.
 */
public ME times(ME other) {
MEdbl a=(MEdbl)other;
MEdbl tmp=new MEdbl(a);
tmp.timesEq(this);
return tmp;
}

/**
 * Returns this divided by other, computed as the inverse of other times this.
 */
public ME div(ME other) {
MEdbl a=(MEdbl)other;
MEdbl tmp=(MEdbl)a.inverse();
tmp.timesEq(this);
return tmp;
}

}
