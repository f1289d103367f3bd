/*
 * Holds a named line type's nominal Zo, velocity factor and k0–k2 loss coefficients.
 */
package elvatro;

public class Entry {
	public boolean builtIn = true;
	public String name;
	public double nomZo,nomVF,k0,k1,k2,lowerMHz=0.0;
	public Entry(String n, double nZo, double nVf, double k0_, double k1_, double k2_, Object... options) {
		name = n + " ("+nZo+" ohm)";
		nomZo = nZo;
		nomVF = nVf;
		k0 = k0_; k1 = k1_; k2 = k2_;
		if (options.length == 0) return;
		// Only an Integer or Double first option sets lowerMHz; any other type is printed to
		// stderr and ignored. A non-zero lowerMHz is appended to the name.
		if ((options[0] instanceof Integer)) lowerMHz = (Integer)options[0];
		else if ((options[0] instanceof Double)) lowerMHz = (Double)options[0];
		else System.err.println("Illegal option:"+options[0]);
		if (lowerMHz != 0.0) name += "  (>"+lowerMHz+" MHz)";			
		}
	}
