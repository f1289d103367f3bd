/*
 * Holds the geometry and material parameters of a sliced conductor model and publishes them as
 * named derived entries in the Dictionary it extends. The constructor splits the slice count
 * between conductor and shield, builds a square mutual matrix filled with NaN, and then registers
 * entries. Which entries exist depends on the twinlead and useK2 flags, which are fixed at
 * construction. Each entry's lambda reads the fields when it runs, so later changes to a field
 * show up in its entry. Static hit and miss counters are shared by all instances and reported
 * through a nested dictionary.
 */
package ccs;

import jalnobex.Complex;

import components.ComponentTLine;

import interp.AnArray;
import interp.Dictionary;

import java.util.concurrent.ConcurrentHashMap;

import storage.Storage;

import utilities.S;

/** This class extends the Dictionary class and adds instance variables and
 * member functions.
 * */
 
public class CCSEnvironment extends Dictionary {
  public final static double Rlcs = 1.43e-7;
  public final static double Ulcs = 100;
  public final static double Rcu =  1.72E-8;
  double lFactor = 1.0;	//PER_UNITS are multiplied by this.
  final boolean twinlead;	// Coax if False, else Twinlead
  final boolean useK2;	// True if using K2, False if using dieK and dieEPS
  String who;		//just for reminders during debug.
  boolean perfectShield;

  int numCondSlices = 1;
  int totalSlices = 2;
  int sliceType = 0;	// 0-->annuli, 1-->square, 2-->other method.
  double relMU = 100;	// Average for resultant slice.
  double newInnerRes = 1.43e-7;
  double barrierR = 0;
  double newOuterRes = 1.72e-8;	// perfectShield, see below.
  double conductorR = 1.0e-3;
  double dieEPS = 1.0;
  double shieldStartR = 2.5e-3;
  double shieldEndR = 2.6e-3;
  double dieK = 0.0;
  double shieldOhmsPkm = 1.0;
  /**
   * Square matrix of size totalSlices by totalSlices once constructed; an entry left as NaN has
   * not been set by setMutual.
   */
  private double[][] mutuals = new double[0][0];
  static S myS = new S();
  
  /**
   * Concurrent map so several threads can read and store Results under a double key.
   */
  ConcurrentHashMap<Double, Results> cache = new ConcurrentHashMap<Double, Results>();
  public static int resultHits = 0;
  public static int resultMisses = 0;
  //=============Constants================
  public static final double perfectShieldFactor = 10000.0; //Not real, but saves complexity.
  
  public static final double SLmps = 299.8e6;

  /**
   * No bounds check, so r or c outside 0..totalSlices-1 throws ArrayIndexOutOfBoundsException.
   */
  public double getMutual(int r, int c){ return mutuals[r][c]; }
  
  public void setMutual(int r, int c, double val){ mutuals[r][c] = val;	}
  
  /**
   * A zero-size matrix, as when totalSlices is 0, gives an empty AnArray instead of being
   * converted.
   */
  AnArray getMutualArray(){
    if (mutuals.length == 0)
      return new AnArray();
    else
      return CCSUtils.toAnArray(mutuals);
  }
  
