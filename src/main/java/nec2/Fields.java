/*
 * Presents the far-field radiation pattern of a Task to the interpreter as a dictionary, and
 * answers pattern queries such as the peak, the back lobe, the side lobe and the beam width. Each
 * grid point is built on demand in getIndexed, which sums every source's field store at the same
 * angles, and getFieldAt interpolates between grid points for any direction. computeTotalField
 * creates the instance, sets its input power and attaches it to the task before any query runs.
 * The peak point is cached once found, and the beam's extent is cached in beam. The inBeam marks
 * are shared by evaluateBeam, maxSideLobe and the "beam" key.
 */
package nec2;

import jalnobex.Complex;

import interp.ClassStruct;
import interp.Dictionary;
import interp.Environment;
import interp.ICode;
import interp.SetGet;

import java.util.HashSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import lists.ComplexList;
import lists.ComplexListList;

import storage.Storage;

import utilities.S;
import utilities.XYZ;

public 	class Fields extends ClassStruct {
	
	/**
	 * Static counters shared by all instances: uniqueNumber numbers each construction, and
	 * activeCount goes up in the constructor and down in finalize.
	 */
	static int uniqueNumber = 0;
	static AtomicInteger		activeCount = new AtomicInteger(0);
	int myUniqueNumber = ++uniqueNumber;

	public interface GetPowerIn { double				   get(); }
	
	/**
	 * Input power in watts; dBi values subtract its dB form from dBW.
	 */
	double oldPowerIn = 1;
	
	Task		   			forTask;
	/**
	 * Reads oldPowerIn at call time, so every FieldPoint sharing this supplier reflects a later
	 * setPowerIn.
	 */
	GetPowerIn				getPowerIn = () -> oldPowerIn;
	FieldPoint		  		bestFP = new FieldPoint( () -> 0, 0,0, Complex.ZERO, Complex.ZERO);
	static final double		root2 = Math.sqrt(2);
	static long				constructions = 0; //number of field point dictionaries built
	/**
	 * Beam extent as {minPhi, maxPhi} and {minEle, maxEle}; null until evaluateBeam first
	 * completes, then reused.
	 */
	ComplexListList			beam = null;
	
	/**
	 * Cache for getMaxFieldPoint; stays null until the first lookup with sources present.
	 */
	FieldPoint		maxFieldPoint;
	
	/**
	 * APG comes from the first source's field store only; NaN when there are no sources.
	 */
	Complex getAPG() {
		if( noSources() )
			return Complex.NaN;
		double			APG = forTask.sources.get(0).getFieldStore().APG;
		return new Complex(APG);
	}
	
	/**
	 * The first source's store supplies the grid geometry (steps and counts) for the whole
	 * pattern.
	 */
	FieldStore baseStore() {
		if( noSources() )
			return null;
		return forTask.sources.get(0).getFieldStore();
	}
	
	/**
	 * Weight near 1 used to break ties between peaks: highest at multiples of 45 degrees and near
	 * phi 0 and ele 0. E.g. phi 90, ele 0 gives 1 from the 45-degree terms, then 1 - 90/1000 =
	 * 0.91.
	 */
	static double favorLobes(int phi, int ele) {
		double 				tmp = (phi + 720 + 22.5) % 45.0;
		double 				distancePhi = Math.abs(22.5 - tmp);
		double 				tmp2 = (ele + 720 + 22.5) % 45.0;
		double 				distanceEle = Math.abs(22.5 - tmp2);
		
		// Distance from the nearest 45-degree multiple is at most 22.5, so each of these factors
		// stays within 0.9775..1.
		double adj1  = 1 - (distancePhi / 1000.0);
		double adj2  = 1 - (distanceEle / 1000.0);
		
		// Folds phi into 0..180 so that phi 350 counts as 10 degrees from zero.
		tmp = (phi + 360) % 360;
		if( tmp > 180 )
			tmp = 360 - tmp;
		
		distancePhi = Math.abs(tmp);
		distanceEle = Math.abs(ele % 90);
		
		adj1 *= 1-(distancePhi / 1000.0);
		adj2 *= 1-(distanceEle / 1000.0);
		return adj1 * adj2;
	}
	
