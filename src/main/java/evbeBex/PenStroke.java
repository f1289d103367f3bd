/*
 * Describes a pen stroke as an optional width and a dash pattern. Constructors take an AWT stroke,
 * script arguments, or a width with boxed dashes. compare orders strokes by width, then by dash
 * count, then by each dash in turn, and equals builds on compare.
 */
package evbeBex;

import jalnobex.Complex;
import jalnobex.SCMath;

public class PenStroke extends Complex {

    public Float width = null; // null means default pen gen
    public float[] dashes = new float[0]; // empty means solid

    public PenStroke() {
        super(Double.NaN);
    }

    /**
     * The stroke must be a BasicStroke or the cast throws ClassCastException. A null dash array is
     * stored as empty, so dashes is never null.
     */
    public PenStroke(java.awt.Stroke s) {
        super(Double.NaN);
        java.awt.BasicStroke stroke = (java.awt.BasicStroke) s;
        this.dashes = (stroke.getDashArray() == null) ? new float[0] : stroke.getDashArray();
        this.width = stroke.getLineWidth();
    }

    public void setWidth(Double w) {
        if (w==null) {
            width = null;
        } else {
            width = (float) w.doubleValue();
        }
    }
    /**
     * The first argument is the width, clamped at zero, and each later one is a dash length
     * clamped to 0..255. Example: real parts 2, 5, 300 give width 2 and dashes {5, 255}. At least
     * one argument is needed to size the array.
     */
    public PenStroke(Complex[]args) {
        super(Double.NaN);
        dashes = new float[args.length-1];
        for (int i=0;i<args.length;++i){
            if (i==0) {
                width =  (float) Math.max(0.0,args[i].real());
            } else {
                dashes[i-1] = (float) Math.max(0.0,Math.min(args[i].real(),255.0));
            }
        }
    }
    public PenStroke(float w,Float[] d) {
        super(Double.NaN);
        width  = w;
        dashes = new float[d.length];
        for (int i=0;i<d.length;++i) { dashes[i] = d[i].floatValue();  }
    }
    @Override
    public String toString() {
        String rval = "PenStroke:";
        rval += " width:"+width;
        if ( (dashes!=null) && (dashes.length>0) ) {
            rval += " {";
            String prefix = "";
            for (float f : dashes) {
                rval+=prefix + f;
                prefix = ",";
            }
            rval += "}";
        } else {
            return rval;
        }
        return rval;

    }
    public boolean equals(PenStroke a) {
        if (PenStroke.compare(this, a)==0) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Dash counts are compared before any dash values, so the loop only runs when both arrays have
     * the same length and stays inside b's array.
     */
    public static int compare(PenStroke a, PenStroke b) {
        int r= SCMath.orderPointers(a, b);
        if (r!=0) { return r; }
        if (a==null) { return 0; }
        r= SCMath.orderFloats(a.width, b.width);
        if (r!=0) { return r; }
        r = SCMath.orderIntegers(a.dashes.length, b.dashes.length);
        if (r!=0) { return r; }
        for (int i=0;i<a.dashes.length;++i) {
            r = SCMath.orderFloats(a.dashes[i],b.dashes[i]);
            if (r!=0) { return r; }
        }
        return 0;
    }
    /**
     * Only an explicit zero width counts as invisible.
     */
    public boolean seeable() {
        if (width==null) { return true; } // means default pen gen
        if (width!=0.0) { 
            return true; 
        }
        return false;
    }
}
