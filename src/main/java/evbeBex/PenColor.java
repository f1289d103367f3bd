/*
 * Holds a pen colour as four nullable float channels, red, green, blue and alpha, where null means
 * the channel is left unspecified. The constructors take doubles, script values, AWT colours or a
 * raw array, clamping negatives to zero and rescaling anything above one from the 0..255 range.
 * Colours go back out as AWT colours, are ordered channel by channel by compare and equals, and
 * are tested for visibility on alpha.
 */
package evbeBex;

import jalnobex.Complex;
import jalnobex.SCMath;

import interp.Dictionary;
import interp.Token;

import java.awt.Color;

import storage.Memory;
import storage.Storage;

public class PenColor extends Complex {

    public Float[]rgba = new Float[4];

    
    /**
     * Fills channels in order from args, and channels past the end of args become null. Example:
     * set(0.5, 255) stores 0.5, 1.0, null, null, since 255 is above one and is divided by 255.
     */
    void set(double...args) {
        for (int i=0;i<rgba.length;++i) {
            if (i>=args.length) {
                rgba[i]=null; // dont'care
            } else {
                double tmp = args[i];
                if (tmp<0.0) { tmp = 0.0; }
                if (tmp>1.0) {tmp = tmp/255.0;} // values above 1 are taken as 0..255
                rgba[i]=(float) tmp;
            }
        }
    }

    public PenColor(Double r, Double g, Double b, Double a) {
        super(Double.NaN);
        // Nulls are passed to set as 0.0 only so that it can run; the loop below then puts null
        // back in those channels.
        this.set(r==null?0.0:r, g==null?0.0:g, b==null?0.0:b, a==null?0.0:a);
        Double[] in = {r,g,b,a};
        for (int i=0;i<in.length;++i) {
            if (in[i]==null) { rgba[i]=null; } // dont'care
        }
    }
    public PenColor(PenColor pc) {
        super(Double.NaN);
        rgba[0] = pc.rgba[0];
        rgba[1] = pc.rgba[1];
        rgba[2] = pc.rgba[2];
        rgba[3] = pc.rgba[3];
    }
    /**
     * Needs at least four entries. A null entry becomes a null channel, and the others use the
     * real part with the same clamp and rescale as set.
     */
    public PenColor(Complex[]args) {
        super(Double.NaN);
        for (int i=0;i<4;++i) {
            if (args[i]==null) {
                rgba[i]=null; // dont'care
            } else {
                double tmp = args[i].real();
                if (tmp<0.0) { tmp = 0.0; }
                if (tmp>1.0) {tmp = tmp/255.0;} // values above 1 are taken as 0..255
                rgba[i]=(float) tmp;
            }
        }
    }
    public PenColor(java.awt.Color color) {
        super(Double.NaN);
        this.set(color.getRed()/255.0,color.getGreen()/255.0,color.getBlue()/255.0,color.getAlpha()/255.0);
    }
    /**
     * Keeps the given array itself, not a copy, so later writes to that array change this colour.
     */
    public PenColor(Float[] color) {
        super(Double.NaN);
        this.rgba = color;
    }

    /**
     * All four channels must be non-null, because each one is unboxed for the AWT constructor.
     */
    public java.awt.Color getColor() {
        return new java.awt.Color(
                rgba[0].floatValue(),
                rgba[1].floatValue(),
                rgba[2].floatValue(),
                rgba[3].floatValue());

    }
    @Override
    public String toString() {
        String rval = "PenColor:{";
        rval += " " + rgba[0];
        rval += "," + rgba[1];
        rval += "," + rgba[2];
        rval += "," + rgba[3];
        rval += "}";
        return rval;

    }
    
    /**
     * Any nonzero result from orderPointers is returned first. If that gives zero and a is null,
     * the two count as equal. Otherwise orderFloats compares the channels from red to alpha, and
     * the first difference decides.
     */
    public static int compare(PenColor a, PenColor b) {
        int r= SCMath.orderPointers(a, b);
        if (r!=0) { return r; }
        if (a==null) { return 0; }
        for (int i=0;i<a.rgba.length;++i) {
            r = SCMath.orderFloats(a.rgba[i],b.rgba[i]);
            if (r!=0) { return r; }
        }
        return 0;
    }


    
    public boolean equals(PenColor a) {
        if (PenColor.compare(this, a)==0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean seeable() {
        if (rgba[3]!=0.0) { 
            return true; 
        }
        return false;
    }


    public Color getColorForceAlpha(double alpha) {
        return new java.awt.Color(
                rgba[0].floatValue(),
                rgba[1].floatValue(),
                rgba[2].floatValue(),
                (float) alpha);
    }
    
    
    /**
     * Each entry is the 0..255 component divided by 255, so opaque white gives 1.0 for red, green,
     * blue and alpha.
     */
    public static Dictionary getColorDictionary(Color c) {
        double red = c.getRed();
        double blue = c.getBlue();
        double green = c.getGreen();
        double alpha = c.getAlpha();
        
        Dictionary rval = 
                Dictionary.createDictionary(new Storage[] {
            new Memory(new Token("red"),new Complex(red/255.0),true),
            new Memory(new Token("green"),new Complex(green/255.0),true),
            new Memory(new Token("blue"),new Complex(blue/255.0),true),
            new Memory(new Token("alpha"),new Complex(alpha/255.0),true)
            });
        return rval;
    }



}
