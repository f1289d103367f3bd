/*
 * Holds a two-port's admittance matrix and converts it to impedance, ABCD and scattering
 * parameters, and builds the matrix of a series element. Elements are passed and returned in the
 * order y11, y21, y12, y22, except in the list-of-rows form, which is row-major.
 */
package misaNex;

import jalnobex.Complex;

import lists.ComplexList;
import lists.ComplexListList;

public class Y {

    public Complex y11;
    public Complex y21;
    public Complex y12;
    public Complex y22;

    public Y() {
        // define as transparent (in terms of ABCD, as it is more natural)
        Y tmp=new ABCD().y();
        this.y11=tmp.y11;
        this.y21=tmp.y21;
        this.y12=tmp.y12;
        this.y22=tmp.y22;
    }
    public Y(Complex... args) {
        this.y11=args[0];
        this.y21=args[1];
        this.y12=args[2];
        this.y22=args[3];
    }

    public SPRM toSPRM() {
        return null;
    }

    public Z z() {
        // Inverts the 2x2 matrix: swap the diagonal, negate the off-diagonal, and divide by the
        // determinant y11*y22 - y21*y12; a zero determinant goes straight into inverse.
        Complex tmp=(y11.times(y22).minus(y21.times(y12))).inverse();
        Complex z11=y22.times(tmp);
        Complex z21=y21.negate().times(tmp);
        Complex z12=y12.negate().times(tmp);
        Complex z22=y11.times(tmp);
        return new Z(z11,z21,z12,z22);
    }

    public String toString() {
        String rval="Y:"+y11+" "+y21+" "+y12+" "+y22;
        return rval;
    }

    public void test() {

        System.out.println("new Y:"+new Y());
        Y aY=new Y(Complex.ONE,Complex.TWO,Complex.THREE,Complex.FOUR);
        System.out.println("aY:"+aY);
        SPRM sprm=aY.sprm(new Complex(5,6),new Complex(7,8));
        System.out.println("SPRM:"+sprm);
        Y newY=sprm.y();
        System.out.println("newY:"+newY);
        System.out.println("series 50:"+series(Complex.FIFTY));
    }


    public ABCD abcd() {
        // y21 doesn't drop out, we will take care here
        // so we don't have to rely on the others working right 
        // (for example, if the series is actually an open
        // we will give you something reasonable, not random)

        Complex p2p=y21;
        // Clamps a near-zero y21 to 1e-50 so no division below is by zero; the clamped value is
        // also used in the determinant.
        if (p2p.magnitude()<1e-50) {
            p2p=new Complex(1e-50);
        }
        // Worked out: A = -y22/y21, B = -1/y21, C = -det/y21, D = -y11/y21.
        Complex detY=y11.times(y22).minus(y12.times(p2p));
        Complex ar=y22.negate().safeDiv(p2p);
        Complex br=Complex.MONE.safeDiv(p2p);
        Complex cr=detY.negate().safeDiv(p2p);
        Complex dr=y11.negate().safeDiv(p2p);
        return new ABCD(ar,br,cr,dr);
    }

    public static Y series(Complex mostly) {
        // A series impedance Z gives y11 = y22 = 1/Z and y12 = y21 = -1/Z; e.g. Z = 50 gives 0.02
        // and -0.02.
        Complex tmp=mostly.inverse();
        return new Y(tmp,tmp.negate(),tmp.negate(),tmp);
    }

    public SPRM sprm(Complex Z01,Complex Z02) {
        // Normalizes by the square root of the product of the reference impedances' real parts;
        // their imaginary parts enter only through the conjugates in s11 and s22.
        Complex sqrtR1R2=new Complex(Math.sqrt(Z01.real()*Z02.real()));
        Complex den1=Complex.ONE.plus(y11.times(Z01));
        Complex den2=Complex.ONE.plus(y22.times(Z02));
        Complex den3=(y12.times(y21,Z01,Z02));
        Complex denInv=(den1.times(den2).minus(den3)).inverse();
        Complex s11=(Complex.ONE.minus(y11.times(Z01.conj())).times(Complex.ONE.plus((y22.times(Z02))))).plus(y12.times(y21,Z01.conj(),Z02));
        Complex s21=Complex.TWO.negate().times(y21,sqrtR1R2);
        Complex s12=Complex.TWO.negate().times(y12,sqrtR1R2);
        Complex s22=((Complex.ONE.plus(y11.times(Z01)).times(Complex.ONE.minus(y22.times(Z02.conj()))))).plus(y12.times(y21,Z01,Z02.conj()));
        s11=s11.times(denInv);
        s21=s21.times(denInv);
        s12=s12.times(denInv);
        s22=s22.times(denInv);
        return new SPRM(s11,s21,s12,s22,Z01,Z02);
    }

    public Complex [] asArrayOfComplex() {
        return new Complex [] {y11,y21,y12,y22};
    }

    public boolean sanityCheck() {
        boolean bad=false;
        // Passes only when none of the four magnitudes exceeds 1e12.
        bad|=Math.abs(y11.magnitude())>1e12;
        bad|=Math.abs(y21.magnitude())>1e12;
        bad|=Math.abs(y12.magnitude())>1e12;
        bad|=Math.abs(y22.magnitude())>1e12;
        return !bad;
    }

    public ComplexListList asComplexListList() {
        ComplexList row1=new ComplexList(y11,y12);
        ComplexList row2=new ComplexList(y21,y22);
        return new ComplexListList(row1,row2);
    }
}