	/**returns the spacing between fields points in the Phi direction in degrees*/ 
	public int getDeltaPh() { 
		if( noSources() )
			return 1;
		return baseStore().deltaPh; 
	}
	/**returns the spacing between fields points in the Theta direction in degrees*/
	public int getDeltaTh() {
		if( noSources() )
			return 1;
		return baseStore().deltaTh; 
	}
	
	/**
	 * getMaxFieldPoint searches the fieldpoints in the array to locate the one with the highest
	 * magnitude.  After finding it the first time, it records the location to avoid having
	 * to perform the search again (since the antenna patter doesn't change after a sim.)
	 */
	FieldPoint getMaxFieldPoint() {
		if( noSources() )
			return new FieldPoint( getPowerIn, -1, -1, Complex.ZERO, Complex.ZERO);
		
		if( maxFieldPoint != null )
			return maxFieldPoint;
		
		if( forTask.sources.size() == 1 ) {
			FieldStore			fs = baseStore();
			int					th, ph;
			
			// The store records its best angles in degrees; dividing by the steps turns them into
			// grid indices, e.g. bestTheta 30 with deltaTh 5 gives index 6.
			th = fs.bestTheta / fs.deltaTh;
			ph = fs.bestPhi / fs.deltaPh;
			maxFieldPoint = getIndexed(ph, th);
		} else
			maxFieldPoint = multiSourceMaxFieldPoint();
		
		return maxFieldPoint;
	}
	
	//iterates the fieldpoints to find the one with the highest dBi
	FieldPoint multiSourceMaxFieldPoint() {
		int				phiIndex, thetaIndex;
		FieldPoint		rval = null;
		double			maxDBi = -Double.MAX_VALUE;
		
		FieldStore fs = baseStore();
		for( phiIndex = 0; phiIndex < fs.numPhi; phiIndex++ )
			for( thetaIndex = 0; thetaIndex < fs.numTheta; thetaIndex++ ) {
				FieldPoint			fp = getIndexed(phiIndex, thetaIndex);
				// Weighting by favorLobes makes near-equal peaks resolve toward the preferred
				// angles.
				double				dBi = fp.getDBi() * favorLobes( (int)fp.phi, (int)fp.ele);
				
				if( dBi > maxDBi ) {
					rval = fp;
					maxDBi = dBi;
				}
			}
		return rval;
	}
	
	/**
	 * Reassigned by findBackFieldPoint on each "back" lookup.
	 */
	FieldPoint backFieldPoint = new FieldPoint(getPowerIn, -1,-1, Complex.ZERO, Complex.ZERO);
	FieldPoint gainFieldPoint = new FieldPoint(getPowerIn, -1,-1, Complex.ZERO, Complex.ZERO);
	Double backDBi;
	
	S myS = new S();
	/**
	 * One direction's field: ele and phi in degrees plus the vertical and horizontal E components.
	 * Its dictionary keys are built lazily on first get.
	 */
	static class FieldPoint extends Dictionary implements Comparable<FieldPoint>{
		GetPowerIn		getPowerIn;
		double 			ele, phi; //ele of 0 is flat, +90 is straight up
		Complex			Eele, Ephi; //E field, vertical and horizontal
		/**
		 * Converts the direction to a unit vector (theta = 90 - ele) scaled by the square root of
		 * the field magnitude, giving a point on the pattern surface.
		 */
		XYZ 			at() {
			double  		phiRads = phi * perDegree;
			double  		phiCos = Math.cos(phiRads);
			double   		phiSin = Math.sin(phiRads);
			double  		theta = (90-ele);
			double  		thetaRads = theta * perDegree;
			double 			thetaSin = Math.sin(thetaRads);
			double 			z = Math.cos(thetaRads);
			double 			x = phiCos * thetaSin;
			double 			y = phiSin * thetaSin;
			XYZ 			at = new XYZ( x, y, z).times( Math.sqrt( magnitude()));
			
			return at;
		}

		final double				root2 = Math.sqrt(2);
		boolean						constructed = false;

