/*
 * Holds an ordered list of Storage cells, tells ChangeListeners about changes, and can treat the
 * list as a table of rows keyed on one numeric column. The first lookup on a key column builds a
 * TreeMap for it, cached inside MyElements, and every add, remove or clear through MyElements
 * drops all cached maps. treeRoutine is the entry point for ordered lookups and for the
 * rectangular, polar and circular interpolations. ElementHook exposes one index as a SetGet, so
 * assignments to an element go through the array.
 */
package interp;

import jalnobex.Complex;
import jalnobex.SCMath;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import linearAlgebra.MatricesException;
import linearAlgebra.Plane;

import storage.Memory;
import storage.Storage;

import utilities.S;
import utilities.XYZ;

public class AnArray implements Iterable<Storage>,RWControl {

	SrcTag srcTag;
	public SrcTag getSrcTag() {
		return srcTag;
	}

    /**
     * Wraps the cell list so that each structural change also discards the cached key maps.
     * Writing a new value into an existing cell does not pass through here, so rebuild() is how
     * those maps are dropped after such a write.
     */
    class MyElements { 
        ArrayList<Storage> theElements = new ArrayList<Storage>();                         
        /**
         * Indexed by key column; a null slot means that column's map has not been built yet.
         */
        public ArrayList<TreeMap<Complex,AnArray>> treeMapArray = null;
 
        public Storage add(Storage s) {
            treeMapArray = null;
            theElements.add(s);
            return s;
        }
        
        public Storage add(int i,Storage s) {
            treeMapArray = null;
            theElements.add(i,s);
            return s;
        }
        
        public Storage remove(int i) {
            treeMapArray = null;
            return theElements.remove(i);            
        }
        
        public boolean remove(Storage s) {
            treeMapArray = null;
            return theElements.remove(s); 
        }
        
        public void clear() {
            treeMapArray = null;
            theElements.clear();            
        }
        
        public int size() {
            return theElements.size();
        }
        
        public Storage get(int i) {
            return theElements.get(i);
        }

        public Iterator<Storage> iterator() {
            return theElements.iterator();
        }
        
        public ArrayList<Object> toArrayList() {
            ArrayList<Object> rval = new ArrayList<Object>();
            for(Storage st:theElements) {rval.add(st.get(null));}
            return rval;
        }
        
        public void invalidate() {
            treeMapArray = null;
        }
          
    }
    
    MyElements elements = new MyElements();

	/**
	 * Keys the entries "[0]", "[1]" and so on in list order, each holding the cell's current value
	 * read with a null Environment.
	 */
	public Dictionary convertToDictionary() {
		Dictionary rval = new Dictionary();
		int index = 0;
		for(Storage st:elements.theElements) {
			Object val = st.get(null);
			rval.add("["+index+"]",val);
			index++;
		}
        return rval;
	}
    
    ArrayList<ChangeListener> listeners = new ArrayList<ChangeListener>();
    /**
     * Removing first keeps each listener registered once. Adding an existing listener again moves
     * it to the end of the notify order.
     */
    public void addChangeListener(ChangeListener cl) {
        listeners.remove(cl);
        listeners.add(cl);
    }
    public void removeChangeListener(ChangeListener cl) {
        listeners.remove(cl);
    }
    /**
     * The event source is the action name, such as "add", not the array itself.
     */
    void notify(String what) {
        if(listeners.size() == 0) return;
        ChangeEvent ce = new ChangeEvent(what);
        for(ChangeListener cl:listeners) cl.stateChanged(ce);
    }
    
    /**
     * Adopts the given cells themselves, so later writes to them show up here; no event is fired.
     */
    public AnArray(ArrayList<Storage> values) {
        for(Storage value : values) {
            elements.add(value);
        }    	
    }
	
    
    public AnArray(Object ... values) {
        for(Object value : values) {
            elements.add(new Memory(new Token("<unnamedArray>"), value));
        }
    }
    
    /**
     * Wraps each value in its own cell and fires one "append" for the whole call. Returns the last
     * new cell, or null when no values are given.
     */
    public Storage append(Object ... values) {
        Storage rval = null;
        for(Object value : values) {
            rval = new Memory(new Token("<unnamedArray>"), value);
            elements.add(rval);
        }
        notify("append");
        return rval;
    }
      
    public Storage get(int i) {
        return elements.get(i);
       }
    
