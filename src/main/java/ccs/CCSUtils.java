/*
 * Computes per-metre electrical parameters of a two-conductor cable by cutting its cross-section
 * into concentric slices, conductor rings first and then shield rings, and solving a complex
 * circuit matrix over them. It also provides a general linear solver for interpreter arrays.
 * createCCSEnvironment converts units, sizes the shield and fills a slice-to-slice mutual
 * inductance table, caching the environment by every numeric input and two preference flags.
 * ccsSolve takes that environment and an angular frequency, stamps resistance, jωL and node
 * equations into a matrix, eliminates it, and reads the top-node impedance, slice currents and
 * densities into Results, cached per frequency. The radius and inductance helpers are shared by
 * both stages.
 */
package ccs;

import jalnobex.Complex;
import jalnobex.PreferencesMenu;

import interp.AnArray;
import interp.AnvilUtils;
import interp.Environment;
import interp.ICode;
import interp.SetGet;

import java.util.ArrayList;

import linearAlgebra.MatricesException;
import linearAlgebra.RI;
import linearAlgebra.RIMatrices;

import storage.Storage;

import utilities.CacheArrayToValue;
import utilities.S;

public class CCSUtils {
    public enum Units {feet, meters};

	public final static double MUo = 1.25663706e-6; // Permeability of Free Space
	// H/m
	public final static double EPSo = 8.854187817e-12; // Permitivity of Free
	// Space // F/m
	public final static double PLANEINDUCTOR = (1.9999999977146666e-07 * Math.log(2.0));
	static boolean debug = false;
	/**
	 * Passed as awayFromDielectric to ringToRadius to get a slice's far boundary rather than its
	 * near one.
	 */
	static final boolean AWAY = true;
	/**
	 * 
	 * @param e
	 * @param all -- array N elements wide,
	 * @return the solved values for each column (there will be N-1 of them).
	 */
	public static Object matrixSolve(Environment e, SetGet[] all) {
		// An empty argument list yields null rather than an empty array.
		if (all.length == 0) return null;
		ArrayList<AnArray> args = new ArrayList<AnArray>();
		int height=-1;
		int width=-1;
		// Every argument must evaluate to an array (lists are converted), and all must share one
		// length. The first is the coefficient matrix as rows; each later one is a right-hand-side
		// column.
		for(int i=0; i< all.length;i++) {
			Object obj=all[i].get(e);
			if(obj instanceof ArrayList) obj=AnvilUtils.toAnArray(obj);
			if(!(obj instanceof AnArray)) 
				ICode.error(all[i],"All args should be arrays");
			AnArray ary=(AnArray)obj;
			if(height!=-1 && height != ary.size()) 
				ICode.error(all[i],"All array heights should be the same");
			height=ary.size();
			args.add(ary);
			// Only the first argument's elements are checked to be arrays of one common width.
			if(i==0)
				for(Storage st: ary) {
					Object val=st.get(null);
					if(!(val instanceof AnArray))
						ICode.error(all[0],"First arg must be an Array of Arrays");
					int tmp=((AnArray)val).size();
					if(width!=-1 && width != tmp)
						ICode.error(all[0],"Array should be constant width");
					width=tmp;
				}
		}
		// For example, a matrix of three 3-element rows with two 3-element vectors passes. It
		// builds a 3×5 augmented matrix and returns two 3-element solution vectors.
		if(width!=height)
			ICode.error(all[0],"Matrix itself must be square... sorry");
		RI[][] riMatrix=anArrayToRIMatrix(args);
		// Elimination works in place; resultsToAnArray then reads the solved values from the
		// columns right of the square block.
		RIMatrices.newEliminateAllButNRI(riMatrix) ;
		AnArray rval=resultsToAnArray(riMatrix);
		return rval;
	}

