package jalnobex;

import components.ComponentBase;

import interp.AnArray;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeMap;

import linearAlgebra.Plane;

import lists.ComplexList;
import lists.ComplexListList;

import parameters.ParamValuePair;

import params.SCParamList;
import params.SCSimpleParam;

import storage.Memory;

import misaNex.VI;
import misaNex.VIArray;

import utilities.FileReloadState;
import utilities.S;
import utilities.WarningFrame;
import utilities.XMLLike;
import utilities.XYZ;

/**
 * holds a path of impedances read from a file and
 * interpolates over it
 */
public class Impedances{


   /**
    * allows caller to specify whether to complain of bounds
    * and to invoke extrapolation when necessary
    */
   public enum Mode { LimitWarn, LimitNoWarn, ExtrapWarn, ExtrapNoWarn };

   private ScatteringParameters scatterings = null;

   /** stores s unless it is null or has exactly one port
    *
    * @param s
    */
   public void setScatterings(ScatteringParameters s){
      // Kept only when s has a port count other than one. Otherwise the previous value stays.
      if((s != null) && (s.numPorts != 1)){
         scatterings = s;
      }

   }

   public ScatteringParameters getScatterings(){
      return scatterings;
   }

   class ZArray{
      ArrayList<String> dimNames = new ArrayList<String>();
      ArrayList<TreeMap<Complex, Integer>> dims
                           = new ArrayList<TreeMap<Complex, Integer>>();
      Complex[] zs = null;
      int arraySize = 0;

      public void addToDim(int which, Complex value){
         // Pads dims with empty maps until index which exists. Each key's position is its
         // insertion order, not its sorted order. For example, keys 10, 5 and 20 get 0, 1 and 2. A
         // duplicate keeps its first position.
         while((dims.size()-1) < which){
            dims.add(new TreeMap<Complex, Integer>());
         }
         Integer exists = dims.get(which).get(value);
         if(exists == null){
            int sz = dims.get(which).size();
            dims.get(which).put(value, sz);
         }
         return;
      }


      public Complex geometricMean(int i){
         if(i >= dims.size()){
            return Complex.NaN;
         }
         TreeMap<Complex, Integer> dim = dims.get(i);
         // The square root of the first key times the last key in sorted order. For example, keys
         // 1 and 100 give 10.
         Complex rval = dim.firstKey().times(dim.lastKey()).sqrt();
         return rval;
      }

      /**
       * converts array of index keys into integer of array of values
       *
       * @param indices
       * @return integer index into array of values corresponding to indices
       */
      Integer indexTo(Complex[] indices){//multi-dim
         // Row-major flattening. With dimension sizes 3 and 4, positions 2 and 1 give 2*4+1 = 9.
         // Any key not present makes it return null.
         int index = 0;
         for(int i=0; i<indices.length; i++){
            index *= dims.get(i).size();
            //get index for indices[i]
            TreeMap<Complex, Integer> map = dims.get(i);
            Complex key = indices[i];
            if(key == null){
               S.e("key" + key);
            }
            Integer tmp = map.get(key);
            if(tmp == null){
               return tmp;
            }
            index += tmp;
         }
         return index;
      }

      public void put(Complex v, Complex[] indices){
         // zs is sized once, on the first put, so every addToDim call must come before any put.
         if(zs == null){
            zs = new Complex[size()];
         }
         Integer index = indexTo(indices);
         zs[index] = v;
      }

      public int size(){
         if(dims.size() == 0){
            return 0;
         }
         int rval = 1;
         for(TreeMap<Complex, Integer> dim : dims){
            rval *= dim.size();
         }
         arraySize = rval;
         return rval;
      }

      /**
       * interpolates or returns NaN if out of range
       *
       * @param mode says whether bounds are to be checked
       *
       * @param at
       * @param indices
       * @return
       */
      public Complex interp(Mode mode, int at, ArrayList<Complex> indices){
         return interpWorker(mode, at, indices.toArray(new Complex[0]));
      }

