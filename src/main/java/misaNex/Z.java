/*
 * Holds a two-port's impedance matrix and converts it to admittance and scattering parameters.
 * Elements go in the order z11, z21, z12, z22 for both construction and array output.
 */
package misaNex;

import jalnobex.Complex;

public class Z {

    public Complex z11;
    public Complex z21;
    public Complex z12;
    public Complex z22;

    public Z() {
        // define as transparent (in terms of ABCD, as it is more natural)
        Z tmp=new ABCD().y().z();
        this.z11=tmp.z11;
        this.z21=tmp.z21;
        this.z12=tmp.z12;
        this.z22=tmp.z22;
    }
    public Z(Complex... args) {
        this.z11=args[0];
        this.z21=args[1];
        this.z12=args[2];
        this.z22=args[3];
    }

    public Y y() {
        // Uses the same 2x2 inversion as the admittance side: a swapped diagonal and negated
        // off-diagonal, scaled by 1/(z11*z22 - z21*z12).
        Complex tmp=(z11.times(z22).minus(z21.times(z12))).inverse();
        Complex y11=z22.times(tmp);
        Complex y21=z21.negate().times(tmp);
        Complex y12=z12.negate().times(tmp);
        Complex y22=z11.times(tmp);
        return new Y(y11,y21,y12,y22);
    }

    public String toString() {
        String rval="Z:"+z11+" "+z21+" "+z12+" "+z22;
        return rval;
    }

    public void test() {

        Z aZ=new Z(Complex.ONE,Complex.TWO,Complex.THREE,Complex.FOUR);
        Y aY=aZ.y();
        Z nZ=aY.z();
        System.out.println("nZ:"+nZ);

    }

    public SPRM sprm(Complex Zo1,Complex Zo2) {
        // All four S-parameters share the denominator (z11+Zo1)(z22+Zo2) - z12*z21; only the
        // references' real parts set the through-term scaling root, while conjugates appear in s11
        // and s22.
        Complex det1=(z11.plus(Zo1));
        Complex det2=z22.plus(Zo2);
        Complex det3=z12.times(z21);
        Complex det=(det1.times(det2).minus(det3)).inverse();
        double root=Math.sqrt(Zo1.real()*Zo2.real());
        Complex s11=(z11.minus(Zo1.conj())).times(z22.plus(Zo2)).minus(z12.times(z21));
        Complex s21=Complex.TWO.times(z21).times(root);
        Complex s12=Complex.TWO.times(z12).times(root);
        Complex s22=(z11.plus(Zo1)).times(z22.minus(Zo2.conj())).minus(z12.times(z21));
        s11=s11.times(det);
        s21=s21.times(det);
        s12=s12.times(det);
        s22=s22.times(det);
        return new SPRM(s11,s21,s12,s22,Zo1,Zo2);
    }

    public Complex [] asArrayOfComplex() {
        return new Complex [] {z11,z21,z12,z22};
    }
}