    public void add(Storage ... st)  {
        for(Storage s:st) elements.add(s);
        notify("add"); 
    }
    
    /**
     * Each wrapped object goes through add(Storage...), which notifies on its own, so add(a, b)
     * fires three "add" events.
     */
    public void add(Object ... objs) {
        for(Object obj:objs) add(new Memory("ArrayElement",obj));
        notify("add");
    }
        
    public void add(double d) {add(new Complex(d));}

    public void add(Double d) {add(new Complex(d.doubleValue()));}
    
    /**
     * Fires "remove" even when the cell was not in the list; the return value tells whether it
     * was.
     */
    public boolean remove(Storage st) {
        boolean rval = elements.remove(st);
        notify("remove");
        return rval;
    }

    public void add(int i,Storage st) {
        elements.add(i,st);
        notify("add");
    }
    
    public Storage remove(int i) {
        Storage rval = elements.remove(i);
        notify("remove");
        return rval;    	
    }
    
    public int size() {
        return elements.size();
    }

     public void clear() {
        elements.clear();
        notify("clear");
    }

    
    public String toString() { 
       return ICode.stringify(null, this);
    }
     
        public Iterator<Storage> iterator() {
            return elements.iterator();
        }
        
       public ArrayList<Object> toArrayList() {
              return elements.toArrayList();
        }

       public class ArrayException extends RuntimeException {
           public String message = null;
           public ArrayException(String msg) {
               message = msg;
           }
           @Override
           public String getMessage() {
               return message;
           }
           
       }

       /**
        * Turns each element into a row and keys it by that row's Complex value in the given
        * column. A non-array element becomes a one-column row, so only column 0 works for it. A
        * later row with an equal key replaces the earlier one.
        */
       TreeMap<Complex,AnArray> buildTree(int column) {
           TreeMap<Complex,AnArray> tm = new TreeMap<Complex,AnArray>();
           for(Object scn : toArrayList()) {
               AnArray row;
               if(!(scn instanceof AnArray)) {
                   AnArray tmp = new AnArray();
                   tmp.add(new Memory("ArrayElement",scn));
                   scn = tmp;
               }
               row = (AnArray) scn;
               if(row.size() <= column) throw new ArrayException("must have rows wide enough for column "+column);
               Object el = row.get(column).get(null);
               if(!(el instanceof Complex)) {
                   throw new ArrayException("column "+column+" must be a number but is '"+el+"'");
               }
               tm.put((Complex) el,row);
           }
           return tm;
       }
       
       /**
        * Pads the cache list with nulls up to the requested column, then builds that column's map
        * once and reuses it until the elements change or rebuild() runs. A negative column makes
        * the list lookup throw IndexOutOfBoundsException.
        */
       TreeMap<Complex,AnArray> ensureTreeMap(int column) {
           if(elements.treeMapArray == null) {
               elements.treeMapArray = new ArrayList<TreeMap<Complex,AnArray>>();
           }
           while(elements.treeMapArray.size() <= column) {
               elements.treeMapArray.add(null);
           }
           TreeMap<Complex, AnArray> tm = elements.treeMapArray.get(column);
           if(tm == null) {
               tm = buildTree(column);
               elements.treeMapArray.set(column, tm);
           }
           return tm;
       }
       
       public void rebuild() {
    	   elements.treeMapArray = null;	   
       }
       
       // op: -3 first, -2 lower, -1 floor, 0 exact, 1 ceiling, 2 higher, 3 last,
       //     10 all rows in key order, 20 polar, 21 rectangular, 22 circular interpolation
       public Object treeRoutine(Complex k, int op, int column) {
           // Interpolations return a new array, except when k equals an existing key: then the
           // stored row itself is returned.
           TreeMap<Complex, AnArray> tm = ensureTreeMap(column);
           Map.Entry<Complex, AnArray> val = null;
           
           switch(op) {
           case -3:	val = tm.firstEntry();          break;
           case -2:	val = tm.lowerEntry(k);         break;
           case -1:	val = tm.floorEntry(k);         break;
           case 0:	return tm.get(k);
           case 1:	val = tm.ceilingEntry(k);       break;
           case 2:	val = tm.higherEntry(k);        break;
           case 3:	val = tm.lastEntry();           break;
           // Collects the row references into a new array in key order; rows that shared a key
           // appear once.
           case 10:	   {
        	   AnArray rslt = new AnArray();
	       		for(Map.Entry<Complex,AnArray> entry: tm.entrySet())
                   	rslt.add(new Memory("ArrayElement",entry.getValue()));
           	return rslt;
           }
           case 20: return polar(column, k);
           case 21:	   {
               // Both neighbours must exist, so k has to lie between this column's smallest and
               // largest keys.
               Map.Entry<Complex,AnArray> floor   = tm.floorEntry(k);
               Map.Entry<Complex,AnArray> ceiling = tm.ceilingEntry(k);
               AnArray fa = getAnArray(floor);
               AnArray ca = getAnArray(ceiling);
               if(fa == null) throw new ArrayException("No floor for key:"+k);
               if(ca == null) throw new ArrayException("No ceiling for key:"+k);

        	   return rectangular(fa,ca,column,k);
           }
           case 22:     return circular(column,k);
           default: throw new ArrayException("Internal AnArray tree operation");
           }

           // returns null if no floor, first or last is empty.
           if(val != null) return val.getValue();
           return null;
       }
       