      /** warns if out of range
       *
       * @param mode
       * @param at
       * @param val
       */
      void doWarn(Mode mode, int at, double val){
         if(mode == Mode.ExtrapNoWarn || mode == Mode.LimitNoWarn){
            return;
         }
         // min and max keep the reported range ordered even if the first key's real part is not
         // the smaller one.
         double floor = dims.get(at).firstKey().real();
         double ceiling = dims.get(at).lastKey().real();
         WarningFrame
          .warnIfOutOfRange(getFileName(),
                            Math.min(floor, ceiling),
                            val,
                            Math.max(floor, ceiling));
      }
      /**
       * interpolates or returns NaN if out if range
       *
       * @param mode
       * @param at
       * @param indices
       * @return
       */
      public Complex interpWorker(Mode mode, int at, Complex[] indices){
         // Each recursion level overwrites one slot of indices, so it works on its own copy. This
         // keeps the caller's keys and the sibling branches from seeing the grid keys chosen
         // deeper down.
         indices = indices.clone();
         // Every dimension now holds an exact grid key, so the value is read straight from zs
         // rather than interpolated.
         if(at == indices.length){
            if(zs == null){
               WarningFrame.addWarn("Bad Impedance File Format", getFileName());
               return Complex.NaN;
            }
            Complex rval = zs[indexTo(indices)];
            return rval;
         }

         Complex mid = indices[at];
         // When mid sits exactly on a key, floor and ceiling are the same key. kDiff is then zero,
         // and interpolate returns fVal.
         Complex fKey = dims.get(at).floorKey(mid);
         Complex cKey = dims.get(at).ceilingKey(mid);
         Complex thirdKey = null;
         boolean thirdHigher= false;

         // A null floor means mid lies below the first key. The first two keys bracket it, and the
         // next higher key becomes the third point. Without extrapolation, mid is clamped to the
         // first key.
         if(fKey == null){//not in range!
            doWarn(mode, at, mid.real());
            fKey = dims.get(at).firstKey();
            cKey = dims.get(at).higherKey(fKey);
            if(cKey != null){
               thirdKey = dims.get(at).higherKey(cKey);
               thirdHigher = true;
            }
            if(!doExtrap(mode)){
               mid = fKey;
            }
         }
         // A null ceiling means mid lies above the last key. The last two keys bracket it. With a
         // single key, fKey equals cKey, and the value at that key is returned.
         if(cKey == null){
            doWarn(mode, at, mid.real());
            cKey = dims.get(at).lastKey();
            fKey = dims.get(at).lowerKey(cKey);
            if(fKey != null){
               thirdKey = dims.get(at).lowerKey(fKey);
               thirdHigher = false;
            }
            else{//last<first error condition
               fKey = cKey;
            }
            if(!doExtrap(mode)){
               mid = cKey;
            }
         }

         // A third key beyond the bracket is wanted for polar interpolation, above cKey if
         // possible and otherwise below fKey. thirdHigher records which side it came from, so
         // polarWorker orders the three points correctly.
         if((thirdKey == null) && (cKey != null)){
            //only one side of mid is available
            //hoping for next higher or lower for interpolation
            thirdKey = dims.get(at).higherKey(cKey);
            thirdHigher = true;
         }
         if((thirdKey == null) && (fKey != null)){
            //only one side of mid is available
            //hoping for next higher or lower for interpolation
            thirdKey = dims.get(at).lowerKey(fKey);
            thirdHigher = false;
         }


         indices[at] = fKey;
         Complex fVal = interpWorker(mode, at+1, indices);//recurse
         // A null at the lower key gives up with null. A null at the upper key falls back to the
         // lower value.
         if(fVal == null) return null;
         indices[at] = cKey;
         Complex cVal = interpWorker(mode, at+1, indices);//recurse
         if(cVal == null) return fVal;
         Complex thirdValue = null;
         if(thirdKey != null){
            indices[at] = thirdKey;
            thirdValue = interpWorker(mode, at+1, indices);//recurse
         }

         Complex rval = interpolate(at,
                   fKey, mid, cKey, fVal, cVal,
                   thirdHigher, thirdKey, thirdValue);
         return rval;
      }

   }