		@Override
		public Storage				get(String key) {
			if( !constructed ) {
				newConstructDictionary();
				constructed = true;
			}
			return super.get(key);
		}

		Complex computeEtot() {
			double e = Eele.magnitude();
			double p = Ephi.magnitude();
			double tmp = Math.sqrt( e*e + p*p );
			
			return new Complex(tmp); 
		}
		
		/**
		 * Peak of the polarization ellipse: the larger component is the major axis, the smaller
		 * projected onto it is the minor. The root-sum-square is scaled by sqrt(2).
		 */
		Complex computePeakEMF() {
			Complex E0 = Eele;
			Complex E1 = Ephi;
			
			if( E0.magnitude() < E1.magnitude() ) {
				E0 = Ephi;
				E1 = Eele;
			}
			
			double major = E0.magnitude();
			double minor = E1.dot(E0) / E0.magnitude();
			double peak = Math.sqrt(((major*major)+(minor*minor)));
			// Both components zero gives 0/0 in the projection; that case reports zero.
			if( Double.isNaN(peak)) peak = 0;
			return new Complex( peak * Math.sqrt(2));
		}
		/**
		 * Each entry is a lambda, so values are computed on every read rather than stored; the
		 * static constructions counter counts how many dictionaries are built.
		 */
		private
		 void newConstructDictionary() {
			if( constructed )
				return;
			constructions++;
			
			add("dBW", e -> { return new Complex( getDBW() ); });
			add("dBi", e -> { return new Complex( getDBi() ); });
			add("Ver_dBW", e -> { return new Complex( dBW(Eele) ); });
			add("Ver_dBi", e -> { return new Complex( dBi(Eele) ); });
			add("Hor_dBW", e -> { return new Complex( dBW(Ephi) ); });
			add("Hor_dBi", e -> { return new Complex( dBi(Ephi) ); });
			add("Eh", 	e -> { return Ephi; } );
			add("Ev", 	e -> { return Eele; } );
			add("Etot", e -> { return computeEtot(); });
			add("peakEMF", e -> { return computePeakEMF(); });
			add("az",	e -> { return new Complex( phi ); } );
			add("ele",	e -> { return new Complex( ele ); } );
			add("dir",	e -> { return new Complex( phi,ele) ; } );
			constructed = true;
		}
		
		
		public String toString() {
			String			rval = "Field Point:";
			rval += " phi:"+phi;
			rval += " ele:"+ele;
			rval += " mag:"+magnitude();
			
			rval += " Ephi:"+Ephi;
			rval += " Eele:"+Eele;
			rval += " at:" + at();
			return rval;
		}
		
		/**
		 * Input power in dB, 10·log10(P); e.g. 100 W gives 20.
		 */
		double 	powerIndB() { return 10 *  Math.log( getPowerIn.get() ) / Math.log(10); };
		public double 	getDBi() { 
			double		dBi = getDBW() - powerIndB();
			return dBi; 
		};

		
		public double 	dBW( Complex E ) {
			double      			dBW = Utils.dBi(E, Complex.ZERO)[2];
			return dBW;
		}
		public double 	dBi( Complex E ) {
			double			dBi = dBW(E) - powerIndB();
			return dBi;
		}
		
		public double 	getDBW() {
			double      			dBW = Utils.dBi(Eele, Ephi)[2];
			return dBW;
		};
				
		/**
		 * Takes theta (0 = straight up) and stores elevation as 90 - theta, so theta 30 becomes
		 * ele 60.
		 */
		public FieldPoint( GetPowerIn gpi, double t, double p, Complex Et, Complex Ep) {
			getPowerIn = gpi;
			ele = 90 - t;
			phi = p;
			Eele = Et;
			Ephi = Ep;
			
		};
		
		/**
		 * Equals sqrt(|Eele|² + |Ephi|²), obtained as the magnitude of a complex number built from
		 * the two magnitudes.
		 */
		public double magnitude() {
			double ve = Eele.magnitude();
			double vh = Ephi.magnitude();
			Complex total = new Complex( ve, vh);
			return total.magnitude();
		}
		

		@Override
		public int compareTo(FieldPoint o) {
			return Double.compare(getDBi(), o.getDBi());
		}
	}
	
