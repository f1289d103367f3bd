/*
 * Provides a script-visible spline object that stores keyed sample points and interpolates between
 * them. Points are written through ElementHook.set, which flattens each value into real/imaginary
 * doubles (after the active mapping), stores them in a sorted map and clears isFit. Reading a hook
 * refits the CubicSplines lazily, evaluates them at the hook's key and unmaps the result. The
 * first element stored fixes the row width and whether elements are single numbers or arrays.
 */
package splines;

import jalnobex.Complex;
import jalnobex.PreferencesMenu;
import jalnobex.SCMath;

import interp.AnArray;
import interp.BadAssign;
import interp.BadValue;
import interp.ClassStruct;
import interp.Environment;
import interp.ICode;
import interp.NeedsReferrer;
import interp.SetGet;
import interp.SrcTag;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import lists.ComplexList;
import lists.ComplexListList;

import storage.Storage;

import utilities.S;

public class AnvilSpline extends ClassStruct implements NeedsReferrer
{
	Storage referrer;
	/**
	 * Being sorted lets firstEntry and lastEntry give the covered range, and gives fit its x
	 * values in ascending order.
	 */
	TreeMap<Double,Double[]> map = new TreeMap<Double,Double[]>();		// Keys are always simple not Complex, Values can be complex
	double [][] data = new double[0][0];
	boolean isFit = false;								// Cleared whenever elements or slopes change, triggering a refit
	/**
	 * Null until the first element is set; every later element must have the same length.
	 */
	Integer valsWidth = null;							// How wide is each set of Values
	/**
	 * Null until the first flatten call. After that it fixes whether eval returns one Complex or a
	 * list.
	 */
	Boolean elementsNotAnArray = null;					// Did the user use lots of arrays or lots of single complexes
	
	
	public SetGet makeElementHook(SetGet index,double x)
	{	return new ElementHook(index,x);
	}
	
	private Complex getFrom()		// Lowest key covered by this set of splines
	{
		Map.Entry<Double,Double[]> entry = map.firstEntry();
		if(entry==null) return Complex.NaN;
		return new Complex(entry.getKey());
	}

	private Complex getTo()		// Highest key covered by this set of splines
	{
		Map.Entry<Double,Double[]> entry = map.lastEntry();
		if(entry==null) return Complex.NaN;
		return new Complex(entry.getKey());
	}

	private Complex getSize()					
	{ return new Complex(map.size());
	}

	interface Mapping
	{	public String mapName();
		public Complex map(Complex input);
		public Complex unmap(Complex input);
	}
	
	Mapping dfltMapping = new Mapping()
	{	public String mapName() { return "rectangular";}
		public Complex map(Complex in) { return in;}
		public Complex unmap(Complex in) { return in;}
	};
	
	/**
	 * Values are stored as SCMath.gamma(z, Complex.FIFTY) and converted back with arcGamma when
	 * evaluated.
	 */
	Mapping polarMapping = new Mapping()
	{	public String mapName() { return "polar";}
		public Complex map(Complex z) { return SCMath.gamma(z,Complex.FIFTY);}
		public Complex unmap(Complex z) { return SCMath.arcGamma(z,Complex.FIFTY);}
	};
	
	Mapping activeMap = dfltMapping;
	
	/**
	 * A type of "polar", in any case, selects polarMapping; anything else keeps the rectangular
	 * mapping. Each row of array gives its first value's real part as the key and the rest as the
	 * element's values. Each row is changed in place by removing its key.
	 */
	public AnvilSpline(SetGet sg4e,String type,ComplexListList array)
	{	super(null, null);
		if("polar".equalsIgnoreCase(type)) activeMap = polarMapping;
		add(	Storage.makeDerived(null,"from", e ->getFrom()),
				Storage.makeDerived(null,"to", e ->getTo()),
				Storage.makeDerived(null,"size", e ->getSize()),
				Storage.makeDerived(null,"startSlope", e ->makeList(startSlope),(e,v) -> setStartSlope(v)),
				Storage.makeDerived(null,"endSlope", e ->makeList(endSlope),(e,v) -> setEndSlope(v)),
				Storage.makeDerived(null,"mapping", e ->activeMap.mapName()),
				Storage.makeDerived(null,"Elements", e ->makeElementList())
		);
		if(array == null) return;		// Just a placeholder
		for(ComplexList element : array)
		{	Complex key = element.get(0);
			element.remove(0);
			ElementHook eh = new ElementHook(sg4e,key.real());
		    eh.set(null,element);
		}
	}
	S myS = new S();
	
	/**
	 * Builds one [key, values] pair per map entry, in key order; an entry whose conversion throws
	 * BadValue is skipped without notice.
	 */
	AnArray makeElementList()
	{	AnArray rval = new AnArray();
		for(Map.Entry<Double,Double[]> entry : map.entrySet())
		{	 Double k = entry.getKey();
			 try {
				 ComplexList vals = new ComplexList(entry.getValue());
				 AnArray tmp = new AnArray(new Complex(k),vals);
				 rval.add(new Object[] {tmp} );
			}
			catch(BadValue e) {}
		}
		return rval;
	}
	
	
	ComplexList makeList(Double[] args)
	{	if(args == null) return null;
		try {
			return new ComplexList(args);
		} catch (BadValue e) {PreferencesMenu.printStackTrace(e);
			return null;
		}
	}
	
	Double[] startSlope = null;
	/**
	 * Slopes are flattened without the mapping. flatten also checks and sets elementsNotAnArray,
	 * so a slope must have the same shape as the elements. Clearing isFit makes the next read
	 * refit.
	 */
	Object setStartSlope(Object v)
	{	
		startSlope = flatten(referrer.getSrcTag(),v,false);
		isFit = false;
		return v;
	}
	