  public CCSEnvironment(int newSlcs, boolean twin, boolean k2){
    totalSlices = newSlcs;
    useK2 = k2;
    twinlead = twin;
    // Integer division gives a quarter of the slices to the shield, rounded down: 8 slices give 2
    // shield and 6 conductor; 3 slices give 0 shield and 3 conductor.
    final int numShieldSlices = totalSlices / 4;
    numCondSlices = (totalSlices - numShieldSlices);
    mutuals = new double[totalSlices][totalSlices];
    for (int i = 0; i < totalSlices; i++){
      for (int j = 0; j < totalSlices; j++){
        // Initialising with NaN keeps unset entries distinct from a real mutual value of zero.
        mutuals[i][j] = Double.NaN;
      }
    }

    add(Storage.makeDerived(null, "lFactor", e-> new Complex(lFactor)));
    if (useK2)
      add(Storage.makeDerived(null, "type", e-> twinlead ? "twin" : "coax"));
    else
      add(Storage.makeDerived(null, "type", e-> "bimetal"));
    
    add(Storage.makeDerived(null, "relMU", e-> new Complex(100)));
    add(Storage.makeDerived(null, "inrRes", e-> new Complex(newInnerRes)));
    //Nothing is really done with the following. In theory, it could be inserted as an extra slice
    // between shield and ground plane, or with a lower MU than the dielectric.
    add(Storage.makeDerived(null, "otrRes", e-> new Complex(newOuterRes)));
    // Divides the radius by lFactor, multiplies by 12 and doubles it to a diameter: with
    // conductorR 1e-3 and lFactor 1.0, condDia is 0.024.
    add(Storage.makeDerived(null, "cladDia", e-> new Complex((barrierR / lFactor ) * 12 * 2)));
    add(Storage.makeDerived(null, "condDia", e-> new Complex((conductorR / lFactor) * 12 * 2)));
    add(Storage.makeDerived(null, "cladThickness", e-> getCladThickness()));
    if (useK2){
      add(Storage.makeDerived(null, "k2", e-> new Complex(dieK)));
      add(Storage.makeDerived(null, "VFnom", e-> new Complex(ComponentTLine.vfNomFromEPS(dieEPS))));
    } else {
      add(Storage.makeDerived(null, "dieK", e-> new Complex(dieK)));
      add(Storage.makeDerived(null, "dieEPS", e-> new Complex(dieEPS)));
    }
    // Twinlead reports shieldStartR as spacing, while coax reports it as shieldDia together with
    // the shield resistance, so the two entry sets differ.
    if (twinlead){
      add(Storage.makeDerived(null, "spacing", e-> new Complex(shieldStartR / lFactor * 12 * 2)));
      //shieldEndR not implemented at time of writing.
    }else {
      add(Storage.makeDerived(null, "shieldDia", e-> new Complex(shieldStartR / lFactor * 12 * 2)));
      add(Storage.makeDerived(null, "shieldOhmsPkm",e-> new Complex(shieldOhmsPkm)));
    }
    // Following params ONLY used by interface for verification.
    add(Storage.makeDerived(null, "totalSlices", e-> new Complex(totalSlices)));
    add(Storage.makeDerived(null, "numCondSlices", e-> new Complex(numCondSlices)));
    add(Storage.makeDerived(null, "ccsCacheStats", e-> getCacheStats()));
    add(Storage.makeDerived(null, "mutualHs", e-> getMutualArray()));
  }

  /**
   * Subtracts barrierR from conductorR and scales the result like the diameters, without doubling:
   * the defaults give (1e-3 - 0) * 12 = 0.012.
   */
  public Complex getCladThickness(){
    final double radiusDiff = conductorR - barrierR;
    return new Complex((radiusDiff / lFactor ) * 12);
  }
  
  /**
   * Builds a new dictionary on each call; the counters are static, so their totals span every
   * environment.
   */
  Dictionary getCacheStats(){
    Dictionary rval= new Dictionary();
    rval.add(Storage.makeDerived(null,"resultHits", e-> new Complex(resultHits)));
    rval.add(Storage.makeDerived(null,"resultMisses", e-> new Complex(resultMisses)));
    rval.add(Storage.makeDerived(null,"envHits", e-> new Complex(CCSUtils.envHits)));
    rval.add(Storage.makeDerived(null,"envMisses", e-> new Complex(CCSUtils.envMisses)));
    return rval;
  }
  @Override
  public String toString(){
    String rval ="";
    rval += "totalSlices:" + totalSlices + "numCSlices:" + numCondSlices + "\n";
    rval += "    relMU:" + relMU + " innerRes:" + newInnerRes +  "otrRes:" + newOuterRes +
        " barrierR:" + barrierR + "\n";
    rval += "    conductorR:" + conductorR + " dieEPS:" + dieEPS + " dieK:" + dieK;
    rval += "    shieldStartR:" + shieldStartR + " shieldOhmsPkm:" + shieldOhmsPkm + "\n";
    return rval;
  }
  
  /** Debugging routine: */
  void prettyPrintMutuals(){
    S.p("Mutuals====================");
    // Uses the width of row 0 for every row; a zero-size matrix skips the loop entirely, so it
    // prints only the two banners.
    for (int row = 0; row < mutuals.length; row++){
      for (int column = 0; column < mutuals[0].length; column++){
        S.dangle(String.format(" %15g", mutuals[row][column]));
      }
      S.p();
    }
    S.p("       ==========================");
  }
}