	/**
	 * Substitutes an empty point for null, e.g. when there is no side lobe, so script keys still
	 * resolve.
	 */
	FieldPoint newEnsureDict( FieldPoint fp ) {
		if( fp == null ) 
			fp = emptyFieldPoint();
		fp.newConstructDictionary();
		return fp;
	}
	
	/**
	 * Registers the script-visible keys; each key's lambda runs its query at lookup time.
	 */
	public Fields() {
		super(null, null);
		activeCount.getAndAdd(1);
		add( "max",  		(env) -> { FieldPoint max = getMaxFieldPoint();
												return newEnsureDict(max); } );
		add( "back", 		(env) -> { findBackFieldPoint();
													return newEnsureDict(backFieldPoint); } );
		add( "side", 		(env) -> { return newEnsureDict(maxSideLobe()); } );
		// Marks from the lobe fill are cleared here, after evaluateBeam, because they are only
		// needed for side-lobe searches.
		add( "beam",  		(env) -> { evaluateBeam();
											inBeam.clear();
											return beam; } );
		add( "APG", (env) -> { return getAPG();} );
		add( "powerIn", (env) -> { return new Complex( getPowerIn.get() ); });
		
		addInternalMethod( "GetFieldAt", (env, all) -> { return getFieldAt( env, all); });
	}
	
	public void finalize() {
		activeCount.getAndAdd(-1);
	}
	/**
	 * Lowest elevation on the grid: e.g. 19 theta steps of 5 give 90 - 90 = 0 (hemisphere), 37
	 * steps give -90 (full sphere).
	 */
	public double getMinElevation() {
		if( noSources() )
			return 0;
		FieldStore				fs = baseStore();
		if( fs == null ) {
			return 0;
		}
		int			tmp = (fs.numTheta-1) * fs.deltaTh;
		return 90-tmp;
	}
	
	FieldPoint 		emptyFieldPoint() {
		return new FieldPoint(getPowerIn, -1, -1, Complex.ZERO, Complex.ZERO);
	}
	
	/**
	 * Returns the grid cell at or below the direction; elevations outside [min, 90] give null.
	 * Example: azimuth -10, deltaPh 5 becomes 350, index 70.
	 */
	int[] 			azEle2Indices(double azimuth, double elevation) {
		if( noSources() )
			return new int[0];
		FieldStore				fs = baseStore();
		if( fs == null ) {
			return new int[0];
		}
		
		azimuth = ((azimuth % 360) + 360) % 360; //make positive
		int phiIndex = (int)(azimuth / fs.deltaPh);
		
		if( elevation > 90 )
			return null;
		if( elevation < getMinElevation() )
			return null;
		
		// Elevation index grows downward from the zenith, e.g. ele 60 with deltaTh 5 gives index
		// 6.
		int eleIndex = (int)((90-elevation)/fs.deltaTh);
		
		return new int[] {phiIndex, eleIndex};
	}
	
	/**
	 * Linear interpolation of angles and both field components between two points; middle equal to
	 * an end returns that point itself.
	 */
	FieldPoint interpFP(FieldPoint fp0, FieldPoint fp1, double left, double middle, double right) {
		double			elevation = 0;
		double			phi = 0;
		Complex			Eele = Complex.ZERO;
		Complex 		Ephi = Complex.ZERO;
		
		if( middle == left )
			return fp0;
		if( middle == right )
			return fp1;
		
		// E.g. left 10, middle 12, right 15 gives frac 0.4.
		double		frac = (middle - left) / (right - left);
		elevation = fp0.ele + (fp1.ele - fp0.ele) * frac;
		phi = fp0.phi + (fp1.phi - fp0.phi) * frac;
		Eele = fp0.Eele.plus(fp1.Eele.minus(fp0.Eele).times(frac));
		Ephi = fp0.Ephi.plus(fp1.Ephi.minus(fp0.Ephi).times(frac));
		
		// The constructor expects theta, hence 90 - elevation.
		FieldPoint		rval = new FieldPoint(getPowerIn, 90 -elevation, phi, Eele, Ephi );
		return rval;
	}
	