       AnArray getAnArray(Map.Entry<Complex,AnArray> me) {
           if(me == null) return null;
           AnArray val = me.getValue();
           return val;
       }
       
       static S myS = new S();
       
       /**
        * Linearly interpolates every column by how far k lies between the two keys. With keys 10
        * and 20 and k = 12, frac is 0.2, so a column holding 100 and 200 gives 120. The loop runs
        * over the ceiling row's width, so the floor row must be at least that wide.
        */
       AnArray rectangular(AnArray floor,AnArray ceiling,int column, Complex k) {
           Complex fVal = floor.get(column).n(null);
           Complex cVal = ceiling.get(column).n(null);
           if(fVal.equals(k)) return floor;
           if(cVal.equals(k)) return ceiling;
           Complex frac = k.minus(fVal).safeDiv(cVal.minus(fVal));
           AnArray rval = new AnArray();
           
           for(int i=0;i<ceiling.size();i++) {
               fVal = floor.get(i).n(null);
               cVal = ceiling.get(i).n(null);
               Complex inside = cVal.minus(fVal).times(frac).plus(fVal);
               rval.add(inside);
           }
           return rval;
       }

       /**
        * Returns the signed turn from one angle to the other, folded by a full turn when it passes
        * ±180. From 170° to -170°, the raw -340 becomes +20.
        */
       double degreesFromTo(Complex from, Complex to) {
           double angleF = from.degrees();
           double angleT = to.degrees();
           double diff = angleT - angleF;
           if(diff > 180) diff = diff - 360.0;
           if(diff < -180) diff = diff + 360;
           return diff;
       }
       
       
       /**
        * A candidate neighbour row for circular interpolation. ary is kept even when key is left
        * null, and any element with magnitude 1e50 or more counts as huge.
        */
       class E {
           Complex key; // null if no entry or the row holds a huge value
           AnArray ary;
           public E(Map.Entry<Complex,AnArray> me, int column) {
               if(me == null) return;
               ary = me.getValue(); 
               for(int i=0;i<ary.size();i++) {
                   Complex v = ary.get(i).n(null);
                   if(v.magnitude() >= 1e50) return;
               }
               key = me.getKey();
           }
       }
       