	/**
	 *  radius of a slice boundary, given the slice index as a double
	 */
	static double ringToRadius(CCSEnvironment env,double full,double base, boolean awayFromDielectric) {
		double rval;
		// Conductor slices count inward from the conductor surface, and awayFromDielectric moves
		// to the next index, the inner boundary. The index test happens before that increment, so
		// index N-1 with away becomes N and gives radius 0. Fixed width spaces radii linearly;
		// otherwise radius follows a square root so every ring has equal area. With 4 slices and
		// full=1, the boundaries are 1, 0.866, 0.707, 0.5 and 0.
		if (base < env.numCondSlices) {
			if (awayFromDielectric) base=1+base;
			if(PreferencesMenu.fixedSliceWidth.has())
				return full * (1.0 - base / env.numCondSlices);
			double frac = Math.sqrt(1.0 - base / env.numCondSlices);
			rval=full * frac ;
		} else {
			// Shield slices have equal thickness dr and count outward: the last index sits at
			// shieldStartR, and each earlier index is dr further out. Away adds dr for the outer
			// edge. With 6 slices, 4 of them conductor, and a shield from 1.0 to 1.2, index 4
			// spans 1.1 to 1.2 and index 5 spans 1.0 to 1.1.
			double dr = (env.shieldEndR - env.shieldStartR) / (env.totalSlices - env.numCondSlices);
			int inward=(int)(env.totalSlices-1-base);
			rval=env.shieldStartR + dr * inward;
			if (awayFromDielectric) rval=rval + dr;
		}
	return rval;}

	/**
	 * Copies an RI matrix into nested interpreter arrays row by row, turning null cells into
	 * Complex.NaN. Width is taken from row 0, so an empty matrix throws.
	 */
	static AnArray toAnArray(RI[][] riMatrix) {
		int height=riMatrix.length;
		int width = riMatrix[0].length;
		AnArray rval = new AnArray();
		for (int row=0;row<height;row++) {
			AnArray rVector = new AnArray();
			rval.append(rVector);
			for (int column = 0; column < width ;column++) {// just to the left of
			// the equal sign
			RI ri = riMatrix[row][column];
			Complex val;
			if(ri==null)
				val=Complex.NaN;
			else
				val=ri.asComplex();
			rVector.append(val);
			}
		}
	return rval;}

	/**
	 * Same row-by-row copy for a real matrix, each value wrapped as a Complex with zero imaginary
	 * part.
	 */
	static AnArray toAnArray(double[][] dMatrix) {
		int height=dMatrix.length;
		int width = dMatrix[0].length;
		AnArray rval = new AnArray();
		for (int row=0;row<height;row++) {
			AnArray rVector = new AnArray();
			rval.append(rVector);
			for (int column = 0; column < width ;column++) {
			double val = dMatrix[row][column];
			rVector.append( new Complex(val));
			}
		}
	return rval;}

	static AnArray toAnArray(Complex[][] cMatrix) {
		int height=cMatrix.length;
		int width = cMatrix[0].length;
		AnArray rval = new AnArray();
		for (int row=0;row<height;row++) {
			AnArray rVector = new AnArray();
			rval.append(rVector);
			for (int column = 0; column < width ;column++) {
			Complex val=cMatrix[row][column];
			if(val==null)
				val=Complex.NaN;
			rVector.append(val);
			}
		}
	return rval;}

	/**
	 * Returns one vector per augmented column, transposing them. With 3 rows and width 5, columns
	 * 3 and 4 become two 3-element vectors.
	 */
	static AnArray resultsToAnArray(RI[][] riMatrix) {
		int squareSize=riMatrix.length;
		int width = riMatrix[0].length;
		AnArray rval = new AnArray();
		for (int j = 0;j<width-squareSize;j++) {
			AnArray cVector = new AnArray();
			rval.append(cVector);
			for (int row=0;row<riMatrix.length;row++) {
				Complex val=riMatrix[row][squareSize+j].asComplex();
				cVector.append(val);
			}
		}
	return rval;}



	
	static S myS = new S();
	
