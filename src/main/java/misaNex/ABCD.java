package misaNex;

import jalnobex.Complex;
import jalnobex.GBL;

import interp.Dictionary;

import java.util.ArrayList;

import storage.Storage;

import utilities.S;

/** two port in terms of ABCD parameters
*/
public class ABCD {

	public Complex a;
	public Complex b;
	public Complex c;
	public Complex d;

	public static final Complex half = new Complex(0.5,0.0);
	public static final Complex one = new Complex(1.0,0.0);
	public static final Complex two = new Complex(2.0,0.0);
	public static final Complex zero = new Complex(0.0,0.0);
	public static final Complex fifty = new Complex(50.0,0.0);

	/**
	 * The identity matrix, a through-connection that passes v and i unchanged.
	 */
	public ABCD(){
		this.a = one;
		this.b = zero;
		this.c = zero;
		this.d = one;
	}

	public final static Complex tiny = new Complex(1e-99,1e-99);


	public ABCD(Complex a, Complex b, Complex c, Complex d) {
		this.a = a;
		this.b = b;
		this.c = c;
		this.d = d;
	}

	/**
	 * Needs at least four arguments in a, b, c, d order. Any extra are ignored.
	 */
	public ABCD(Complex ...args) {
		this.a = args[0];
		this.b = args[1];
		this.c = args[2];
		this.d = args[3];
	}

	/**
	 * Row-major: row 0 holds a and b, row 1 holds c and d.
	 */
	public ABCD(ArrayList<ArrayList<Complex>> ary){
		a = ary.get(0).get(0);
		b = ary.get(0).get(1);
		c = ary.get(1).get(0);
		d = ary.get(1).get(1);
	}


	/**given t is the ABCD matrix of a component, this method makes calculates this.t
	 * which applied to input vi will produce the output vi
	 * @param t
	 * @return
	 */
	public ABCD cascade(ABCD t ){
		// The result is t times this, so applying it runs this first and then t:
		// cascade(t).apply(vi) equals t.apply(this.apply(vi)).
		Complex na = (t.a.times(a)).plus(t.b.times(c));
		Complex nb = (t.a.times(b)).plus(t.b.times(d));
		Complex nc = (t.c.times(a)).plus( (t.d.times(c) ));
		Complex nd = (t.c.times(b)).plus( (t.d).times(d) );
		return new ABCD(na,nb,nc,nd);
	}

	public ABCD series(Complex z){
		// C is tiny rather than zero, so the matrix never holds an exact zero where y() and newy()
		// later divide or invert.
		ABCD tmp = new ABCD(one , z,  tiny, one );
		return cascade(tmp);
	}

	public ABCD shunt(Complex z){
		// B is tiny rather than zero, so y() on a lone shunt element does not invert an exact
		// zero.
		ABCD tmp = new ABCD( one , tiny, z.inverse(), one);
		return cascade(tmp);
	}

	/**apply this ABCD matrix to the vector [v0] and return the answer [v1]
	 * also [i1] happens to be the return because this is a Vi instance
	 * 								[i0]                                                   [i1]
	 * @param vi
	 * @return vi1
	 */
	public VI apply(VI vi) {
		return new VI((a.times(vi.v)).plus(b.times(vi.i)) , (c.times(vi.v)).plus(d.times(vi.i)));
	}


	public String toString(){
		return "a:"+a+" b:"+b+" c:"+c+" d:"+d;
	}

	/** return another ABCD which applied in forward direction
	 *  reverses the effect of applying this ABCD in forward direction
	 *                      					                       -1
	 *  if apply(vi1) => vi0 then  inverse.apply(vi0) => vi1 eg B=  a b
	 *                                                               c d
	 */
	public ABCD inverse(){
		// Divides by the determinant ad - bc, which is 1 for a reciprocal network.
		Complex bottom = (a.times(d).minus(b.times(c))).inverse();
		ABCD rval = new ABCD(d.times(bottom), b.negate().times(bottom), c.negate().times(bottom), a.times(bottom));
		return rval;
	}

	public ABCD conj(){
		return new ABCD(a,b.conj(),c.conj(),d);
	}

	final static S myS = new S();

	ABCD shunt50;
	ABCD series50;
	ABCD serShn;
	ABCD shnSer;

	public ABCD newReverse(){
		Complex bottom = (a.times(d).minus(b.times(c))).inverse();
		// Unlike inverse(), b and c keep their sign. When ad - bc = 1 this is [[d,b],[c,a]], the
		// same network driven from the other port.
		ABCD rval = new ABCD(d.times(bottom), b.times(bottom), c.times(bottom), a.times(bottom));
		return rval;
	}

	/**produce the Vout and Iin which results from applying <drive,?> as excitation
	 * to the terminals of this ABCD matrix and using the specified real resistive load
	 *
	 * @param drive the excitation voltage
	 * @param r the image resistance, e.g. 50 ohms
	 * @return last column of a new VI instance
	 */
	public VI getVoutIin(Complex drive, Complex r){
		// The load sets v_out = -r * i_out. Solving gives i2 = -(a + c r) drive / (b + d r). For
		// the identity matrix with r = 50, i2 = -drive/50.
		Complex i2 = a.negate().times(drive);
		i2 = i2.minus(c.times(r).times(drive));
		i2 = i2.safeDiv(b.plus(d.times(r)));
		VI out = apply(new VI(drive, i2) );
		return new VI(out.v, i2);
	}