   /**
    * performs polar interpolation, warning and returning cVal on failure
    * @param fKey
    * @param mid
    * @param cKey
    * @param fVal
    * @param cVal
    * @param tKey
    * @param thirdValue
    * @param thirdHigher
    * @param who named in the warning
    */
   public static Complex polar(Complex fKey, Complex mid, Complex cKey, Complex fVal, Complex cVal,
         Complex tKey, Complex thirdValue, boolean thirdHigher, String who){
      try{
         return polarWorker(fKey, mid, cKey, fVal, cVal, tKey, thirdValue, thirdHigher);
      }
      catch(Exception ex){
         PreferencesMenu.printStackTrace(ex);
         WarningFrame.addWarn("Failure to interpolate:" + who, "polar\nReason:" + ex.getMessage());
         return cVal;
      }
   }

   /**
    * performs polar interpolation on the arc through the three
    * gamma points
    * @param fKey
    * @param mid
    * @param cKey
    * @param fVal
    * @param cVal
    * @param tKey
    * @param tVal
    * @param thirdHigher
    */
   public static Complex polarWorker(Complex fKey, Complex mid, Complex cKey, Complex fVal, Complex cVal,
         Complex tKey, Complex tVal, boolean thirdHigher){
      // Equal end values return directly instead of fitting a circle.
      if(cVal.essentiallyEquals(fVal)){
         return cVal;//other forward angles are more numerically troublesome
      }
      if(cVal.essentiallyEquals(tVal)){
         return tVal;//other forward angles are more numerically troublesome
      }
      // The three impedances are mapped to reflection coefficients against Complex.FIFTY. The
      // interpolation is then done along the circle through those three points.
      Complex fGma = SCMath.gamma(fVal, Complex.FIFTY);
      Complex cGma = SCMath.gamma(cVal, Complex.FIFTY);
      Complex tGma = SCMath.gamma(tVal, Complex.FIFTY);

      XYZ fxyz = new XYZ(fGma.real(), fGma.imag(), 0);
      XYZ cxyz = new XYZ(cGma.real(), cGma.imag(), 0);
      XYZ txyz = new XYZ(tGma.real(), tGma.imag(), 0);
      Plane p1;
      Plane p2;
      XYZ normal;
      if(thirdHigher){
         p1 = new Plane(fxyz, cxyz);//f - c
         p2 = new Plane(cxyz, txyz);//c - t
         normal = cxyz.sub(fxyz).cross(txyz.sub(cxyz));
      }
      else{
         p1 = new Plane(txyz, fxyz);//t - f
         p2 = new Plane(fxyz, cxyz);//f - c
         normal = fxyz.sub(txyz).cross(cxyz.sub(fxyz));
      }

      // A near-zero cross product means the three gamma points lie on a line, so there is no
      // circle centre to find.
      if (Math.abs(normal.length()) < 1e-6){
         double total = tKey.minus(fKey).real();
         double along = mid.minus(fKey).real();
         double fraction = along/total;
         Complex t = fVal.plus(tVal.minus(fVal).times(fraction));
         return t;
      }
         Plane z = new Plane(new XYZ(0,0,1), 0);
      // The centre is where p1, p2 and the z=0 plane meet.
      XYZ center = z.intersects(p1, p2);//center XYZ

      Complex centerGma = new Complex(center.x, center.y);
      Complex Zc = SCMath.arcGamma(centerGma, Complex.FIFTY);

      Complex fG = fGma.minus(centerGma);
      Complex cG = cGma.minus(centerGma);
      double fDeg = fG.degrees();//angles or arcs
      double cDeg = cG.degrees();
//find angle of each sample relative to center
      while((cDeg < 0) || (fDeg < 0)){
         fDeg += 360;
         cDeg += 360;

      }
      // The sign of normal.z gives the sense of travel from f through c. The end angle is lifted
      // by a turn so that the arc runs that way. For example, counter-clockwise with fDeg 350 and
      // cDeg 10 gives cDeg 370 and an arc of 20 degrees.
      if(normal.z < 0){//clockwise
         if(cDeg > fDeg) fDeg += 360;
      }
      else{//counter-clockwise
         if(cDeg < fDeg) cDeg+= 360;

      }
      while((cDeg > 360) && (fDeg > 360)){
         cDeg -= 360;
         fDeg -= 360;
      }
      //find angle
      double deltaDeg = cDeg - fDeg;//angle of arc

      //find length
      Complex numerator = mid.minus(fKey);
      Complex denominator = cKey.minus(fKey);
      //fractional positions similar in both frequency and gamma
      //numerator and denominator are both negative if false
      double fraction = numerator.safeDiv(denominator).real();
      double degrees = deltaDeg * fraction + fDeg;
      double deltaR = cG.magnitude() - fG.magnitude();
      double radius = deltaR * fraction + fG.magnitude();
      Complex tmp = SCMath.rotateByDegrees(new Complex(radius), new Complex(degrees));
      Complex tmp1 = tmp.plus(centerGma);
      Complex rslt = SCMath.arcGamma(tmp1, Complex.FIFTY);
      tmp=SCMath.gamma(rslt, Zc);

      return rslt;

   }