	Double []endSlope = null;
	CubicSpline [] splines;			// One for real, one for imag, one for x, one for y..
	Object setEndSlope(Object v)
	{	
		endSlope = flatten(referrer.getSrcTag(),v,false);
		isFit = false;
		return v;
	}
	class ElementHook implements SetGet
	{	SetGet setGet4Errors;
		double key;
		public ElementHook(SetGet sg4e,double k)
		 {	setGet4Errors = sg4e;
		 	key = k;
		 }
		
		public SrcTag getSrcTag() { return setGet4Errors.getSrcTag();}
		/**
		 * Stores the mapped values under this hook's key, replacing any earlier values for that
		 * key. A length that differs from the first element's length is reported through
		 * ICode.error.
		 */
		public Object set(Environment e,Object v)
		{	isFit = false;
		    Double [] vals = new Double[0];
	    	vals = flatten(setGet4Errors.getSrcTag(),v,true);
			if(valsWidth == null) valsWidth = vals.length;
			else if(vals.length != valsWidth) ICode.error(setGet4Errors,"All elements must have same width");
			if(valsWidth == null) valsWidth = vals.length;
			map.put(key,vals);
			return v;
		}	
		
		/**
		 * Refits only when an element or slope has changed since the last fit, and reports an
		 * error if nothing has been stored yet.
		 */
		public Object get(Environment e)
		{	
			if(!isFit) 					// Have the elements changed?
			{	if(valsWidth == null) ICode.error(setGet4Errors,"No data in Spline");
				fit();					// Yes, fit the splines to 'em
			}
			Object rval = null;
			try {
				rval = eval(key);
			} catch (Exception e1) {
				ICode.error(setGet4Errors,"Exception during spline eval " + e1.getMessage());
			}
			return	rval;
		}	
	
		public Complex n(Environment e)
		{	Object o = get(e);
			if(!(o instanceof Complex))
				ICode.error(setGet4Errors,"Result was not a single Complex:" + o);
			return (Complex)o;
		}

	    public boolean getReadOnly() { return false; }
	   
		
	}
	
	/**
	 * A single Complex becomes one real/imaginary pair, so 1+2i gives [1.0, 2.0]; an array of two
	 * Complex values gives four doubles. A non-Complex entry throws BadAssign. The mapping is
	 * applied only when doMap is true.
	 */
	Double [] flatten(SrcTag reportTo,Object v,boolean doMap)
	{	boolean singleComplex = false;
		ArrayList<Object> vals;
		if(v instanceof Complex) 
		{	singleComplex = true;
			vals = new ArrayList<Object>();
			vals.add(v);
		}
		else if(v instanceof AnArray)
			vals =  ((AnArray)v).toArrayList();
		else if(v instanceof ArrayList)
			vals =  (ArrayList<Object>)v;
		else 
			throw new BadAssign(reportTo,"Bad array type for spline:"+v);  //X HANDLE CROSSED REAL IMAJIMARY CASE
		if(elementsNotAnArray != null && elementsNotAnArray != singleComplex) 
			throw new BadAssign(reportTo,"elements must all be arrays or all numeric:"+v);
		elementsNotAnArray = singleComplex;
		ArrayList<Double> rval = new ArrayList<Double>();
		for(Object val : vals)
		{	
			if(!(val instanceof Complex))
				throw new BadAssign(reportTo,"Only numbers can go into a spline " + v);
			Complex tmp = (Complex) val;
			if(doMap) tmp = activeMap.map(tmp);
			rval.add(tmp.real());
			rval.add(tmp.imag());
		}
		return rval.toArray(new Double[0]);
	}
	
	void fit()
	{	isFit = true;
		if(map.size() == 1) return;					// Only one value, nothing to fit (the lookup method will return it for any index) 
		splines = new CubicSpline[valsWidth*2];		// Need two for each set, one for real, one for imaginary
		int size = map.size();
		double[] xs = new double[size];
		double[][] ys = new double[valsWidth*2][size];
		int ptr = 0;
		for(Map.Entry<Double,Double[]> entry : map.entrySet())
		{	xs[ptr] = entry.getKey();
			for(int j=0;j<entry.getValue().length;++j)
			{	ys[j][ptr] = (entry.getValue())[j];
			}
			++ptr;
		}
		for(int i=0;i<valsWidth;++i) 
		{	splines[i] = new CubicSpline();
			double sSlope = Double.NaN;
			// NaN is passed for an end that has no slope set.
			if(startSlope != null) sSlope = startSlope[i];
			double eSlope = Double.NaN;
			if(endSlope != null) eSlope = endSlope[i];

			splines[i].Fit(xs,ys[i],sSlope,eSlope,false);
		}
	}
	
	Object eval(double key) throws Exception
	{		Double[] row = new Double[valsWidth*2];
			if(map.size() != 1)
			for(int i=0;i<valsWidth;++i)
			{	double [] tmpArray = splines[i].Eval(new double[]{key},false);		//X (key) should be an array to allow for multiple rows here
				row[i] = tmpArray[0];
			}
			else 
			{	Map.Entry<Double,Double[]> only = map.firstEntry();
				row = only.getValue();
			}
			ComplexList rval = new ComplexList();
			for(int i=0;i < valsWidth/2;++i)
			{	Complex entry = activeMap.unmap(new Complex(row[i*2],row[i*2+1]));
				rval.add(entry);
			}
			// In single-number mode the first value is returned on its own rather than as a list.
			if(elementsNotAnArray) return rval.get(0);
			return rval;
	}
	
	public void setReferrer(Storage st) { referrer = st;}

}
