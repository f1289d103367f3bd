package jalnobex;

import java.util.ArrayList;

//These are all just different reports on the same data.
class Reporters {
	//common code to get a LC for positive X (inductor) or negative X (capacitor)
	static String getComponentForX(String joiner, double x,  double omega) {
		String comp = "";
		if (x < 0.0) { //capacitor
			x = 1.0/(-x * omega);
			comp = joiner + SCMath.doubleToEng(x,5)+"F";
		} else if (x > 0.0) { //inductor					
			x = x/omega;
			comp = joiner  + SCMath.doubleToEng(x,5)+"H";
		}
		return comp;
	}
	
	
	//report strings for one format option (0..4)
	public static ArrayList<String> getSWRReportStrings(ArrayList<String[]> params,boolean prepend,Complex impedance,Complex reference,int formatOption,boolean useRL) {
		boolean sawFreq = false;;
		// A "MHz" entry in params replaces the operating frequency; the last such entry wins.
		double freqMHz = GBL.getOperatingMHz();
		ArrayList<String> rval = new ArrayList<String>(); 
		// A non-null reference replaces the global one, and its value is shown in each SWR and
		// gamma label.
		Complex ref = GBL.getSWRandGammaReference(); //before it's found
		String refSuffix = "=";
		if(reference != null) {
			ref = reference;
			refSuffix = "(," + reference.toString(4,true)+")=";
		}
 		
		 if (params != null) {
			for(String[] sa:params) {
				if(sa[1].equalsIgnoreCase("MHz")) {
					freqMHz = SCMath.engToDouble(sa[0]);
					sawFreq = true;
				}
				if(prepend) rval.add(sa[0] + " " + sa[1]); //first part is name and number
			}
		}
		 //suppress near-zero imaginary values
		
		if(Math.abs(impedance.imag()) < 1e-50) impedance = new Complex(impedance.real());

	 	String comp = "";
		
		double omega = freqMHz * 2e6 * Math.PI;		
		Complex gamma =SCMath. gamma(impedance,ref);
		double swr = SCMath.swrGivenGamma(gamma);
		Complex admittance = impedance.inverse();
		double rs = impedance.real(),xs= impedance.imag();
		switch (formatOption) {
		case  0:
			//first the SWR or return loss
			
			if(useRL) {
				double rl = -20.0*Math.log10(SCMath.gamma(impedance, ref).magnitude());
				// A perfect match gives log10(0) = -infinity; negated, that is +infinity, so this
				// clamp has no effect on it.
				if(rl < -200.0) rl = -200.0;
				rval.add("RL(dB)=" + SCMath.doubleToEng(rl,4));
			} else if (swr >= 1.0) {
				rval.add("SWR" +refSuffix+ SCMath.doubleToEng(swr,5));
			}
			
			//gamma
			rval.add("\u0393" +refSuffix+ SCMath.complexToMagAngle(gamma));
			
			//Z
			rval.add("Z=" + SCMath.complexToEng(impedance,4,4));
				
			//Y
			rval.add("Y=" + SCMath.complexToEng(admittance,4,4));
						
			break;
		case 1://Y shunt (parallel)
			//use MHz specified or operating MHz if not present
			double num = rs*rs+xs*xs;
			
			double rp = num/rs;
			double xp = num/xs;
			rval.add("Y=" + SCMath.complexToEng(admittance,4,4));
			
			String ohms = SCMath.doubleToEng(rp,4);
			comp = " || 0pF";
			if (xs != 0.0) {
				comp = getComponentForX(" || ",xp,omega);
			}
			
			rval.add("Y="+ohms+"\u2126"+comp);
			rval.add("Y="+SCMath.complexToMagAngle(admittance));
			// Frequency is shown only when it was not already in params and a component value
			// depends on it.
			if (!sawFreq&&(xs!=0)) rval.add("@"+freqMHz +" MHz");
			break;
			
			
		case 2: //series path
			//use MHz specified or operating MHz if not present.
					
			//series R and C or L
			ohms = SCMath.doubleToEng(rs,4);
			rval.add("Z=" + SCMath.complexToEng(impedance,4,4));
			comp = " + 0nH";
			
			if (xs != 0.0) {
				comp = getComponentForX(" + ",xs,omega);
			}
			
			rval.add("Z="+ohms+"\u2126"+comp);
			rval.add("Z="+SCMath.complexToMagAngle(impedance));
			if (!sawFreq&&(xs!=0)) rval.add("@"+freqMHz +" MHz");
			break;
			
		case 3://raw gamma
			rval.add("x,y=" + SCMath.complexToEng(gamma,4,4));
			rval.add("x,y=" + SCMath.complexToMagAngle(gamma));
			break;
			
		case 4:
			
			double Rs = impedance.real();
			double Xs = impedance.imag();
			
			double Rp = (Rs*Rs+ Xs*Xs)/Rs;
			double Xp = (Rs*Rs+ Xs*Xs)/Xs;
			
			double YRs = admittance.real();
			double YXs = admittance.imag();
			
			// The same series to parallel formula, applied to the admittance's parts.
			double YRp = (YRs*YRs+ YXs*YXs)/YRs;
			double YXp = (YRs*YRs+ YXs*YXs)/YXs;
			
			if(useRL) {
				double rl = -20.0*Math.log10(SCMath.gamma(impedance, ref).magnitude());
				if(rl < -200.0) rl = -200.0;
				rval.add("RL(dB)=" + SCMath.doubleToEng(rl,4));
			} else if (swr >= 1.0) {
				rval.add("SWR" +refSuffix+ SCMath.doubleToEng(swr,5));
			}
			
			//gamma
			rval.add("\u0393" +refSuffix+ SCMath.complexToMagAngle(gamma));
			
			//parallel equivalent of Z
			rval.add("Z=" + SCMath.doubleToEng(Rp,4) + " || j" + SCMath.doubleToEng(Xp,4));
			
			//parallel equivalent of Y
			rval.add("Y=" + SCMath.doubleToEng(YRp,4)+ " || j" + SCMath.doubleToEng(YXp,4));
			
			break;
		default:
			break;
		}
		return rval;
	}
	
	//a set of reports, one for each format option
	public static  ArrayList<ArrayList<String>> getSWRReportPages(ArrayList<String[]> params,boolean prepend,Complex impedance,Complex reference,boolean useRL) {
		ArrayList<ArrayList<String>> rval = new ArrayList<ArrayList<String>> ();
		// One page per format option, 0 to 4, in order.
		for(int i = 0;i<=4;i++) {
			rval.add(getSWRReportStrings(params, prepend, impedance,reference,i,useRL));
		}
		return rval;
	}


}