	/**
	 * Folds any direction onto the grid, then interpolates bilinearly: first along azimuth on two
	 * rows, then along elevation between them.
	 */
	FieldPoint		getFieldAt( double azimuth, double elevation ) {
		if( noSources() )
			return emptyFieldPoint();
		FieldPoint		fp = null;
		
		elevation = ((elevation % 360) + 360) % 360;//make positive
		
		// Elevations past the zenith come back down on the opposite azimuth: 120 becomes
		// azimuth+180 at 60; 200 becomes azimuth+180 at -20; 300 becomes -60.
		int quad = (int)(elevation / 90);
		switch( quad ) {
		default: break;
		case 1:
			azimuth += 180;
			elevation = 90 - (elevation - 90);
			break;
		case 2:
			azimuth += 180;
			elevation = - (elevation - 180);
			break;
		case 3:
			elevation = elevation - 360;
			break;
		}
		
		azimuth = ((azimuth % 360) + 360) % 360; //make positive
		
		// Clamping keeps the direction within the stored grid, so a hemisphere query below 0 reads
		// the horizon row.
		if( elevation > 90 )
			elevation = 90;
		if( elevation < getMinElevation() )
			elevation = getMinElevation();
		
		FieldStore fs = baseStore();
		if( fs == null ) {
			return emptyFieldPoint();
		}
		
		int[]	 coords = azEle2Indices(azimuth, elevation);
		if( coords != null ) {
			FieldPoint fp00, fp01, fp10, fp11, fp0, fp1;
			
			fp00 = getIndexed( coords[0], coords[1]);
			fp01 = getIndexed( coords[0]+1, coords[1]);
			fp10 = getIndexed( coords[0], coords[1] +1);
			fp11 = getIndexed( coords[0]+1, coords[1] +1);
			
			fp0 = interpFP( fp00, fp01, fp00.phi, azimuth, fp01.phi);
			fp1 = interpFP( fp10, fp11, fp10.phi, azimuth, fp11.phi);
			fp = interpFP( fp0, fp1, fp0.ele, elevation, fp1.ele);
		}
		
		if( fp == null )
			fp = emptyFieldPoint();
		return fp;
	}
	
	/**
	 * Script form GetFieldAt(azimuth, elevation); all[0] is the call itself, so exactly three
	 * entries are needed.
	 */
	Object 		getFieldAt( Environment e, SetGet[] all ) {
		double azimith, elevation;
		if( all.length != 3 )
			ICode.error(all, "Need azimuth and elevation");
		azimith = all[1].n(e).real();
		elevation = all[2].n(e).real();
		return getFieldAt(azimith, elevation);
	}
	
	boolean noSources() {
		if( forTask == null || forTask.sources == null || forTask.sources.size() == 0 )
			return true;
		return false;
	}
	
	/**
	 * Looks opposite the peak in azimuth. On a hemisphere grid it keeps the same elevation; on a
	 * full sphere it mirrors it, e.g. peak phi 30, ele 20 gives phi 210, ele -20.
	 */
	FieldPoint findBackFieldPoint() {
		if( noSources() )
			return emptyFieldPoint();
		backFieldPoint = emptyFieldPoint();
		if( noSources() )
			return backFieldPoint;
		double phi, elevation;
		
		phi = (getMaxFieldPoint().phi + 180) % 360;
		elevation = getMaxFieldPoint().ele % 90;
		if( getMinElevation() != 0 )
			elevation = -elevation;
		backFieldPoint = getFieldAt(phi, elevation);
		backFieldPoint.newConstructDictionary();
		return backFieldPoint;
	}
	
	Complex 		getBackDBi() {
		FieldPoint		bfp = findBackFieldPoint();
		return new Complex( bfp.getDBi() );
	}
	
	public int fieldWidth() {
		if( noSources() ) return 0;
		return baseStore().numPhi;
	}
	public int fieldHeight() {
		if( noSources() ) return 0;
		return baseStore().numTheta;
	}

