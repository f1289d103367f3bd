/*
 * A list of ComplexList rows that serves as a complex matrix, with the same read-only flag as
 * ComplexList. The Object constructor copies each row through new ComplexList, so element type
 * checks happen there, and getColumn gathers one index from each row.
 */
package lists;

import jalnobex.Complex;

import interp.AnArray;
import interp.BadValue;
import interp.RWControl;

import java.util.ArrayList;

import storage.Storage;

public class ComplexListList
extends ArrayList<ComplexList>
implements RWControl
{
  boolean readOnly = false;
  public boolean getReadOnly(){return readOnly;}
  public void setReadOnly(boolean ro){readOnly = ro;}
  public ComplexListList() {}
  public ComplexListList(Object obj)
    throws BadValue {
    if(obj instanceof ComplexListList)
    {
      for(ComplexList lst : (ComplexListList)obj) add(new ComplexList(lst));
      return;
    }
    if(obj instanceof AnArray)
    {
      for(Storage st : ((AnArray)obj))
      {
        Object v = st.get(null);
        // A null cell is rejected here; other non-Complex values are rejected by ComplexList.
        if(v == null)throw new BadValue("Expected complex[]", v);
        add(new ComplexList(v));
      }
      return;
    }
    if(obj instanceof ArrayList)
    {
      for(Object o : (ArrayList)obj)
      {
        // Unlike the AnArray case, elements that are not lists are silently skipped.
        if(!(o instanceof ArrayList))continue;
        add(new ComplexList(o));
      }
      return;
    }
    throw new BadValue("Must Be Complex[][]",obj);
  }
  public ComplexListList(ComplexList... rows)
  {
    for(ComplexList row : rows) add(row);
  }
  public String toString()
  {
    // Prints one row per line inside braces.
    String rval = "{\n";
    for(ComplexList cl : this) rval+=cl.toString()+"\n";
    rval+="}\n";
    return rval;
  }
  public ComplexList getColumn(int c)
  {
    ComplexList rval = new ComplexList();
    // Throws if any row is shorter than c+1.
    for(ComplexList l : this) rval.add(l.get(c));
    return rval;
  }
}