   /**
    * determines whether Mode implies extrapolation
    *
    * @param mode
    * @return true if extrapolation is called for
    */
   boolean doExtrap(Mode mode){
      if(mode == Mode.ExtrapWarn || mode == Mode.ExtrapNoWarn){
         return true;
      }
      else{
         return false;
      }
   }

   /**
    *
    * @param mode
    * @return true if mode asks for warnings
    */
   boolean amWarning(Mode mode){
      if(mode == Mode.ExtrapWarn || mode == Mode.LimitWarn){
         return true;
      }
      else{
         return false;
      }
   }


   ZArray zArray = null;

   public String resultType = "Z";

   VIArray uniPath = new VIArray();

   public VI[] operatingPoints = new VI[1];

   public boolean verifySizes = true;//warns on inconsistency if true

   public ArrayList<Double> keys = new ArrayList<Double>();

   /**
    * checks that data are in place to serve as an impedance file
    * @return true if the zArray has at least one dimension
    */
   public boolean ensureZArray(){
      // zArray is built once. Items added to uniPath after this point are not picked up here.
      if(zArray == null){
         createZArray(uniPath);
      }
      if (zArray.dims.size() == 0){
         return false;
      }
      return true;
   }

   /**
    *
    * @return number of dimensions of zArray
    */
   public int getDims(){
      ensureZArray();
      if(zArray == null){
         return 0;
      }
      return zArray.dims.size();
   }

   public double getLowestFreq(){
      if(!ensureZArray()){
         return 0;
      }
      Complex firstKey = zArray.dims.get(0).firstKey();
      if(firstKey == null){
         return 0;
      }
      return firstKey.real();
   }

   public double getHighestFreq(){
      if(!ensureZArray()){
         return 0;
      }
      Complex lastKey = zArray.dims.get(0).lastKey();
      if(lastKey == null){
         return 0;
      }
      return  lastKey.real();
   }

   public int getSize(){
      ensureZArray();
      if(zArray.dims.size() == 0){
         return 0;
      }
      return zArray.dims.get(0).size();
   }

   public Impedances(String name){
      setName(name);
   }
   /**
    * finds Z for f in Path
    * @param f in MHz
    * @return VI holding Z
    */


   public VI findImpedance(double f, Mode mode){
      ArrayList<Complex> args = new ArrayList<Complex>();
      Complex freq = new Complex(f);
      args.add(freq);
      return findImpedance(args, mode);

   }


   /**
    * @return true if zArray has no dimensions yet or has an MHz dimension
    */
   public boolean funcOfMHz(){
      if(zArray.dimNames.size() == 0){
         return true;//before data added
      }
      for(String n:zArray.dimNames){
         // Accepts the plain name MHz or any name ending in .MHz, for example G.MHz.
         if(n.matches("MHz")){
            return true;
         }
         if(n.matches(".*\\.MHz")){
            return true;
         }
      }
      return false;
   }