	/**
	 * Builds the point at grid indices by summing every source's components at the same angles,
	 * each source scaled by its driven voltage.
	 */
	public FieldPoint getIndexed(int phiIndex, int eleIndex) {
		if( forTask.sources == null )
			return new FieldPoint(null, -1, -1, Complex.NaN, Complex.NaN);
		Complex 			sumH, sumV;
		sumH = sumV = Complex.ZERO;

		FieldStore base = baseStore();
		int theta = eleIndex * base.deltaTh;
		int phi = phiIndex * base.deltaPh;
		
		for( Source s : forTask.sources ) {
			Complex[] EhEv = s.getFieldStore().get( s.drivenVoltage, theta, phi);
			sumH = sumH.plus(EhEv[0]);
			sumV = sumV.plus(EhEv[1]);
		}
		// Sums are ordered vertical then horizontal to match the constructor's Eele, Ephi order.
		FieldPoint newRval = new FieldPoint( getPowerIn, theta, phi, sumV, sumH);
		return newRval;
	}
	
	static final double perDegree = Math.PI / 180.0;

	public double averagePower = Double.NaN;

	public void setPowerIn(double pwrIn) {
		oldPowerIn = pwrIn;
	}
	
	/**
	 * Elevations from 90 downward in steps of deltaTh, sorted ascending by the TreeSet.
	 */
	public TreeSet<Double> getElevationAngles() {
		TreeSet<Double> 				eAngles = new TreeSet<Double>();
		if( noSources() )
			return eAngles;
		FieldStore fs = baseStore();
		for( int i = 0; i <= fs.numTheta; i++ ) {
			double tmp = 90 - i * fs.deltaTh;
			eAngles.add(tmp);
		}
		return eAngles;
	}
	
	public TreeSet<Double> getPhiAngles() {
		TreeSet<Double> 				pAngles = new TreeSet<Double>();
		if( noSources() )
			return pAngles;
		FieldStore fs = baseStore();
		for( int i = 0; i <= fs.numPhi; i++ ) {
			double tmp =  i * fs.deltaPh;
			pAngles.add(tmp);
		}
		return pAngles;
	}

	/**
	 * Per wire and segment, sums each source's current times its driven voltage into
	 * wire.currents. Each source's totalCurrent is pointed at the wire it drives. Exceptions are
	 * printed and otherwise ignored.
	 */
	public static void computeTotalWireCurrents(Task task) {
		boolean				haveSourceCurrents = task.sources != null && task.sources.size() > 0 && task.sources.get(0).sourceCurrents != null;
		try {
		if( haveSourceCurrents ) {
			for( int w = 0; w < task.wires.size(); w++ ) {
				Wire wire = task.wires.get(w);
				ComplexList			sumsForWire = new ComplexList();
				//compute total for this wire
				for( int seg = 0; seg < wire.numSegments; seg++ ) {
					Complex sum = Complex.ZERO;
					for( Source s : task.sources ) {
						Complex tmp = s.sourceCurrents.get(w).get(seg).times( s.drivenVoltage );
						sum = sum.plus( tmp );
					}
					sumsForWire.add(sum); //sum over all sources
				}
				wire.currents = sumsForWire;
				for( Source s : task.sources ) {
					if( s.wire == wire )
						s.totalCurrent = wire;
				}
			}
		}
		} catch( Exception e ) {
			e.printStackTrace();;
		}
	}
	static int				totalsComputed = 0;
	/**
	 * the total field points are all of the source field points summed by angle,
	 * in whatever phase they ended up in.
	 */
	static void computeTotalField( Task task ) {
		// Clears any old field first, so the task has none if there are no sources or no field
		// store.
		task.field = null;
		if( task.sources.size() == 0 )
			return;
		
		FieldStore base = task.sources.get(0).getFieldStore();
		if( base == null )
			return;
		
		Fields totalField = new Fields();
		totalField.setPowerIn(task.totalPower());
		totalField.forTask = task;
		task.field = totalField;
		computeTotalWireCurrents(task);
	}
	
	/**
	 * Grid points of the main lobe, keyed as ele*1000 + phi, e.g. ele 20, phi 45 gives 20045.
	 */
	HashSet<Double> inBeam = new HashSet<>();
	