	/**get the voltage which exists at the output terminals of this ABCD matrix
	 * with the specified drive and real resistive load
	 * @param drive complex
	 * @param r
	 * @return v output voltage
	 */
	public Complex getVout(Complex drive, Complex r){
		return getVoutIin(drive,r).v;
	}


	/**get the Zin which exists at the input terminals of this ABCD matrix
	 * having the specified load, real usually 50 ohms
	 * @param r
	 * @return input impedance
	 */
	public Complex getZin(Complex r){
		VI tmp = getVoutIin( Complex.TWO, r);
		// The system is linear, so the drive of 2 cancels out. For the identity with r = 50 this
		// gives Zin = 50.
		Complex Zin=Complex.TWO.safeDiv(tmp.i).negate();
		return Zin;
	}

	/** return ABCD matrix for the transmission line of characteristic Z0c, propagation constant propConstant and length
	 * @param Zc complex
	 * @param propConstant complex
	 * @param length line length
	 * @return
	 */
	public ABCD getABCDforTline(Complex Zc, Complex propConstant, double length){
		// Zero length gives cosh 0 = 1 and sinh 0 = 0, which is the identity.
		Complex rads = propConstant.times(new Complex(length,0));
		Complex A = rads.cosh();
		Complex B = rads.sinh().times(Zc);
		Complex C = Zc.inverse().times(rads.sinh());
		Complex D = A;
		return new ABCD(A,B,C,D);
	}

	/**apply this ABCD matrix to the vector vi0 and return the answer vi1
	 * @param v2i2
	 * @return
	 */
	public Complex[] apply(Complex[] v2i2) {
		// Port 2 current is taken flowing out, so b and d enter with a minus sign, opposite to
		// apply(VI).
		Complex v1 = a.times(v2i2[0]).minus(b.times(v2i2[1]));
		Complex i1 = c.times(v2i2[0]).minus(d.times(v2i2[1]));
		Complex[] v1i1 = {v1,i1};
		return v1i1;
	}

	public static Complex  times(Complex ...args){
		return new Complex(1.0,0.0).times(args);
	}

	public static Complex  plus(Complex ...args){
		return new Complex(0.0,0.0).plus(args);
	}

	public static Complex  neg(Complex a){
		return a.negate();
	}

	public static Complex real(Complex a){
		return new Complex(a.real());
	}

	public static Complex conj(Complex a){
		return a.conj();
	}

	public static Complex imag(Complex a){
		return new Complex(a.imag());
	}

	public static Complex sqrt(Complex a){
		return a.sqrt();
	}

	public SPRM sprm(){
		// Both ports use the same global reference impedance.
		return sprm(GBL.getSWRandGammaReference(),GBL.getSWRandGammaReference());
	}

	public SPRM sprm(Complex z01, Complex z02 ){
		// Shared denominator a z02 + b + c z01 z02 + d z01. Every S term is scaled by its inverse.
		Complex det = plus( times(a,z02),b, times(c,z01,z02), times(d,z01));
		det = det.inverse();

		Complex s11 = plus( times(a,z02), b,
				neg(times( c,conj(z01),z02)),
				neg(times( d,conj(z01))) );

		Complex s21 = times(new Complex(2), sqrt( times(real(z01),real(z02))));

		// Carries the factor ad - bc, so it matches s21 only for a reciprocal network.
		Complex s12 = times(new Complex(2), plus(times(a,d), neg(times(b,c))),
				sqrt( times(real(z01),real(z02))) );

		Complex s22 = plus( times( neg(a),conj(z02) ), b ,
				neg(times(c,z01,conj(z02))),
				times( d,z01));
		return new SPRM( s11.times(det), s21.times(det), s12.times(det),s22.times(det),z01,z02);
	}

	/**produce a Z pi network having the same response as described by this ABCD matrix
	 * if abs(b) is is super small, the series miminal impedance path terminals in the pi network are short
	 * @return Z
	 */
	public Z z(){
		return y().z();
	}

	public Y y(){
		Complex invB = b.inverse();
		// When |b| is below 1e-10, a large finite admittance replaces 1/b, so the pi series path
		// acts as a short.
		if( b.magnitude() < 1e-10) {
			invB = new Complex(1e+15);
		}

		Complex na = d.times(invB);
		Complex nb = invB.negate();
		// Equals -(ad - bc)/b.
		Complex nc = (b.times(c)).minus(a.times(d)).times(invB);
		Complex nd = a.times(invB);

		return new Y( na,  nb,  nc,  nd);
	}

	public Y newy(){
		Complex det = b.times(c).minus(a.times(d));
		Complex y11 = d.safeDiv(b);
		Complex y21 = b.inverse().negate();
		Complex y12 = det.safeDiv(b);
		Complex y22 = a.safeDiv(b);
		return new Y( y11, y21, y12, y22);
	}