	 /**
	  * The first list supplies the square coefficient block, and list j (counting from 1) fills
	  * column squareSize+j-1.
	  */
	 static RI[][] anArrayToRIMatrix(ArrayList<AnArray> args) {
		int squareSize = args.get(0).size();
		int width = args.get(0).size()+args.size()-1;
		RI[][] riMatrix = new RI[squareSize][width];
		for (int row=0;row<squareSize;row++) {
			Object obj=args.get(0).get(row).get(null);
			if(!(obj instanceof AnArray))
				ICode.error(obj,"INTERNAL ERROR EXPECTED ARRAY");
			AnArray ary=(AnArray)obj;
			for (int column = 0; column < squareSize;column++) {// just to the left of
				// the equal sign
			try{
			        Complex c=ary.get(column).n(null);
					if(!(c instanceof Complex))
						ICode.error(c, "Expected numeric arguments");
					riMatrix[row][column]=new RI(c);
			}catch(IndexOutOfBoundsException iob) {
			S.p("column out of bounds:"+column) ;
			}
			}
			for (int j = 1;j<args.size();j++) {
				obj=args.get(j);
				if(!(obj instanceof AnArray))
					ICode.error(obj,"INTERNAL ERROR EXPECTED ARG TO BE AN ARRAY");
				Complex c=((AnArray)obj).get(row).n(null);
				riMatrix[row][squareSize+j-1]=new RI(c);
			}
		}
	return riMatrix;}





	static double computeH(CCSEnvironment env, double ri, double ro, double rMU) {
		double rval=0;
	return rval;}

	/**
	 * Inductance per metre of a coaxial region from ri to ro with relative permeability rMU,
	 * μ·ln(ro/ri)/(2π). With ro/ri = e and rMU = 1 this is about 2e-7 H/m.
	 */
	static double cylinderH(double ri, double ro, double rMU) {
			return (rMU*MUo) *Math.log(ro/ri)/2.0/Math.PI;
		}

	/**
	 * The factor 2 inside the log adds rMU·PLANEINDUCTOR to the cylinderH value for the same
	 * radii.
	 */
	static double planeH(double ri, double ro, double rMU) {
		return (rMU*MUo) *Math.log(2.0*ro/ri)/2.0/Math.PI;
		}
	/**
	 * Capacitance per metre between coaxial cylinders, 2πε/ln(ro/ri), which is positive only while
	 * ro exceeds ri.
	 */
	static double cylinderF(double ri, double ro, double rEPS) {
		return (2.0*Math.PI*rEPS*EPSo) /Math.log(ro/ri);
	}
	static double cylinderR(double r, double res) {
		return res/(Math.PI*r*r);
	}

	/**
	 * Resistance per metre of the ring between two radii, given in either order, with resistivity
	 * innerRes inside barrierR and res outside it. A ring straddling the barrier is split there,
	 * and the two pieces, which carry current side by side, are combined in parallel as product
	 * over sum.
	 */
	static double gradualR(double ri,double barrierR,double innerRes,double ro,double res) {
		if(ri>ro) {
			double tmp=ro;
			ro=ri;
			ri=tmp;
		}
		if(ri>=barrierR)
			return ringR(ri,ro,res);
		if(ro<=barrierR)
			return ringR(ri,ro,innerRes);

		// I am at the interface
		double part1=ringR(ri,barrierR,innerRes);
		double part2=ringR(barrierR,ro,res);
		return (part1*part2/(part1+part2));
	}
	static double ringR(double ri, double ro, double res) {
		// Equal radii give zero area and an infinite result.
		double area=Math.PI*ro*ro-Math.PI*ri*ri;
		double rval=res/area;
		return rval;
	}