   /**
    * finds Z for args in Path
    * @param args keys, first one in MHz; missing ones take the lowest key
    * @return VI holding Z
    */
   public VI findImpedance(ArrayList<Complex> args, Mode mode){
      // Works on a copy, because missing trailing dimensions are filled with each dimension's
      // lowest key below.
      args = new ArrayList<Complex>(args);
      ensureZArray();
      WarningFrame.addWarn(getFileName() + " is empty ",
            !ensureZArray() && amWarning(mode),
            " ");

      WarningFrame.addWarn(getFileName() + " isn't an ImpedanceFile",
               funcOfMHz() == false, "\n    no 'MHz' dimension");

      WarningFrame.addWarn(getFileName() + " isn't an Impedance File",
               !resultType.equals("Z"), "\n    Result type isn't 'Z' ");

      while(args.size() < zArray.dims.size()){
         int indx = args.size();
         args.add(zArray.dims.get(indx).firstKey());
      }

      Complex z = null;

      // With no data, Complex.FIFTY is returned. With one entry, its stored value is returned
      // without interpolation.
      if(zArray.size() == 0){
         z = Complex.FIFTY;
      }
      else if(zArray.size() == 1){
         z = zArray.zs[0];
      }
      else{
         z = zArray.interp(mode, 0, args);
      }

      if(z == null) return null;

      VI vi = new VI(z, Complex.ONE, new Object[0]);
      vi.stampedParamValuePairs = ParamValuePair.constructor("MHz", args.get(0));
      return vi;
   }


   public void addItem(double mhz, double r, double x, String name, double value){
      VI tmpVI = new VI(new Complex(r, x), Complex.ONE, new Object[0]);
      tmpVI.stampedParamValuePairs = ParamValuePair.constructor("MHz",
            mhz, name, value);
      uniPath.add(tmpVI);
   }

   public void addItem(double mhz, double r, double x){
      VI tmpVI = new VI(new Complex(r, x), Complex.ONE, new Object[0]);
      tmpVI.stampedParamValuePairs = ParamValuePair.constructor("MHz",
            mhz);
      uniPath.add(tmpVI);
   }

   /**
    * sets the name, which is the file name
    */
   public void setName(String name){
      setFileName(name);
   }

   /**
    * gets the name, which is the file name
    */
   public String getName(){
      return getFileName();
   }


   /** interpolates or extrapolates between entries in ZArray
    *
    * @param fKey at
    * @param mid where
    * @param cKey cKey
    * @param fVal Z at fKey
    * @param cVal Z at cKey or NaN is out of range
    *
    * @return value at mid
    */

   Complex interpolate(int at,
                Complex fKey,
                Complex mid,
                Complex cKey,
                Complex fVal,
                Complex cVal,
                boolean thirdHigher,
                Complex thirdKey,
                Complex thirdVal){

      Complex kDiff = cKey.minus(fKey);


      // Identical bracketing keys give zero width, so fVal is returned rather than dividing by
      // zero.
      if(kDiff.isZero()) {
         return fVal;
      }
      // Polar is tried only when a third point exists and the preference is set. A null result or
      // an exception falls through to linear.
      if((thirdKey != null) && PreferencesMenu.interpolatePolar()){
         try{
            Complex rslt = polarWorker(fKey, mid,
                 cKey, fVal, cVal, thirdKey, thirdVal, thirdHigher);
            if(rslt != null){
               return rslt;
            }
         }
         catch(Exception e){
            PreferencesMenu.printStackTrace(e);
         }

      }
      //linear
      Complex vDiff = cVal.minus(fVal);
      Complex rval = mid.minus(fKey);
      rval = rval.safeDiv(kDiff);
      rval = rval.times(vDiff);
      rval = rval.plus(fVal);
      return rval;
   }


   /**
    * invoke to get interpolated/extrapolated value.
    *
    * @param mode
    * @return
    */
   public VI findImpedance(Mode mode){
      try{
         return findImpedanceWorker(mode);
      }
      catch(Exception e){
         PreferencesMenu.printStackTrace(e);
         WarningFrame.addWarn("Failure to interpolate:" + getFileName(),
                              "mode:" + mode + "\nReason:" + e.getMessage());
      }
      return new VI(Complex.NaN, Complex.NaN, new Object[0]);
   }