	public Complex[] newAsArrayOfComplex(){
		// Column-major order (a, c, b, d), unlike asArrayOfComplex.
		return new Complex[] {a,c,b,d};
	}

	public Complex[] asArrayOfComplex(){
		return new Complex[] {a,b,c,d};
	}


	/**args[0] is the reference which must equal all the others
	 * @param args the values to compare against args[0]
	 */
	public void theSame(VI ...args){
		System.out.println("\t"+args[0]);
		for(int i=1;i<args.length;i++){
			if( !args[i].equals(args[0]))System.out.println("    ERROR follows:");
				System.out.println("\t"+args[i]);
		}
	}

	public void kernel(VI gen){
		System.out.println("\ntest with gen:"+gen);
		VI thruSeries = series50.apply(gen);
		System.out.println("through series:"+thruSeries );
		VI thruShunt = shunt50.apply(gen);
		System.out.println("through shunt:"+thruShunt );

		System.out.println("\nseries then shunt:");
		// Each group should print identical VI values if cascade and newReverse agree.
		theSame(
				shunt50.apply( thruSeries),
				series50.cascade(shunt50).apply( gen),
				serShn.apply(gen),
				shnSer.newReverse().apply( gen)
				);


		System.out.println("\nshunt then series:");
		theSame(
				series50.apply( thruShunt),
				shunt50.cascade(series50).apply( gen),
				shnSer.apply( gen),
				serShn.newReverse().apply( gen)
				);
	}



	public void test(){
		shunt50 = new ABCD().shunt(fifty);
		series50 = new ABCD().series(fifty);

		System.out.println("series 50:"+ series50);
		System.out.println("shunt  50:"+ shunt50);

		serShn = (series50.cascade(shunt50));
		shnSer  = (shunt50.cascade(series50));

		System.out.println("series.shunt:"+ serShn );
		Complex zIntoserShn=serShn.getZin(Complex.TINY);
		System.out.println("series.shunt z:"+zIntoserShn);

		System.out.println("shunt.series:"+ shnSer);
		Complex zIntoshnSer=shnSer.getZin(Complex.TINY);
		System.out.println("shunt.series z:"+zIntoshnSer);

		kernel(new VI( zero,one));
		kernel(new VI(one,zero));
		kernel(new VI(one,one));

		System.out.println("ABCDunit to SPRM:"+ new ABCD().sprm(Complex.FIFTY,Complex.FIFTY));

		System.out.println("Done");
	}

	public ABCD normalize(){
		// The fields of this are negated in place, and the returned copy holds the same values.
		if(a.real()<0.0){
			a = a.negate();
			b = b.negate();
			c= c.negate();
			d = d.negate();
			return new ABCD(a,b,c,d);
		}else{
			return this;
		}
	}

	double within=100.0;

	/**
	 * This is a relative tolerance of 1/within, which is 1%. Two values both under 0.01 in
	 * magnitude always match. 100 and 100.5 differ by 0.5, which is below the limit of 1, so they
	 * match.
	 */
	boolean cmp(Complex a, Complex b){
		double deltaReal = a.real() - b.real();
		double deltaImag = a.imag() - b.imag();
		double mag= Math.max(a.magnitude(), b.magnitude());
		if(mag<1.0/within)return true;
		double distance = Math.sqrt( deltaReal*deltaReal + deltaImag*deltaImag);
		double maxDistance = mag/within;
		if(distance<maxDistance) return true;
		return false;
	}

	public boolean mostlyEquals(ABCD t){
		boolean rval=cmp(a,t.a);
		rval &= cmp(b,t.b);
		rval &= cmp(c,t.c);
		rval &= cmp(d,t.d);
		return rval;
	}

	public ABCD minus(ABCD arg){
		return new ABCD(a.minus(arg.a), b.minus(arg.b), c.minus(arg.c), d.minus(arg.d));
	}

	/**always returns standard    a b
	 *                            c d
	 * representation, having the inputs going through a and c and outputs going through b and d
	 * @return
	 */
	public ArrayList<ArrayList<Complex>> asArrayLists(){
		ArrayList<ArrayList<Complex>> rval = new ArrayList<ArrayList<Complex>>();
		ArrayList<Complex> tmp = new ArrayList<Complex>();
		tmp.add(a);
		tmp.add(b);
		rval.add(tmp);
		ArrayList<Complex> tmp1 = new ArrayList<Complex>();
		tmp1.add(c);
		tmp1.add(d);
		rval.add(tmp1);
		return rval;
	}

	/* ABCD matrix dictionary
	 *
	 */
	public Dictionary dict = null;
	public Dictionary getDictionary(){
		if(dict != null) return dict;
		Dictionary dict = new Dictionary();
		dict.add(
				Storage.makeDerived(null, "A", (t)->a),
				Storage.makeDerived(null, "B", (t)->b),
				Storage.makeDerived(null, "C", (t)->c),
				Storage.makeDerived(null, "D", (t)->d),
				Storage.makeDerived(null, "array", (t)->this.asArrayLists())
				);
		return dict;
	}


}/* end of class ABCD **/