	/**
	 *
	 * @param ri the location for which you want to compute H.
	 * @param barrier the radius at which there is a diffusion barrier. (eg plastic only from this point in)
	 * @param conductorR the radius of the conductor. i.e. at and in from this you have less than total conductivity
	 * @param shield The location of the circular barrier to the dielectric
	 * @param rMU
	 * @return the inductance seen at radius ri
	 */
	public static double newMutualH(double ri, double barrier, double conductorR,
			double shield, double rMU) {
		// rMU acts as the ratio of centre to cladding permeability. At 1 or above, the centre
		// takes rMU and the cladding 1; below 1, the centre takes 1 and the cladding 1/rMU, so rMU
		// = 0.5 gives cladding 2.
		double MUclad= 1/rMU;
		double MUcntr=1;
		if (rMU>=1) { MUcntr=rMU ; MUclad=1; }
		// The result sums cylinderH over each region from ri out to the shield. It is therefore
		// continuous at barrier and conductorR, and it falls as ri grows.
		if (ri>=conductorR) return cylinderH(ri,shield,1);
		if (ri>=barrier) {// in between barrier and conductor
			double part1=cylinderH(conductorR,shield,1);
			double part2=cylinderH(ri,conductorR,MUclad);
			return part1+part2;
		}
		double part1=cylinderH(ri,barrier,MUcntr);
		double part2=cylinderH(barrier,conductorR,MUclad);
		double part3=cylinderH(conductorR,shield,1);
		return part1+part2+part3;
	}




	/**
	 * Two-region form: from ri to the shield at permeability 1, except that inside the barrier the
	 * ri-to-barrier part uses rMU.
	 */
	public static double mutualH(double ri , double barrier , double conductorR , double shield,
			double rMU) {
		double tmp=cylinderH(ri, shield, 1);
		
		if (ri < barrier) { // inside the barrier?
			double part1 = cylinderH(ri, barrier, rMU);
			double part2 = cylinderH(barrier, shield, 1);
			tmp = part1 + part2;
		}

	return tmp;}
	