       /**
        * Finds three consecutive usable keys in ascending order: the floor of k and up to two keys
        * above it, then keys below to make up three. With keys 1 to 5, k = 2.5 gives 2,3,4; k =
        * 4.5 and k = 10 give 3,4,5; k = 0 gives 1,2,3. A huge row stops the upward walk, but one
        * met going downward makes the result null.
        */
       E[] threeEntries(TreeMap<Complex,AnArray> tm, int column, Complex k) {
           ArrayList<E> work = new ArrayList<E>();
           Complex wk = k; 
           E seed = new E(tm.floorEntry(wk),column);
           if(seed.key != null) work.add(seed);
           while(work.size() < 3) {
               seed = new E(tm.higherEntry(wk),column);
               if(seed.key == null) break;
               work.add(seed);
               wk = seed.key;
           }

           wk = k;
           if(work.size() != 0) wk = work.get(0).key; 
           while(work.size() < 3) {
               seed = new E(tm.lowerEntry(wk),column);
               if(seed.key == null) return null;
               work.add(0,seed);
               wk = seed.key;
           }

           if(work.size() != 3) return null;
           return work.toArray(new E[0]);
       }
       
       
       /**
        * For each non-key column, fits a circle through the three neighbouring rows' complex
        * values and rotates along it from the middle row e[1]; the key column just receives k. A k
        * outside the key range still gets three rows from threeEntries, so it is extrapolated.
        */
       AnArray circular(int column, Complex k) {
           AnArray rval = new AnArray();
           TreeMap<Complex, AnArray> tm = ensureTreeMap(column);
           E[] e = threeEntries(tm,column, k);
           if(e == null) throw new ArrayException("Couldn't find three points around:"+k);
           
           
           // e0, e1 and e2 have different arrays, and keys are not infinity
           if(e[0].ary == null || e[0].ary.size() == 0) throw new ArrayException("data arrays have bad sizes" + k);
           int  arySize    = e[0].ary.size();
           // before ends as the index of the first of the three keys above k, or 3 if none is
           // above. With keys 10, 20, 30, k = 15 gives 1 and k = 25 gives 2.
           int before = 0;
           
           // get out if we're on a row
           while(before < e.length) {
           int compared=k.compareTo((e[before].key)); 
           if(compared < 0 ) break;
           if(compared == 0) return e[before].ary;
           before++;
           }
           
           // All three rows must be as wide as e[0], which sets how many columns the result has.
           if(e[1].ary != null && e[1].ary.size() != arySize) throw new ArrayException("data arrays have bad sizes" + k);
           if(e[2].ary != null && e[2].ary.size() != arySize) throw new ArrayException("data arrays have bad sizes" + k);
           
           try {
           for(int i=0;i<arySize;i++) {
              if(i == column) {
                  rval.add(k);
                  continue;
              }
              Complex z0 = e[0].ary.get(i).n(null);
              Complex z1 = e[1].ary.get(i).n(null);
              Complex z2 = e[2].ary.get(i).n(null);
              
// plane line and point
              XYZ point0 = new XYZ(z0);
              XYZ point1 = new XYZ(z1);
              XYZ point2 = new XYZ(z2);
              
              Plane s0 = new Plane(point0,point1);
              Plane s1 = new Plane(point1,point2);
              Plane s2 = new Plane(0.0,0.0,1.0,0.0);
              
              XYZ center = s0.intersects(s1, s2);
              double r = center.distance(point0);
              Complex C = new Complex(center.x, center.y);
              double mC = C.magnitude();
              // d = sqrt(1 - r²/|C|²) scales the arc center to give Zo. When r exceeds |C| the
              // root's argument is negative, so d is NaN.
              double d = Math.sqrt(1-r*r/mC/mC);
              Complex Zo = C.times(d);
              Complex g0 = SCMath.gamma(z0,Zo);
              Complex g1 = SCMath.gamma(z1,Zo);
              Complex g2 = SCMath.gamma(z2,Zo);

              Complex rsltGamma;
              // Below the middle key, frac is (e1 - k)/(e1 - e0) and scales g1.radians(g0).
              // Otherwise frac is (k - e1)/(e2 - e1), scales g2.radians(g1), and the rotation sign
              // flips. With keys 10, 20, 30, both k = 15 and k = 25 give 0.5. Only the real part
              // of frac is used.
              if(before <=1) {
                  Complex span = e[1].key.minus(e[0].key); // 1-0
                  Complex frac = e[1].key.minus(k).safeDiv(span); // 1-k/1-0
                  double radians = g1.radians(g0);
                  double rotate = radians*frac.real();
                  rsltGamma = g1.rotateRadians(rotate);
              } else {
                  Complex span = e[2].key.minus(e[1].key); // 2-1
                  Complex frac = k.minus(e[1].key).safeDiv(span); // k-1/2-1
                  double radians = g2.radians(g1);
                  double rotate = radians*frac.real();
                  rsltGamma = g1.rotateRadians(-rotate);
              }
              
              
              rval.add(SCMath.arcGamma(rsltGamma, Zo));
          }
           } catch(MatricesException exc) {
        	   throw new ArrayException("couldn't find center of arc at key:"+k);
           }
           
           return rval;
       }
       