   /**
    * finds Z for file entries most nearly satisfying current
    * SigCAD Variables
    * @param mode says whether to warn on and extrapolate beyond ranges
    * @return VI holding Z
    */
   public VI findImpedanceWorker(Mode mode){
      if(!ensureZArray()){
         return null;
      }
      ArrayList<Complex> indices = new ArrayList<Complex>();
      ArrayList<String> names = new ArrayList<String>();
      int i = 0;
      for(String n:zArray.dimNames){
         // A bare MHz dimension is looked up as G.MHz.
         if(n.equals("MHz")){
            n = "G.MHz";
         }
         Complex val = null;
         SCSimpleParam found = GBL.theCircuitMenu.findSCParamByName(n);
         if(found != null){
            val = found.asComplex();
         }
         // A dimension whose parameter is absent or NaN uses the dimension's geometric mean.
         if((val == null) || Complex.NaN.equals(val)){
            val = zArray.geometricMean(i);
         }
         indices.add(val);
         names.add(n);
         i += 1;
      }

      Complex z = null;
      try{
         z = zArray.interp(mode, 0, indices);
      }
      catch(Exception e){
         PreferencesMenu.printStackTrace(e);
         z = null;
      }

      if(z == null) {
         return null;
      }

      VI vi = new VI(z, Complex.ONE, new Object[0]);
      ParamValuePair[] pvps = new ParamValuePair[names.size()];
      for(i=0; i<pvps.length; i++){
         pvps[i] = new ParamValuePair(names.get(i), indices.get(i));
      }
      vi.stampedParamValuePairs = pvps;


      return vi;
   }

   /**
    * stores the operating point for the current item path index
    */
   public void recordOperatingPoint(){
    // operatingPoints is created with one slot, so itemPathIndex must be within its length.
    operatingPoints[ComponentBase.itemPathIndex] =
        findImpedance(Mode.ExtrapNoWarn);
  }

   public ComplexListList asComplexListList(){
      if(!ensureZArray()){
         return null;
      }
      return getFileData();
   }

   /**
    * builds the zArray from the path; the first item's
    * param names become the dimension names
    */
   void createZArray(VIArray p){
      zArray = new ZArray();
      // An empty or null path leaves a ZArray with no dimensions, so ensureZArray reports false.
      if((p == null) || (p.size() == 0)){
         return;
      }
      // Dimension names and their order come from the first item. Every item must carry at least
      // that many pairs, in the same order.
      ParamValuePair[] pvps = p.get(0).stampedParamValuePairs;
      for(ParamValuePair pvp:pvps){
         zArray.dimNames.add(pvp.nameOf());
      }
      int dims = pvps.length;
      // All keys are collected before any value is stored, so size() is final when put allocates
      // zs.
      for(VI vi:p){
         pvps = vi.stampedParamValuePairs;
         for(int i=0; i<dims; i++){
            zArray.addToDim(i, pvps[i].valueOf());
         }
      }
      // With 3 frequencies and 2 values of another key, 6 items are expected. A missing
      // combination or a repeated key makes the counts differ. For a repeated combination, the
      // later item overwrites the earlier one.
      WarningFrame.addWarn("file:" + fileName,
            verifySizes && (zArray.size() != p.size()),
            "\n    has inconsistent size information\n    or indexing keys are not unique");
      Complex[] indices = new Complex[dims];
      for(VI vi:p){
         pvps = vi.stampedParamValuePairs;
         for(int i=0; i<dims; i++){
            indices[i] = pvps[i].valueOf();
         }
         if(resultType.equals("Z")){
            zArray.put(vi.getZ(), indices);
         }
         else if(resultType.equals("P")){
            zArray.put(vi.v, indices);
         }
         else if(resultType.equals("Wave")){
            zArray.put(vi.v, indices);
         }
         else if(resultType.equals("y1")){
            zArray.put(vi.v, indices);
         }
         else if(resultType.equals("y2")){
            zArray.put(vi.v, indices);
         }
         else{
            WarningFrame.addWarn("BAD RESULT TYPE", resultType);
         }
      }
   }

   public void setResultType(String s){
      resultType = s;
   }

