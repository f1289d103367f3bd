/*
 * A mutable list of Complex values with a read-only flag that it exposes through RWControl. Its
 * constructors accept the shapes that interpreter values arrive in: another ComplexList, an
 * AnArray of Storage cells holding Complex, a Double[], an ArrayList of Complex, varargs of
 * Complex or double, or an XYZ point.
 */
package lists;

import jalnobex.Complex;

import interp.AnArray;
import interp.BadValue;
import interp.RWControl;

import java.util.ArrayList;

import storage.Storage;

import utilities.XYZ;

public class ComplexList
extends ArrayList<Complex>
implements RWControl
{
  boolean readOnly = false;
  public boolean getReadOnly(){return readOnly;}
  public void setReadOnly(boolean ro){readOnly = ro;}
  public ComplexList() {}
  /**
   * An empty list makes get(-1) throw; use getLast(dflt) when the list may be empty.
   */
  public Complex getLast(){return get(size()-1);}
  public Complex getLast(Complex dflt) {if(size() == 0) return dflt;return getLast();}
  public void setLast(Complex c){set(size()-1,c);}
  public ComplexList(ComplexList list){super(list);}
  public ComplexList(Complex obj) {add(obj);}
  /**
   * Any element that is not a Complex, and any input type not listed, raises BadValue instead of
   * being skipped.
   */
  public ComplexList(Object obj)
    throws BadValue {
    if(obj instanceof ComplexList)
    {
      for(Complex c : ((ComplexList)obj)) add(c);
      return;
    }
    if(obj instanceof AnArray)
    {
      for(Storage st : (AnArray)obj)
      {
        Object v = st.get(null);
        if(!(v instanceof Complex)) throw new BadValue("Expected Complex", v);
        add((Complex)v);
      }
      return;
    }
    if(obj instanceof Double[])
    {
      for(Double d : (Double[])obj) add(new Complex(d.doubleValue()));
      return;
    }
    if(obj instanceof ArrayList)
    {
      for(Object o : (ArrayList)obj)
      {
        if(!(o instanceof Complex)) throw new BadValue("Expected Complex", o);
        add((Complex)o);
      }
      return;    
    }
    throw new BadValue("Expected Complex[]", obj);
  }
  public ComplexList(Complex... args)
  {
    for(Complex c : args) add(c);
  }
  public ComplexList(XYZ xyz)
  {
    // Gives a three-element list in x, y, z order.
    this(new Complex(xyz.x),new Complex(xyz.y),new Complex(xyz.z));
  }
  public ComplexList(double... args)
  {
    for(double d : args) add(new Complex(d));
  }
}