	/**
	 * marks the main lobe around the max field point, then scans outward from the max
	 * in azimuth and elevation to find the 3dB points of the beam
	 */
	void evaluateBeam() {
		// Every call marks the lobe afresh, since readers clear the marks after use; only the
		// beam's extent is kept.
		inBeam.clear();
		// The fill runs before the cache check, because "beam" and maxSideLobe clear the marks
		// after use.
		sideLobeRecurrant(getMaxFieldPoint());
		if( beam != null ) return;
		
		double minPhi, maxPhi, minEle, maxEle;
		FieldPoint max = getMaxFieldPoint();
		if( max == null ) return;
		minPhi = maxPhi = max.phi;
		minEle = maxEle = max.ele;

		double scn = 0;
		
		// Steps one degree at a time up to 89 in each direction and keeps the last angle still
		// within 3 dB of the peak.
		for( scn = 1; scn < 90; scn++ ) {
			FieldPoint fp = getFieldAt(max.phi + scn, max.ele);
			if( fp.getDBi() < max.getDBi() - 3.0 )
				break;
			maxPhi = fp.phi;
		}
		
		for( scn = 1; scn < 90; scn++ ) {
			FieldPoint fp = getFieldAt(max.phi - scn, max.ele);
			if( fp.getDBi() < max.getDBi() - 3.0 )
				break;
			minPhi = fp.phi;
		}
		
		for( scn = 1; scn < 90; scn++ ) {
			FieldPoint fp = getFieldAt(max.phi, max.ele + scn);
			if( fp.getDBi() < max.getDBi() - 3.0 )
				break;
			maxEle = fp.ele;
		}

		for( scn = 1; scn < 90; scn++ ) {
			FieldPoint fp = getFieldAt(max.phi, max.ele - scn);
			if( fp.getDBi() < max.getDBi() - 3.0 )
				break;
			minEle = fp.ele;
		}
		
		beam = new ComplexListList( new ComplexList( new double[] {minPhi, maxPhi }), 
												new ComplexList( new double[] {minEle, maxEle }));
	}
	
	boolean inBeamP( FieldPoint fp ) {
		double key = fp.ele * 1000 + fp.phi;
		boolean tmp = inBeam.contains(key);
		return tmp;
	}
	
	/**
	 * The lobe spreads only downhill into unmarked points, so the fill stops at the nulls around
	 * the main lobe.
	 */
	private boolean needsSpread(FieldPoint from, FieldPoint to) {
		if( inBeamP(to))
			return false;
		if( to.getDBi() < from.getDBi() )
			return true;
		return false;
	}
	
	/**
	 * Marks this point, then visits the eight grid neighbours one step away in phi and elevation
	 * and recurses into those needsSpread accepts.
	 */
	private void sideLobeRecurrant( FieldPoint fp ) {
		if( noSources() )
			return;

		inBeam.add(fp.ele * 1000 + fp.phi);
		FieldStore				fs = baseStore();
		
		for( int i = -1; i <= 1; i++) {
			for( int j = -1; j <= 1; j++ ) {
				if( i != 0 || j != 0 ) {
					FieldPoint n = getFieldAt(fp.phi + i * fs.deltaPh, fp.ele + j * fs.deltaTh);
					if( needsSpread(fp, n) ) {
						sideLobeRecurrant(n);
					}
				}
			}
		}
	}

	static int		uniqueMarker = 0;
	/**
	 * Highest-dBi grid point outside the marked main lobe; null if every point is marked.
	 */
	public FieldPoint maxSideLobe() {
		evaluateBeam();
		
		FieldPoint max = null;
		for( int phiIndex = 0; phiIndex < fieldWidth(); phiIndex++ )
			for( int thetaIndex = 0; thetaIndex < fieldHeight(); thetaIndex++ ) {
				FieldPoint fp = getIndexed( phiIndex, thetaIndex );
				// Phi 360 repeats phi 0, so it is skipped.
				if( fp.phi != 360 ) {
					if( !inBeamP( fp )) {
						if( max == null )
							max = fp;
						else if( fp.getDBi() > max.getDBi() )
							max = fp;
					}
				}
			}
		inBeam.clear();
		return max;
	}
}