	static CacheArrayToValue ccsCache = new CacheArrayToValue(200);;
	public static int envHits = 0;
	public static int envMisses = 0;
	String who;//just for debugging
	public static CCSEnvironment createCCSEnvironment(String w,
			Units u,
			boolean doCoax, 
			boolean useK2, int newSlices, double relMU,
			double relR, double barrierR,
			double conductorR, double dieEPS, double dieK,
			double shieldStartR, double shieldOhmsPkm) {
		// Feet inputs are scaled by f2m(1), about 0.3048. Dividing the shield resistance by that
		// factor turns ohms per thousand feet into ohms per kilometre, so 1 becomes about 3.28.
		// relMU, relR, dieEPS and dieK are not scaled.
		double lFactor=1;
		if(u==Units.feet) lFactor=f2m(1);
		barrierR *= lFactor;
		conductorR *= lFactor;
		shieldStartR *= lFactor;
		shieldOhmsPkm *= (1/(lFactor));
		// The name w is not in the key, so a hit returns an environment whose who field comes from
		// whichever caller built it. The preference flags are included because radii and the
		// mutual table depend on them.
		CacheArrayToValue.Key key = CacheArrayToValue.makeKey(lFactor,doCoax?1:0,useK2?1:0,
				PreferencesMenu.fixedSliceWidth.has()?1:0,
				PreferencesMenu.planerizeAtEnd.has()?1:0,
						newSlices,relMU,relR,barrierR,conductorR,dieEPS,shieldStartR,dieK,shieldOhmsPkm);
		Object foo = ccsCache.get(key);
		if (foo instanceof CCSEnvironment) {
			envHits++;
			return (CCSEnvironment) foo;
		}
		envMisses++;
		if (debug) S.p("Made new CCS Environment");
		CCSEnvironment ccsEnv = new CCSEnvironment(newSlices,!doCoax,useK2);
		ccsEnv.who=w;
		ccsEnv.lFactor=lFactor;
		ccsEnv.perfectShield=(shieldOhmsPkm==0) || ccsEnv.twinlead;
		ccsEnv.relMU = relMU;
		// Either way, the inner-to-outer resistivity ratio equals relR. For example, relR = 0.5
		// leaves the inner at 1.72e-8 and doubles the outer.
		if (relR >= 1) { // the inner one carries the higher resistivity
			ccsEnv.newInnerRes = 1.72e-8 * relR;
			ccsEnv.newOuterRes = 1.72e-8 ;

		} else { // otherwise the outer one does
			ccsEnv.newInnerRes = 1.72e-8 ;
			ccsEnv.newOuterRes = 1.72e-8 / relR ;
		}
		if (debug) S.p("relR", relR, "otrRes", ccsEnv.newOuterRes,
				" inrRes", ccsEnv.newInnerRes);
		ccsEnv.barrierR = barrierR;
		ccsEnv.conductorR = conductorR;
		ccsEnv.dieEPS = dieEPS;
		ccsEnv.shieldStartR = shieldStartR;
		ccsEnv.shieldOhmsPkm = shieldOhmsPkm;
		ccsEnv.dieK = dieK;
		
		double ohmsPm=shieldOhmsPkm/1000;
		double shieldRes=1.72e-8;//TODO pass this in 
		// A perfect shield gets resistivity times 10000 at one ohm per metre, giving an area of
		// 1.72e-4 m².
		if(ccsEnv.perfectShield) {
			shieldRes=1.72e-8*10000;
			ohmsPm=1;
		}
		
		// shield thickness from the cross-section area needed for the given resistance
		double A=shieldRes/ohmsPm;
		double r=ccsEnv.shieldStartR;
		double p=Math.PI;
		// Solving π((r+d)² − r²) = A for d gives this positive root.
		double d=(-r+Math.sqrt(A/p+r*r));
		double shieldEndR=shieldStartR+d;
		ccsEnv.shieldEndR = shieldEndR;
		// HERE IS WHERE WE ARE GOING TO COMPUTE MUTUAL INDUCTANCE
		for (int row=0;row<ccsEnv.totalSlices;row++)
			for (int column=0;column<ccsEnv.totalSlices;column++) {
				// Each slice is represented by newMutualH at its near boundary. Since that value
				// falls with radius, the minimum of the pair is the flux beyond the outer of the
				// two slices, which links both.
				double ra = ringToRadius(ccsEnv,conductorR,row,false);
				double mutuala=newMutualH(ra,barrierR,conductorR,shieldEndR,relMU);
				double rb = ringToRadius(ccsEnv,conductorR,column,false);
				double mutualb=newMutualH(rb,barrierR,conductorR,shieldEndR,relMU);
				double mutual=Math.min(mutuala, mutualb);
				boolean rowc = row<ccsEnv.numCondSlices;
				boolean colc = column<ccsEnv.numCondSlices;
				// For twinlead without planarizing at the end, the plane term is added to every
				// conductor pair here; otherwise ccsSolve adds it once to the final inductance.
				if(rowc && colc && ccsEnv.twinlead && !PreferencesMenu.planerizeAtEnd.has())
					mutual+=PLANEINDUCTOR;
				ccsEnv.setMutual(row,column,mutual);
			}


		// Counts builds; clearCCSCache does not reset it.
		ccsCacheSize++;
		ccsCache.put(key, ccsEnv);
		return ccsEnv;
	}
	public static int ccsCacheSize=0;
	/**
	 * Number of nodes appended after the slices: vtop, vcen and vgnd.
	 */
	static final int overhead=3;
	