   public void addToPath(VI vi){
      uniPath.add(vi);
   }



   public boolean isWave(){
      if((uniPath == null) ||(uniPath.size() <= 0)){
         return false;
      }
      if(uniPath.get(0).getTags().contains("Wave")){
         return true;
      }
      return false;
   }


   /**
    * gets the keys of the first dimension with their values
    * @return ComplexListList of key and value pairs
    */
   public ComplexListList getFileData(){
      if(!ensureZArray()){
         return null;
      }
      ComplexListList rval = new ComplexListList();
      Set<Complex> keys = zArray.dims.get(0).keySet();
      // Walks the first dimension in sorted key order, using each key's stored position to read
      // zs.
      for(Complex key:keys){
         Integer i = zArray.dims.get(0).get(key);
         Complex imp = zArray.zs[i * (zArray.size() / zArray.dims.get(0).size())];
         ComplexList el = new ComplexList(key, imp);
         rval.add(el);
      }
      return rval;
   }
   public VIArray getPath(){
      return uniPath;
   }


   /**
    * @return the fileName
    */
   public String getFileName() {
      return fileName;
   }

   /**
    * @param fileName the fileName to set
    */
   public void setFileName(String fileName) {
      this.fileName = fileName;
   }

   public void setFileReloadState(FileReloadState frs){
      fileReloadState = frs;
   }

   public FileReloadState getFileReloadState(){
      if(fileReloadState == null){
         fileReloadState = new FileReloadState(getFileName());
      }
      return fileReloadState;
   }
   private String fileName;
   private FileReloadState fileReloadState = null;

   public Impedances(XMLLike xmlLike){
      String blockName = xmlLike.takeTag();
      while(xmlLike.continueUntilEnd(blockName)){
         // Only the fileName entity is used, stored as an absolute path. Every other entity is
         // skipped.
         if(xmlLike.takeEntityIf("fileName")){
            String absolute =
                  SimNEC.absolutePath(xmlLike.getEscapedTextString());
            setFileName(absolute);
            continue;
         }
         xmlLike.discardEntity();
     }
   }

   static S myS = new S();
   public AnArray rawData = new AnArray();

   public void addRaw(String[] fields){
      if((fields == null) || (fields.length == 0)) return;
      AnArray line = new AnArray();
      for(int i=0; i< fields.length; i++){
         // Each field is stored as a Complex when it parses as one, and otherwise as its text.
         Object val = Complex.valueOf(fields[i]);
         if(val == null){
            val = fields[i];
         }
         line.add(new Memory("ArrayElement", val));
      }
      rawData.add(new Memory("ArrayElement", line));
      return;
   }


   /**
    * @param tag
    * @return true if tag is in the uniPath
    */
   public boolean contains(Object tag){
      // True when some element of uniPath equals tag under indexOf.
      int i = uniPath.indexOf(tag);
      if(i >= 0){
         return true;
      }
      return false;
   }

   //find impedance by param names
   public VI findImpedance(SCParamList paramList, Mode mode){
      if(!ensureZArray()){
         return null;
      }
      ArrayList<Complex> indices = new ArrayList<Complex>();
      ArrayList<String> names = new ArrayList<String>();
      int i = 0;
      for(String n:zArray.dimNames){
         // The exact name is tried first, and a suffix match only if that gives NaN.
         Complex val = paramList.findParamValueByName(n);
         if(Complex.NaN.equals(val)){
            val = paramList.findParamValueBySuffix(n);
         }
         if((val == null) || Complex.NaN.equals(val)){
            val = zArray.geometricMean(i);
         }
         indices.add(val);
         names.add(n);
         i += 1;
      }
      Complex z = zArray.interp(mode, 0, indices);
      if(z == null) {
         return null;
      }
      VI vi = new VI(z, Complex.ONE, new Object[0]);
      //these become params beyond the SCParams
      ParamValuePair[] pvps = new ParamValuePair[names.size()];
      for(i=0; i<pvps.length; i++){
         pvps[i] = new ParamValuePair(names.get(i), indices.get(i));
      }
      vi.stampedParamValuePairs = pvps;

      return vi;
   }

}