       /**
        * Interpolates between the floor and ceiling rows with a real fraction. The key column is
        * interpolated linearly; every other column uses log of magnitude and the signed angle from
        * degreesFromTo. Magnitudes 1 and 100 at frac 0.5 give 10, and angles 170° and -170° give
        * 180°. Keys must be purely real and k must lie within the key range.
        */
       AnArray polar(int column, Complex k) {
           TreeMap<Complex, AnArray> tm = ensureTreeMap(column);
           Map.Entry<Complex,AnArray> floor   = tm.floorEntry(k);
           Map.Entry<Complex,AnArray> ceiling = tm.ceilingEntry(k);
           AnArray fa = getAnArray(floor);
           AnArray ca = getAnArray(ceiling);
           if(fa == null) throw new ArrayException("No floor for key:"+k);
           if(ca == null) throw new ArrayException("No ceiling for key:"+k);
           
           Complex fVal = fa.get(column).n(null);
           Complex cVal = ca.get(column).n(null);
           if(fVal.equals(k)) return fa;
           if(cVal.equals(k)) return ca;
           if(cVal.imag() != 0 || fVal.imag() != 0 || k.imag() != 0) 
               throw new ArrayException("can't polar interpolate between complex keys, column:"+column+" key"+k);
           double frac  = (k.real()-fVal.real())/(cVal.real()-fVal.real());
           
           // now we go thru the sectors but may need to do tricks for 0 magnitude
           AnArray rval = new AnArray();
           
           for(int i=0;i<ca.size();i++) {
               fVal = fa.get(i).n(null);
               cVal = ca.get(i).n(null);
               // Zero magnitudes are replaced with Complex.TINY before the logarithms below are
               // taken.
               if(fVal.magnitude() == 0) fVal = Complex.TINY;
               if(cVal.magnitude() == 0) cVal = Complex.TINY;
               Complex inside;
               if(i == column) {
                   inside = cVal.minus(fVal).times(frac).plus(fVal);
               } else {
                   double growth = Math.log(cVal.magnitude())- Math.log(fVal.magnitude());
                   double iLogM   = frac*growth  + Math.log(fVal.magnitude());
                   double iM      = Math.exp(iLogM);
                   double iA      = frac*degreesFromTo(fVal,cVal) + fVal.degrees();
                   inside = SCMath.rotateByDegrees(new Complex(iM), new Complex(iA));
               }
               rval.add(inside);
           }
           return rval;
       }
       
    SetGet makeElementHook(SetGet index,int i) {
    	return new ElementHook(index,i);
    }
    
    /**
     * Binds index i of this array as a SetGet, with errors reported against the SetGet given at
     * creation. The index is checked against the current size on each access, not at creation.
     * After inserts or removals it therefore addresses whatever cell is now at i.
     */
    class ElementHook implements SetGet {
    	AnArray theArray;
        SetGet setGet4Errors;
    	int i;
    	public ElementHook(SetGet sg4e, int index) {
    		theArray = AnArray.this;
    		setGet4Errors = sg4e;
    		i = index;
    	}
    	
    	public SrcTag getSrcTag() {
    		return setGet4Errors.getSrcTag();
    	}
    	
    	/**
    	 * Writes through the cell's own set with a null Environment, then fires "value set". The
    	 * cached key maps are left as they were.
    	 */
    	@Override
    	public Object set(Environment e, Object v) {
    		if(i < 0 || i >= size()) ICode.error(setGet4Errors,"Index out of range");
    		Object rval = theArray.elements.theElements.get(i).set(null, v);
    		theArray.notify("value set");
    		return rval;
    	}

    	@Override
    	public Object get(Environment e) {    
    		if(i < 0 || i >= size()) ICode.error(setGet4Errors,"Index out of range");
    		return theArray.elements.theElements.get(i).get(null);
    	}

    	@Override
    	public Complex n(Environment e) {
    		Object o = get(e);
    		if(o instanceof  Complex) return (Complex) o;
    		ICode.error(theArray,"Expected entry to be number but was:" + o);
    		return Complex.NaN;
    	}

    	/**
    	 * A read-only array raises BadAssign instead of returning true; otherwise the answer is
    	 * the cell's own flag.
    	 */
    	@Override
    	public boolean getReadOnly() {
    		if(theArray.getReadOnly()) throw new BadAssign(setGet4Errors.getSrcTag(),"Array is Read Only");
    		if(i < 0 || i >= size())   ICode.error(setGet4Errors,"Index out of range");
    		return theArray.elements.theElements.get(i).getReadOnly();
    	}
    	
    };

    /**
     * ElementHook.getReadOnly checks this flag before each cell's own flag.
     */
    boolean readOnly = false;
    
    public boolean getReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean is) {
   	  readOnly = is;
    }
    
}