	private static RI[][] stampResistances(CCSEnvironment env,
			double omega) {
		// Builds a (totalSlices+3)-square system plus one right-hand column. With 6 slices,
		// vtop=6, vcen=7, vgnd=8 and the matrix is 9×10. The check ties the three increments to
		// overhead, which ccsSolve uses to locate the solution column.
		int square = (env.totalSlices);
		int vtop = square++;
		int vcen = square++;
		int vgnd = square++;  
		int rhs = square; 
		if((square-env.totalSlices)!=overhead) 
			ICode.error(null,"BAD INTERNAL OVERHEAD IS WRONG "+overhead+" != "+(square-env.totalSlices));
		RI[][] stamped = new RI[square][rhs+1];
		// Every cell starts as a zero RI because setGround calls set on cells and elimination
		// reads them all.
		for (int row=0;row<square;row++)
			for(int column=0;column<square+1;column++)
				stamped[row][column]=new RI(0,0);
		
		if(debug) S.p("--------------------",ringR(env.shieldStartR, env.shieldEndR,1.72e-8)*1000*env.lFactor,"---------------");
		if(debug) S.p("--------------------",ringR(0, env.conductorR,env.newOuterRes)*1000*env.lFactor
				,"-------------------");
		double totalConductance=0;
		double totalCond=0;
		// Row k is slice k's voltage equation: jωM times every slice current, plus its own
		// resistance on the diagonal, set against the voltage across its end nodes.
		for (int row=0;row<env.totalSlices;row++) {
			for (int column=0;column<env.totalSlices;column++) {
				double newMutual=env.getMutual(row,column)  ;
				
				Complex val = new Complex( 0, newMutual * omega);
				if (row == column) {
					double res;
					double ri = ringToRadius(env,env.conductorR,row,false);
					double ro = ringToRadius(env,env.conductorR,row,AWAY);
					if(row>= env.numCondSlices) {
						
						// Shield slices use 1.72e-8 on both sides of the barrier. The
						// perfect-shield factor changes only totalConductance, which, like
						// totalCond, is used only in the debug print.
						res=gradualR(ri, env.barrierR, 1.72e-8, ro, 1.72e-8);
						double tmp=1.0/res;
						if (env.perfectShield) tmp *=10000;
						totalConductance +=tmp;
					}else {
						res=gradualR(ri, env.barrierR, env.newInnerRes, ro, env.newOuterRes);
						totalCond += 1/res;
					}
					
					double cylinderR = res;
					val = new Complex (cylinderR, val.imag());
				}
				stamped[row][column]=new RI(val);
				// Conductor slices run between vtop and vcen, shield slices between vcen and vgnd.
				if (row < env.numCondSlices) {
					stamped[row][vtop]=new RI(-1,0);
					stamped[row][vcen]=new RI(1,0);
				} else  {
					stamped[row][vcen]=new RI(1,0);
					stamped[row][vgnd]=new RI(-1,0);
				}
			}//column
		}//row
		
		if(debug) S.p("equivs:",1/(totalConductance) * 1000 *env.lFactor,1/(totalCond) * 1000 *env.lFactor);
		// Current conservation rows: vtop sums conductor currents and vgnd sums shield currents
		// with sign −1, while vcen sums every slice current.
		for (int column = 0;column < env.totalSlices;column++) {
			if (column< env.numCondSlices) {
				stamped[vtop][column]=new RI(-1,0); // KCL
				stamped[vcen][column]=new RI(1,0);
			} else {
				stamped[vcen][column]=new RI(1,0);
				stamped[vgnd][column]=new RI(-1,0);
			}// tape wire vs center
		}// column
		// A unit current leaves at vtop and returns at vgnd, so vtop's solved voltage is the
		// impedance per metre.
		stamped[vtop][rhs]=new RI(-1,0);
		stamped[vgnd][rhs]=new RI(1,0);

		if (debug) RIMatrices.pMatrix("stamp", stamped);
		setGround(stamped,vgnd);
		if (debug) RIMatrices.pMatrix("grounded", stamped);
		return stamped;}

	static void dumpUpperLeft(String msg, RI[][] stamped,int num) {
		S.p("dumpUpperLeft for",msg);
		for (int i=0;i<num;i++) {
			for(int j=0;j<num;j++) {
				S.dangle(" ",stamped[i][j]);
			}
			S.p();
		}
	}
	
	/**
	 * Zeroes node which's row and column and puts 1 on its diagonal, so no other equation depends
	 * on it. The right-hand column, at index riMatrix.length, is outside the loop and stays as it
	 * was.
	 */
	static void setGround(RI[][] riMatrix, int which) {
		for (int row=0;row<riMatrix.length;row++) {
			riMatrix[row][which].set(Complex.ZERO);
			riMatrix[which][row].set(Complex.ZERO);
			riMatrix[which][which].set(Complex.ONE);
		}
	}


	public static Results ccsSolve(CCSEnvironment env,double omega) {
		// Results cached for this omega are reused unless they contain a NaN, in which case they
		// are rebuilt and replaced.
		Results cached=env.cache.get(omega);
		if (cached!=null && !cached.hasNaN()) { CCSEnvironment.resultHits++; return cached; }
		CCSEnvironment.resultMisses++;
		RI[][] stamped = stampResistances(env,omega);
		try {
			RIMatrices.newEliminateAllButNRI(stamped) ;
			if (debug ) RIMatrices.pMatrix("after", stamped);
		} catch (MatricesException me) {
            ICode.error(null,me.getMessage()+"at location"+me.getPivot());
		} catch (ArrayIndexOutOfBoundsException e) {
            ICode.error(null,e.getMessage()+"array index out of bounds");
		}
		if (debug) RIMatrices.pMatrix("before zAtTop", stamped);
		// After elimination, column totalSlices+overhead holds the solution: row totalSlices is
		// vtop's voltage, the impedance, and the next row is vcen's.
		Complex zAtTop=stamped[env.totalSlices][env.totalSlices+overhead].asComplex();		
		Complex zInMiddle=stamped[env.totalSlices+1][env.totalSlices+overhead].asComplex();		
		if (debug) S.p("ZatTop",zAtTop);
		double res = zAtTop.real();
		double ind = zAtTop.imag() / omega;
		double addin=0;
		// With planarizing at the end, a twinlead adds PLANEINDUCTOR once here, before both R and
		// L are doubled for the two conductors.
		if (PreferencesMenu.planerizeAtEnd.has() && env.twinlead) addin=PLANEINDUCTOR;
		Complex twinZAtTop = new Complex( res,(ind+addin)*omega)

		.times(2);
		
		// twice the inductor
		if (debug) S.p("zAtTop",zAtTop);

		AnArray areas = new AnArray();

		for(int row=0;row<env.numCondSlices;row++) {// these are how you calculate the area of my rings.
			double r1= ringToRadius(env,env.conductorR,row,false);
			double r2 = ringToRadius(env,env.conductorR,row+1,false);
			// For the last conductor ring, index row+1 would fall into the shield branch of
			// ringToRadius, so r2 is forced to 0 and the ring becomes the centre disc.
			if (row == env.numCondSlices - 1) r2=0;
			double area = Math.PI*(r1*r1-r2*r2);
			areas.add(area);
		}

		double dr= (env.shieldEndR - env.shieldStartR)  / (env.totalSlices - env.numCondSlices);
		for(int row=env.numCondSlices;row<env.totalSlices;row++) {// these are how you calculate the area of my rings.
			// Shield rings start at shieldEndR and step inward by dr, matching ringToRadius's
			// index order.
			double r1 = env.shieldEndR - ((row - env.numCondSlices ) * dr);
			double r2 = r1 - dr;
			double area = Math.PI*(r1*r1-r2*r2);
		areas.add(area);
		}

		AnArray currents=new AnArray();
		AnArray densities = new AnArray();
		Complex totalI=Complex.ZERO;
		Complex totalI1=Complex.ZERO;
		for(int row=0;row<env.totalSlices;row++) {
			// stamped.length equals the right-hand column index, so these are the solved slice
			// currents. Their conductor and shield totals feed only the debug print.
			Complex c=stamped[row][stamped.length].asComplex();
			if (row<env.numCondSlices) totalI=totalI.plus(c);
			else totalI1=totalI1.plus(c);
			stamped[row][stamped.length] = new RI(c);// save your i as a side effect
			currents.add(new Object[]{c});
		}
			
		for(int row=0;row<env.totalSlices;row++) {
			densities.add(new Object[]{
					currents.get(row).n(null).safeDiv(areas.get(row).n(null))});
		}
			if (debug) S.p("totalI:",totalI,totalI1);

		if (debug) {
			S.p("areas:");
			for (Storage st : areas) {
				S.dangle(" ",st.get(null));
			}
			S.p();
		}
	
			Results results = new Results(env,omega);
			results.RjwL = env.twinlead ? // twinlead uses both conductors
					twinZAtTop : zAtTop;
			results.zAtTop = zAtTop;
			results.zInMiddle = zInMiddle;
			results.GjwC = Complex.NaN;
			results.areasArray = areas;
			results.densityArray = densities;
			results.currentsArray = currents;
			// Twinlead capacitance uses the ln(2s/c) form halved, while coax uses cylinderF.
			double farads4C = cylinderF(env.conductorR, env.shieldStartR, env.dieEPS);
			double farads4T = (2.0 * Math.PI * env.dieEPS * EPSo) /
					Math.log(2*env.shieldStartR/env.conductorR) / 2.0;
			double farads = env.twinlead ? farads4T : farads4C;
			// Default conductance grows linearly with frequency: dieK/π/2e9·ω equals dieK times
			// the frequency in GHz.
			double Ghf = env.dieK / Math.PI /2E9 * omega;
			if (env.useK2) { 
				double henrys;
				if (env.twinlead) {
					henrys=2*planeH(env.conductorR,env.shieldStartR,1); // should be twice the planeH
				}else {
					henrys=cylinderH(env.conductorR,env.shieldStartR,1);
				}
				// ω/π/2e6 is the frequency in MHz. The result is divided by lFactor, so feet input
				// gives a larger value.
				Ghf=getGhf(env.dieK, omega/Math.PI/2e6, henrys, farads);
				Ghf = Ghf / env.lFactor;
			}
			results.GjwC = new Complex(Ghf , farads * omega);
			env.cache.put(omega, results);
		return results;}

	
	public static double i2m(double arg) { //inches to meters
		// 39.37 inches per metre, so f2m(1) is about 0.3048.
		return arg / 39.37;
	}

	public static double f2m(double arg) { //feet to meters
		return i2m(arg*12.0);
	}
	
	public static double m2i(double arg) { //meters to inches
		return arg * 39.37;
	}

	public static double m2f(double arg) { //meters to feet
		return m2i(arg)/12.0;
	}

	public static double Sqrt(double d) {
		return Math.sqrt(d);
	}
	public static double fractionConductionToFractionRadius(
			double f, double k) {
		// Returns sqrt(1−f)/sqrt(1−1/k); with f=0.5 and k=2 this is 1.
		double rval=Sqrt(1.0-f) / Sqrt( 1.0 - 1.0/k);
		return rval ;
	}


	/**
	 * Decibels per neper, about 8.686.
	 */
	public final static double NEPER = (20.0 / Math.log(10.0));
	public static double getGhf(double kachow, double Freq_MHz, double LH, double CF) {
		double NomZo=Math.sqrt(LH/CF);
		// The attenuation kachow/100·Freq_MHz, in decibels, is converted to nepers and turned into
		// shunt conductance by G = 2α/Zo, with Zo = sqrt(L/C).
		double Ghf = 2.0 * (kachow/100 / NEPER * Freq_MHz) / NomZo;
		return Ghf;
	}


	public static void clearCCSCache() {
		// Later calls rebuild every environment, while ccsCacheSize, envHits and envMisses keep
		// their values.
		ccsCache.clear();
	}



}
